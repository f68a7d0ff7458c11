/*
 * Shows a URL from the intent in a WebLayout whose only control is a close button, started for a
 * result through start(). A back press walks WebView history first and finishes the activity only
 * when history runs out. Activity results are passed on to the layout.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Intent;
import android.os.Bundle;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.R;

public class WebDialogActivity extends BaseActivity {
    public static final String EXTRA_KEY_STR_URL = "url";

    /**
     * Builds the intent from the starter's context and hands it to the starter, with null as the
     * second argument.
     */
    public static void start(AvoidOnActivityResultStarter startActivity, String url){
        Intent intent = new Intent(startActivity.getContext(), WebDialogActivity.class);
        intent.putExtra(EXTRA_KEY_STR_URL, url);
        startActivity.startActivityForResult(intent, null);
    }

    private WebLayout mWebLayout;

    private void initViewTitleBar() {
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void initWebView() {
        mWebLayout = findViewById(R.id.webLayout);

        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_URL))
                .init();
    }

    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        if (mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Short-circuits: with no layout, or when goBack finds no history, the normal back
        // behaviour runs.
        if (mWebLayout == null || !mWebLayout.goBack()) {
            super_onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_dialog_activity);
        initViewTitleBar();
        initWebView();
    }


    /**
     * Gives onBackPressed a way to call the base back behaviour directly.
     */
    private void super_onBackPressed() {
        super.onBackPressed();
    }

}
