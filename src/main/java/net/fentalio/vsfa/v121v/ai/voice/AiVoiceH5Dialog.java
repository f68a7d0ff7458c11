/*
 * A full-screen dialog that cannot be cancelled and hosts a web page for picking products for one
 * customer id. onCreate inflates the layout, then initView_WebLayout builds the launch URL,
 * installs a JavaScript bridge and initialises the WebLayout. The page returns its choice through
 * addProducts2ListAndClose, which parses a JSON array of SkuInfo, passes a non-empty list to the
 * listener and closes the dialog. Back navigation, from the page or the hardware key, steps back
 * through web history and dismisses the dialog only when no history is left.
 */
package net.fentalio.vsfa.v121v.ai.voice;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;

public class AiVoiceH5Dialog extends BaseFullScreenDialog  {
    private static final String TAG = AiVoiceH5Dialog.class.getSimpleName();

    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    private final String mCustomerId;
    private WebLayout mWebLayout;
    private final OnProductSelectedListener mListener ;

    public AiVoiceH5Dialog(@NonNull AvoidOnActivityResultStarter starter, String customerId,@NonNull OnProductSelectedListener listener) {
        super(starter.getContext());
        this.mStarter = starter;
        this.mCustomerId = customerId;
        this.mListener = listener;
        // With cancelable false, Dialog's own back handling does not cancel, so closing is left to
        // the onBackPressed logic below.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initView_WebLayout() {
        this.mWebLayout = getView(R.id.webLayout);
        // The appkey and token values from lessee config are appended with "&", so the web-service
        // URL built for the customer must already carry a query string.
        new WebLayoutConfig(this.mStarter, this.mWebLayout)
                .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/JyAiVoice/JyAiVoice.dist/#/", mCustomerId)
                        + "&appkey=" + CM01_LesseeCM.getValueOnlyFromMainServer("AiVoice.Ali.AppKey","YOUR_ALI_APP_KEY")
                        + "&token=" + CM01_LesseeCM.getValueOnlyFromMainServer("AiVoice.Ali.TempToken", "YOUR_ALI_TEMP_TOKEN"))
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(this.mStarter, this.mWebLayout) {
                    @JavascriptInterface
                    public void addProducts2ListAndClose(String productJson) {
                        // JavascriptInterface methods run on a WebView background thread, so the
                        // listener call and dismiss are moved to the UI thread.
                        runOnUiThread(() -> {
                            try {
                                // A null or empty list is only logged (-1 marks null) and the
                                // dialog still closes. A parse exception shows a toast and leaves
                                // the dialog open.
                                List<SkuInfo> skuInfoList = JsonUtils.fromJson(productJson,  new TypeToken<ArrayList<SkuInfo>>(){}.getType());
                                if(skuInfoList != null && skuInfoList.size()>0) {
                                    LogEx.i(TAG,"确认添加的数量=",skuInfoList.size());
                                    mListener.onProductSelected(skuInfoList);
                                }else{
                                    LogEx.w(TAG,"确认添加的数量为空",skuInfoList==null?-1:skuInfoList.size());
                                }
                                dismiss();
                            }catch (Exception ex){
                                ToastEx.makeTextAndShowShort(ex.getMessage());
                                LogEx.e(TAG,"",ex);
                            }
                        });
                    }
                    @Override
                    @JavascriptInterface
                    public void onBackPressed() {
                        // The page's own back request follows the same history-then-dismiss rule
                        // as the hardware key.
                        runOnUiThread(() -> {
                            WebView webView = getWebView();
                            if (webView.canGoBack()) {
                                webView.goBack();
                            }else{
                                dismiss();
                            }
                        });
                    }
                })
                .init();
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired and uses the
        // network only on a cache miss.
        this.mWebLayout.getWebView("init").getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    public void onBackPressed() {
        // The super call does nothing while the dialog is not cancelable. The null check covers a
        // back press before onCreate has built the web layout.
        super.onBackPressed();
        if (this.mWebLayout != null) {
            WebView webView = this.mWebLayout.getWebView("back");
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_voice_h5_dialog);
        this.initView_WebLayout();
    }
    /**
     * The field names have to match the keys in the page's JSON, since deserialization maps keys
     * onto fields by name.
     */
    public static class SkuInfo{
        public String SKU;
        public String Name;
        public int Count;
    }
    /**
     * The dialog calls onProductSelected on the UI thread, and only with a non-empty list.
     */
    public interface OnProductSelectedListener {
        void onProductSelected(List<SkuInfo> skuInfoList);
        boolean isTheSkuHadStock(String sku);
    }
}
