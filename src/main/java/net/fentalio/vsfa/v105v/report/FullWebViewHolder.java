/*
 * Report card that holds one WebView and loads a single server page once, when the card is built
 * from defaultUrl through ServerConfig; the refresh, load and detail hooks do nothing.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;

public class FullWebViewHolder extends BaseReportCardViewHolder {
    private WebView mWebView;

    public FullWebViewHolder(Context context, ViewGroup viewGroup, String defaultUrl) {
        super(context,viewGroup);
        // mWebView is assigned only in initChildView, so this call depends on the base constructor
        // having already invoked it.
        mWebView.loadUrl(ServerConfig.getWebServiceUrl_V1(defaultUrl));
    }

    @Override
    public void initChildView() {
        mWebView = findViewById(R.id.webView);
        // Lets page scripts open windows on their own, as the existing comment says window.open
        // needs.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持弹出窗口，否则js不能window.open
    }

    @Override
    public void refreshViewData() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void toJumpDetails() {
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_full_web_view;
    }
}
