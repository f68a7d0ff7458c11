/*
 * Collects what a WebLayout's web view needs and applies it in init(): the activity-result
 * starter, launch URL, chrome and view clients, JavaScript bridge objects and a photo watermark
 * listener. Creating the config registers it on the layout. The layout can then read the launch
 * URL on attach and rerun init() when it rebuilds its web view. Setters return the config for
 * chaining, but bridges, clients and the watermark listener reach the web view only when init()
 * runs. Clients and the default bridge that were never set are created lazily.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultStarter;

public class WebLayoutConfig {
    private static final String TAG = WebLayoutConfig.class.getSimpleName();
    /**
     * Name under which the default WebJavascriptBridge is exposed to page scripts; init() adds one
     * if the map has none.
     */
    public static final String DEFAULT_WEB_JAVASCRIPT_INTERFACE_NAME = "azyk";
    private WebChromeClient4FileChooser.TakePhotoWaterMarkListener mTakePhotoWaterMarkListener;
    protected AvoidOnActivityResultStarter mActivityResultStarter;
    /**
     * Keyed by JavaScript name; putting a second object under the same name replaces the first.
     */
    protected final Map<String, Object> mWebJavascriptBridgeMap = new HashMap<>();
    protected WebChromeClient mWebChromeClient;
    protected WebViewClient mWebViewClient;
    protected String mLaunchUrl;
    protected final WebLayout mWebLayout;

    /**
     * @param activityResultStarter WebLayoutConfig托管给Activity
     * @param webLayout             WebLayoutConfig托管给Wevlayout
     */
    public WebLayoutConfig(AvoidOnActivityResultStarter activityResultStarter, WebLayout webLayout) {
        this.mActivityResultStarter = activityResultStarter;
        this.mWebLayout = webLayout;
        // Registers this config on the layout, replacing any earlier one.
        webLayout.setWebLayoutConfig(this);
    }

    /**
     * @param object 需要建立桥梁的类(可以有多个)
     * @param name   在网页中使用此参数.
     */
    public void addJavascriptInterface(Object object, String name) {
        // The object is only stored here; it is exposed to pages when init() runs.
        mWebJavascriptBridgeMap.put(name, object);
    }

    public AvoidOnActivityResultStarter getActivityResultStarter() {
        return mActivityResultStarter;
    }

    @NonNull
    public WebJavascriptBridge getDefaultWebJavascriptBridge() {
        // Any object stored under the default name must be a WebJavascriptBridge, or this cast
        // throws ClassCastException.
        final WebJavascriptBridge webJavascriptBridge = (WebJavascriptBridge) mWebJavascriptBridgeMap.get(DEFAULT_WEB_JAVASCRIPT_INTERFACE_NAME);
        if (webJavascriptBridge == null) {
            // Created on first use and stored, so later calls return the same bridge.
            final WebJavascriptBridge newWebJavascriptBridge = new WebJavascriptBridge(getActivityResultStarter(), getWebLayout());
            setDefaultWebJavascriptBridge(newWebJavascriptBridge);
            return newWebJavascriptBridge;
        } else return webJavascriptBridge;
    }

    @SuppressLint("AddJavascriptInterface")
    public WebLayoutConfig setDefaultWebJavascriptBridge(WebJavascriptBridge defaultWebJavascriptBridge) {
        mWebJavascriptBridgeMap.put(DEFAULT_WEB_JAVASCRIPT_INTERFACE_NAME, defaultWebJavascriptBridge);
        return this;
    }

    public String getLaunchUrl() {
        return mLaunchUrl;
    }

    public WebLayoutConfig setLaunchUrl(String launchUrl) {
        this.mLaunchUrl = launchUrl;
        return this;
    }

    @Nullable
    public WebChromeClient4FileChooser.TakePhotoWaterMarkListener getTakePhotoWaterMarkListener() {
        return mTakePhotoWaterMarkListener;
    }

    public WebLayoutConfig setTakePhotoWaterMarkListener(@Nullable WebChromeClient4FileChooser.TakePhotoWaterMarkListener takePhotoWaterMarkListener) {
        mTakePhotoWaterMarkListener = takePhotoWaterMarkListener;
        return this;
    }

    public WebChromeClient getWebChromeClient() {
        // An unset or nulled client is replaced by the default chrome client, so this getter does
        // not return null.
        if (mWebChromeClient == null)
            mWebChromeClient = new WebLayoutDefaultWebChromeClient(getActivityResultStarter(), getWebLayout());
        return mWebChromeClient;
    }

    public WebLayoutConfig setWebChromeClient(WebChromeClient webChromeClient) {
        mWebChromeClient = webChromeClient;
        return this;
    }

    @NonNull
    public Map<String, Object> getWebJavascriptBridgeMap() {
        return mWebJavascriptBridgeMap;
    }

    public WebLayout getWebLayout() {
        return mWebLayout;
    }

    public WebViewClient getWebViewClient() {
        // Lazily creates the default view client bound to this config.
        if (mWebViewClient == null) mWebViewClient = new WebLayoutDefaultWebViewClient(this);
        return mWebViewClient;
    }

    public WebLayoutConfig setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;
        return this;
    }

    @SuppressLint("AddJavascriptInterface")
    public void init() {
        // The watermark listener is passed on only when the chrome client is a file-chooser
        // client.
        if (getWebChromeClient() instanceof WebChromeClient4FileChooser)
            ((WebChromeClient4FileChooser) getWebChromeClient()).setTakePhotoWaterMarkListener(getTakePhotoWaterMarkListener());
        final WebView webView = getWebLayout().getWebView(TAG);
        // Ensures the default bridge is among the registered interfaces even if it was never
        // requested.
        if (!getWebJavascriptBridgeMap().containsKey(DEFAULT_WEB_JAVASCRIPT_INTERFACE_NAME))
            setDefaultWebJavascriptBridge(new WebJavascriptBridge(getActivityResultStarter(), getWebLayout()));
        // Each map entry is exposed under its key. Entries added after init() are not exposed
        // until init() runs again.
        for (Map.Entry<String, Object> javascriptBridgeEntity : getWebJavascriptBridgeMap().entrySet())
            webView.addJavascriptInterface(javascriptBridgeEntity.getValue(), javascriptBridgeEntity.getKey());
        // The getters create the default clients if none were set.
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File chooser results go to the chrome client when it is a file-chooser client, and every
        // result also goes to the default bridge.
        if (getWebChromeClient() != null && getWebChromeClient() instanceof WebChromeClient4FileChooser)
            ((WebChromeClient4FileChooser) getWebChromeClient()).onActivityResult(requestCode, resultCode, data);
        getDefaultWebJavascriptBridge().onActivityResult(requestCode, resultCode, data);
    }
}
