/*
 * Hosts the promotion H5 page, reading the work template ID from its launching intent and handing
 * it to its bridge.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

public class PromotionH5WebActivity extends WebActivity {
    public static final String KEY_STR_WORK_TEMPLATE_ID = "WorkTemplateId";

    public String getWorkTemplateId() {
        return getIntent().getStringExtra(KEY_STR_WORK_TEMPLATE_ID);
    }

    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // The anonymous bridge adds setResultOkAndFinish for the page. It returns RESULT_OK with
        // an intent flagged as coming from the H5 page, then closes the activity.
        return new PromotionH5JavascriptBridgeOuter(PromotionH5WebActivity.this, mWebLayout, getWorkTemplateId()) {

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void setResultOkAndFinish() {
                PromotionH5WebActivity.this.setResult(Activity.RESULT_OK, PromotionH5Manager.getResultOkIntent(null));
                PromotionH5WebActivity.this.finish();
            }
        };
    }
}
