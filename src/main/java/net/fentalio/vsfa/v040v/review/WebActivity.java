/*
 * Shows a web page whose address and title come from intent extras, with back, close and reload
 * controls, and exposes this activity's annotated methods to page scripts under the name "azyk".
 * When the "isLocation" extra is true, each resume starts a location client, and the first fix
 * closes it and reloads the page with coordinates appended. Certain main-page load failures switch
 * to a bundled error page. Script calls arrive off the UI thread, so printing is posted to the UI
 * thread while the lookup and padding helpers return their results directly.
 */
package net.fentalio.vsfa.v040v.review;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v007v.print.HtmlPrintTemplate;

public class WebActivity extends VSfaBaseActivity implements LocationReceivedListener {
    public static final String EXTRA_KEY_STR_URL = "url";
    public static final String EXTRA_KEY_STR_TITLE = "title";
    private static final String FIXED_ERROR_URL = "file:///android_asset/html/error.html";
    /**
     * Overwritten in onCreate with the intent URL; the error page value only serves as the initial
     * default.
     */
    private String mLoadUrl = FIXED_ERROR_URL;
    private WebView mWebView;
    /**
     * Title from the intent; when it is blank, the page's own title is shown instead.
     */
    private String titleName = "";
    private BaiduLocation mBaiduLocation;

    private void beginGetLocation() {
        if (mBaiduLocation != null) {
            return;
        }
        // When GPS is off, the user is prompted and sent to settings, but the method still goes on
        // to create the client.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(R.string.info_NeedOpenGPS);
            LocationUtils.openGpsSetting(this);
        }

        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(false);
        mBaiduLocation.setEnableGps(true);
        // A freshly constructed config supplies the base precision passed as the first argument.
        GPSConfigEntity configEntity = new GPSConfigEntity();
        mBaiduLocation.setIsNeedAddress(false);
        mBaiduLocation.beginGetLocation(configEntity.getBasePrecision(), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activty);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through page history first and only leaves the activity when there is
                // none.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button btnRefresh = (Button) findViewById(R.id.btnRight);
        btnRefresh.setText("刷新");
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        titleName = TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_TITLE));
        getTextView(R.id.txvTitle).setText(titleName);
        final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The close button is shown only when there is history, and this is re-evaluated
                // on every progress update.
                findViewById(R.id.btnClose).setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
                // The bar hides at 100 and is shown again when a later load reports less.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == mProgressBar.getVisibility()) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(title)) {
                    // A page title replaces the header only when the intent supplied no title.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(titleName)) {
                        getTextView(R.id.txvTitle).setText(title);
                    }
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Connection-level failures and a 404 code reported here replace the page with the
                // bundled error page.
                if (errorCode == ERROR_HOST_LOOKUP //未能成功解析主机
                        || errorCode == ERROR_CONNECT //连接至服务器失败
                        || errorCode == ERROR_TIMEOUT //连接超时
                        || errorCode == ERROR_UNSUPPORTED_SCHEME //不支持的方案
                        || errorCode == 404) {//没有找到
                    view.loadUrl(FIXED_ERROR_URL);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only a main-frame 404 replaces the page; a missing image or script does not.
                if (request.isForMainFrame() && errorResponse.getStatusCode() == 404) {//没有找到
                    view.loadUrl(FIXED_ERROR_URL);
                }
            }
        });
        // Every method of this activity marked @JavascriptInterface becomes callable from page
        // scripts through this name.
        mWebView.addJavascriptInterface(this, "azyk");
        mLoadUrl = getIntent().getStringExtra(EXTRA_KEY_STR_URL);
        mWebView.loadUrl(mLoadUrl);
    }

    @Override
    public void onReceivedValidLocation(Object locationClient, LocationEx location) {
        // Closing on the first fix gives one reload per client. The field is not cleared, so a
        // later resume returns early in beginGetLocation and does not reload again.
        BaiduLocation.closeSilently(mBaiduLocation);
        mLoadUrl = getIntent().getStringExtra(EXTRA_KEY_STR_URL);
        mLoadUrl = mLoadUrl + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
        mWebView.loadUrl(mLoadUrl);
    }

    @JavascriptInterface
    public void printWithHtmlTemplate(final String htmlTemplateWithData) {
        // Script callbacks run on a background thread, so printing, which works with views and the
        // activity, is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrintHelper.Print(WebActivity.this, new HtmlPrintTemplate(htmlTemplateWithData));
            }
        });
    }

    @JavascriptInterface
    public String getCM01_LesseeCM_Value(String key) {
        return CM01_LesseeCM.getValueOnlyFromMainServer(key);
    }

    @JavascriptInterface
    public Object getPrintUtils() {
        // Each call returns a new anonymous object whose annotated methods forward to PrintUtils
        // with the arguments unchanged.
        return new Object() {
            @JavascriptInterface
            public int getPrintCount(String str) {
                return PrintUtils.getPrintCount(str);
            }

            @JavascriptInterface
            public String padRight(String val, int width) {
                return PrintUtils.padRight(val, width);
            }

            @JavascriptInterface
            public String padLeft(String val, int width) {
                return PrintUtils.padLeft(val, width);
            }
        };
    }

    @Override
    protected void onResumeNow() {
        // Location runs only when the intent asks for it, and starts before the base class resume
        // logic.
        if (getIntent().getBooleanExtra("isLocation", false))
            beginGetLocation();
        super.onResumeNow();
    }

    @Override
    protected void onDestroy() {
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }
}
