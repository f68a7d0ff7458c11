/*
 * Shows the suggested-order web page and gives its JavaScript a setSuggestOrder method. That call
 * returns the page's JSON as the activity result under EXTRA_KEY_STR_JSON and closes the screen,
 * and OnVehicleOrderSuggestListener reads the result.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

public class VehicleOrderSuggestWebActivity extends WebActivity {
    public static final String EXTRA_KEY_STR_JSON = "JSON";
    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
         return new InnerWebJavascriptBridge(this,mWebLayout) {
            @JavascriptInterface
            public void setSuggestOrder(String json){
                // Logs -1 as the length when the page passes null.
                LogEx.d("setSuggestOrder",json == null ? -1 : json.length(),json);
                Intent data = new Intent();
                data.putExtra(VehicleOrderSuggestWebActivity.EXTRA_KEY_STR_JSON,json);
                VehicleOrderSuggestWebActivity.this.setResult(FragmentActivity.RESULT_OK,data);
                VehicleOrderSuggestWebActivity.this.finish();
            }
        };
    }
}
