/*
 * Customizes a WebView's chrome callbacks for a WebLayout. It feeds choose-image and watermark
 * options from the layout's default WebJavascriptBridge into the file-chooser and camera flow of
 * WebChromeClient4FileChooser. It turns page requests for location, camera and microphone into
 * runtime permission prompts, logs console output once per distinct message, and drives the
 * layout's progress bar while timing the first full load. Each bridge lookup is skipped when the
 * layout has no WebLayoutConfig, and the base class result is kept instead.
 */
package net.fentalio.vsfa.v003v.component;

import android.Manifest;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLayoutDefaultWebChromeClient extends WebChromeClient4FileChooser
{
    protected static final String TAG = WebLayoutDefaultWebChromeClient.class.getSimpleName();
    protected final WebLayout mWebLayout;
    /**
     * Hash codes of formatted console messages already logged. onConsoleMessage only adds to it,
     * so a message repeated by a re-run script is logged once for this client's lifetime.
     */
    protected final List<Integer> mCacheHadLogedConsoleMessageHashCodeList = new ArrayList<>();
    //======================以下为加载性能监控==================
    protected long mLoadStartTime;//记录加载起始时间
    public WebLayoutDefaultWebChromeClient(AvoidOnActivityResultStarter activityResultStarter, WebLayout webLayout)
    {
        super(activityResultStarter);
        mWebLayout = webLayout;
        // The timer starts when the client is created, so the time logged at 100% runs from here
        // to the first complete page. onProgressChanged then sets it to -1, so later loads are not
        // timed.
        mLoadStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Asks the page, through the bridge, for watermark JSON and parses it into PhotoWaterMarkInfo.
     * Null means no watermark: no config, or text that is empty or whitespace only. Any exception,
     * such as malformed JSON, shows a short toast and also returns null instead of propagating.
     */
    @Nullable
    @Override
    protected PhotoWaterMarkInfo getPhotoWaterMarkInfo() {
        String json = null;
        try
        {
            if(mWebLayout.getWebLayoutConfig() == null)
            {
                LogEx.i(TAG, "getPhotoWaterMarkInfo=null");
                return null;
            }
            WebJavascriptBridge bridge = mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
            json = bridge.getPhotoWaterMarkInfo();//这里可能会返回空格转行等情况
            if(TextUtils.isEmptyOrOnlyWhiteSpace(json))
            {
                LogEx.i(TAG, "getPhotoWaterMarkInfo=json=null", "bridge.hashCode=", bridge.hashCode());
                return null;
            }
            LogEx.i(TAG, "getPhotoWaterMarkInfo=", json, "bridge.hashCode=", bridge.hashCode());
            return JsonUtils.fromJson(json,PhotoWaterMarkInfo.class);
        }
        catch(Exception ex)
        {
            ToastEx.makeTextAndShowShort("拍照水印格式有误!");
            LogEx.e(TAG, "getTakePhotoWaterMarkInfo", json, ex);
            return null;
        }
    }

    /**
     * Returns the MIME type as key and the allowed picture count as value once the page has
     * supplied choose-image options. Count is the options' "count" as text, empty when absent, and
     * falls back to VSfaConfig's max take count when the text is not valid JSON. The type check is
     * a substring search on the raw text with jpeg tested first, so {"count":3,"type":"png"}
     * yields ("image/png","3"), and text naming neither type keeps acceptType.
     */
    @NonNull
    @Override
    protected KeyValueEntity getTrueAcceptTypeAndIsMultiple(String acceptType, FileChooserParams fileChooserParams)
    {
        if(mWebLayout.getWebLayoutConfig() == null)
        {
            return super.getTrueAcceptTypeAndIsMultiple(acceptType,fileChooserParams);
        }
        WebJavascriptBridge bridge = mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
        String chooseImageOptions = bridge.getChooseImageOptions();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(chooseImageOptions))
        {
            return super.getTrueAcceptTypeAndIsMultiple(acceptType,fileChooserParams);
        }
        String count;
        try {
            count = new JSONObject(chooseImageOptions).optString("count");
        } catch (JSONException e) {
            count = String.valueOf(VSfaConfig.getImageMaxTakeCount());
        }
        if(chooseImageOptions.contains("\"jpeg\""))
        {
            return new KeyValueEntity("image/jpeg",count);
        }
        if(chooseImageOptions.contains("\"png\""))
        {
            return new KeyValueEntity("image/png",count);
        }
        return new KeyValueEntity(acceptType,count);
    }

    @Override
    public void onCloseWindow(WebView webView)
    {
        super.onCloseWindow(webView);
        LogEx.i(TAG, "onCloseWindow", "onCloseWindow");
        // Closing the window also closes the page's bridge when a config exists.
        if(mWebLayout.getWebLayoutConfig() != null)
        {
            WebJavascriptBridge bridge = mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
            bridge.close();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        // Level, source and line are part of the text that is hashed, so the same message from two
        // lines counts as two messages.
        String message = String.format("%s:SRC:%s:%s;%s", consoleMessage.messageLevel(),consoleMessage.sourceId(),consoleMessage.lineNumber(),consoleMessage.message());
        if(!mCacheHadLogedConsoleMessageHashCodeList.contains(message.hashCode()))
        {
            //避免网页重复执行脚本导致重复打印相同的错误
            mCacheHadLogedConsoleMessageHashCodeList.add(message.hashCode());
            // ERROR goes to the warning log, as do WARNING and any unlisted level.
            switch (consoleMessage.messageLevel())
            {
                case ERROR:LogEx.w(TAG, "onConsoleMessage", message); break;
                case DEBUG:LogEx.d(TAG, "onConsoleMessage", message); break;
                case LOG:
                case TIP:LogEx.i(TAG, "onConsoleMessage", message); break;
                case WARNING:
                default: LogEx.w(TAG, "onConsoleMessage", message); break;
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Location permission is requested from the OS after an explanation. The WebView callback is
     * invoked only from the Runnable that runs after the grant, and with retain set to false
     * WebView asks again on the next prompt.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
        LogEx.i(TAG, "onGeolocationPermissionsShowPrompt", "origin", origin);
        PermissionUtils.showResonTipsThenRequestPermissions(
                mWebLayout.getContext(),new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(origin,true,false);//用户授权后赋予本次权限
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Below Lollipop the request is left unanswered. Otherwise the Android permissions are chosen
     * by which capture resources the page asked for: camera and microphone, microphone only, or
     * camera only. Each grant hands back every resource the page requested. A request with neither
     * capture resource is granted at once, with no prompt.
     */
    @Override   //WebView的H5录音、录像提权
    public void onPermissionRequest(final PermissionRequest request)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            boolean isContainAudio = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            boolean isContainVideo = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            if(isContainAudio && isContainVideo)
            {
                PermissionUtils.showResonTipsThenRequestPermissions(
                        mWebLayout.getContext(),new Runnable() {
                            @Override
                            public void run() {
                                request.grant(request.getResources());
                            }
                        }, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            else if(isContainAudio)
            {
                PermissionUtils.showResonTipsThenRequestPermissions(
                        mWebLayout.getContext(),new Runnable() {
                            @Override
                            public void run() {
                                request.grant(request.getResources());
                            }
                        }, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            else if(isContainVideo)
            {
                PermissionUtils.showResonTipsThenRequestPermissions(
                        mWebLayout.getContext(),new Runnable() {
                            @Override
                            public void run() {
                                request.grant(request.getResources());
                            }
                        }, Manifest.permission.CAMERA);
            }
            else
            {
                request.grant(request.getResources());
            }
        }
    }

    /**
     * Elapsed time is logged once, on the first 100% while the timer is armed. The bar is hidden
     * from 70% on, not only at 100%. Below that it is re-shown if hidden: 0 makes it
     * indeterminate, and any other value, e.g. 45, shows a determinate bar at 45. A layout without
     * a progress bar only gets the timing.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        if(mLoadStartTime > 0 && newProgress == 100)
        {
            LogEx.i(TAG, "onProgressChanged", "加载耗时(毫秒)=", SystemClock.elapsedRealtime()-mLoadStartTime);
            mLoadStartTime = -1;
        }
        final View progressView = mWebLayout.mProgressBar;
        if(progressView == null)
        {
            return;
        }
        if(newProgress >= 70)
        {
            progressView.setVisibility(View.GONE);
            return;
        }
        if(View.GONE == progressView.getVisibility())
        {
            mWebLayout.mProgressBar.setVisibility(View.VISIBLE);
        }
        if(newProgress == 0)
        {
            mWebLayout.mProgressBar.setIndeterminate(true);
        }
        else
        {
            mWebLayout.mProgressBar.setIndeterminate(false);
            mWebLayout.mProgressBar.setProgress(newProgress);
        }
    }

    /**
     * Starts from the base class arguments and only sets the default focus mode from the page's
     * choose-image options. optBoolean gives false when the key is absent, so valid options
     * without it turn the mode off. Options that fail to parse leave the base value, and the
     * failure is logged.
     */
    @Override
    protected PhotoPanelArgs openImageOrFileChooser_TakePhoto_getPhotoPanelArgs(boolean propertyOriginValue, int defaultMaxCount)
    {
        PhotoPanelArgs args = super.openImageOrFileChooser_TakePhoto_getPhotoPanelArgs(propertyOriginValue, defaultMaxCount);
        if(mWebLayout.getWebLayoutConfig() == null)
        {
            return args;
        }
        WebJavascriptBridge bridge = mWebLayout.getWebLayoutConfig().getDefaultWebJavascriptBridge();
        String chooseImageOptions = bridge.getChooseImageOptions();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(chooseImageOptions))
        {
            return args;
        }
        try {
            args.DefaultStartDefaultFocusMode = new JSONObject(chooseImageOptions).optBoolean("defaultStartDefaultFocusMode");
        } catch (JSONException e) {
            LogEx.w(TAG, chooseImageOptions, e);
        }
        return args;
    }
}
