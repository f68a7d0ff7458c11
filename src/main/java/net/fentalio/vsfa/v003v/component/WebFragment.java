/*
 * Hosts a WebLayout in a fragment. It inflates the layout and builds a WebLayoutConfig whose
 * launch URL comes from the fragment arguments. It forwards activity results and back presses to
 * the embedded web view.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;

public class WebFragment extends VSfaBaseFragment {
    /**
     * Argument key whose string value becomes the config's launch URL.
     */
    public static final String EXTRA_KEY_STR_URL = "url";
    protected WebLayout mWebLayout;

    protected void initWebView() {
        mWebLayout = (WebLayout) getView(R.id.webLayout);
        // The fragment itself serves as the activity-result starter. Constructing the config
        // registers it on the layout, and init() then attaches the clients and JavaScript bridges
        // to the web view.
        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_URL))
                .init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the config's file chooser and default bridge only once initWebView has set
        // the layout.
        if (mWebLayout != null)
            mWebLayout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the web view had history and stepped back, and false when there is nothing
     * to go back to.
     */
    public boolean onBackPressed() {
        WebView webView = mWebLayout.getWebView("onBackPressed");
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_fragment, container, false);
        initWebView();
        return rootView;
    }
}
