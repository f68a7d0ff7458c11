/*
 * Checks storefront ("door") photos against a remote image-matching service. Each check fetches an
 * access token, then sends the photo with optional location and thresholds to a search endpoint.
 * When a new customer is added, Api4CusAdd looks for an existing store that matches and reports
 * repeat or no repeat to a listener. During a visit, Api4Visit confirms that the photo matches the
 * visited customer, with an optional parallel recapture check. save2BaiduServerSync registers a
 * photo as a store on the service, and the two dialog classes show the outcomes. Both tasks post
 * their UI work back as Runnables through publishProgress.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotoNoMatchedDialog;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareFromVisitActions;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareFromVisitManager;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager.OnCustomerDoorPhotosCompareFinishedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduCustomerDoorPhotosCompareApi {
    private static final String TAG = "BaiduCustomerDoorPhotosCompareApi";

    /**
     * 提交门头照通过百度API进行校验
     * @param context 上下文
     * @param newDoorPhotoUrlList 新拍摄的门头照列表
     */
    public static void checkIsOkOnline4CusAdd(final Context context, @NonNull final List<String> newDoorPhotoUrlList,
                      @Nullable final OnCustomerDoorPhotosCompareFinishedListener listener){
        // Callers must pass at least one path. Only the first entry is ever sent (see Api4CusAdd),
        // and a null or empty list fails fast with an unchecked exception rather than returning
        // quietly.
        if(newDoorPhotoUrlList==null||newDoorPhotoUrlList.isEmpty()){
            LogEx.w(TAG,"checkIsOkOnline","参数无效");
            throw new RuntimeException("调用本函数前会做参数有效性判断,理论上不会出现本异常");
        }
        // The token is fetched asynchronously with its own UI, so all later work happens inside
        // this callback. Nothing runs if the token request never calls back.
        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(context, getBaiduOcrApiKey(), accessToken -> {
            // Network is checked again after the token call, because the token may have come from
            // a path that does not need the network. Stopping here avoids a task that would only
            // fail inside the request.
            if (!NetUtils.checkNetworkIsAvailable(context)) {
                LogEx.w("BaiduCustomerDoorPhotosCompareApi", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
                return;
            }
            // An empty or blank token would only produce an authentication error from the service,
            // so the user gets a toast and no task is started.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(accessToken)) {
                LogEx.w(TAG,"无法获取校验所需凭证");
                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1328));
                return;
            }
            LogEx.i(TAG, "开始校验中");
            // The task is created per call and runs once. It holds the token so that
            // doInBackground does not fetch it again.
            new Api4CusAdd(context, newDoorPhotoUrlList, listener, accessToken).execute();
        });
    }


    /**
     * 提交拜访时上传的门头照进行校验
     * @param context 上下文
     * @param customerID 客户ID
     * @param longitude 当前位置的经度
     * @param latitude 当前位置的纬度
     * @param visitRecordId 当前拜访的ID
     * @param oldImagePath4Save 旧门头照的路径
     * @param newImagePath4Save 本次拍摄的门头照的路径
     * @param forceEnableContinue 门头照不匹配时是否允许强制继续
     */
    public static void checkIsOkOnline4Visit(@NonNull final Context context,
                              @NonNull final String customerID,
                              @NonNull String longitude,
                              @NonNull String latitude,
                              @NonNull String visitRecordId,
                              @NonNull String oldImagePath4Save,
                              @NonNull String newImagePath4Save,
                              boolean forceEnableContinue,
                              @NonNull CustomerDoorPhotosCompareFromVisitActions actions){
        // Follows the same token, network and credential sequence as the add flow. Each early exit
        // here also calls showErrorDialog with the actions, so the visit flow always gets a
        // response instead of being left waiting.
        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(context, getBaiduOcrApiKey(), accessToken -> {
            if (!NetUtils.checkNetworkIsAvailable(context)) {
                LogEx.w("BaiduCustomerDoorPhotosCompareApi", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
                CustomerDoorPhotosCompareFromVisitManager.showErrorDialog(context, actions, "没有可用的网络连接","请确保网络正常后再做拜访");
                return;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(accessToken)) {
                LogEx.w(TAG,"无法获取校验所需凭证");
                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1328));
                CustomerDoorPhotosCompareFromVisitManager.showErrorDialog(context, actions, "无法获取校验所需凭证","请稍后重试");
                return;
            }
            LogEx.i(TAG, "开始校验中");
            // All inputs and the token are copied into the task. The result reaches the caller
            // only through the actions object.
            new Api4Visit(context,customerID,longitude,latitude,visitRecordId,oldImagePath4Save,newImagePath4Save,
                    forceEnableContinue,actions, accessToken).execute();
        });
    }

    /**
     * Reads the key from the main server's configuration with a null default. A missing entry
     * therefore leads to a token request with a null key.
     */
    private static String getBaiduOcrApiKey(){
        return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiKey4Facade",null );
    }

    /**
     * Blocking registration of one photo as a store on the service, so it must be called off the
     * main thread. It returns true only when the response has no common error. Every failure (no
     * network, service error, exception) shows a toast and returns false, except that exceptions
     * thrown before the try, such as from requireContext, propagate to the caller.
     */
    @WorkerThread
    public static boolean save2BaiduServerSync(String originalPath4save, String storeId, String storeName, @NonNull LocationEx location) throws Exception{
        if (!NetUtils.checkNetworkIsAvailable(ActivityTracker.requireContext())) {
            LogEx.w("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口","检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.j1028));
            return false;
        }
        long requestBeginTime = SystemClock.elapsedRealtime();
        String responseJson = null;
        try {
            // Unlike the two tasks, which reuse a token passed in, this fetches a token
            // synchronously on every call. That is a second blocking network request before the
            // upload.
            String url = String.format(BaiduOcrApiConfig.getAipHost() + "/rpc/2.0/easydl/v1/retail/facade_v2/add?access_token=%s",
                    BaiduAccessTokenApi.getAccessTokenOnlineByApiKeySync(getBaiduOcrApiKey()));
            JSONObject requestBodyJson = new JSONObject();
            // The service's store id uses underscores, so "-" is mapped to "_". For example,
            // "ab-12" is sent as "ab_12". The search tasks reverse this with "_" to "-" and
            // lowercase, so an id registered here comes back as "ab-12".
            requestBodyJson.put("user_store_id", storeId.replace("-","_"));
            requestBodyJson.put("store_name", storeName);
            // The image is read from local storage, scaled and compressed using the AI size and
            // quality settings, then Base64-encoded into the JSON body.
            requestBodyJson.put("image", Base64Util.encode(ImageUtils.readAllBytes(VSfaConfig.getImageSDFile(originalPath4save).getAbsolutePath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI())));
            // location_type 2 goes with a "longitude,latitude" pair, for example "116.40,39.90".
            // The same pairing is used in both search tasks.
            requestBodyJson.put("location_type", 2);
            // 经度,纬度
            requestBodyJson.put("location", location.getLongitude()+","+location.getLatitude());
            String requestBodyString = requestBodyJson.toString();

            LogEx.i("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口",
                    "开始请求","size=", requestBodyString.length(),"originalPath4save=", originalPath4save);
            // Synchronous POST of the JSON body. A non-JSON or empty response makes the JSONObject
            // constructor throw, which the catch below handles.
            responseJson = NetUtils.postWithString(url, requestBodyString, false, new String[]{"Content-Type", "application/json"},new String[]{"accept","*/*"});

            JSONObject resultJSON = new JSONObject(responseJson);
            // A common error object means the upload was rejected. Its info is shown to the user,
            // and false tells the caller that nothing was stored.
            if (BaiduApiErrors.isHadCommonError(resultJSON)) {
                final String error = String.valueOf(BaiduApiErrors.getCommonErrorInfo(resultJSON));
                LogEx.w("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口","服务器返回了错误信息","总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                ToastEx.makeTextAndShowLong(error);
                return false;
            } else {
                LogEx.i("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口","成功入库","总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                return true;
            }
        }catch (Exception error) {
            // A final copy is needed because the lambda below cannot capture the non-final
            // responseJson. It is still null if the POST itself threw.
            final String responseJsonFinal = responseJson;
            // Known network exceptions are mapped to a title and shown as a toast. Anything else
            // falls through to the generic log and raw-message toast.
            if (!NetUtils.handleAllKnownException(((code, title, msg) ->{
                LogEx.d("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口", "已知的异常", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJsonFinal);
                ToastEx.makeTextAndShowLong(title);
            })
                    , error)) {
                LogEx.w("BaiduCustomerDoorPhotosCompareApi", "门头照入库接口","出现未知异常", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson, error);
                ToastEx.makeTextAndShowLong(error.getMessage());
            }
        }
        // Reached only through the catch block, because both branches of the try return.
        return false;
    }

    /**
     * One visit check. A waiting dialog is shown in onPreExecute, the search runs in
     * doInBackground, and the dialog is dismissed in onPostExecute. The outcome goes to mActions:
     * all OK, retake, no-match dialog or error dialog.
     */
    static class Api4Visit extends ParallelAsyncTask<Void, Runnable, Void> {
        private final Context mContext;
        private final CustomerDoorPhotosCompareFromVisitActions mActions;
        private final String mLastGetAccessToken;
        private final ProgressDialog mWaitingDialog;
        private final String mCustomerID;
        private final String mLongitude;
        private final String mLatitude;
        private final String mVisitRecordId;
        private final String mOldImagePath4Save;
        private final String mNewImagePath4Save;
        private final boolean mIsDoorPhotoNoMatchedForceEnableContinue;
        /**
         * Single-thread pool used only to run the recapture request at the same time as the main
         * search.
         */
        private ExecutorService mThreadPool;


        Api4Visit(@NonNull Context context,
                  @NonNull String customerID,
                  @NonNull String longitude,
                  @NonNull String latitude,
                  @NonNull String visitRecordId,
                  @NonNull String oldImagePath4Save,
                  @NonNull String newImagePath4Save,
                  boolean isDoorPhotoNoMatchedForceEnableContinue,
                  @NonNull CustomerDoorPhotosCompareFromVisitActions actions, @NonNull String lastGetAccessToken) {
            mContext = context;
            mCustomerID = customerID;
            mLongitude = longitude;
            mLatitude = latitude;
            mVisitRecordId = visitRecordId;
            mOldImagePath4Save = oldImagePath4Save;
            mNewImagePath4Save = newImagePath4Save;
            mIsDoorPhotoNoMatchedForceEnableContinue = isDoorPhotoNoMatchedForceEnableContinue;
            mActions = actions;
            mLastGetAccessToken = lastGetAccessToken;
            // The dialog is created here but configured and shown in onPreExecute, so the task
            // must be built where a dialog can be created for this context.
            mWaitingDialog = new ProgressDialog(context);
            mThreadPool = Executors.newFixedThreadPool(1);
        }

        /**
         * Returns null on every path. Results go out only as UI Runnables or as direct calls on
         * mActions.
         */
        @SuppressLint("DefaultLocale")
        @Override
        protected Void doInBackground(Void[] _ignored) {
            String responseJson = null;
            // Starts at 0 so that the catch block can log elapsed time even if an exception occurs
            // before timing begins.
            long requestBeginTime = 0;
            try {
                requestBeginTime = SystemClock.elapsedRealtime();
                // Dialog updates go through publishProgress because this method runs off the UI
                // thread.
                updateWaitingDialogMessage("在线校验是否匹配中……");

                JSONObject requestBodyJson = new JSONObject();
                // The body is built in two stages. The image-only body is snapshotted for the
                // recapture request before location and thresholds are added for the main search.
                requestBodyJson.put("image", Base64Util.encode(ImageUtils.readAllBytes(VSfaConfig.getImageSDFile(mNewImagePath4Save).getAbsolutePath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI())));
                Future<String> aiOcrDetectRecapture = null;
                // When recapture detection is enabled, its request runs on the pool while the main
                // search proceeds. A failure is turned into a message string instead of an
                // exception, so the later get() always yields text.
                if(AI_OCR_Manager.isEnableAiOcrDetectRecapture4DoorPhotoVisit()) {
                    String requestBodyString = requestBodyJson.toString();
                    LogEx.d(TAG, "翻拍识别接口", "大小=", requestBodyString.length());
                    aiOcrDetectRecapture = mThreadPool.submit(()->{
                        try {
                            long begin = SystemClock.elapsedRealtime();
                            String result = NetUtils.postWithString(String.format(BaiduOcrApiConfig.getAipHost() + "/rpc/2.0/easydl/v1/retail/recapture?access_token=%s", mLastGetAccessToken), requestBodyString, false, new String[]{"Content-Type", "application/json"},new String[]{"accept","*/*"});
                            LogEx.d(TAG, "翻拍识别接口", "耗时=", SystemClock.elapsedRealtime()-begin, "请求结果=",result);
                            return result;
                        }catch (Exception ex){
                            LogEx.e(TAG, "翻拍识别接口请求异常", ex);
                            return "翻拍识别接口请求异常:"+ex.getMessage();
                        }
                        });
                    // shutdown lets the single submitted task finish but stops the pool from
                    // accepting more. This task is one-shot.
                    mThreadPool.shutdown();
                }
                // Location is added only when a last fix exists, but the values sent are the
                // longitude and latitude passed in, not the fix itself.
                if(LocationManager.getLastLocation() != null) {
                    requestBodyJson.put("location_type", 2);
                    // 经度,纬度
                    requestBodyJson.put("location", mLongitude + "," + mLatitude);
                }
                double aiOcrFacadeSearchThreshold = AI_OCR_Manager.getAiOcrFacadeSearchThreshold();
                // A threshold of zero or less means "not configured", so the service default
                // applies. The same rule applies to the distance threshold below.
                if(aiOcrFacadeSearchThreshold > 0) {
                    requestBodyJson.put("search_threshold", aiOcrFacadeSearchThreshold);
                }
                int aiOcrFacadeDistanceThreshold = AI_OCR_Manager.getAiOcrFacadeDistanceThreshold();
                if(aiOcrFacadeDistanceThreshold > 0) {
                    requestBodyJson.put("distance_threshold", aiOcrFacadeDistanceThreshold);
                }
                String requestBodyString = requestBodyJson.toString();



                LogEx.d(TAG, "在线校验", "大小=", requestBodyString.length());
                // Main search request, which reuses the token captured at construction.
                responseJson = NetUtils.postWithString(String.format(BaiduOcrApiConfig.getAipHost() + "/rpc/2.0/easydl/v1/retail/facade_v2?access_token=%s", mLastGetAccessToken), requestBodyString, false, new String[]{"Content-Type", "application/json"},new String[]{"accept","*/*"});
                updateWaitingDialogMessage("处理结果中……");
                JSONObject resultJSON = new JSONObject(responseJson);
                // On a service error the user gets a toast plus an error dialog showing error_code
                // and info. getInt throws if error_code is absent, and the catch block then
                // handles it.
                if (BaiduApiErrors.isHadCommonError(resultJSON)) {
                    final String error = String.valueOf(BaiduApiErrors.getCommonErrorInfo(resultJSON));
                    LogEx.w(TAG, "服务器返回了错误信息", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1154)));
                    showErrorInfoDialog("查询结果时返回失败", String.format("错误码:\n%d(%s)\n", resultJSON.getInt("error_code"), error));
                    return null;
                }

                JSONArray propertyArray = resultJSON.optJSONArray("words_result");
                // The result list is trusted only when its length equals words_result_num. Every
                // other case, including a missing array, falls to the block after this if.
                if (propertyArray != null && propertyArray.length() == resultJSON.optInt("words_result_num")) {
                    LogEx.i(TAG, "成功查询到结果", "words_result_num=", resultJSON.optInt("words_result_num"), "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                    // Zero results means the image was not recognised as a storefront, so the
                    // visit asks for a new photo.
                    if(resultJSON.optInt("words_result_num") == 0){
                        LogEx.w(TAG, "不是正常的店招");
                        publishProgress(() -> {
                            ToastEx.makeTextAndShowLong(VSfaI18N.getResText("BaiduCustomerDoorPhotosCompareInvalidTip", TextUtils.getString(net.fentalio.vsfa.R.string.h1245)));
                            mActions.reTakeDoorPhoto();
                        });
                        return null;
                    }
                    // Only the first image_search entry decides the outcome, because that case
                    // always returns. ocr entries are skipped, and unknown types are only logged.
                    for (int i = 0; i < propertyArray.length(); i++) {
                        JSONObject property = propertyArray.getJSONObject(i);
                        // Reverses the id mapping used at registration. For example, "AB_12"
                        // becomes "ab-12". The equality check below is exact, so mCustomerID must
                        // be in that same form to match.
                        String storeId = TextUtils.valueOfNoNull(property.optString("store_id")).replace("_", "-").toLowerCase(Locale.ROOT);
                        switch (TextUtils.valueOfNoNull(property.optString("type"))){
                            case "image_search":
                                if(storeId.equals(mCustomerID)){
                                    if(aiOcrDetectRecapture != null) {
                                        // Both outcomes report code "01" with the raw response.
                                        // get() blocks until the recapture request finishes, and
                                        // its text is appended. This call runs on the worker
                                        // thread, not through publishProgress.
                                        mActions.onCompareDoorPhotoAllIsOk("01", String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1042), responseJson, aiOcrDetectRecapture.get()));
                                    }else{
                                        mActions.onCompareDoorPhotoAllIsOk("01", String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1041), responseJson));
                                    }
                                }else {
                                    // A hit on another store is treated as an error, not as a
                                    // no-match. The dialog shows both ids.
                                    LogEx.w(TAG, "检测到的命中了别的门店的门头照!", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "当前拜访的CustomerID=", mCustomerID, "百度通过门店命中的CustomerID=", storeId, "返回JSON=", responseJson);
                                    publishProgress(() -> ToastEx.makeTextAndShowLong(VSfaI18N.getResText("CompareCusDoorPhotoNoMatchedOtherCusTip", TextUtils.getString(net.fentalio.vsfa.R.string.h1279))));
                                    showErrorInfoDialog("检测到的是别的门店的门头照!", String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1098), mCustomerID, storeId));
                                }
                                return null;
                            case "ocr":
                                break;
                            default:
                                LogEx.w(TAG, "未知的结果类型=", property.optString("type"));
                        }
                    }

                    // Reached only when no entry was image_search, meaning the service found text
                    // but no matching store. The user then gets the no-match dialog, which may
                    // allow continuing depending on mIsDoorPhotoNoMatchedForceEnableContinue.
                    LogEx.w(TAG, "检测到的门头照不匹配", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                    final String responseJsonFinal = responseJson;
                    publishProgress(() -> {
                        ToastEx.makeTextAndShowLong(VSfaI18N.getResText("CompareCusDoorPhotoNoMatchedTip", TextUtils.getString(net.fentalio.vsfa.R.string.h1280)));
                        MessageUtils.showDialogSafely(new CustomerDoorPhotoNoMatchedDialog(mContext, mCustomerID, mVisitRecordId, mOldImagePath4Save, mNewImagePath4Save, mIsDoorPhotoNoMatchedForceEnableContinue, responseJsonFinal, mActions));
                    });
                    return null;
                }
                {
                    // Reached only on a count mismatch or a missing array; -1 marks a missing
                    // array. For example, 2 entries with words_result_num=3 gives a dialog showing
                    // length=2 and num=3.
                    int wordsResultNum = propertyArray == null ? -1 : resultJSON.optInt("words_result_num");
                    LogEx.w(TAG, "服务器返回了意料外的情况",
                            "words_result数组的长度居然不=words_result_num字段的值!", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "words_result=", propertyArray, "words_result_num=", wordsResultNum, "返回JSON=", responseJson);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1153)));
                    showErrorInfoDialog("查询到意料外的结果", String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1048) + "words_result.length=%d\nwords_result_num=%d\n", propertyArray == null ? -1 : propertyArray.length(), wordsResultNum));
                }
                return null;
            } catch (Exception error) {
                LogEx.w(TAG, "出现未知异常", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson, error);
                // handleAllKnownException returns false for unknown exception types. Those get a
                // generic dialog with the raw message, while known ones get a toast and a dialog
                // built from the mapped title and message.
                if (!NetUtils.handleAllKnownException((code, title, msg) -> {
                    LogEx.d(TAG, "出现未知异常", "title=", title, "msg=", msg);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(msg));
                    showErrorInfoDialog(title, msg);
                }, error)) {
                    showErrorInfoDialog("出现未知异常", error.getMessage());
                }
            }
            return null;
        }

        /**
         * Dismissal errors are swallowed, for example when the host window is already gone. This
         * must not crash after the result has been delivered.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mWaitingDialog.dismiss();
            } catch (Exception exx) { }
        }

        /**
         * The waiting dialog cannot be cancelled, so the user cannot leave while the request is in
         * flight.
         */
        @Override
        protected void onPreExecute() {
            mWaitingDialog.setTitle(null);
            mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1010));
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setOnCancelListener(null);
            MessageUtils.showDialogSafely(mWaitingDialog);
        }

        /**
         * In the AsyncTask style, each publishProgress call passes exactly one Runnable, which
         * runs here on the UI thread. Any extra values would be ignored.
         */
        @Override
        protected void onProgressUpdate(Runnable[] values) {
            if (values == null || values.length == 0) return;
            values[0].run();
        }


        /**
         * Error dialogs for a visit go through the visit manager with mActions, so the visit flow
         * can react to them.
         */
        private void showErrorInfoDialog(final CharSequence title, final CharSequence message) {
            publishProgress(() -> CustomerDoorPhotosCompareFromVisitManager.showErrorDialog(mContext, mActions, title, message));
        }

        /**
         * Wrapped in a Runnable because the dialog may only be touched on the UI thread.
         */
        private void updateWaitingDialogMessage(final String newMessage) {
            publishProgress(() -> mWaitingDialog.setMessage(newMessage));
        }
    }

    /**
     * Duplicate check for a new customer: it searches for an existing store that matches the first
     * photo. It reports onRepeated, onNoRepeated or an invalid-photo choice to the optional
     * listener.
     */
    static class Api4CusAdd extends ParallelAsyncTask<Void, Runnable, Void> {
        private final Context mContext;
        private final List<String> mNewDoorPhotoUrlList;
        @Nullable
        private final OnCustomerDoorPhotosCompareFinishedListener mListener;
        private final String mLastGetAccessToken;
        private final ProgressDialog mWaitingDialog;

        Api4CusAdd(@NonNull Context context,
                   @NonNull List<String> newDoorPhotoUrlList,
                   @Nullable OnCustomerDoorPhotosCompareFinishedListener listener,
                   @NonNull String lastGetAccessToken) {
            mContext = context;
            mNewDoorPhotoUrlList = newDoorPhotoUrlList;
            mListener = listener;
            mLastGetAccessToken = lastGetAccessToken;
            // Like Api4Visit, the dialog is created at construction and shown in onPreExecute.
            mWaitingDialog = new ProgressDialog(context);
        }

        /**
         * Returns null on every path. Outcomes are sent to the UI thread through publishProgress.
         */
        @SuppressLint("DefaultLocale")
        @Override
        protected Void doInBackground(Void[] _ignored) {
            String facadeUrl = String.format(BaiduOcrApiConfig.getAipHost() + "/rpc/2.0/easydl/v1/retail/facade_v2?access_token=%s",mLastGetAccessToken);
            String responseJson = null;
            long requestBeginTime = 0;
            try {
                requestBeginTime = SystemClock.elapsedRealtime();
                updateWaitingDialogMessage("在线校验是否重复中……");
                JSONObject requestBodyJson = new JSONObject();
                // Only the first photo in the list is sent, even when the caller supplied several.
                requestBodyJson.put("image", Base64Util.encode(ImageUtils.readAllBytes(VSfaConfig.getImageSDFile(mNewDoorPhotoUrlList.get(0)).getAbsolutePath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI())));
                // Unlike the visit check, the location comes directly from the last fix.
                // getLastLocation is called again for each coordinate.
                if(LocationManager.getLastLocation() != null) {
                    requestBodyJson.put("location_type", 2);
                    // 经度,纬度
                    requestBodyJson.put("location", "" + LocationManager.getLastLocation().getLongitude() + "," + LocationManager.getLastLocation().getLatitude());
                }
                double aiOcrFacadeSearchThreshold = AI_OCR_Manager.getAiOcrFacadeSearchThreshold();
                if(aiOcrFacadeSearchThreshold > 0) {
                    requestBodyJson.put("search_threshold", aiOcrFacadeSearchThreshold);
                }
                int aiOcrFacadeDistanceThreshold = AI_OCR_Manager.getAiOcrFacadeDistanceThreshold();
                if(aiOcrFacadeDistanceThreshold > 0) {
                    requestBodyJson.put("distance_threshold", aiOcrFacadeDistanceThreshold);
                }
                String requestBodyString = requestBodyJson.toString();

                LogEx.i(TAG, "在线校验", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "请求大小=",requestBodyString.length());
                // There is no recapture request in this flow, only the search.
                responseJson = NetUtils.postWithString(facadeUrl, requestBodyString, false, new String[]{"Content-Type", "application/json"},new String[]{"accept","*/*"});
                updateWaitingDialogMessage("处理结果中……");
                JSONObject resultJSON = new JSONObject(responseJson);
                if (BaiduApiErrors.isHadCommonError(resultJSON)) {
                    final String error = String.valueOf(BaiduApiErrors.getCommonErrorInfo(resultJSON));
                    LogEx.w(TAG, "服务器返回了错误信息", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1154)));
                    showErrorInfoDialog("查询结果时返回失败", String.format("错误码:\n%d(%s)\n", resultJSON.getInt("error_code"),error));
                    return null;
                }

                JSONArray propertyArray = resultJSON.optJSONArray("words_result");
                // This uses the inverted form of the visit check's condition. A missing array or a
                // count mismatch is rejected first, and -1 marks a missing array in the message.
                if (propertyArray == null || propertyArray.length() != resultJSON.optInt("words_result_num")) {
                    int wordsResultNum = propertyArray == null ? -1 : resultJSON.optInt("words_result_num");
                    LogEx.w(TAG, "服务器返回了意料外的情况", "words_result数组的长度居然不=words_result_num字段的值!", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "words_result=", propertyArray, "words_result_num=", wordsResultNum, "返回JSON=", responseJson);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1153)));
                    showErrorInfoDialog("查询到意料外的结果", String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1048) + "words_result.length=%d\nwords_result_num=%d\n", propertyArray == null ? -1 : propertyArray.length(), wordsResultNum));
                    return null;
                }
                LogEx.i(TAG, "成功查询到结果", "words_result_num=", resultJSON.optInt("words_result_num"), "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson);
                if(resultJSON.optInt("words_result_num") == 0){
                    LogEx.w(TAG, "不是正常的店招");
                    // The config flag, read from the second server first and then the main server
                    // with a default of false, decides whether the user may continue with an
                    // unrecognised photo. Without it, the user only sees a toast and the listener
                    // is not called.
                    if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("BaiduCustomerDoorPhotosCompareInvalidContinueMode", false)){
                        final String responseJsonFinal = responseJson;
                        publishProgress(() -> MessageUtils.showDialogSafely(new CustomerDoorPhotoInvalidDialog(mContext, responseJsonFinal, mListener)));
                    }else {
                        publishProgress(() -> ToastEx.makeTextAndShowLong(VSfaI18N.getResText("BaiduCustomerDoorPhotosCompareInvalidTip", TextUtils.getString(net.fentalio.vsfa.R.string.h1245))));
                    }
                    return null;
                }
                // Collects the recognised text for onNoRepeated. Each ocr entry appends
                // "words,brief" with no separator between entries, so ("A","x") then ("B","y")
                // gives "A,xB,y".
                StringBuilder np = new StringBuilder();
                for (int i = 0; i < propertyArray.length(); i++) {
                    JSONObject property = propertyArray.getJSONObject(i);
                    // getDouble throws if score is missing, which ends the loop in the catch
                    // block. words and brief fall back to empty strings.
                    double score = property.getDouble("score");
                    String words = property.optString("words");
                    String brief = property.optString("brief");
                    String storeId = TextUtils.valueOfNoNull(property.optString("store_id")).replace("_", "-").toLowerCase(Locale.ROOT);
                    switch (TextUtils.valueOfNoNull(property.optString("type"))){
                        case "image_search":
                            // The first image_search hit counts as a duplicate. The matched
                            // customer is looked up by its normalised id, which can block, and
                            // that is acceptable on this worker thread.
                            CustomerEntity temp = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(storeId);
                            if(temp != null){
                                LogEx.d(TAG, "本地能获取到重复的门店对应数据", "CustomerId=",storeId);
                                // Attaches the current fix to the found customer before the list
                                // shows it. Nothing is attached when no fix exists.
                                temp.setCurrentLocation(LocationManager.getLastLocation());
                                final CustomerEntity customerEntity = temp;
                                publishProgress(() -> {
                                    MessageUtils.showDialogSafely(new HadRepeatResultDialog(mContext, customerEntity, score));
                                    if (mListener != null) {
                                        mListener.onRepeated(()-> MessageUtils.showDialogSafely(new HadRepeatResultDialog(mContext, customerEntity, score)));
                                    }
                                });
                            }else{
                                // When the customer cannot be loaded, a placeholder with only the
                                // id and the service's recognised text as name is listed instead.
                                CustomerEntity customerEntity = new CustomerEntity();
                                customerEntity.setTID(storeId);
                                customerEntity.setCustomerName(words);
                                publishProgress(() -> {
                                    HadRepeatResultDialog dialog = new HadRepeatResultDialog(mContext, customerEntity, score);
                                    MessageUtils.showDialogSafely(dialog);
                                    if (mListener != null) {
                                        // The listener gets a Runnable that opens a fresh dialog,
                                        // so it can show the duplicate again later without holding
                                        // this one.
                                        mListener.onRepeated(()->MessageUtils.showDialogSafely(new HadRepeatResultDialog(mContext, customerEntity, score)));
                                    }
                                });
                                LogEx.w(TAG, "检测到重复的门店无法正常获取对应数据,先显示一个只有客户名称的列表项目", "CustomerId=",storeId);
                            }
                            // Any image_search hit ends the check, so ocr entries after it are
                            // never added to the text.
                            return null;
                        case "ocr":
                            np.append(words).append(',').append(brief);
                            continue;
                        default:
                            LogEx.w(TAG, "未知的结果类型=", property.optString("type"));
                            continue;
                    }
                }
                // Reached only when no image_search entry was present. With a null listener,
                // nothing is reported.
                if(mListener != null) {
                    publishProgress(() -> mListener.onNoRepeated(np.toString()));
                }
            } catch (Exception error) {
                LogEx.w(TAG, "出现未知异常", "总的耗时=", SystemClock.elapsedRealtime() - requestBeginTime, "返回JSON=", responseJson, error);
                // Same handling as in Api4Visit, except that the error dialog here is a plain
                // message box with no callback.
                if (!NetUtils.handleAllKnownException((code, title, msg) -> {
                    LogEx.d(TAG, "出现未知异常", "title=", title, "msg=", msg);
                    publishProgress(() -> ToastEx.makeTextAndShowLong(msg));
                    showErrorInfoDialog(title, msg);
                }, error)) {
                    showErrorInfoDialog("出现未知异常", error.getMessage());
                }
            }
            return null;
        }

        /**
         * Swallows dismiss errors in the same way as Api4Visit.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mWaitingDialog.dismiss();
            } catch (Exception exx) { }
        }

        /**
         * Same non-cancellable waiting dialog as in Api4Visit.
         */
        @Override
        protected void onPreExecute() {
            mWaitingDialog.setTitle(null);
            mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1010));
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setOnCancelListener(null);
            MessageUtils.showDialogSafely(mWaitingDialog);
        }

        /**
         * Runs the single Runnable that each publishProgress call posts.
         */
        @Override
        protected void onProgressUpdate(Runnable[] values) {
            if (values == null || values.length == 0) return;
            values[0].run();
        }


        /**
         * Shows a non-cancellable error box. The title is prefixed with a string resource, and the
         * message ends with a fixed instruction to take a screenshot and send the diagnostic logs.
         */
        private void showErrorInfoDialog(final CharSequence title, final CharSequence message) {
            publishProgress(() -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.h1034) + title, message + "\n\n解决方案：\n截图 并 发送诊断日志给技术人员.", false));
        }

        private void updateWaitingDialogMessage(final String newMessage) {
            publishProgress(() -> mWaitingDialog.setMessage(newMessage));
        }
    }

    /**
     * Shows the one matched customer as a one-row list with the match score. Tapping the row opens
     * that customer's detail screen.
     */
    public static class HadRepeatResultDialog extends BaseDialog {
        private final CustomerEntity mCustomer;
        private final double mScore;
        private BaseAdapterEx<?> mAdapter;

        public HadRepeatResultDialog(@NonNull Context context, CustomerEntity customer, double score) {
            super(context);
            mCustomer = customer;
            mScore = score;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(net.fentalio.vsfa.R.layout.customer_door_photo_had_repeat_dialog);
            ((TextView) findViewById(android.R.id.title)).setText(VSfaI18N.getResText("BaiduCustomerDoorPhotosCompareRepeatDialogTitle", TextUtils.getString(net.fentalio.vsfa.R.string.h1274)));
            findViewById(android.R.id.closeButton).setOnClickListener(v -> dismiss());
            // Registered under the context's hash code so that onStop can remove the same
            // receiver. It refreshes the row when customer images finish downloading, which can
            // happen before mAdapter is set, hence the null check.
            SyncServiceDwonCustomerImage.registerReceiver(mContext.hashCode(), new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(mAdapter != null)mAdapter.refresh();
                }
            });
            ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity data) {
                    CustomerDetailOpenHelper.start(mContext, data.getTID());
                }
            });
            // Reuses the nearby-customer row layout and overrides only the status text.
            mAdapter = new CustomerListNearbyAdapter(mContext, Collections.singletonList(mCustomer)) {
                @Override
                public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity itemData) {
                    super.convertView(viewHolder, itemData);
                    viewHolder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setVisibility(View.VISIBLE);
                    viewHolder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setTextColor(ResourceUtils.getColor(net.fentalio.vsfa.R.color.text_color_red));
                    // The score is shown as a percentage, so 0.87 becomes 87 before price-style
                    // formatting. The text is always red.
                    viewHolder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setText(String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1166), NumberFormatUtils.getPrice(mScore * 100)));
                }
            };

            listView.setAdapter(mAdapter);
        }

        @Override
        protected void onStop() {
            // Uses the same hash-code key as registration. Without it, the receiver would keep
            // refreshing an adapter from a closed dialog.
            SyncServiceDwonCustomerImage.unregisterReceiver(mContext.hashCode());
            super.onStop();
        }
    }

    /**
     * Shown only when the config flag allows continuing after the service finds no storefront. The
     * user must choose either to continue with the photo or to retake it.
     */
    public static class CustomerDoorPhotoInvalidDialog extends BaseDialog {
        private final String mJson;
        private final OnCustomerDoorPhotosCompareFinishedListener mListener;

        public CustomerDoorPhotoInvalidDialog(@NonNull Context context, String json, OnCustomerDoorPhotosCompareFinishedListener listener) {
            super(context);
            // Back and outside touches cannot close it, so one of the two buttons always decides
            // the outcome.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            mJson = json;
            mListener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(net.fentalio.vsfa.R.layout.customer_door_photo_invalid);
            ((TextView) findViewById(android.R.id.title)).setText(VSfaI18N.getResText("CustomerDoorPhotoInvalidDialogTitle", TextUtils.getString(net.fentalio.vsfa.R.string.s1049)));
            ((TextView) findViewById(net.fentalio.vsfa.R.id.txvTips)).setText(VSfaI18N.getResText("CustomerDoorPhotoInvalidDialogTip2", TextUtils.getString(net.fentalio.vsfa.R.string.s1016)));
            findViewById(net.fentalio.vsfa.R.id.btnNextStep).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    CustomerDoorPhotoInvalidDialog.this.dismiss();
                    LogEx.d(TAG, "不是正常的店招", "用户选择了继续添加", mJson);
                    if (mListener != null) {
                        // The reason passed on is a fixed prefix plus the raw response JSON, which
                        // lets the caller store the evidence with the forced continue.
                        mListener.onInvalidCompareDoorPhotoAndForceContinue("不是正常的店招;"+mJson);
                    }
                }
            });
            findViewById(net.fentalio.vsfa.R.id.btnRetry).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // Dismisses before calling back, so a retake screen opened by the listener is
                    // not covered by this dialog.
                    CustomerDoorPhotoInvalidDialog.this.dismiss();
                    LogEx.d(TAG, "不是正常的店招","用户选择了重新拍照");
                    if (mListener != null) {
                        mListener.reTakeDoorPhoto();
                    }
                }
            });
        }
    }
}
