/*
 * Bridges a WebView page and native Android features: the page calls the @JavascriptInterface
 * methods for location, QR scanning, customer picking, shelf-photo OCR, upload credentials, local
 * database queries, printing, sync and navigation. Answers that are ready at once are returned
 * directly. Answers that arrive later go back through executeJavascriptMethod, which loads a
 * javascript: URL on the main thread; any string arguments are parked in
 * mExecuteJavascriptMethodNameAndArgMap until the page fetches them. Screens started for a result
 * report back only if the host forwards its results to onActivityResult, which routes each one by
 * request code. Calls from the page arrive on WebView's bridge thread, so anything that touches
 * views or dialogs goes through runOnUiThread.
 */
package net.fentalio.vsfa.v003v.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;
import com.sylatia.datasync2.network.OSSTokenManger;
import com.sylatia.datasync2.network.bos.BOSHttpFileTransferor;
import com.sylatia.datasync2.network.cos.COSHttpFileTransferor;
import com.sylatia.datasync2.network.obs.OBSHttpFileTransferor;
import com.sylatia.datasync2.network.oss.OSSHttpFileTransferor;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.R;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebH5Manager;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v007v.print.HtmlPrintTemplate;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v030v.main.WebApiLogout;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_ResultPreview4GroupModeActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduAccessTokenApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrApiConfig;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public members are reached only through WebView's reflection-based JavaScript binding, so
 * the IDE would otherwise report them as unused.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class WebJavascriptBridge implements LocationReceivedListener
{
    // openPage stores the whole argument JSON under this extra as well as each top-level field, so
    // a target screen can read either form.
    public static final String EXTRA_KEY_STR_OPEN_PAGE_ARGS_JSON = "OpenPage.ArgsJson";
    // Cache key under which the finished stitched-photo OCR result waits until the page fetches it
    // with startAiOcrWithPhotomosaicCamera_getAiOcrResultJson.
    private static final String EXTRA_KEY_STR_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA_AI_OCR_RESULT_JSON = "startAiOcrWithPhotomosaicCameraAiOcrResultJson";
    // Key is the JavaScript method name followed by the argument index. The value is the string
    // argument. executeJavascriptMethodGetArg removes each entry on its first read.
    protected final HashMap<String, String> mExecuteJavascriptMethodNameAndArgMap = new HashMap<>();
    // Overwritten with each valid fix that reaches onReceivedValidLocation.
    protected LocationEx mLastLocation;
    protected final AvoidOnActivityResultStarter mActivityResultStarter;
    protected final WebLayout mWebLayout;
    // Created lazily by the first beginGetLocation that passes the GPS check, then reused.
    // stopGetLocation closes it but leaves the field set.
    protected BaiduLocation mBaiduLocation;
    // Only URLs passed through loadUrl are recorded here. Navigation inside the page does not
    // update it.
    protected String mLastLoadedUrl;
    // Both fields hold anonymous objects, so they are typed Object. Each is built once, on first
    // request, and then returned every time.
    protected Object mInnerClock;
    protected Object mDBHelper;
    private static final String TAG = "WebJavascriptBridge";
    protected final Context mContext;
    // Raw JSON set by the page. startAiOcrWithPhotomosaicCamera_getWaterMarkInfo parses it when
    // stitched photos are saved.
    protected String mPhotoWaterMarkInfo;
    // Stored as given by the page. Nothing in this class parses it.
    protected String mChooseImageOptionsJson;
    // Holds one transferor per upload channel code. getOssTokenManger creates it on first request
    // and returns the same instance for later calls on that channel.
    protected final Map<String, BaseOSSFileTransferor> mOssChannelAndTokenMangerMap = new HashMap<>();
    // Holds one OssConfig per channel. getOssConfigJson overwrites its fields in place after each
    // successful token check.
    protected final Map<String, OssConfig> mOssChannelAndConfigMap = new HashMap<>();
    // The starter supplies the context and receives every startActivityForResult call, so its
    // results must be handed back through onActivityResult.
    public WebJavascriptBridge(AvoidOnActivityResultStarter activityResultStarter, WebLayout webLayout) {
        mContext = activityResultStarter.getContext();
        mActivityResultStarter = activityResultStarter;
        mWebLayout = webLayout;
    }

    /**
     * 把日期时间中毫秒前的空格换成点后再做URI编码
     */
    public static String encodeURIComponent(String str){
        // Null, empty or blank input is returned untouched and is not encoded, so callers can get
        // null back.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(str)) return str;
        try {
            // replaceAll changes every match, not just the first. A text shaped "yyyy-MM-dd
            // HH:mm:ss SSS", the format SaveIt gives photo dates, becomes "yyyy-MM-dd
            // HH:mm:ss.SSS" before Uri.encode escapes the rest.
            return Uri.encode(str.replaceAll("(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) (\\d{3})", "$1.$2"));
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so the caller sees an exception instead of a
            // partly encoded result.
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void beginGetLocation(){
        LogEx.i(TAG, "beginGetLocation", "beginGetLocation");
        // Uses the base precision of a freshly built GPSConfigEntity as the accuracy.
        beginGetLocation(new GPSConfigEntity().getBasePrecision());
    }

    @JavascriptInterface
    public void beginGetLocation(final float accuracy){
        LogEx.i(TAG, "beginGetLocation", "beginGetLocation", "accuracy=", accuracy);
        // The work runs on the main thread because it can show a permission dialog, a toast or the
        // settings screen. The lambda is the continuation handed to the permission helper together
        // with the coarse and fine location permissions.
        runOnUiThread(() -> PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            // When GPS is off, the user is sent to the settings screen and nothing is started. The
            // page has to call beginGetLocation again afterwards.
            if (!LocationUtils.checkIfOpenGPS(getContext())) {
                ToastEx.show(R.string.info_NeedOpenGPS);
                LocationUtils.openGpsSetting(getContext());
                return;
            }
            // The error-toast, GPS and address settings apply only when the instance is created. A
            // later change to VSfaConfig.getIsGpsDetail has no effect on an existing instance.
            if (mBaiduLocation == null) {
                mBaiduLocation = new BaiduLocation(getContext());
                mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
                mBaiduLocation.setEnableGps(true);
                mBaiduLocation.setIsNeedAddress(true);
            }
            // This bridge is the listener, so fixes come back through onReceivedValidLocation and
            // from there reach the page's onReceivedValidLocation function.
            mBaiduLocation.beginGetLocation(accuracy, this);
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));

    }

    @JavascriptInterface
    public void close(){
        // Only a host that is an Activity can be finished. Other hosts just log the request.
        runOnUiThread(() -> {
            if (mActivityResultStarter instanceof Activity) {
                ((Activity) mActivityResultStarter).finish();
            } else {
                LogEx.i(TAG, "close已忽略因为容器不支持Close", mActivityResultStarter);
            }
        });
    }

    public void executeJavascript(final String js){
        // Prefixing the javascript: scheme makes loadUrl run the text as script in the current
        // page. The load is moved to the main thread, so any thread may call this.
        final String javascriptString = "javascript:" + js;
        runOnUiThread(() -> getWebView().loadUrl(javascriptString));
    }

    /** 执行js方法
     *  如果args的内容是String类型，将是访问此JavaScriptBridge的Java方法executeJavascriptMethodGetArg获得原始的数据
     */
    public void executeJavascriptMethod(final String methodName, final Object... args){
        // A null or empty argument array produces a call with no arguments, for example "name()".
        if (args == null || args.length == 0) {
            executeJavascript(String.format("%s()", methodName));
        } else {
            // Example: ("onScanned", "abc", true, 5, null) stores "abc" under "onScanned0" and
            // runs onScanned(azyk.executeJavascriptMethodGetArg('onScanned0'),true,5,null).
            // Strings are never placed into the script text, so quotes or line breaks in them need
            // no escaping.
            Object argTemp;
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                argTemp = args[i];
                // A comma goes before every argument, and the one leading comma is cut off
                // afterwards.
                stringBuffer.append(",");
                if (argTemp == null) {
                    stringBuffer.append("null");
                }else if (argTemp instanceof Boolean) {
                    stringBuffer.append((Boolean) argTemp ?  "true" : "false");
                } else if (argTemp instanceof String) {
                    // The key is made only from the method name and index. A second call to the
                    // same method made before the page reads the first value replaces that value.
                    String argValueFullName = methodName + i;
                    mExecuteJavascriptMethodNameAndArgMap.put(argValueFullName, (String) argTemp);
                    stringBuffer.append("azyk.executeJavascriptMethodGetArg('").append(argValueFullName).append("')");
                } else if (argTemp instanceof Number) {
                    // Numbers are written in their string form, for example 1.5 becomes 1.5 in the
                    // script.
                    stringBuffer.append(TextUtils.valueOfNoNull(argTemp));
                }
            }

            // Turns ",true,null" into "true,null".
            String argJs = stringBuffer.delete(0, 1).toString();
            executeJavascript(String.format("%s(%s)", methodName, argJs));
        }
    }

    @JavascriptInterface
    @Nullable
    public String executeJavascriptMethodGetArg(String argValueFullName){
        // Reading removes the entry, so a second read of the same key, or a read of an unknown
        // key, returns null.
        String value = mExecuteJavascriptMethodNameAndArgMap.get(argValueFullName);
        mExecuteJavascriptMethodNameAndArgMap.remove(argValueFullName);
        return value;
    }

    @JavascriptInterface
    public String getApiUrl(){
        // Returns an empty string when nobody has logged in yet. Other values come from the last
        // login entity.
        if (VSfaConfig.getLastLoginEntity() == null) {
            return "";
        }
        // Pages served from the other domain get the second API address.
        if (WebH5Manager.isOtherDomain(mActivityResultStarter)) {
            return VSfaConfig.getLastLoginEntity().getApiUrl2();
        }
        return VSfaConfig.getLastLoginEntity().getApiUrl();
    }

    @JavascriptInterface
    public void getBaiduAccessToken(String apiKey) {
        LogEx.i(TAG, "getBaiduAccessToken", "apiKey=", apiKey);
        // The token arrives later and is passed to the page's onGetBaiduAccessToken function as a
        // string argument.
        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(mContext, apiKey, (token) ->
                executeJavascriptMethod("onGetBaiduAccessToken", TextUtils.valueOfNoNull(token)));
    }

    @JavascriptInterface
    public String getCM01_LesseeCM_Value(String valueKey){
        LogEx.i(TAG, "getCM01_LesseeCM_Value", "key=", valueKey);
        // Pages from the other domain read only the second server's value. All other pages try the
        // second server first and then the main one.
        if (WebH5Manager.isOtherDomain(mActivityResultStarter)) {
            return CM01_LesseeCM.getValueOnlyFromSecondServer(valueKey);
        }
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer(valueKey);
    }

    @Nullable
    public String getChooseImageOptions() {
        return mChooseImageOptionsJson;
    }

    @JavascriptInterface
    public void setChooseImageOptions(String chooseImageOptionsJson) {
        LogEx.i(TAG, "setChooseImageOptions", "optionsJson=", chooseImageOptionsJson);
        mChooseImageOptionsJson = chooseImageOptionsJson;
    }

    public Context getContext() {
        return mContext;
    }

    @JavascriptInterface
    @NonNull
    public Object getDBHelper(){
        // The helper is built once and returned on every call. Each of its methods opens a cursor
        // for the SQL with its positional selectionArgs and converts the rows to JSON. On any
        // exception it logs and returns an empty result of the same shape, so the page cannot tell
        // a failed query from one with no rows.
        if (mDBHelper == null) {
            mDBHelper = new Object(){
                @JavascriptInterface
                @NonNull
                public String getIdAndRowMapAsJsonByArgs(String sql, final String[] selectionArgs) {
                    try {
                        // The result is a JSON object from each row's id to that row.
                        return JsonUtils.toJson(DBHelper.getIdAndRowMapByArgs(DBHelper.getCursorByArgs(sql, selectionArgs)));
                    } catch (Exception e) {
                        LogEx.w(TAG, "getIdAndRowMapAsJsonByArgs", selectionArgs, e, sql);
                        return "{}";
                    }
                }

                @JavascriptInterface
                public String getListAsJsonByArgs(String sql, final String[] selectionArgs){
                    try {
                        // The result is a JSON array of string values from the cursor.
                        return JsonUtils.toJson(DBHelper.getStringList(DBHelper.getCursorByArgs(sql, selectionArgs)));
                    } catch (Exception e) {
                        LogEx.w(TAG, "getListAsJsonByArgs", selectionArgs, e, sql);
                        return "[]";
                    }
                }
                
                @JavascriptInterface
                public String getMapAsJsonByArgs(String sql, final String[] selectionArgs){
                    try {
                        // The result is a JSON object of string pairs from the cursor.
                        return JsonUtils.toJson(DBHelper.getStringMap(DBHelper.getCursorByArgs(sql, selectionArgs)));
                    } catch (Exception e) {
                        LogEx.w(TAG, "getMapAsJsonByArgs", selectionArgs, e, sql);
                        return "{}";
                    }
                }

                @NonNull
                @JavascriptInterface
                public String getRowListAsJsonByArgs(String sql, final String[] selectionArgs) {
                    try {
                        // The result is a JSON array with one entry per row.
                        return JsonUtils.toJson(DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(sql, selectionArgs)));
                    } catch (Exception e) {
                        LogEx.w(TAG, "getRowListAsJsonByArgs", selectionArgs, e, sql);
                        return "[]";
                    }
                }

                @JavascriptInterface
                public String getStringByArgs(String sql, final String[] selectionArgs){
                    try {
                        // Returns a single string value. On failure it returns null rather than an
                        // empty JSON text.
                        return DBHelper.getStringByArgs(sql, selectionArgs);
                    } catch (Exception e) {
                        LogEx.w(TAG, "getStringByArgs", e, selectionArgs, sql);
                        return null;
                    }
                }
            };
        }
        return mDBHelper;
    }
    @JavascriptInterface
    public String getImageServerHost(){
        // Pages from the other domain get the second server's image host.
        if (WebH5Manager.isOtherDomain(mActivityResultStarter)) {
            return CM01_LesseeCM.getImageServerHostFromSecondServer();
        }
        return CM01_LesseeCM.getImageServerHost();
    }
    @JavascriptInterface
    public Object getInnerClock(){
        // Built once on the first call. The milliseconds are returned as a string, not as a
        // number.
        if (mInnerClock == null) {
            mInnerClock = new Object(){
                @JavascriptInterface
                public String getCurrentDateTime4DB() {
                    return VSfaInnerClock.getCurrentDateTime4DB();
                }

                @JavascriptInterface
                public String getCurrentTimeMillis() {
                    return String.valueOf(InnerClock.getCurrentTimeMillis());
                }
            };
        }
        return mInnerClock;
    }

    @JavascriptInterface
    public String getLastUserName(){
        return VSfaConfig.getLastUserName();
    }

    @JavascriptInterface
    @NonNull
    public String getLesseeKeyAsMapJsonByCodeCategory(String codeCategory) {
        // The key values of the given code category, serialized as a JSON map.
        return JsonUtils.toJson(SCM04_LesseeKey.getKeyValues(codeCategory));
    }

    @JavascriptInterface
    public String getLoginEntity(){
        // Serializes the last login entity. When the page belongs to the other domain, the field
        // names are swapped so the page reads the second server's values under the usual names.
        String json = JsonUtils.toJson(VSfaConfig.getLastLoginEntity());
        if (WebH5Manager.isOtherDomain(mActivityResultStarter)) {
            // The four primary keys are renamed first and the "2" keys after them; this order
            // matters. Each search includes the closing quote, so "apiUrl" does not match
            // "apiUrl2". Example: {"apiUrl":"A","apiUrl2":"B"} becomes
            // {"other_apiUrl":"A","apiUrl":"B"}. Reversed, the new "apiUrl" would then become
            // "other_apiUrl".
            json = json.replace("\"domainID\"", "\"other_domainID\"")
                    .replace("\"apiUrl\"", "\"other_apiUrl\"")
                    .replace("\"syncUrl\"", "\"other_syncUrl\"")
                    .replace("\"webUrl\"", "\"other_webUrl\"")
                    .replace("\"domainID2\"", "\"domainID\"")
                    .replace("\"apiUrl2\"", "\"apiUrl\"")
                    .replace("\"syncUrl2\"", "\"syncUrl\"")
                    .replace("\"webUrl2\"", "\"webUrl\"");
        }
        return json;
    }

    public OssConfig getOssConfig(String imageUploadChannel) {
        // This is a get-or-create: every caller for a channel shares the same instance, and a null
        // channel is a valid HashMap key.
        OssConfig result = mOssChannelAndConfigMap.get(imageUploadChannel);
        if (result == null) {
            mOssChannelAndConfigMap.put(imageUploadChannel, result = new OssConfig());
        }
        return result;
    }

    @JavascriptInterface
    public String getOssConfigJson() throws Exception {
        // Uses the channel configured in CM01_LesseeCM.
        return getOssConfigJson(CM01_LesseeCM.getImageUploadChannel());
    }

    @JavascriptInterface
    public String getOssConfigJson(String imageUploadChannel) throws Exception {
        // Every exception from the body is caught here, including an unsupported channel and token
        // errors, and turned into an ErrorInfo JSON with the exception message. The declared
        // throws clause is therefore never used by this body.
        try {
            final BaseOSSFileTransferor baseOSSFileTransferor = getOssTokenManger(imageUploadChannel);
            final OSSTokenManger ossTokenManger = baseOSSFileTransferor.getTokenManger();
            // Only a valid token fills the config. The storage details come from the transferor
            // and the temporary credentials from its token manager. The config is then returned as
            // JSON.
            if (ossTokenManger.ensureHadValidToken(SyncTaskManager.getSyncState())) {
                OssConfig ossConfig = getOssConfig(imageUploadChannel);
                ossConfig.CustomDomain = baseOSSFileTransferor.getCustomDomain();
                ossConfig.UrlPrefix = baseOSSFileTransferor.getUploadImageUrlPrefix();
                ossConfig.BucketName = baseOSSFileTransferor.getBucketName();
                ossConfig.CodeName = baseOSSFileTransferor.getCodeName();

                ossConfig.AccessKeyId = ossTokenManger.getAccessKeyId();
                ossConfig.AccessKeySecret = ossTokenManger.getAccessKeySecret();
                ossConfig.SecurityToken = ossTokenManger.getSecurityToken();
                return JsonUtils.toJson(ossConfig);
            }
            LogEx.w(TAG, "OSS临时凭证获取失败", imageUploadChannel, ossTokenManger.getApiActionName());
            // When no valid token can be obtained, the page gets an ErrorInfo key instead of the
            // config fields, so it must check for that key.
            return "{\"ErrorInfo\":\"无法正常获取上传凭证\"}";
        } catch (Exception ex) {
            LogEx.e(TAG, "getOssConfigJson.无法正常获取上传凭证", imageUploadChannel, ex);
            return "{\"ErrorInfo\":\"无法正常获取上传凭证:" + ex.getMessage() + "\"}";
        }
    }

    public BaseOSSFileTransferor getOssTokenManger(String imageUploadChannel) throws Exception {
        // Channel codes map to transferors: "1" OSSHttpFileTransferor, "2" OBSHttpFileTransferor,
        // "3" BOSHttpFileTransferor, "4" COSHttpFileTransferor. Each is built with the current
        // sync state.
        if (!mOssChannelAndTokenMangerMap.containsKey(imageUploadChannel)) {
            // The switch compares TextUtils.valueOfNoNull(channel), while the map is keyed by the
            // raw channel value.
            switch (TextUtils.valueOfNoNull(imageUploadChannel)) {
                case "1":
                    mOssChannelAndTokenMangerMap.put(imageUploadChannel, new OSSHttpFileTransferor(mContext, SyncTaskManager.getSyncState()));
                    break;
                case "2":
                    mOssChannelAndTokenMangerMap.put(imageUploadChannel, new OBSHttpFileTransferor(mContext, SyncTaskManager.getSyncState()));
                    break;
                case "3":
                    mOssChannelAndTokenMangerMap.put(imageUploadChannel, new BOSHttpFileTransferor(mContext, SyncTaskManager.getSyncState()));
                    break;
                case "4":
                    mOssChannelAndTokenMangerMap.put(imageUploadChannel, new COSHttpFileTransferor(mContext, SyncTaskManager.getSyncState()));
                    break;
                default:
                    // Any other code throws and nothing is cached, so the next call for that code
                    // fails the same way.
                    throw new UnsupportedOperationException("不支持的图片上传渠道=" + imageUploadChannel);


            }
        }
        return mOssChannelAndTokenMangerMap.get(imageUploadChannel);
    }

    public String getPhotoWaterMarkInfo() {
        return mPhotoWaterMarkInfo;
    }

    @JavascriptInterface
    public void setPhotoWaterMarkInfo(String photoWaterMarkInfo) {
        mPhotoWaterMarkInfo = photoWaterMarkInfo;
        // The bridge hashCode is logged here and again when the info is read, so the log shows
        // whether the same bridge instance set and used the watermark.
        LogEx.i(TAG, "setPhotoWaterMarkInfo", photoWaterMarkInfo, "hashCode=", this.hashCode());
    }

    @JavascriptInterface
    public Object getPrintUtils(){
        // A new helper object is returned on every call. It is not cached like the clock and
        // database helpers.
        return new Object(){
            @JavascriptInterface
            public int getPrintCount(String printerName) {
                return PrintUtils.getPrintCount(printerName);
            }

            @JavascriptInterface
            public String padLeft(String input, int maxWidth) {
                return PrintUtils.padLeft(input, maxWidth);
            }

            @JavascriptInterface
            public String padRight(String input, int maxWidth) {
                return PrintUtils.padRight(input, maxWidth);
            }
        };
    }

    @JavascriptInterface
    public String getWebServiceUrl(String serviceName){
        // isAppended records whether this call added the name. The finally block removes only a
        // name it added itself, so a name that was already in the list stays there.
        boolean isAppended = false;
        if (WebH5Manager.isOtherDomain(mActivityResultStarter)) {
            // For pages from the other domain, the service name is added to the H5 list only for
            // the time of the lookup.
            if (!WebH5Manager.getVSfaH5List().contains(serviceName)) {
                WebH5Manager.getVSfaH5List().add(serviceName);
                isAppended = true;
            }
        }
        try {
            return ServerConfig.getWebServiceUrl(serviceName, null);
        } finally {
            if (WebH5Manager.isOtherDomain(mActivityResultStarter) && isAppended) {
                WebH5Manager.getVSfaH5List().remove(serviceName);
            }
        }
    }

    protected WebView getWebView(){
        // Passes this class's TAG to the layout's getWebView.
        return mWebLayout.getWebView(TAG);
    }

    @JavascriptInterface
    public void loadUrl(final String url){
        // A blank URL is only logged. Nothing is loaded.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(url)){
            LogEx.w(TAG, "loadUrl", "url居然为空=", url);
            return;
        }
        // The same URL twice in a row is ignored, even if the page has moved elsewhere since,
        // because only this method records URLs.
        if(url.equals(mLastLoadedUrl)){
            LogEx.w(TAG, "loadUrl", "检测到和上次打开的网址一模一样已经忽略=", url);
            return;
        }
        // The URL is recorded on the calling thread before the load is posted, so a quick repeat
        // is already rejected.
        mLastLoadedUrl = url;
        runOnUiThread(() -> getWebView().loadUrl(url));
    }

    @JavascriptInterface
    public void logout(){
        // Logout runs on the main thread.
        runOnUiThread(() -> {
            LogEx.i(TAG, "logout", "logout");
            WebApiLogout.logoutByUser(getContext());
        });
    }

    @JavascriptInterface
    public String newSerialNumber() {
        return VSfaConfig.getSerialNumber();
    }

    @JavascriptInterface
    public String newUUID() {
        return RandomUtils.getRrandomUUID();
    }
    @JavascriptInterface
    public String newUserSavePhotoPath() {
        return VSfaConfig.getUserSavePhotoPath();
    }

    @JavascriptInterface
    public String newUserSavePhotoPath(String UID) {
        return VSfaConfig.getUserSavePhotoPath(UID);
    }

    // The host must call this from its own onActivityResult. Each request code belongs to one
    // feature, so the codes must stay distinct. Unknown codes are ignored, which lets the host
    // pass along every result.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SELECT_CUSTOMER:
                selectCustomer_onCustomerSelected(resultCode, data);
                break;
            case REQUEST_CODE_SELECT_NEARBY_CUSTOMER:
                selectNearbyCustomer_onCustomerSelected(resultCode, data);
                break;
            case REQUEST_CODE_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA:
                startAiOcrWithPhotomosaicCamera_onActivityResult(resultCode, data);
                break;
            case QrScanHelper.INTENT_REQUEST_CODE:
                startScan_onActivityResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @JavascriptInterface
    public void onBackPressed() {
        runOnUiThread(() -> {
            // Steps back through the WebView history first. Only a host that is an Activity gets
            // the back press when there is no history left.
            if (getWebView().canGoBack()) {
                getWebView().goBack();
            } else if (mActivityResultStarter instanceof Activity) {
                ((Activity) mActivityResultStarter).onBackPressed();
            } else {
                LogEx.i(TAG, "onBackPressed已忽略因为容器不支持", mActivityResultStarter);
            }
        });
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // Keeps the fix, serializes it, and sends it to the page's onReceivedValidLocation
        // function as a string argument.
        mLastLocation = location;
        // Removes an "m" that follows an opening quote, so a key such as "mLatitude" becomes
        // "Latitude". This applies to every quoted text, values included.
        String locationEx = JsonUtils.toJson(location).replaceAll("\"m", "\"");
        LogEx.i(TAG, "onReceivedValidLocation", "LocationEx", locationEx);
        executeJavascriptMethod("onReceivedValidLocation", locationEx);
    }
    @JavascriptInterface
    public void open(String url){
        LogEx.i(TAG, "open1", "url", url);
        // The intent comes from the open_newIntent hook, so a subclass can change the target
        // screen.
        Intent intent = open_newIntent();
        if (getContext() instanceof Activity) {
            // The caller Activity's arguments are copied first. The "url" extra written afterwards
            // replaces any inherited value under the same key.
            intent.putExtras(BundleHelper.getArgs((Activity) getContext()));
        }
        intent.putExtra("url", url);
        open_startActivity(intent);
    }

    @JavascriptInterface
    public void open(String url,boolean isFullScreen,boolean isLandscape){
        LogEx.i(TAG, "open2", "url", url, "isFullScreen", isFullScreen, "isLandscape", isLandscape);
        Intent intent = open_newIntent();
        if (getContext() instanceof Activity) {
            intent.putExtras(BundleHelper.getArgs((Activity) getContext()));
        }
        intent.putExtra("url", url);
        intent.putExtra("是否启用全屏", isFullScreen);
        intent.putExtra("是否使用横屏显示", isLandscape);
        open_startActivity(intent);
    }

    @JavascriptInterface
    public void open(String url,boolean isFullScreen,boolean isLandscape, boolean noTitle){
        LogEx.i(TAG, "open3", "url", url, "isFullScreen", isFullScreen, "isLandscape", isLandscape, "noTitle", noTitle);
        Intent intent = open_newIntent();
        if (getContext() instanceof Activity) {
            intent.putExtras(BundleHelper.getArgs((Activity) getContext()));
        }
        intent.putExtra("url", url);
        intent.putExtra("是否启用全屏", isFullScreen);
        intent.putExtra("是否使用横屏显示", isLandscape);
        intent.putExtra("是否隐藏标题栏", noTitle);
        open_startActivity(intent);
    }

    @JavascriptInterface
    public void open(String url, boolean isFullScreen, boolean isLandscape, boolean noTitle, boolean zoomControls) {
        LogEx.i(TAG, "open4", "url=", url, "isFullScreen=", isFullScreen, "isLandscape=", isLandscape, "noTitle=", noTitle, "zoomControls=", zoomControls);
        Intent intent = open_newIntent();
        if (getContext() instanceof Activity) {
            intent.putExtras(BundleHelper.getArgs((Activity) getContext()));
        }
        intent.putExtra("url", url);
        intent.putExtra("是否启用全屏", isFullScreen);
        intent.putExtra("是否使用横屏显示", isLandscape);
        intent.putExtra("是否隐藏标题栏", noTitle);
        intent.putExtra("是否启用内置缩放控件", zoomControls);
        open_startActivity(intent);
    }

    @JavascriptInterface
    public void openMenu(String s) {
        // Hands the string to VSfaPushManager.OpenMenu unchanged.
        VSfaPushManager.OpenMenu(s);
    }

    @JavascriptInterface
    public void openPage(String className) {
        // Opens the page without arguments, so only the inherited caller arguments are passed.
        openPage(className, null);
    }

    @JavascriptInterface
    public void openPage(String className, @Nullable String argsJson) {
        try {
            // A blank class name shows a toast and starts nothing.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(className)) {
                ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.p1640));
                LogEx.w(TAG, "openPage", "需要指定要打开的目标页面className", "className=", className, "argsJson=", argsJson);
                return;
            }
            // The target is resolved by its fully qualified name. A missing class lands in the
            // ClassNotFoundException branch and shows the p1437 message.
            Class classType = Class.forName(className);
            Intent intent = new Intent(getContext(), classType);
            if (getContext() instanceof Activity) {
                intent.putExtras(BundleHelper.getArgs((Activity) getContext()));
            }
            // The NEW_TASK flag lets the start succeed even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Example: {"id":"7","n":3,"ok":true,"o":{"a":1},"x":null} gives the String extra
            // id="7", the int n=3, the boolean ok=true and the String o="{\"a\":1}". x is skipped.
            // The raw JSON is also stored under EXTRA_KEY_STR_OPEN_PAGE_ARGS_JSON.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(argsJson)) {
                intent.putExtra(EXTRA_KEY_STR_OPEN_PAGE_ARGS_JSON, argsJson);
                JSONObject argsJSONObject = new JSONObject(argsJson);
                JSONArray names = argsJSONObject.names();
                if (names != null && names.length() > 0) {
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        // JSON nulls get no extra, so the target reads its own default for them.
                        if (!argsJSONObject.isNull(name)) {
                            Object valObj = argsJSONObject.get(name);
                            if (valObj instanceof String) {
                                intent.putExtra(name, (String) valObj);
                            } else if (valObj instanceof Double) {
                                intent.putExtra(name, (Double) valObj);
                            } else if (valObj instanceof Integer) {
                                intent.putExtra(name, (Integer) valObj);
                            } else if (valObj instanceof Boolean) {
                                intent.putExtra(name, (Boolean) valObj);
                            } else {
                                intent.putExtra(name, TextUtils.valueOfNoNull(valObj));
                            }
                        }
                    }
                }
            }
            getContext().startActivity(intent);
        } catch (ClassNotFoundException e) {
            ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.p1437));
            LogEx.w(TAG, "openPage目标页面不存在", "className=", className, "argsJson=", argsJson, e);
        } catch (Exception e) {
            ToastEx.show("打开目标页面异常" + e.getMessage());
            LogEx.e(TAG, "openPage出现未知异常", "className=", className, "argsJson=", argsJson, e);
        }
    }

    protected Intent open_newIntent(){
        // Hook for subclasses that open a different screen.
        return new Intent(getContext(), WebActivity.class);
    }

    protected void open_startActivity(Intent intent){
        // Hook for subclasses that start the intent in another way.
        getContext().startActivity(intent);
    }

    @JavascriptInterface
    public void previewImage(String[] urlList, int initIndex) {
        // initIndex selects the image shown first.
        ShowBigPicActivity.showImage(mActivityResultStarter.getContext(), Arrays.asList(urlList), initIndex);
    }

    @JavascriptInterface
    public void printWithHtmlTemplate(final String htmlTemplate) {
        LogEx.i(TAG, "printWithHtmlTemplate", "htmlTemplate", htmlTemplate);
        // Printing starts only after the print-or-share dialog, which needs the main thread.
        runOnUiThread(() -> new HtmlPrintTemplate(htmlTemplate).printNowAfterShowSelectPrintOrShareDialog(getContext()));
    }

    @JavascriptInterface
    public void reload() {
        // The method reference calls getWebView() right away on the calling thread. Only reload
        // itself is posted.
        runOnUiThread(getWebView()::reload);
    }

    @JavascriptInterface
    public void resize(final float height){
        // Only layouts that resize automatically accept this. The height is in dp and is converted
        // to pixels before being set.
        if(mWebLayout.isNeedAutoResize()){
            runOnUiThread(() -> ViewUtils.setHeight(getWebView(), ScreenUtils.dip2px(height)));
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // Off the main thread, the runnable is posted to the layout's view queue and runs later,
        // so the caller returns before the work is done. On the main thread it runs immediately.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mWebLayout.post(runnable);
        } else {
            runnable.run();
        }
    }

    // Request code matched in onActivityResult. It must differ from the other request codes in
    // this class.
    private static final int REQUEST_CODE_SELECT_CUSTOMER = 13115;
    @JavascriptInterface
    public void selectCustomer() {
        runOnUiThread(() -> {
            LogEx.i(TAG, "selectCustomer");
            // Started through the host starter so the result comes back through onActivityResult.
            CustomerListSelectModeActivity.start(mActivityResultStarter, REQUEST_CODE_SELECT_CUSTOMER);
        });
    }

    private void selectCustomer_onCustomerSelected(int resultCode, Intent data) {
        // A cancelled picker does not call the page.
        if (resultCode != Activity.RESULT_OK) return;
        CustomerEntity entity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
        if (entity == null) {
            LogEx.w(TAG, "selectCustomer", "onCustomerSelected", "entity == null");
            return;
        }
        selectCustomer_onCustomerSelected2h5("selectCustomer", entity);
    }

    private void selectCustomer_onCustomerSelected2h5(String logText, CustomerEntity entity) {
        // Used by both pickers. Every entity value is converted to a string and empty or blank
        // values are dropped, so the page's onCustomerSelected receives a flat JSON object of the
        // filled fields only.
        Map<String, String> selectedInfo = new HashMap<>();
        {
            for (Map.Entry<String, Object> entry : entity.getValues().valueSet()) {
                String value = TextUtils.valueOfNoNull(entry.getValue());
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)) {
                    selectedInfo.put(entry.getKey(), value);
                }
            }
        }
        String customerEntityAsJson = JsonUtils.toJson(selectedInfo);
        LogEx.i(TAG, logText, "onCustomerSelected", JsonUtils.toJson(entity), customerEntityAsJson);
        executeJavascriptMethod("onCustomerSelected", customerEntityAsJson);
    }

    // Request code for the nearby-customer picker, routed in onActivityResult.
    private static final int REQUEST_CODE_SELECT_NEARBY_CUSTOMER = 23115;
    @JavascriptInterface
    public void selectNearbyCustomer() {
        runOnUiThread(() -> {
            LogEx.i(TAG, "selectNearbyCustomer");
            CustomerListNearbyFromSelectModeActivity.startActivityForResult(mActivityResultStarter, REQUEST_CODE_SELECT_NEARBY_CUSTOMER);
        });
    }

    @JavascriptInterface
    public void selectNearbyCustomerWithArgs(String otherArgs) {
        runOnUiThread(() -> {
            LogEx.i(TAG, "selectNearbyCustomerWithArgs", "otherArgs=", otherArgs);
            // otherArgs is passed through unchanged to the nearby list screen.
            CustomerListNearbyFromSelectModeActivity.startActivityForResult(mActivityResultStarter, otherArgs, REQUEST_CODE_SELECT_NEARBY_CUSTOMER);
        });
    }

    private void selectNearbyCustomer_onCustomerSelected(int resultCode, Intent data) {
        // The picker's own listener reads the result intent and decides whether onCustomerSelected
        // is called. It is then forwarded as "selectNearbyCustomer".
        new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
            @Override
            public void onCustomerSelected(@NonNull CustomerEntity entity) {
                selectCustomer_onCustomerSelected2h5("selectNearbyCustomer", entity);
            }
        }.onActivityResult(resultCode, data);
    }

    //设置WebView是否使用内置的缩放机制
    @JavascriptInterface
    public void setBuiltInZoomControls(final boolean enable) {
        // A failure while changing the setting is only logged.
        runOnUiThread(() -> {
            try {
                getWebView().getSettings().setBuiltInZoomControls(enable);
            } catch (Exception e) {
                LogEx.e(TAG, "setBuiltInZoomControls", enable, e);
            }
        });
    }

    @JavascriptInterface
    public void shareOnePoint(String name, String address, String gpsCoordinate)
    {
        // Null arguments are passed through TextUtils.valueOfNoNull before the call.
        MapUtils.shareOnePoint(mContext, TextUtils.valueOfNoNull(name), TextUtils.valueOfNoNull(address), TextUtils.valueOfNoNull(gpsCoordinate));
    }

    @JavascriptInterface
    public void showCustomerDetail(String customerId)
    {
        LogEx.i(TAG, "showCustomerDetail", "customerId", customerId);
        // The customer id is passed as given to the detail screen.
        CustomerDetailOpenHelper.start(getContext(), customerId);
    }

    @JavascriptInterface
    public void showOnePointOnMap(String name, String address, String gpsCoordinate)
    {
        // Null arguments are passed through TextUtils.valueOfNoNull.
        MapUtils.showOnePointOnMap(mContext, TextUtils.valueOfNoNull(name), TextUtils.valueOfNoNull(address), TextUtils.valueOfNoNull(gpsCoordinate));
    }

    // These four keys go into the camera config and are read back from the result intent in
    // startAiOcrWithPhotomosaicCamera_onActivityResult.
    private static final String EXTRA_KEY_INT_PHOTO_QUANTITY = "PHOTO_QUANTITY";
    private static final String EXTRA_KEY_INT_MAX_PHOTO_SIZE = "MAX_PHOTO_SIZE";
    private static final String EXTRA_KEY_INT_AI_OCR_TYPE = "AiOcrType";
    private static final String EXTRA_KEY_STR_VISIT_ID = "VisitId";
    // Request code for the stitching camera, routed in onActivityResult.
    private static final int REQUEST_CODE_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA = 33315;
    /**
     * 启动货架拼接相机，返回含ErrorCode和GroupID的JSON
     */
    @JavascriptInterface
    public String startAiOcrWithPhotomosaicCamera(String visitId, int aiOcrType, int maxPhotoTakeCount, String oldGroupID) {
        // Error codes: 0 without GroupID when AI recognition is switched off, 1 when the provider
        // is not 1, 2 when the camera helper cannot stitch, and -1 on any exception. A started
        // camera also returns 0, but with a GroupID, so the page must check for GroupID and not
        // only ErrorCode.
        try {
            if (!AI_OCR_Manager.isEnableAiOcr()) {
                LogEx.w(TAG, "startAiOcrWithPhotomosaicCamera", "本域没有开启AI识别功能", "isEnableAiOcr=0", "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID);
                ToastEx.makeTextAndShowShort("本域没有开启AI识别功能");
                return "{\"ErrorCode\":0}";
            }
            if (AI_OCR_Manager.getAiOcrProvider() != 1) {
                LogEx.w(TAG, "startAiOcrWithPhotomosaicCamera", "AI提供商不支持货架拼接功能", "AiOcrProvider=", AI_OCR_Manager.getAiOcrProvider(), "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID);
                ToastEx.makeTextAndShowShort("AI提供商不支持货架拼接功能");
                return "{\"ErrorCode\":1}";
            }
            if (BaiduCameraStartHelper.isCanUse() && BaiduCameraStartHelper.isCanUsePhotomosaic()) {
                long groupId;
                // A blank oldGroupID starts a new group. Any other value is parsed as a long, and
                // a non-numeric value ends in the -1 branch.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(oldGroupID)) {
                    groupId = BaiduCameraStartHelper.createNewTaskId();
                    LogEx.d(TAG, "startAiOcrWithPhotomosaicCamera", "新增一组货架照", "任务ID=", groupId, "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID);
                } else {
                    groupId = Long.parseLong(oldGroupID);
                    LogEx.d(TAG, "startAiOcrWithPhotomosaicCamera", "启动一组旧货架照", "任务ID=", groupId, "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID);
                }
                // The camera opens only after the token callback runs. The method returns before
                // that, so the page gets ErrorCode 0 even if the later start fails.
                BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(mContext, BaiduOcrApiConfig.getApiKey(aiOcrType), (token) -> {
                    try {
                        Bundle cameraConfig = AI_OCR_Manager.getBaiduOcrCameraConfig();
                        // The visit id, OCR type, taskId and size and quality settings travel with
                        // the camera and come back in the result intent.
                        cameraConfig.putString(EXTRA_KEY_STR_VISIT_ID, visitId);
                        cameraConfig.putInt(EXTRA_KEY_INT_AI_OCR_TYPE, aiOcrType);
                        cameraConfig.putString("TOKEN", token);
                        cameraConfig.putLong("taskId", groupId);
                        cameraConfig.putInt(EXTRA_KEY_INT_MAX_PHOTO_SIZE, VSfaConfig.getImageMaxSize4AI(aiOcrType));
                        cameraConfig.putInt(EXTRA_KEY_INT_PHOTO_QUANTITY, VSfaConfig.getImageQuantity4AI(aiOcrType));
                        BaiduCameraStartHelper.setAiPhotomosaicModeThreshold(VSfaConfig.getAiPhotomosaicModeThreshold());
                        BaiduCameraStartHelper.takePhoto(mActivityResultStarter, VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()), REQUEST_CODE_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA, maxPhotoTakeCount, true, cameraConfig);
                    } catch (Exception e) {
                        LogEx.e(TAG, "startAiOcrWithPhotomosaicCamera", "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID, e);
                    }
                });
                // The group id is returned as a JSON string, not as a number.
                return String.format("{\"ErrorCode\":0,\"GroupID\":\"%s\"}", groupId);
            } else {
                LogEx.w(TAG, "startAiOcrWithPhotomosaicCamera", "APP版本不支持货架拼接功能", "isCanUse=", BaiduCameraStartHelper.isCanUse(), "isCanUsePhotomosaic=", BaiduCameraStartHelper.isCanUsePhotomosaic(), "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID);
                ToastEx.makeTextAndShowShort("APP版本不支持货架拼接功能");
                return "{\"ErrorCode\":2}";
            }
        } catch (Exception e) {
            LogEx.e(TAG, "startAiOcrWithPhotomosaicCamera", "未知异常", "aiOcrType=", aiOcrType, "MaxPhotoTakeCount=", maxPhotoTakeCount, "oldGroupID=", oldGroupID, e);
            ToastEx.makeTextAndShowShort("无法启动AI拼接相机");
            return "{\"ErrorCode\":-1}";
        }
    }

    @JavascriptInterface
    public String startAiOcrWithPhotomosaicCamera_getAiOcrResultJson() {
        // Reading removes the cached result, so only the first call after onAiOcrFinished gets it.
        String json = (String) WhenFullInitSyncThenAutoClearCache.get(EXTRA_KEY_STR_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA_AI_OCR_RESULT_JSON);
        WhenFullInitSyncThenAutoClearCache.remove(EXTRA_KEY_STR_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA_AI_OCR_RESULT_JSON);
        LogEx.i(TAG, "startAiOcrWithPhotomosaicCamera_getAiOcrResultJson", "json.len=", json.length());
        return json;
    }

    protected boolean startAiOcrWithPhotomosaicCamera_getWaterMarkInfo(PhotoPanelArgs photoPanelArgs){
        // Returns false when no watermark JSON was set or it could not be parsed. Otherwise it
        // copies the enable flag and fills the "03", "04", "05" and "DISTANCE" entries with
        // customer name, number, address and distance.
        String waterMarkInfoJson = getPhotoWaterMarkInfo();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(waterMarkInfoJson)) {
            LogEx.i(TAG, "getPhotoWaterMarkInfo=", waterMarkInfoJson, "bridge.hashCode=", this.hashCode());
            WebChromeClient4FileChooser.PhotoWaterMarkInfo info = JsonUtils.fromJson(waterMarkInfoJson, WebChromeClient4FileChooser.PhotoWaterMarkInfo.class);
            if (info != null) {
                photoPanelArgs.mIsNeedAddWaterMark = info.isEnableAddWaterMark();
                photoPanelArgs.addWaterMark("03", info.getCustomerName());
                photoPanelArgs.addWaterMark("04", info.getCustomerNumber());
                photoPanelArgs.addWaterMark("05", info.getAddress());
                photoPanelArgs.addWaterMark("DISTANCE", info.getDistance());
                return true;
            }
        }
        return false;
    }

    private void startAiOcrWithPhotomosaicCamera_onActivityResult(int resultCode, Intent data) {
        // A cancelled camera produces no event for the page.
        if (resultCode != Activity.RESULT_OK) {
            LogEx.i(TAG, "startAiOcrWithPhotomosaicCamera", "resultCode=", resultCode);
            return;
        }
        // Saving, rotating and OCR all run in a background task behind a progress dialog, because
        // they are slow.
        new ParallelAsyncTask4CpuWithDialog(mContext, "保存照片") {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                List<String> paths = BaiduCameraStartHelper.getTakedPhotoFilePathList(data);
                if(paths != null && paths.size() > 0){
                    String visitId = data.getStringExtra(EXTRA_KEY_STR_VISIT_ID);
                    int aiOcrType = data.getIntExtra(EXTRA_KEY_INT_AI_OCR_TYPE, -1);
                    long groupId = data.getLongExtra("taskId", -1);
                    int maxPhotoSize = data.getIntExtra(EXTRA_KEY_INT_MAX_PHOTO_SIZE, -1);
                    int photoQuantity = data.getIntExtra(EXTRA_KEY_INT_PHOTO_QUANTITY, -1);

                    LogEx.i(TAG, "startAiOcrWithPhotomosaicCamera", "aiOcrType=", aiOcrType, "GroupID=", groupId, "PhotoSize=", paths.size(), "MaxPhotoSize=", maxPhotoSize, "PhotoQuantity=", photoQuantity);

                    PhotoPanelEntity newPhoto;
                    List<PhotoPanelEntity> photoList = new ArrayList<>(paths.size());
                    // The capture timestamps are matched to the paths by index, so photo i gets
                    // time i.
                    List<String> photoTakeDateTimeList = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMillisecondsList(BaiduCameraStartHelper.getTakedPhotoSystemClockElapsedRealtimeList(data));
                    for (int i=0, max=paths.size(); i<max; i++) {
                        // SaveIt throws on any image failure, which ends this method before any
                        // OCR request is made.
                        newPhoto = startAiOcrWithPhotomosaicCamera_onActivityResult_SaveIt(maxPhotoSize, photoQuantity, paths.get(i), photoTakeDateTimeList.get(i));
                        photoList.add(newPhoto);
                    }
                    AI_OCR_Args aiOcrArgs = new AI_OCR_Args().setVisitId(visitId).setAiOcrType(aiOcrType);
                    // The visit state is keyed by the visit id combined with the group id, so
                    // every stitched group keeps its own OCR state.
                    AI_OCR_StateManager.VisitState visitState = AI_OCR_StateManager.newVisitStateInstance(mContext, AI_OCR_ResultPreview4GroupModeActivity.getVisitIdWithTaskId(aiOcrArgs.getVisitId(), String.valueOf(groupId)), aiOcrType);
                    visitState.setBaiduCameraPhotomosaicTaskId(aiOcrType, groupId);
                    // The OCR request runs synchronously on this background thread, so the results
                    // are ready when the finishing step reads them.
                    new BaiduOcrWithPreOcrMode.RequestResultAsyncTask(mContext, visitState, aiOcrArgs, null).getOcrResultJsonOnlySync(photoList);
                    startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished(groupId, visitState, photoList);
                    return true;
                }
                return false;
            }
        }.execute();
    }

    private void startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished(long groupId, AI_OCR_StateManager.VisitState visitState, List<PhotoPanelEntity> photoList) {
        // Builds the page result from the group JSON, one entry per photo and the stitch size. It
        // parks the result in the cache and only then fires the onAiOcrFinished window event, so
        // the page can fetch it. On any exception nothing is stored and no event fires.
        try {
            String json = visitState.getResultJson(AI_OCR_StateManager.getImageUUID4BatchMode(photoList, null));

            // Every photo entry gets the same stitch width and height, taken from the first small
            // image.
            int[] VN_Image_Size_WH = startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished_getVerNImageWH(visitState.getPaiMianVerNAndFilePathMap());
            JSONArray photos = new JSONArray();
            for (PhotoPanelEntity photo : photoList) {
                photos.put(new JSONObject()
                        .put("TagInfo", photo.getTagInfo())
                        .put("PhotoDate", photo.getPhotoDate())
                        .put("Url", photo.getOriginalPath4save())
                        .put("ErrorInfo", photo.getErrorInfo())
                        .put("StitchWidth", VN_Image_Size_WH[0])
                        .put("StitchHeight", VN_Image_Size_WH[1])
                        .put("AiResult", startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished_getSingleAiResult(visitState, photo))
                );
            }
            JSONObject result = new JSONObject();
            result.put("GroupID", TextUtils.valueOfNoNull(groupId));
            // A blank group JSON becomes an empty object instead of failing to parse.
            result.put("GroupResult", TextUtils.isEmptyOrOnlyWhiteSpace(json) ? new JSONObject() : new JSONObject(json));
            result.put("GroupPhotos", photos);
            String finalJson = result.toString();
            LogEx.i(TAG, "startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished", "GroupID=", groupId, "photos=", photos.length(), "rJson.len=", json.length(), "fJson.len=", finalJson.length());
            WhenFullInitSyncThenAutoClearCache.put(EXTRA_KEY_STR_START_AI_OCR_WITH_PHOTOMOSAIC_CAMERA_AI_OCR_RESULT_JSON, finalJson);
            // The event carries no data. The page has to call
            // startAiOcrWithPhotomosaicCamera_getAiOcrResultJson to get the result.
            mWebLayout.executeJavascript("(function(){window.dispatchEvent(new Event('onAiOcrFinished'))})()");
        }catch (Exception e){
            LogEx.e(TAG, "", e);
        }
    }

    private JSONObject startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished_getSingleAiResult(AI_OCR_StateManager.VisitState visitState, PhotoPanelEntity aiOcrResultPhoto) throws JSONException {
        // Looks up the pre-OCR response by the photo's image UUID.
        String imageUUID = AI_OCR_StateManager.getImageUUID(aiOcrResultPhoto);
        String aiOcrResultJson;
        aiOcrResultJson = visitState.getPreResponseResultByImageUUID(imageUUID);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(aiOcrResultJson)){
            return new JSONObject(aiOcrResultJson);
        }else{
            LogEx.w(TAG, "startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished_getSingleAiResult", "json.size=", aiOcrResultJson, "imageUUID=", imageUUID, "photo=", aiOcrResultPhoto.getPhotoDate(), aiOcrResultPhoto.getOriginalPath());
            // Returning null leaves the AiResult key out of that photo entry, because org.json's
            // put removes a key whose value is null.
            return null;
        }
    }

    /**
     * 取第一张小图的尺寸作为拼接尺寸，获取不到时使用612*816
     * @return （宽,高）（单位：像素）
     */
    private int[] startAiOcrWithPhotomosaicCamera_onActivityResult_AiOcrFinished_getVerNImageWH(Map<String, String> paiMianVerNAndFilePathMap) {
        String verNFilePath = null;
        // Takes only the first entry in the map's iteration order. With an empty map the path
        // stays null.
        for (Map.Entry<String, String> pair : paiMianVerNAndFilePathMap.entrySet()) {
            verNFilePath = pair.getValue();
            break;
        }
        if(!FileUtils.exists(verNFilePath)){
            LogEx.w(TAG, "无法获取小图尺寸,因为居然获取不到verNFilePath,Size=", paiMianVerNAndFilePathMap.size());
            return new int[]{612, 816};
        }
        BitmapFactory.Options options = ImageUtils.getBitmapFactoryOptions(verNFilePath);
        // Unreadable size information also falls back to 612 by 816.
        if(options == null || options.outWidth <= 0){
            LogEx.w(TAG, "无法获取小图尺寸,Size=", paiMianVerNAndFilePathMap.size(), "verNFilePath=", verNFilePath);
            return new int[]{612, 816};
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    @NonNull
    private PhotoPanelEntity startAiOcrWithPhotomosaicCamera_onActivityResult_SaveIt(int maxPhotoSize, int photoQuantity, String filePath, String photoTakeDateTime) {
        // Steps in order: resize to maxPhotoSize, rotate by the picture's stored degree, watermark
        // when configured, save with photoQuantity under a new path, then recycle the bitmap. Each
        // failure shows a toast and throws.
        Bitmap image;
        Bitmap rotatedBitmap = ImageUtils.getResizedImage(filePath, maxPhotoSize);
        if (null == rotatedBitmap) {
            LogEx.e(TAG,"拍照处理失败", filePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1291));
            throw new RuntimeException(TextUtils.getString(net.fentalio.vsfa.R.string.p1291));
        }
        {
            image = ImageUtils.rotaingImageView(ImageUtils.readPictureDegree(filePath), rotatedBitmap);
            if (image == null) {
                LogEx.e(TAG,"自动旋转照片失败", filePath);
                ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1465));
                throw new RuntimeException(TextUtils.getString(net.fentalio.vsfa.R.string.p1465));
            }
        }

        // Gets a calendar from the inner clock and then sets it to the capture time. A value that
        // cannot be parsed becomes 0 milliseconds through the default of obj2long.
        Calendar dateTime = VSfaInnerClock.getCurrentCalendar();
        dateTime.setTimeInMillis(Utils.obj2long(photoTakeDateTime, 0L));
        {
            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
            // The watermark is stamped with the capture time, not the saving time.
            boolean isEnableWaterMark = startAiOcrWithPhotomosaicCamera_getWaterMarkInfo(photoPanelArgs);
            if (isEnableWaterMark) {
                image = WatermarkUtils.addWatermarkWhenNeed(image, photoPanelArgs, dateTime);
            }
        }

        String oldImagePath = filePath;
        // A new file path is made for each photo, so the camera's own file is not overwritten.
        String newImagePath = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath();
        String savedImagePath = ImageUtils.saveBitmapToSd(image, photoQuantity,newImagePath);

        // The bitmap is recycled right after saving, since only the file is used afterwards.
        ImageUtils.recycleQuietly(image);

        if(TextUtils.isEmptyOrOnlyWhiteSpace(savedImagePath)){
            LogEx.e(TAG,"saveBitmapToSd失败！返回的新路径为空！", "oldImagePath=", oldImagePath, "newImagePath=", newImagePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1080));
            throw new RuntimeException(TextUtils.getString(net.fentalio.vsfa.R.string.p1080));
        }
        PhotoPanelEntity newPhoto = new PhotoPanelEntity();
        // This date format is the one that encodeURIComponent rewrites to use a dot before the
        // milliseconds.
        newPhoto.setPhotoDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", dateTime));
        // The entity keeps newImagePath, the path that was asked for. The non-blank check above
        // only confirms that saving returned a path.
        newPhoto.setOriginalPath(newImagePath);
        return newPhoto;
    }

    // 完整同步，打开弹窗显示进度
    @JavascriptInterface
    public void startFullSyncWithDialog() {
        // The result reaches the page's onFullSyncTaskFinished function as the string form of
        // isSuccess.
        runOnUiThread(() -> SyncFullService.startFullSyncWithDialog(mContext, (isSuccess) -> {
            LogEx.i(TAG, "startFullSyncWithDialog", "isSuccess=", isSuccess);
            executeJavascriptMethod("onFullSyncTaskFinished", TextUtils.valueOfNoNull(isSuccess));
        }));
    }

    @JavascriptInterface
    public void startScan() {
        // Scans without the album option.
        startScan("");
    }
    @JavascriptInterface
    public void startScan(String setting) {
        // Without a starter no scan starts and the page gets no callback.
        if(mActivityResultStarter == null){
            LogEx.w(TAG, "startScan", "失败", "mActivityResultStarter==null");
            return;
        }
        LogEx.i(TAG, "startScan", "startScan");
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("EnableSelectFromAlbum"
                , TextUtils.valueOfNoNull(setting).contains("EnableSelectFromAlbum"));
        mActivityResultStarter.startActivityForResult(intent, QrScanHelper.INTENT_REQUEST_CODE);
    }

    private void startScan_onActivityResult(int resultCode, Intent data) {
        // A cancelled scan calls nothing. A successful scan with an empty result still calls the
        // page's onScanned function, with "".
        if (resultCode != Activity.RESULT_OK || data == null) { return;}
        String qrInfo = QrScanHelper.onResult(0, resultCode, data);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(qrInfo)) {
            LogEx.d(TAG, "onActivityResult", "QrScanHelper.RESULT_OK结果居然为空!!", qrInfo);
            executeJavascriptMethod("onScanned", "");
        } else {
            LogEx.i(TAG, "onActivityResult", "QrScanHelper.Result=", qrInfo);
            executeJavascriptMethod("onScanned", TextUtils.valueOfNoNull(qrInfo));
        }
    }

    @JavascriptInterface
    public void startVisitByWorkTemplateId(String ms137_id) {
        try {
            // An unknown template id shows the p1391 message and starts nothing.
            final MS137_WorkTemplateEntity entity = new MS137_WorkTemplateEntity.DAO(mContext).getByMs137Id(ms137_id);
            if (entity == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1391));
                return;
            }
            final MenuItem item = new MenuItem();
            item.Name = entity.getWorkTemplateName();
            item.ImageResUrl = entity.getIconURL();
            item.MenuKey4Push = entity.getTID();
            item.Args = new Bundle();
            item.Args.putString("当前工作模版Entity对应的JSON", JsonUtils.toJson(entity));
            // The helper fills ClassType and may change Args. When ClassType stays null, nothing
            // is opened and nothing is shown.
            MyWorkFragment.getWorkTemplateMenuItem_initClassTypeAndExtraArgs(entity, new WorkStepState(entity.getTID()), item);
            if (item.ClassType != null) {
                Intent intent = new Intent(mContext, item.ClassType);
                if (item.Args != null && item.Args.size() > 0) {
                    // The template JSON and the extras added by the helper travel to the screen
                    // together with the menu display name.
                    intent.putExtras(item.Args);
                }
                intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, item.getDisplayName());
                mContext.startActivity(intent);
            }
        }catch (Exception ex){
            LogEx.e(TAG, "startVisitByWorkTemplate", ex);
            ToastEx.makeTextAndShowLong("startVisit出现未知异常" + ex.getMessage());
        }
    }

    @JavascriptInterface
    public void stopGetLocation(){
        // Does nothing when no location was ever started.
        if(mBaiduLocation == null) return;
        LogEx.i(TAG, "stopGetLocation", "stopGetLocation");
        BaiduLocation.closeSilently(mBaiduLocation);
    }

    @WorkerThread
    @JavascriptInterface
    public void uploadDiagnosisLog(final String typeAsMixedString) {
        // A blank type shows a toast and nothing more.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(typeAsMixedString)) {
            LogEx.w(TAG, "调用参数type不能为空=", typeAsMixedString);
            ToastEx.makeTextAndShowShort("调用参数type不能为空!");
            return;
        }
        // Matched as substrings, so "Log,DB" zips both the logs and the database. A type with none
        // of the three words is rejected.
        final boolean ziplog = typeAsMixedString.contains("Log");
        final boolean zipDB = typeAsMixedString.contains("DB");
        final boolean zipAiOcrOriginalImage = typeAsMixedString.contains("AiOcrOriginalImage");
        if (!ziplog && !zipDB && !zipAiOcrOriginalImage) {
            LogEx.w(TAG, "uploadDiagnosisLog调用参数有误=", typeAsMixedString);
            ToastEx.makeTextAndShowShort("调用参数有误!");
            return;
        }

        LogEx.w(TAG, "导出数据库和日志");
        // The task is created on the main thread. Step one zips into the external cache "Logs"
        // file. Step two uploads it and passes the URL to the page's onUploadDiagnosisLogSuccess
        // function.
        runOnUiThread(() -> new ParallelAsyncTask4IoWithDialog<File>(getContext(), TextUtils.getString(net.fentalio.vsfa.R.string.label_UploadTheDiagnosticLog)) {
            @Override
            protected File doInBackground_1_requestData() {
                File tarFile = new File(WebJavascriptBridge.this.getContext().getExternalCacheDir(), "Logs");
                return VSfaPushManager.getZipFile(VSfaApplication.getInstance(), ziplog, zipDB, zipAiOcrOriginalImage, false, tarFile);
            }

            @Override
            protected Boolean doInBackground_2_processResponseData(File zipFile) {
                if (zipFile != null && zipFile.exists()) {//上传文件到OSS
                    final String fileUrl = VSfaPushManager.uploadFile2OSS(zipFile, null);
                    // A blank upload URL counts as failure, and the page is not called.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(fileUrl)) {
                        return false;
                    }
                    executeJavascriptMethod("onUploadDiagnosisLogSuccess", fileUrl);
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                // On failure, the last zip error from VSfaPushManager is also shown in a message
                // box when one was recorded.
                ToastEx.makeTextAndShowLong(TextUtils.getString(isSuccess ? net.fentalio.vsfa.R.string.info_log_upload_ok : net.fentalio.vsfa.R.string.info_log_upload_failed));
                if (!isSuccess && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaPushManager.sLastErrorInfo_getZipFile)) {
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.info_log_upload_failed), VSfaPushManager.sLastErrorInfo_getZipFile, false);
                }
            }
        }.execute());
    }

    // Filled by getOssConfigJson and serialized as the success reply: storage location fields
    // first, then the temporary credentials.
    public static class OssConfig {
        public String BucketName;
        public String CustomDomain;
        public String UrlPrefix;
        public String CodeName;
        public String AccessKeyId;
        public String AccessKeySecret;
        public String SecurityToken;
    }
}
