/*
 * Controls navigation and resource loading for a WebLayout's WebView. At page start and finish it
 * injects a script that wraps window.open and window.close when the azyk object exists. An open
 * then becomes a navigation to the URL plus "#newWindows", which shouldOverrideUrlLoading catches
 * and passes to the bridge's open, and a close goes to azyk.close. Connection failures switch to a
 * bundled retry page, SSL errors cancel the load, and a renderer crash shows a message box. Images
 * on the lessee image server tagged "#appfirst=1" are served from a local download instead of the
 * network.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class WebLayoutDefaultWebViewClient extends WebViewClient
{
    private static final String TAG = WebLayoutDefaultWebViewClient.class.getSimpleName();
    protected final WebLayoutConfig mWebLayoutConfig;
    public WebLayoutDefaultWebViewClient( WebLayoutConfig webLayoutConfig)
    {
        mWebLayoutConfig = webLayoutConfig;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // The script returns early once open_bak exists, so running it at both start and finish
        // wraps window.open only once. If window.open is no longer native code, the page has
        // replaced it; then only a console error is written and nothing is wrapped.
        mWebLayoutConfig.getDefaultWebJavascriptBridge().executeJavascript("(function(){var w=window;if(w.open_bak)return;if(w.open.toString().indexOf('native')==-1){console.error('window.open已被内容页重载,所以放弃重写!'+w.open.toString().substr(0,50));return;}w.open_bak=w.open;w.open=function(url,wName,wFeatures){console.log('window.open args',url,wName,wFeatures);if(typeof azyk=='undefined')w.open_bak(url,wName,wFeatures);else w.location.href=url+'#newWindows'};w.close_bak=w.close;w.close=function(){if(typeof azyk=='undefined')w.close_bak();else azyk.close()}})();");
        // Reports the body's scroll height to azyk.resize; the && chain skips the call when there
        // is no body yet.
        mWebLayoutConfig.getDefaultWebJavascriptBridge().executeJavascript("document.body&&azyk&&azyk.resize(document.body.scrollHeight)");
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        mWebLayoutConfig.getDefaultWebJavascriptBridge().executeJavascript("(function(){var w=window;if(w.open_bak)return;if(w.open.toString().indexOf('native')==-1){console.error('window.open已被内容页重载,所以放弃重写!'+w.open.toString().substr(0,50));return;}w.open_bak=w.open;w.open=function(url,wName,wFeatures){console.log('window.open args',url,wName,wFeatures);if(typeof azyk=='undefined')w.open_bak(url,wName,wFeatures);else w.location.href=url+'#newWindows'};w.close_bak=w.close;w.close=function(){if(typeof azyk=='undefined')w.close_bak();else azyk.close()}})();");
        // With auto-resize the view is collapsed to 1 pixel high at page start, and the content
        // height is reported through azyk.resize when the page finishes.
        if(mWebLayoutConfig.getWebLayout().isNeedAutoResize())
        {
            ViewUtils.setHeight(view,1);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        LogEx.w(TAG, "onReceivedError", "errorCode", errorCode, "description", description, "failingUrl", failingUrl);
        // Only timeout, host lookup and connect failures replace the page with the bundled retry
        // page; any other error code is only logged.
        switch (errorCode)
        {
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
                mWebLayoutConfig.getWebLayout().loadUrl("file:///android_asset/html/error_retry.html");
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        // HTTP errors for favicon.ico paths are not logged. Below Lollipop the path check is
        // skipped, and every HTTP error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //忽略favicon.ico请求的错误
            String url_path = request.getUrl().getPath();
            if(url_path != null && url_path.toLowerCase().endsWith("/favicon.ico"))
            {
                return;
            }
        }
        LogEx.w(TAG, "onReceivedHttpError", "request", JsonUtils.toJson(request), "WebResourceResponse", JsonUtils.toJson(errorResponse));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        LogEx.w(TAG, "onReceivedSslError", "SslError", JsonUtils.toJson(error));
        handler.cancel();//证书校验失败时取消加载
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            LogEx.w(TAG, "onRenderProcessGone", "didCrash=", detail.didCrash(), "rendererPriorityAtExit=", detail.rendererPriorityAtExit(), view.getUrl());
            // The message box appears only when the renderer crashed, not when the system ended it
            // for memory (didCrash false).
            if(detail.didCrash())
            {
                MessageUtils.showOkMessageBox(mWebLayoutConfig.getActivityResultStarter().getContext(),
                        "浏览器内核渲染进程被系统杀死了",
                        "一般都是手机抽风了,强烈建议重启手机后再使用,否则可能会多次被杀死");
            }
        }
        else
        {
            LogEx.w(TAG, "onRenderProcessGone", view.getUrl());
        }
        //返回true,避免渲染进程结束时应用跟着崩溃
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        // Forwards the full URL to the String overload, so both entry points share one set of
        // rules.
        return shouldInterceptRequest(view,request.getUrl().toString());
    }

    /**
     * Returns a local response, or null to let WebView load the URL normally; null is also the
     * result after any exception. WebView calls this off the UI thread, so the synchronous image
     * download below blocks only that loading thread.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        try {
            String lower_url = url.toLowerCase();
            if (lower_url.endsWith("/favicon.ico")) { //不存在文件,检测到则返回一个空文件,避免HTTP请求
                // A response with no data stream answers every favicon request without a network
                // call.
                return new WebResourceResponse( "image/png", null, null);
            }
            if (lower_url.startsWith(CM01_LesseeCM.getImageServerHost()) && lower_url.endsWith("#appfirst=1"))
            {
                String filePath = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(url.substring(0, url.length() - 11));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filePath))
                {
                    File file = new File(filePath);
                    if(file.exists())
                    {
                        WebResourceResponse response = new WebResourceResponse( "image/jpeg", null, new FileInputStream(file));
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            // The wildcard CORS header lets scripts from any origin read the local
                            // image; response headers can only be set from Lollipop on.
                            response.setResponseHeaders(new HashMap<String, String>());
                            response.getResponseHeaders().put("Access-Control-Allow-Origin","*");
                        }
                        return response;
                    }
                }
            }
        } catch (Exception e) {
            LogEx.w(TAG, "url=", url, e);
        }
        return null;
    }

    /**
     * Returns true when the app handles or blocks the URL, and false to let WebView load it.
     * ext:check opens system settings, and ext:refresh goes back one page. A URL with a scheme is
     * split on ":", so tel:123 dials 123. weixin and wemeet URLs open through a chooser, with any
     * failure shown as a toast, and every other scheme is swallowed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if("ext:check".equals(url))
        {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mWebLayoutConfig.getActivityResultStarter().startActivityForResult(intent, null);
            return true;
        }
        else if("ext:refresh".equals(url))
        {
            view.goBack();
            return true;
        }
        String[] urls = url.split(":");
        if(urls.length >= 2)
        {
            Intent intent;
            switch (urls[0].toLowerCase())
            {
                case "tel":
                    Utils.makeDial(urls[1]);
                    return true;
                case "weixin":
                    try {
                        intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mWebLayoutConfig.getActivityResultStarter().getContext().startActivity(Intent.createChooser(intent, TextUtils.getString(R.string.info_start_with_wechat)));
                    } catch (Exception e) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1598) + e.getMessage());
                    }
                    return true;
                case "wemeet": //腾讯会议
                    try {
                        intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mWebLayoutConfig.getActivityResultStarter().getContext().startActivity(Intent.createChooser(intent, "请选择腾讯会议来打开"));
                    } catch (Exception e) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1269) + e.getMessage());
                    }
                    return true;
                case "http":
                case "https":
                    break;
                default:
                    return true;
            }
        }
        if(url.startsWith("http://") || url.startsWith("https://"))
        {
            if(url.endsWith("#newWindows"))
            {
                mWebLayoutConfig.getDefaultWebJavascriptBridge().open(url.substring(0,url.length()-11));
                return true;
            }
            return false;
        }
        // A URL without a colon also ends here and is blocked.
        return true;//拦截其它类型的请求
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // Redirects always load in place. Other requests go to super, which in WebViewClient calls
        // the String overload above with the request URL.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) //重定向请求不拦截
        {
            return false;
        }
        return super.shouldOverrideUrlLoading(view,request);
    }
}
