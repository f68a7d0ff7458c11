/*
 * Hosts an H5 shipping-address page in a WebActivity and exchanges the address with it as JSON
 * through the Intent. A caller opens it with startForResult, in editable form, or
 * startReadOnlyMode. The page reads the address JSON through the bridge and, when saving, writes
 * new JSON back. The activity then finishes with RESULT_OK, and OnShippingAddressSelectedListener
 * turns that JSON back into a ShippingAddress for the caller.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4ShippingAddress.ShippingAddress;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

public class ShippingAddressWebActivity extends WebActivity {
    private static final String EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON = "JSON";

    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // The bridge's two methods are called from the page's JavaScript, and both use the same
        // Intent extra key for the JSON.
        return new WebActivity.InnerWebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public String getShippingAddressJson() {
                // Returns null when the page was opened in add mode, because startForResult puts
                // no JSON in that case.
                return getIntent().getStringExtra(EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON);
            }
            @JavascriptInterface
            public void saveShippingAddressJson(String json) {
                // The launching Intent is reused as the result, so the saved JSON replaces the
                // input JSON under the same key before the activity finishes.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON, json);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };
    }

    /**
     * A non-null address opens the View page with that address as JSON. A null address opens the
     * Add page with no JSON, so the page starts empty.
     */
    public static void startForResult(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter,
                                      @NonNull String webServiceRoot,
                                      @Nullable ShippingAddress shippingAddress,
                                      @NonNull AvoidOnActivityResultListener onShippingAddressSelectedListener){
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), ShippingAddressWebActivity.class);
        if(shippingAddress != null) {
            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/ShippingAddress/ShippingAddress.dist/#/pages/View", webServiceRoot));
            intent.putExtra(EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON, JsonUtils.toJson(shippingAddress));
        }else {
            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/ShippingAddress/ShippingAddress.dist/#/pages/Add", webServiceRoot));
        }
        avoidOnActivityResultStarter.startActivityForResult(intent, onShippingAddressSelectedListener);
    }

    /**
     * A null address shows a toast and opens nothing.
     */
    public static void startReadOnlyMode(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter,
                                      @NonNull String webServiceRoot,
                                      @Nullable ShippingAddress shippingAddress){
        if(shippingAddress == null){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1300));
            return;
        }
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), ShippingAddressWebActivity.class);
        // "&ReadOnly=1" is appended to the same View URL that startForResult builds.
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/ShippingAddress/ShippingAddress.dist/#/pages/View", webServiceRoot)+"&ReadOnly=1");
        intent.putExtra(EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON, JsonUtils.toJson(shippingAddress));
        // Request code 0 is passed instead of a listener, so any result from the read-only page is
        // not handled here.
        avoidOnActivityResultStarter.startActivityForResult(intent, 0);
    }

    /**
     * Subclasses implement only onShippingAddressSelected, which is called only with a
     * successfully parsed address.
     */
    public abstract static class OnShippingAddressSelectedListener implements AvoidOnActivityResultListener {
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            if(resultCode != Activity.RESULT_OK){
                //用户主动退出选择,或者出错了,那就啥都不做
                return;
            }
            String json = data.getStringExtra(EXTRA_KEY_STR_SHIPPING_ADDRESS_JSON);
            // If the returned JSON cannot be parsed and fromJson gives null, the failure is logged
            // with the raw JSON and the callback is skipped.
            ShippingAddress shippingAddress = JsonUtils.fromJson(json, ShippingAddress.class);
            if(shippingAddress == null){
                LogEx.e(getClass().getSimpleName(),"ShippingAddress从JSON序列化时失败", "json=", json);
                return;
            }
            onShippingAddressSelected(shippingAddress);
        }

        public abstract void onShippingAddressSelected(@NonNull ShippingAddress shippingAddress);
    }
}
