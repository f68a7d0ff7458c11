/*
 * A customer-picking screen that reuses the nearby-customer selection list and adds a second tab
 * showing a web page. A radio group switches between the list and the web view. The page loads
 * only the first time its tab is chosen, and the page title, when not blank, becomes that tab's
 * label. Activity results are passed on to the web view so the page can receive them.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v003v.component.WebLayoutDefaultWebChromeClient;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;

/* 堆头签约选择顾客 */
public class ChuangYiDuiTouSelectNearbyCustomerActivity extends CustomerListNearbyFromSelectModeActivity
{
    private WebLayout mWebLayout;

    /**
     * Opens this screen through the result starter, so the listener receives whatever this screen
     * returns.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter caller, OnActivityResultListener listener)
    {
        Intent intent = new Intent(caller.getContext(), ChuangYiDuiTouSelectNearbyCustomerActivity.class);
        caller.startActivityForResult(intent, listener);
    }

    @Override
    @CallSuper
    protected void initView()
    {
        super.initView();
        // The web layout must be found and configured here because both the tab listener and
        // onActivityResultNow use this field.
        this.mWebLayout = (WebLayout) getView(R.id.webLayout);

        WebLayoutConfig webLayoutConfig = new WebLayoutConfig(this, this.mWebLayout);
        WebLayoutDefaultWebChromeClient webLayoutDefaultWebChromeClient = new WebLayoutDefaultWebChromeClient(this, this.mWebLayout)
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                // A blank or whitespace-only title leaves the tab's existing label in place.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(title))
                {
                    getTextView(R.id.btnOther).setText(title);
                }
            }

        };
        webLayoutConfig.setWebChromeClient(webLayoutDefaultWebChromeClient).init();
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            // The two tabs are exclusive, so showing one view hides the other.
            if (checkedId == R.id.btnOnLine)
            {
                getView(R.id.swipeRefreshLayout).setVisibility(View.VISIBLE);
                mWebLayout.setVisibility(View.GONE);
            }
            else if (checkedId == R.id.btnOther)
            {
                getView(R.id.swipeRefreshLayout).setVisibility(View.GONE);
                mWebLayout.setVisibility(View.VISIBLE);
                // The URL loads only on the first switch to this tab; after that, switching back
                // keeps the page as it was.
                if (!mWebLayout.isHadLoadedDefaultUrl())
                {
                    mWebLayout.loadUrl(ServerConfig.getWebServiceUrl("/H5/Module/ChuangYiDuiTou/ChuangYiDuiTou.dist/#/pages/index/index", null));
                }
            }
        });
    }

    @Override
    protected int initView_getLayoutResId()
    {
        return R.layout.work_by_download4chuangyiduitou;
    }

    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive before initView has set the field are dropped, and none are passed
        // to the superclass.
        if (this.mWebLayout != null)
        {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }
}
