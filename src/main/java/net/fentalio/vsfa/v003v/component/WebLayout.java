/*
 * A FrameLayout that builds its own WebView plus a progress bar and manages the web view's
 * lifecycle. When the view is built it applies the settings, long-press image saving and download
 * handling. It loads the configured launch URL once on attach and destroys the web view on detach.
 * A WebLayoutConfig attached through setWebLayoutConfig supplies the clients, bridges and launch
 * URL. Each load or reload method also stamps the load start time on the default chrome client.
 * Because detach nulls the web view, callers reach it through getWebView, which rebuilds the views
 * and reruns the config's init when needed.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 使用方法：
 * new WebLayoutConfig(Activity, WebLayout).init() 可更client等，必须执行
 */
public class WebLayout extends FrameLayout {
    /**
     * Static flag shared by all instances. The next web view built in any WebLayout clears its
     * cache once and resets the flag, so later builds skip the clear.
     */
    public static boolean NeedClearWebViewCache = false;
    protected static final String KEY_STR_NEW_WINDOWS_SUFFIX = "#newWindows";
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    protected WebLayoutConfig mWebLayoutConfig;
    /**
     * Set only when the launch URL is actually loaded. It is reset on detach so a reattached
     * layout loads the URL again.
     */
    protected boolean isHadLoadedDefaultUrl = false;
    protected static final String TAG = "WebLayout";

    public WebLayout(Context context) {
        this(context, null);
    }

    public WebLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The views are built during construction, before any config exists, so clients and
        // bridges are attached later by WebLayoutConfig.init().
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Does nothing without a config. Otherwise the default bridge, created on demand by the
     * config, runs the script.
     */
    public void executeJavascript(String javascript) {
        if (getWebLayoutConfig() != null)
            getWebLayoutConfig().getDefaultWebJavascriptBridge().executeJavascript(javascript);
    }

    @Nullable
    public WebLayoutConfig getWebLayoutConfig() {
        return mWebLayoutConfig;
    }

    public void setWebLayoutConfig(@NonNull WebLayoutConfig webLayoutConfig) {
        mWebLayoutConfig = webLayoutConfig;
    }

    /**
     * WebView已被销毁时会重新初始化
     *
     * @return WebView实例
     */
    public WebView getWebView(String from) {
        // mWebView is null after onDetachedFromWindow. Rebuilding adds a fresh web view and
        // progress bar, and when a config is set it reruns init so the clients and bridges are
        // attached to the new view.
        if (mWebView == null) {
            LogEx.w(TAG, from, "mWebView == null所以需要重新初始化它", this);
            initView(getContext());
            if (getWebLayoutConfig() != null) getWebLayoutConfig().init();
        }
        return mWebView;
    }

    /**
     * 是否后退
     *
     * @return true：后退 | false：不后退
     */
    public boolean goBack() {
        WebView webView = getWebView("goBack");
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    protected void initView(Context context) {
        // The web view is added before the progress bar, so the bar draws on top of it in the
        // frame.
        initView_WebView(context);
        initView_Progress(context);
    }

    protected void initView_Progress(Context context) {
        mProgressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.web_layout_progress, this, false);
        // Full width and wrap height, placed at the top of the frame by FrameLayout's default
        // gravity.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mProgressBar, lp);
    }

    protected void initView_WebView(Context context) {
        // mWebView is assigned before the listener setup below, so the getWebView calls there
        // return it instead of rebuilding recursively.
        mWebView = new WebView4NestedScrollable(context);
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In the layout editor preview only the bare view is shown; settings, listeners and cache
        // handling are skipped.
        if (isInEditMode()) return;

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, such as
            // images, instead of blocking all of them.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Cache mode is chosen once, when the view is built. With no network, cached pages are
        // used even if stale, and the network is tried only on a cache miss.
        if (NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
            mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        } else {
            LogEx.w(TAG, "检测到没有可用网络,尝试从缓存里取出页面进行显示");
            mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        initWebView_LongPressSaveImage();
        initWebView_Download();

        LogEx.d(TAG, "UserAgentString=", mWebView.getSettings().getUserAgentString());
        // Passing true also removes disk cache files; the time the clear takes is logged.
        if (NeedClearWebViewCache) {
            NeedClearWebViewCache = false;
            long time = SystemClock.elapsedRealtime();
            mWebView.clearCache(true);
            LogEx.w(TAG, "清理浏览器缓存耗时=", SystemClock.elapsedRealtime() - time);
        }
    }

    protected void initWebView_Download() {
        getWebView("initWebView_Download").setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    LogEx.d(TAG, "onDownloadStart=", url, contentDisposition, mimetype, contentLength);
                    // Downloads are handed to another app as a browsable VIEW intent for the URL.
                    // A failure such as no matching activity is reported by toast and logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    ToastEx.makeTextAndShowShort("下载异常:" + e.getMessage());
                    LogEx.w(TAG, e);
                }
            }
        });
    }

    protected void initWebView_LongPressSaveImage() {
        getWebView("initWebView_LongPressSaveImage").setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit test describes what was under the touch; for image hits, extra holds the
                // image URL or data URI.
                WebView.HitTestResult result = getWebView("onLongClick").getHitTestResult();
                if (null == result.getExtra()) return false;
                // Handles plain images and linked images. Any other target returns false, leaving
                // the long press unconsumed.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String imagePath = result.getExtra();
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(imagePath)) {
                        return false;
                    }
                    // Accepted sources start with http (so https too) or data:image/, checked
                    // case-insensitively. Anything else logs at most its first 27 characters and
                    // shows a toast.
                    if ((imagePath.toLowerCase().startsWith("http")) || (imagePath.toLowerCase().startsWith("data:image/"))) {
                        final String imageSrc = imagePath;
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                                .setItems(new String[]{"保存图片到相册", "分享图片"}, (dialog, which) -> {
                                    switch (which) {
                                        case 0:
                                            downloadImage(imageSrc, null);
                                            break;
                                        case 1:
                                            downloadAndShareImage(imageSrc);
                                            break;
                                    }
                                }).create());
                    } else {
                        LogEx.w(TAG, "不支持的图片路径", (imagePath.length() > 27) ? imagePath.substring(0, 27) : imagePath);
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1039));
                        return false;
                    }
                    return true;
                }
                return false;
            }

            // Sharing reuses the save path and starts the chooser only from the success callback,
            // using the URI the save returned.
            private void downloadAndShareImage(String imageSrc) {
                downloadImage(imageSrc, new Runnable1<Uri>() {
                    @Override
                    public void run(Uri imageUri) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            getContext().startActivity(Intent.createChooser(intent, "分享图片"));
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1570));
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1110) + e.getMessage());
                            LogEx.w(TAG, e);
                        }
                    }
                });
            }

            // Shows a non-cancelable waiting dialog and saves the image on a background task. It
            // then dismisses the dialog and either passes the URI to onSuccessRunnable or shows an
            // error box. It returns early without a context, with a blank source, or with no
            // network.
            private void downloadImage(String imageSrc, @Nullable Runnable1<Uri> onSuccessRunnable) {
                if (getContext() == null) return;
                if (TextUtils.isEmptyOrOnlyWhiteSpace(imageSrc)) return;
                if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                    LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                    return;
                }

                final ProgressDialog mWaitingDialog = new ProgressDialog(getContext());
                mWaitingDialog.setTitle(null);
                mWaitingDialog.setMessage(TextUtils.getString(R.string.f1003));
                mWaitingDialog.setCancelable(false);
                mWaitingDialog.setOnCancelListener(null);
                mWaitingDialog.show();
                new ParallelAsyncTask<Void, Void, Uri>() {
                    // Detail text for the error box. It is set only for exceptions the
                    // known-exception handler does not recognise; otherwise it stays null.
                    private String mLastErrorMsg;

                    @SuppressLint("DefaultLocale")
                    @Override
                    protected Uri doInBackground(Void[] params) {
                        try {
                            // Network availability is checked again inside the background task,
                            // after the dialog is already showing.
                            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                                LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                                return null;
                            }
                            if (imageSrc.startsWith("http")) {
                                // The image is fetched with NetUtils.get and passed to
                                // insertImageToDCIM with the app name and the URL's last path
                                // segment as its name.
                                return Utils.insertImageToDCIM(VSfaApplication.getInstance(), TextUtils.getString(R.string.app_name), Uri.parse(imageSrc).getLastPathSegment(), NetUtils.get(imageSrc));
                            } else if (imageSrc.startsWith("data:image/")) {
                                // For data:image/png;base64,AAAA the type runs from index 11 to
                                // the first ';' at 14, giving png. The payload starts at 19 + 3 =
                                // 22, past the 11-character prefix, the type and the 8-character
                                // ;base64, marker.
                                String imageType = imageSrc.substring(11, imageSrc.indexOf(";", 11));
                                // Inline images are named with a random id plus the type, since a
                                // data URI carries no file name.
                                return Utils.insertImageToDCIM(VSfaApplication.getInstance(), TextUtils.getString(R.string.app_name), RandomUtils.getRandomId("ASIONYETANG.WebBase64Image") + "." + imageType, Base64.decode(imageSrc.substring(19 + imageType.length()), Base64.DEFAULT));
                            }
                            return null;
                        } catch (Exception e) {
                            LogEx.w(TAG, "出现异常", "URL=", imageSrc, e.getMessage());
                            // Known exceptions are reported by a long toast showing their title;
                            // only unrecognised ones build mLastErrorMsg.
                            if (!NetUtils.handleAllKnownException((code, title, msg) -> {
                                LogEx.d(TAG, "出现已知异常", "title=", title, "msg=", msg);
                                ToastEx.makeTextAndShowLong(title);
                            }, e)) {
                                mLastErrorMsg = String.format("出现未知异常\n") + e.getMessage() + "\n解决方案：\n重试 或 截图 并 发送诊断日志给技术人员。";
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Uri uri) {
                        try {
                            // Dismissal errors are swallowed so the result is still delivered.
                            mWaitingDialog.dismiss();
                        } catch (Exception e) {
                            //关闭对话框失败时忽略
                        }
                        // A null URI shows the error box; the success callback runs only when a
                        // URI was returned.
                        if (uri != null) {
                            if (onSuccessRunnable != null) onSuccessRunnable.run(uri);
                        } else {
                            MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1032), mLastErrorMsg, false);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * 是否需要自动调整高度
     *
     * @return true：需要自动调整高度 | false：不需要调整高度
     */
    public boolean isNeedAutoResize() {
        // Auto-resize applies only when the layout's height is WRAP_CONTENT; fixed or MATCH_PARENT
        // heights return false.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            LogEx.d(TAG, "WebLayout IS WRAP_CONTENT Enable AutoResizeMode");
            return true;
        }
        return false;
    }

    public boolean isHadLoadedDefaultUrl() {
        return isHadLoadedDefaultUrl;
    }

    public void loadData(String htmlString) {
        final WebView webView = getWebView("loadData");
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // With a null base URL, relative links in the HTML have no page address to resolve
        // against.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
        resetLoadStartTime();
    }

    public void loadDefaultUrlOnce() {
        // Does nothing once the URL has loaded or while no config is set. A blank launch URL
        // leaves the flag false, so a later call can still load a URL set afterwards.
        if (!isHadLoadedDefaultUrl() && getWebLayoutConfig() != null) {
            final String launchUrl = getWebLayoutConfig().getLaunchUrl();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(launchUrl)) {
                LogEx.d(TAG, "loadDefaultUrl", "没有需要默认加载的网址", launchUrl);
                return;
            }
            isHadLoadedDefaultUrl = true;
            LogEx.i(TAG, "loadDefaultUrl", launchUrl);
            getWebView("loadDefaultUrlOnce").loadUrl(launchUrl);
            resetLoadStartTime();
        }
    }

    public void loadUrl(String url) {
        LogEx.i(TAG, "loadUrl=", url);
        getWebView("loadUrl").loadUrl(url);
        resetLoadStartTime();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getWebLayoutConfig() != null)
            getWebLayoutConfig().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogEx.i(TAG, "onAttachedToWindow", this);
        // Each attach tries the launch URL. After a detach the flag is false, so reattaching loads
        // it into the rebuilt web view.
        loadDefaultUrlOnce();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogEx.i(TAG, "onDetachedFromWindow", this);
        // Location updates through the default bridge are stopped before the web view is torn
        // down.
        if (getWebLayoutConfig() != null)
            getWebLayoutConfig().getDefaultWebJavascriptBridge().stopGetLocation();
        try {
            // Removes both the web view and the progress bar from the frame; getWebView adds fresh
            // ones later.
            removeAllViews();
            // Loading is stopped, JavaScript disabled and the view paused before destroy().
            // Clearing mWebView afterwards makes the next getWebView rebuild the view.
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.onPause();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            isHadLoadedDefaultUrl = false;//将标记还原
        } catch (Exception e) {
            LogEx.e(TAG, "onDetachedFromWindow", e);
        }
        super.onDetachedFromWindow();
    }

    public void reload() {
        resetLoadStartTime();
        getWebView("reload").reload();
    }

    public void reloadWithNoCache() {
        LogEx.d(TAG, "reloadWithNoCache");
        final WebView webView = getWebView("reloadWithNoCache");
        resetLoadStartTime();
        // Passing true also deletes disk cache files before the page reloads.
        webView.clearCache(true);
        webView.reload();
    }

    private void resetLoadStartTime() {
        // Only the default chrome client tracks a load start time; a custom client set through the
        // config is left unchanged.
        if (getWebLayoutConfig() != null) {
            WebChromeClient webChromeClient = getWebLayoutConfig().getWebChromeClient();
            if (webChromeClient instanceof WebLayoutDefaultWebChromeClient)//instanceof 内自带非空检查
                ((WebLayoutDefaultWebChromeClient) webChromeClient).mLoadStartTime = SystemClock.elapsedRealtime();
        }
    }
}
