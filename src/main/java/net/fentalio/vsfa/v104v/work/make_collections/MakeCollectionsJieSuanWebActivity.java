/*
 * Web screen whose JavaScript bridge adds getOrderJson, which returns the order JSON passed in the
 * launching intent under OrderJson, or null when that extra is missing.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.webkit.JavascriptInterface;

import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

public class MakeCollectionsJieSuanWebActivity extends WebActivity {
    public static final String EXTRA_KEY_STR_ORDER_JSON = "OrderJson";
    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // Only methods annotated with @JavascriptInterface are callable from page script, so the
        // annotation on getOrderJson is required.
        return new InnerWebJavascriptBridge(MakeCollectionsJieSuanWebActivity.this, mWebLayout) {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String getOrderJson(){
                return MakeCollectionsJieSuanWebActivity.this.getIntent().getStringExtra(EXTRA_KEY_STR_ORDER_JSON);
            }
        };
    }
}
