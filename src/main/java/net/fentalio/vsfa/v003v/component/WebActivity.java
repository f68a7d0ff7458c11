/*
 * Hosts a WebLayout page in a screen whose orientation, fullscreen mode, title bar, zoom controls
 * and login-session check are set by intent extras. onCreate must apply window features before
 * setContentView, then wire the title bar before the web view, because the bridge later changes
 * btnRight and txvCount. A back press first asks try2ShowBackInterceptor, which looks up a per-URL
 * dialog config that page script stored through InnerWebJavascriptBridge; a CONTINUE_BACK button
 * then walks WebView history and, once history runs out, leaves the activity. The static debugging
 * flag is set by the hidden debug entry and read by initWebView and the chrome client.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class WebActivity extends VSfaBaseActivity {
    private static final String TAG = WebActivity.class.getSimpleName();
    protected WebLayout mWebLayout;
    protected TextView txvCount;
    protected Button btnRight;
    public static final String EXTRA_KEY_STR_URL = "url";
    public static final String EXTRA_KEY_STR_TITLE = "title";
    /**
     * Launchers must use these constants, because the string values themselves are the keys read
     * from the intent.
     */
    public static final String EXTRA_KEY_BOL_FULLSCREEN = "是否启用全屏";
    public static final String EXTRA_KEY_BOL_NO_TITLE = "是否隐藏标题栏";
    public static final String EXTRA_KEY_BOL_BUILTINZOOMCONTROLS = "是否启用内置缩放控件";
    public static final String EXTRA_KEY_BOL_ENABLE_H5_MODE = "是否启用H5容器模式";
    public static final String EXTRA_KEY_BOL_LANDSCAPE = "是否使用横屏显示";
    /**
     * Static, so once set to true it stays true for every later WebActivity in the same process;
     * nothing here resets it.
     */
    public static boolean sIsWebContentsDebuggingEnabled = false;

    /**
     * Hidden entry that counts taps on txtInput; the counter lives in this anonymous listener, so
     * each view passed in keeps its own count. Tap 2 shows a toast, and tap 4 and every tap after
     * it opens a password dialog.
     */
    public static void initDebugBackDoor(final Context context, View txtInput) {
        txtInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickedCount ++;
                if(mClickedCount == 2){
                    ToastEx.show(TextUtils.getString(R.string.p1108));
                    LogEx.w(TAG, "再点2次就给你");
                } else if(mClickedCount >= 4){
                    final EditText input = new EditText(context);
                    new AlertDialog.Builder(context)
                            .setView(input)
                            .setTitle(TextUtils.getString(R.string.j1042))
                            .setPositiveButton(TextUtils.getString(R.string.text_next), (dialog, which) -> {
                                // Compares the MD5 of the typed text with a fixed hash, ignoring
                                // case; on a mismatch the counter is not reset, so each further
                                // tap opens the dialog again.
                                if(!Utils.computeMd5(input.getText().toString()).equalsIgnoreCase("1667500DA563463CDEC38DA1545C2443")){
                                    ToastEx.show("呵呵,你我无缘啊");
                                    LogEx.w(TAG, "呵呵,你我无缘啊", input.getText().toString());
                                    return;
                                }
                                // Resets the count so the tap sequence has to start over next
                                // time.
                                mClickedCount = 0;
                                openTestActivity();
                            })
                            .show();
                }
            }

            private int mClickedCount = 0;

            // Asks for a URL; blank input shows a toast and reopens this same dialog. Otherwise
            // the flag is set before startActivity, so the new instance's initWebView sees it and
            // turns on WebView debugging.
            private void openTestActivity() {
                final EditText input = new EditText(context);
                new AlertDialog.Builder(context)
                        .setView(input)
                        .setTitle(TextUtils.getString(R.string.j1039))
                        .setPositiveButton(TextUtils.getString(R.string.text_next), (dialog, which) -> {
                            if(TextUtils.isEmptyOrOnlyWhiteSpace(input.getText().toString())){
                                ToastEx.show(TextUtils.getString(R.string.p1044));
                                openTestActivity();
                                return;
                            }
                            LogEx.w(TAG, "已打开WebView远程调试模式", input.getText().toString());
                            sIsWebContentsDebuggingEnabled = true;
                            Intent i = new Intent(context, WebActivity.class);
                            i.putExtra(EXTRA_KEY_BOL_ENABLE_H5_MODE, true);
                            i.putExtra(EXTRA_KEY_STR_URL, input.getText().toString());
                            context.startActivity(i);
                        })
                        .show();
            }

        });
    }

    /**
     * In H5 container mode the base class's login-session timeout check is skipped entirely.
     */
    @Override
    protected void checkLoginSessionIsTimeOut()
    {
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_ENABLE_H5_MODE, false)){
            return;
        }
        super.checkLoginSessionIsTimeOut();
    }

    /**
     * btnLeft goes through onBackPressed, so the interceptor and WebView history apply, while
     * btnClose finishes at once and bypasses both. mWebLayout is still null when this runs, so the
     * reload listeners test it at click time.
     */
    protected void initViewTitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        getTextView(R.id.txvTitle)
                .setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_TITLE)));

        btnRight = findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.z2038));
        btnRight.setOnClickListener(view -> {
            if (mWebLayout != null) {
                mWebLayout.reload();
            }
        });
        // Returns true (consumed) only when a layout exists and the no-cache reload ran.
        btnRight.setOnLongClickListener(view -> {
            if (mWebLayout != null) {
                mWebLayout.reloadWithNoCache();
                return true;
            }
            return false;
        });
        // Kept in a field because InnerWebJavascriptBridge shows the unread count here.
        txvCount = findViewById(R.id.txvCount);

    }

    /**
     * Builds the layout config from three hook methods that subclasses can override. It must run
     * after mWebLayout is assigned, because the bridge and chrome client are constructed with that
     * reference.
     */
    protected void initWebLayoutConfig() {
        new WebLayoutConfig(this, mWebLayout)
                .setWebChromeClient(initWebLayoutConfig_getWebChromeClient())
                .setDefaultWebJavascriptBridge(initWebLayoutConfig_getDefaultWebJavascriptBridge())
                .setLaunchUrl(initWebLayoutConfig_getLaunchUrl())
                .init();
    }

    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        return new InnerWebJavascriptBridge(this, mWebLayout);
    }

    protected String initWebLayoutConfig_getLaunchUrl() {
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_URL);
    }

    protected InnerWebChromeClient initWebLayoutConfig_getWebChromeClient() {
        return new InnerWebChromeClient(this, mWebLayout);
    }

    protected void initWebView() {
        // Zoom controls stay off unless the extra is true.
        mWebLayout = findViewById(R.id.webLayout);
        mWebLayout.getWebView("initWebView")
            .getSettings()
            .setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_KEY_BOL_BUILTINZOOMCONTROLS, false));

        initWebLayoutConfig();

        // setWebContentsDebuggingEnabled exists from KitKat (API 19); it is only switched on here,
        // never off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (sIsWebContentsDebuggingEnabled) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the layout; results that arrive before initWebView are
        // dropped.
        if (mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isEnableFloatHelperOfAIAssistant() {
        return false;
    }

    /**
     * Example: when a config is shown, the dialog's CONTINUE_BACK button runs the lambda, which
     * steps back one WebView page if it can and otherwise does the activity's normal back. Without
     * a config, the press steps back in history, and the activity closes only when there is no
     * history left.
     */
    @Override
    public void onBackPressed() {
        if (mWebLayout != null) {
            if (try2ShowBackInterceptor(() -> {
                if (mWebLayout.goBack()) {
                    return;
                }
                super.onBackPressed();
            })) {
                return;
            }
            if (mWebLayout.goBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_LANDSCAPE, false)){
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // requestWindowFeature has to be called before setContentView, which is why these flags
        // come first; fullscreen implies no title.
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_FULLSCREEN, false)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_NO_TITLE, false)){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.web_activity_with_titlebar);
        // The layout's own title bar view is hidden separately, because the window feature does
        // not affect it.
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_FULLSCREEN, false)){
            findViewById(R.id.layoutTitleBar).setVisibility(View.GONE);
        } else if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_NO_TITLE, false)){
            findViewById(R.id.layoutTitleBar).setVisibility(View.GONE);
        }
        initViewTitleBar();
        initWebView();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onDestroy() {
        // Undoes the landscape request on destroy, except on TV devices, and only if landscape is
        // still the requested orientation.
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_LANDSCAPE, false)){
            if(!Utils.isTV(this)) {
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Lets the static nested bridge reach the activity's plain back behaviour, skipping both the
     * interceptor and WebView history.
     */
    protected void super_onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only when a dialog was shown, and the caller then stops; each false return lets
     * the caller fall through to its normal back handling. onNext runs only from a button whose
     * method name is CONTINUE_BACK.
     */
    public boolean try2ShowBackInterceptor(Runnable onNext) {
        if (isFinishing()) {
            LogEx.w(TAG, "try2ShowBackInterceptor", "isFinishing!");
            return false;
        }
        if (mWebLayout == null) {
            LogEx.w(TAG, "try2ShowBackInterceptor", "mWebLayout Is NULL!");
            return false;
        }
        if (mWebLayout.getWebLayoutConfig() == null) {
            LogEx.w(TAG, "try2ShowBackInterceptor", "WebLayoutConfig Is NULL!");
            return false;
        }
        WebJavascriptBridge defaultWebJavascriptBridge = mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
        if (!(defaultWebJavascriptBridge instanceof InnerWebJavascriptBridge)) {
            LogEx.w(TAG, "try2ShowBackInterceptor", "javascriptBridge Is not the one!");
            return false;
        }
        InnerWebJavascriptBridge javascriptBridge = (InnerWebJavascriptBridge) defaultWebJavascriptBridge;

        // Drops the configs stored for other URLs before the lookup, so only the page now shown
        // can intercept.
        javascriptBridge.clearBackInterceptorConfig();

        final BackInterceptorConfig config = javascriptBridge.getBackInterceptorConfig();

        if (config == null) {
            LogEx.i(TAG, "try2ShowBackInterceptor", "NoBackInterceptorConfig");
            return false;
        }

        LogEx.d(TAG, "try2ShowBackInterceptor", "BackInterceptorConfig=", config.JSON);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        // Cancelable, so dismissing the dialog with back or an outside tap runs neither onNext nor
        // any script.
        dlg.setCancelable(true);
        dlg.setTitle(config.Title);
        dlg.setMessage(config.Message);
        // Each of the three buttons is added only when its text is not blank; Button1 maps to
        // negative, Button2 to positive and Button3 to neutral. A button with a blank method name
        // only closes the dialog.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button1Text)) {
            dlg.setNegativeButton(config.Button1Text, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    if (BackInterceptorConfig.CONTINUE_BACK.equals(config.Button1JsMethodName)) {
                        if (onNext != null) {
                            onNext.run();
                        }
                        return;
                    }
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button1JsMethodName)) {
                        javascriptBridge.executeJavascriptMethod(config.Button1JsMethodName);
                    }
                }
            });
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button2Text)) {
            dlg.setPositiveButton(config.Button2Text, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    if (BackInterceptorConfig.CONTINUE_BACK.equals(config.Button2JsMethodName)) {
                        if (onNext != null) {
                            onNext.run();
                        }
                        return;
                    }
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button2JsMethodName)) {
                        javascriptBridge.executeJavascriptMethod(config.Button2JsMethodName);
                    }
                }
            });
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button3Text)) {
            dlg.setNeutralButton(config.Button3Text, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    if (BackInterceptorConfig.CONTINUE_BACK.equals(config.Button3JsMethodName)) {
                        if (onNext != null) {
                            onNext.run();
                        }
                        return;
                    }
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.Button3JsMethodName)) {
                        javascriptBridge.executeJavascriptMethod(config.Button3JsMethodName);
                    }
                }
            });
        }
        MessageUtils.showDialogSafely(dlg.create());
        return true;
    }

    /**
     * Field names match the JSON keys parsed in setBackInterceptorConfig. JSON keeps the raw text
     * the config was parsed from and is used only for logging; it is null for default configs.
     */
    public static class BackInterceptorConfig {
        public String Title;
        public String Message;
        public String Button1Text;
        public String Button1JsMethodName;
        public String Button2Text;
        public String Button2JsMethodName;
        public String Button3Text;
        public String Button3JsMethodName;
        public transient String JSON;

        /**
         * Sentinel placed in a ButtonNJsMethodName field that means "go on with the back press"
         * instead of calling script.
         */
        public static final String CONTINUE_BACK = "CONTINUE_BACK";

    }

    public static class InnerWebJavascriptBridge extends WebJavascriptBridge {
        private final WebActivity mWebActivity;

        public InnerWebJavascriptBridge(WebActivity activity, WebLayout webLayout) {
            super(activity, webLayout);
            this.mWebActivity = activity;
        }

        @JavascriptInterface
        public void setTitleBarRightButton(String name, String jsAction) {
            setTitleBarRightButton(name, jsAction, null);
        }

        /**
         * 测试配置
         * <!--<script type='text/javascript'>-->
         * <!--_WebJavaScriptBridge.setTitleBarRightButton("按钮的名字", "methodName1234", '{"UnReadCount":12}');-->
         * <!--_WebJavaScriptBridge.setTitleBarRightButton("按钮的名字2", "methodName4567", '{"UnReadCount":45}');-->
         * <!--_WebJavaScriptBridge.setTitleBarRightButton("按钮的名字3", "methodName6789", '{"UnReadCount":67}');-->
         * <!--</script>-->
         */

        @JavascriptInterface
        public void setTitleBarRightButton(final String name, final String jsAction, @Nullable final String argsJson) {
            // Each call starts by hiding the button and the count, so a blank name simply hides
            // them. Only the click listener is replaced; the long-press no-cache reload from
            // initViewTitleBar stays active.
            runOnUiThread(() -> {
                mWebActivity.btnRight.setVisibility(View.GONE);
                mWebActivity.txvCount.setVisibility(View.GONE);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(name)) {
                    LogEx.i(TAG, "setTitleBarRightButton", "右边按钮已经隐藏", "name=", name, "jsAction=", jsAction, "argsJson=", argsJson);
                    return;
                }
                LogEx.i(TAG, "setTitleBarRightButton", "右边按钮功能已经重新设置", "name=", name, "jsAction=", jsAction, "argsJson=", argsJson);
                mWebActivity.btnRight.setText(name);
                mWebActivity.btnRight.setVisibility(View.VISIBLE);
                mWebActivity.btnRight.setOnClickListener(view -> {
                    try {
                        executeJavascriptMethod(jsAction);
                    } catch (Exception ex) {
                        LogEx.e(TAG, "setTitleBarRightButton", "name=", name, "jsAction=", jsAction, "argsJson=", argsJson, ex);
                    }
                });

                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(argsJson)) {
                    try {
                        // e.g.  {"UnReadCount":12}
                        TitleBarRightButtonOptions options = JsonUtils.fromJson(argsJson, TitleBarRightButtonOptions.class);
                        if (options != null) {
                            // The count shows only for values above zero; for example,
                            // {"UnReadCount":12} shows "12", while 0 or a missing key leaves it
                            // hidden.
                            if (options.UnReadCount > 0) {
                                mWebActivity.txvCount.setVisibility(View.VISIBLE);
                                mWebActivity.txvCount.setText(String.valueOf(options.UnReadCount));
                            }
                        }
                    } catch (Exception ex) {
                        LogEx.e(TAG, "setTitleBarRightButton",
                                "name=", name, "jsAction=", jsAction,
                                "argsJson=", argsJson, ex);
                    }
                }
            });

        }

        /**
         * Target of argsJson; a missing UnReadCount stays at the int default of 0.
         */
        static class TitleBarRightButtonOptions {
            public int UnReadCount;
        }

        @Override
        @JavascriptInterface
        public void onBackPressed() {
            // Called from script, this goes back directly and never consults the back interceptor.
            // Close is then shown only while more history remains, and when there is no history it
            // leaves through super_onBackPressed.
            runOnUiThread(() -> {
                if (getWebView().canGoBack()) {
                    getWebView().goBack();
                    mWebActivity.getView(R.id.btnClose).setVisibility(getWebView().canGoBack() ? View.VISIBLE : View.GONE);
                } else {
                    mWebActivity.super_onBackPressed();
                }
            });
        }


        /**
         * Keyed by exact page URL string; clearBackInterceptorConfig keeps at most the current
         * URL's entry.
         */
        protected final Map<String, BackInterceptorConfig> mUrlAndBackInterceptorConfigMap = new HashMap<>();

        @SuppressWarnings("unused")
        @JavascriptInterface
        public synchronized void setBackInterceptorConfig(String url, @Nullable String backInterceptorJson) {
            // Close is hidden on every call, including cancellation; onProgressChanged recomputes
            // its visibility later.
            runOnUiThread(() -> mWebActivity.getView(R.id.btnClose).setVisibility(View.GONE));
            // Removed first, so no outcome below can leave an older config for this URL behind.
            mUrlAndBackInterceptorConfigMap.remove(url);
            try {
                if (backInterceptorJson == null) {
                    LogEx.w(TAG, "setBackInterceptorConfig", "取消按钮配置");
                    return;
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(backInterceptorJson)) {
                    LogEx.w(TAG, "setBackInterceptorConfig", "直接使用默认配置");
                    mUrlAndBackInterceptorConfigMap.put(url, getBackInterceptorConfigOfDefault());
                    return;
                }
                BackInterceptorConfig config = JsonUtils.fromJson(backInterceptorJson, BackInterceptorConfig.class);
                if (config == null) {
                    LogEx.w(TAG, "setBackInterceptorConfig", "序列化失败,使用默认配置", backInterceptorJson);
                    mUrlAndBackInterceptorConfigMap.put(url, getBackInterceptorConfigOfDefault());
                    return;
                }
                config.JSON = backInterceptorJson;
                mUrlAndBackInterceptorConfigMap.put(url, config);
                LogEx.i(TAG, "setBackInterceptorConfig=", backInterceptorJson);
            } catch (Exception ex) {
                LogEx.e(TAG, "setBackInterceptorConfig", "出现未知异常,使用默认配置", backInterceptorJson, ex);
                mUrlAndBackInterceptorConfigMap.put(url, getBackInterceptorConfigOfDefault());
            }
        }

        /**
         * The first button only closes the dialog (empty method name), the second continues the
         * back press, and there is no third button.
         */
        private BackInterceptorConfig getBackInterceptorConfigOfDefault() {
            BackInterceptorConfig config = new BackInterceptorConfig();
            config.Title = "返回";
            config.Message = "返回会丢失当前信息,是否继续返回?";
            config.Button1Text = "否";
            config.Button1JsMethodName = "";
            config.Button2Text = "继续返回";
            config.Button2JsMethodName = BackInterceptorConfig.CONTINUE_BACK;
            config.Button3Text = null;
            config.Button3JsMethodName = null;
            return config;
        }

        /**
         * Reads the URL shown right now and keeps only that entry; called on the UI thread from
         * try2ShowBackInterceptor.
         */
        public synchronized void clearBackInterceptorConfig() {
            String url = getWebView().getUrl();
            BackInterceptorConfig backInterceptorConfig = mUrlAndBackInterceptorConfigMap.get(url);
            mUrlAndBackInterceptorConfigMap.clear();
            if (backInterceptorConfig != null) {
                mUrlAndBackInterceptorConfigMap.put(url, backInterceptorConfig);
            }
        }

        /**
         * Returns null when the current URL has no entry, because map keys must match the URL
         * string exactly.
         */
        @Nullable
        public synchronized BackInterceptorConfig getBackInterceptorConfig() {
            return mUrlAndBackInterceptorConfigMap.get(getWebView().getUrl());
        }
    }

    private static class InnerWebChromeClient extends WebLayoutDefaultWebChromeClient {
        private final WebActivity mWebActivity;

        public InnerWebChromeClient(WebActivity activity, WebLayout layout) {
            super(activity, layout);
            this.mWebActivity = activity;
        }

        @Override
        public void onProgressChanged(final WebView view, int newProgress) {
            // Only when debugging is on and a start time was recorded (> 0), finishing at 100
            // shows the elapsed time in milliseconds since that start.
            if(sIsWebContentsDebuggingEnabled && mLoadStartTime > 0 && newProgress == 100) {
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1119), (SystemClock.elapsedRealtime() - mLoadStartTime)));
            }
            super.onProgressChanged(view, newProgress);
            // Close is offered only when the WebView has history to leave and the page has no back
            // interceptor.
            boolean intercepted = false;
            // Without a layout config or an InnerWebJavascriptBridge, intercepted stays false.
            if (mWebActivity.mWebLayout != null && mWebActivity.mWebLayout.getWebLayoutConfig() != null) {
                WebJavascriptBridge bridge = mWebActivity.mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
                intercepted = bridge instanceof InnerWebJavascriptBridge
                        && ((InnerWebJavascriptBridge) bridge).getBackInterceptorConfig() != null;
            }
            mWebActivity.getView(R.id.btnClose).setVisibility(view.canGoBack() && !intercepted ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // In fullscreen the title bar is gone, so page titles are ignored; blank titles also
            // keep the title taken from the intent extra.
            if(mWebActivity.getIntent().getBooleanExtra(EXTRA_KEY_BOL_FULLSCREEN, false)){
                return;
            }
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(title)) {
                mWebActivity.getTextView(R.id.txvTitle).setText(title);
            }
        }
    }
}
