/*
 * Shows a statement page in a WebView. The page address comes from the "URL" extra and is loaded
 * only when it isn't blank. A plain WebViewClient is set, so pages that the loaded page opens are
 * handled inside this view.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class JMLCoinStatementActivity extends VSfaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jmlcoin_statement);
        String url = getIntent().getStringExtra("URL");
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_confirmPay_statement);
        WebView webView = (WebView) findViewById(R.id.webView);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(url)) {
            webView.loadUrl(url);
        }
        // Although it is set after loadUrl, it is in place for the navigations that follow.
        webView.setWebViewClient(new WebViewClient());
    }
}
