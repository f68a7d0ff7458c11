/*
 * Checks newly added door photos against nearby door photos through a remote image-recognition
 * service, and lets the caller continue only when no repeat is found. checkIsOkOnline posts one
 * submit request that lists both photo sets. It then polls a result URL with the returned
 * responseId until the server reports finishStatus or the configured timeout passes. The work runs
 * in a ParallelAsyncTask, and every dialog or toast-dialog change from the background is wrapped
 * in a Runnable and sent through publishProgress, which onProgressUpdate runs. A finished check
 * with repeats opens HadRepeatResultDialog, which matches the returned image ids to downloaded
 * customers by their photo file names.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：通过图像识别接口来判断门头照是否有重复的。
 * 监听关键字：
 * LanzCustomerDoorPhotosCompareApiCompanyId，依次是：允许默认值 YOUR_COMPANY_ID
 * LanzCustomerDoorPhotosCompareApiSubmitUrl，依次是：允许默认值 https://image-service.example/business/api/trax/demo/imgRecog/urlSubmit
 * LanzCustomerDoorPhotosCompareApiGetResultUrl，依次是：允许默认值 https://image-service.example/business/api/trax/demo/imgRecog/getRepeatResult
 * LanzCustomerDoorPhotosCompareApiGetResultSleepMs，依次是：允许默认值 1000
 * LanzCustomerDoorPhotosCompareApiGetResultTimeoutS，依次是：允许默认值 20
 */
public class LanzCustomerDoorPhotosCompareApi {
    private static final String TAG = "LanzCustomerDoorPhotosCompareApi";
    private final Context mContext;
    /**
     * The company id, both URLs and both polling settings are read once in the constructor from
     * main-server configuration, falling back to the defaults given there; later configuration
     * changes are not seen by an existing instance.
     */
    private final String mCompanyId;
    private final String mUrlOfSubmit;
    private final String mUrlOfGetResult;
    /**
     * Pause in milliseconds between two result polls while the server reports the job as
     * unfinished.
     */
    private final int mGetResultSleepMs;
    /**
     * Polling window in seconds, counted from the moment polling starts, not from the submit
     * request.
     */
    private final int mGetResultTimeoutS;

    public LanzCustomerDoorPhotosCompareApi(Context context) {
        mContext = context;
        mCompanyId = CM01_LesseeCM.getValueOnlyFromMainServer("LanzCustomerDoorPhotosCompareApiCompanyId", "YOUR_COMPANY_ID");
        mUrlOfSubmit = CM01_LesseeCM.getValueOnlyFromMainServer("LanzCustomerDoorPhotosCompareApiSubmitUrl", "https://image-service.example/business/api/trax/demo/imgRecog/urlSubmit");
        mUrlOfGetResult = CM01_LesseeCM.getValueOnlyFromMainServer("LanzCustomerDoorPhotosCompareApiGetResultUrl", "https://image-service.example/business/api/trax/demo/imgRecog/getRepeatResult");
        mGetResultSleepMs = CM01_LesseeCM.getIntOnlyFromMainServer("LanzCustomerDoorPhotosCompareApiGetResultSleepMs", 1000);
        mGetResultTimeoutS = CM01_LesseeCM.getIntOnlyFromMainServer("LanzCustomerDoorPhotosCompareApiGetResultTimeoutS", 20);
    }

    /**
     * 校验新增门头照是否和近距离门头照相同
     * @param newDoorPhotoUrlList 新增的(或修改的)门头照
     * @param nearbyDoorPhotoUrlList 近距离门头照
     * @param onSuccessRunnable 通过校验后, 将要执行的任务.
     */
    @SuppressWarnings("SameParameterValue")
    public void checkIsOkOnline(@NonNull List<String> newDoorPhotoUrlList, @Nullable List<String> nearbyDoorPhotoUrlList, @Nullable Runnable onSuccessRunnable){
        // Both lists must be non-empty, because the request needs new pictures to check and nearby
        // pictures to compare against; callers are expected to test this first, so an empty or
        // null list throws instead of returning quietly.
        if(nearbyDoorPhotoUrlList == null || nearbyDoorPhotoUrlList.isEmpty() || newDoorPhotoUrlList == null || newDoorPhotoUrlList.isEmpty()){
            LogEx.w(TAG, "checkIsOkOnline", "参数无效");
            throw new RuntimeException("调用本函数前会做参数有效性判断,理论上不会出现本异常");
        }
        // Without a network the method toasts and returns early, so onSuccessRunnable is not run
        // and the caller's next step simply does not happen.
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        // The waiting dialog cannot be cancelled by the user; it stays up until onPostExecute
        // dismisses it, and its message is changed from the background only via
        // updateWaitingDialogMessage.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1010));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();

        // The Boolean result is true only when the check finished with no repeats; every error,
        // repeat or timeout path yields false.
        new ParallelAsyncTask<Void, Runnable, Boolean>() {
            @Override
            @SuppressLint("DefaultLocale")
            protected Boolean doInBackground(Void[] params) {
                // Declared outside the try so the catch block can log the last raw response and
                // the elapsed time.
                String result = null;
                long startTime = 0;
                try {
                    startTime = SystemClock.elapsedRealtime();
                    updateWaitingDialogMessage("发送校验请求中……");
                    // The taskId and group qId are fixed strings, and businessDataParamList holds
                    // one freshly generated UUID, so every call and every retry submits a new job.
                    JSONObject submitRequestObj = getSubmitRequestObj("YOUR_TASK_ID"
                            , "YOUR_GROUP_QID", Collections.singletonList(RandomUtils.getRrandomUUID()));
                    result = NetUtils.postWithString(mUrlOfSubmit, submitRequestObj.toString(), false
                            , new String[]{"Content-Type", "application/json"}
                            , new String[]{"accept", "*/*"});
                    JSONObject resultObj = new JSONObject(result);
                    JSONObject retStatus = resultObj.optJSONObject("retStatus");
                    JSONObject retData = resultObj.optJSONObject("retData");
                    // A missing retStatus or an unparsable retCode becomes -1, which fails the
                    // check below.
                    int retCode = Utils.obj2int(retStatus==null?null:retStatus.optString("retCode"), -1);
                    String retMessage = retStatus==null?null:retStatus.optString("errMsg");
                    String responseId = retData==null?null:retData.optString("responseId");
                    // The submit counts as accepted only when retCode is 0, errMsg equals the
                    // exact success text, and responseId is non-blank, since polling cannot
                    // proceed without responseId.
                    if(retCode != 0 || !"成功".equals(retMessage) || TextUtils.isEmptyOrOnlyWhiteSpace(responseId)){
                        LogEx.w(TAG, "提交失败", "耗时=", SystemClock.elapsedRealtime() - startTime, "返回JSON=", result);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1152));
                        showErrorInfoDialog("提交时返回失败", String.format("错误码:\n%d(%s)\nResponseId:%s", retCode, retMessage, responseId));
                        return false;
                    }else{
                        LogEx.i(TAG, "提交成功", "耗时=", SystemClock.elapsedRealtime() - startTime, "返回JSON=", result);
                    }

                    updateWaitingDialogMessage("获取校验结果中……");
                    // Restarting the clock here keeps the time spent on the submit request out of
                    // the polling timeout.
                    startTime = SystemClock.elapsedRealtime();
                    int callCount = 0;
                    // Elapsed milliseconds are divided by 1000d, so with a 20 s timeout a poll may
                    // still start at 20.0 s but not at 20.5 s; the test runs only between
                    // requests, so a slow request can push the total past the limit.
                    while((SystemClock.elapsedRealtime() - startTime)/1000d <= mGetResultTimeoutS){
                        callCount++;
                        long startTimeOfGetResult = SystemClock.elapsedRealtime();
                        // Each poll repeats the companyId and businessDataParamList of the submit
                        // request together with the responseId from the submit reply.
                        result = NetUtils.postWithString(mUrlOfGetResult, getResultRequestObj(submitRequestObj, responseId).toString(), false
                                , new String[]{"Content-Type", "application/json"}
                                , new String[]{"accept", "*/*"});
                        resultObj = new JSONObject(result);
                        retStatus = resultObj.optJSONObject("retStatus");
                        retCode = Utils.obj2int(retStatus==null?null:retStatus.optString("retCode"), -1);
                        retMessage = retStatus==null?null:retStatus.optString("errMsg");
                        // A failed status on any poll ends the check at once, with no further
                        // polling.
                        if(retCode != 0 || !"成功".equals(retMessage)) {
                            LogEx.w(TAG,"查询结果时返回失败", "调用次数=", callCount, "本次耗时=", SystemClock.elapsedRealtime() - startTimeOfGetResult, "总的耗时=", SystemClock.elapsedRealtime() - startTime, "返回JSON=", result);
                            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1154));
                            showErrorInfoDialog("查询结果时返回失败", String.format("错误码:\n%d(%s)\nResponseId:%s", retCode, retMessage, responseId));
                            return false;
                        } else {
                            retData = resultObj.optJSONObject("retData");
                            // A missing retData or a false finishStatus means the server is still
                            // working, which leads to the sleep branch.
                            boolean hadResult = retData!=null && retData.optBoolean("finishStatus");
                            if(hadResult) {
                                LogEx.i(TAG, "成功查询到结果", "调用次数=", callCount, "本次耗时=", SystemClock.elapsedRealtime() - startTimeOfGetResult, "总的耗时=", SystemClock.elapsedRealtime() - startTime, "返回JSON=", result);

                                JSONArray repeatResultList = retData.optJSONArray("repeatResultList");
                                // A finished job with a missing or empty repeatResultList is the
                                // only path that returns true.
                                if(repeatResultList == null || repeatResultList.length() == 0) {
                                    LogEx.i(TAG, "没有检测到门头照重复");
                                    ToastEx.makeTextAndShowLong(VSfaI18N.getResText("LanzCustomerDoorPhotosCompareOkTip", TextUtils.getString(net.fentalio.vsfa.R.string.h1296)));
                                    return true;
                                }else{
                                    // The toast wording differs for one or several repeated new
                                    // pictures, but in both cases only the first repeat entry is
                                    // shown in the dialog.
                                    if(repeatResultList.length() > 1){
                                        LogEx.w(TAG, "检测到多张门头照重复!", "重复的新图数量(一般都=1)=", repeatResultList.length());
                                        ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1654) + repeatResultList.length() + TextUtils.getString(net.fentalio.vsfa.R.string.p1237));
                                    }else{
                                        LogEx.w(TAG, "检测到1张门头照重复!");
                                        ToastEx.makeTextAndShowLong(VSfaI18N.getResText("LanzCustomerDoorPhotosCompareRepeatTip",TextUtils.getString(net.fentalio.vsfa.R.string.h1282)));
                                    }
                                    //只取第一组重复结果
                                    showHadRepeatResultDialog(getRepeatImageIdAndScoreMap(repeatResultList.optJSONObject(0)));
                                    return false;
                                }
                            }else{
                                LogEx.i(TAG, "检测到服务器尚在处理中时,暂停" + mGetResultSleepMs + "毫秒后再发起下一次请求",
                                        "调用次数=", callCount, "本次耗时=", SystemClock.elapsedRealtime() - startTimeOfGetResult, "总的耗时=", SystemClock.elapsedRealtime() - startTime);
                                // With the defaults (1000 ms sleep, 20 s timeout) and instant
                                // replies, polls start at about 0, 1, …, 20 s, giving at most 21
                                // calls; an interrupt here falls into the generic catch and is
                                // reported as an error.
                                Thread.sleep(mGetResultSleepMs);
                            }
                        }
                    }
                    // Reached only when the loop ends because the polling window ran out.
                    LogEx.w(TAG, "获取门头照校验结果超时", "mGetResultTimeoutS=", mGetResultTimeoutS, "调用次数=", callCount, "总的耗时=", SystemClock.elapsedRealtime() - startTime);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1485));
                    showGetResultTimeoutDialog();
                } catch (Exception e) {
                    LogEx.w(TAG, "出现未知异常", "总的耗时=", SystemClock.elapsedRealtime() - startTime, "返回JSON=", result, e);
                    // Known network exceptions are turned into a title and message by
                    // handleAllKnownException; when it returns false, a generic dialog with the
                    // exception message is shown instead.
                    if(!NetUtils.handleAllKnownException((errorCode, title, message) -> {
                        LogEx.d(TAG, "出现未知异常","title=",title, "msg=", message);
                        ToastEx.makeTextAndShowLong(message);
                        showErrorInfoDialog(title, message);
                    }, e)){
                        showErrorInfoDialog("出现未知异常", e.getMessage());
                    }
                }
                // Every failure path, including timeout and exceptions, ends here with false, so
                // the success runnable is skipped.
                return false;
            }

            // Copies the strings into a JSON array; a null or empty list gives an empty array
            // rather than null.
            private JSONArray getBusinessDataParamList(List<String> resultOfInit){
                JSONArray result = new JSONArray();
                if (resultOfInit != null && resultOfInit.size() > 0) {
                    for (String item : resultOfInit) {
                        result.put(item);
                    }
                }
                return result;
            }

            // All pictures go into a single group with groupId "1" and the given qId.
            private JSONArray getPictureGroupList(String qId)throws JSONException{
                JSONObject groupObj = new JSONObject();
                groupObj.put("groupId", "1");
                groupObj.put("qId", qId);
                groupObj.put("groupPictureList", getPictureGroupList_getGroupPictureList());

                JSONArray result = new JSONArray();
                result.put(groupObj);
                return result;
            }

            // New photos are added first and nearby photos after; the two lists are known to be
            // non-null from the check at the start of checkIsOkOnline.
            private JSONArray getPictureGroupList_getGroupPictureList()throws JSONException{
                JSONArray result = new JSONArray();
                for (String item : newDoorPhotoUrlList) {
                    result.put(getPictureGroupList_getGroupPictureList_getPic(item, true));
                }
                for (String item : nearbyDoorPhotoUrlList) {
                    result.put(getPictureGroupList_getGroupPictureList_getPic(item, false));
                }
                return result;
            }

            // The id is the last path segment up to its first dot: a URL ending in "/x/shop1.jpg"
            // gives picName "shop1.jpg" and id "shop1", and a URL with no last segment gives an
            // empty picName and id; new and nearby pictures get different type values in
            // imageExtendInfoJson.
            private JSONObject getPictureGroupList_getGroupPictureList_getPic(String url, boolean isNewImage)throws JSONException{
                JSONObject pic = new JSONObject();
                pic.put("imageExtendInfoJson", isNewImage?"{\"type\":\"1\"}":"{\"type\":\"2\"}");
                String picName = TextUtils.valueOfNoNull(Uri.parse(url).getLastPathSegment());
                pic.put("id", picName.split("\\.")[0]);
                pic.put("picName", picName);
                pic.put("url", url);
                return pic;
            }

            @NonNull
            private Map<String, Double> getRepeatImageIdAndScoreMap(JSONObject repeatResult) {
                Map<String, Double> result = new LinkedHashMap<>();//保持返回的顺序
                JSONObject recommendResult = repeatResult.optJSONObject("recommendResult");
                if(recommendResult!=null){
                    result.put(recommendResult.optString("imageId"), Utils.obj2double(recommendResult.optString("score")));
                }
                JSONArray detailResultList = repeatResult.optJSONArray("detailResultList");
                if(detailResultList!=null && detailResultList.length() > 0) {
                    for (int i = 0; i < detailResultList.length(); i++) {
                        JSONObject item = detailResultList.optJSONObject(i);
                        if(item!=null){
                            result.put(item.optString("imageId"), Utils.obj2double(item.optString("score")));
                        }
                    }
                }

                return result;
            }

            // Unlike the flat submit body, the poll body nests its fields under "reqobj".
            private JSONObject getResultRequestObj(JSONObject submitRequestObj, String responseId)throws JSONException{
                JSONObject subJson = new JSONObject();
                subJson.put("companyId" , submitRequestObj.optString("companyId"));
                subJson.put("businessDataParamList" , submitRequestObj.optJSONArray("businessDataParamList"));
                subJson.put("responseId" , responseId);
                JSONObject requestJson = new JSONObject();
                requestJson.put("reqobj" , subJson);
                return requestJson;
            }

            // The first argument is written to taskId; companyId comes from the instance
            // configuration.
            private JSONObject getSubmitRequestObj(String responseId, String qId, List<String> resultOfInit)throws JSONException{
                JSONObject requestObj = new JSONObject();
                requestObj.put("companyId" , mCompanyId);//公司ID
                requestObj.put("taskId" , responseId);
                requestObj.put("businessDataParamList" , getBusinessDataParamList(resultOfInit));
                requestObj.put("pictureGroupList" , getPictureGroupList(qId));
                return requestObj;
            }

            @Override
            protected void onPostExecute(Boolean validResult) {
                try{
                    mWaitingDialog.dismiss();
                } catch(Exception ignored){
                }
                if(validResult != null && validResult) {
                    if (onSuccessRunnable != null){
                        onSuccessRunnable.run();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Runnable... values) {
                if(values == null || values.length == 0){
                    return;
                }
                values[0].run();
            }

            // A fixed advice line is appended to every error message shown through this dialog.
            private void showErrorInfoDialog(CharSequence title, CharSequence message) {
                publishProgress(() -> MessageUtils.showErrorMessageBox(mContext
                        , TextUtils.getString(net.fentalio.vsfa.R.string.h1034)
                                + title, message
                                + "\n\n解决方案：\n截图 并 发送诊断日志给技术人员.", false));
            }

            // The listener on the timeout dialog calls checkIsOkOnline again with the same
            // arguments, which submits a new job and polls again; the other button has no
            // listener.
            private void showGetResultTimeoutDialog(){
                publishProgress(()-> MessageUtils.showMessageBox(mContext, -1
                        , TextUtils.getString(net.fentalio.vsfa.R.string.h1190)
                        , TextUtils.getString(net.fentalio.vsfa.R.string.p1485), "暂不校验", null, "重新校验"
                        , new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                checkIsOkOnline(newDoorPhotoUrlList, nearbyDoorPhotoUrlList, onSuccessRunnable);
                            }
                        }));
            }

            private void showHadRepeatResultDialog(Map<String, Double> imageIdAndScoreMap){
                // The dialog receives the first repeat entry's image ids and scores in reply
                // order.
                publishProgress(() -> MessageUtils.showDialogSafely(new HadRepeatResultDialog(mContext, imageIdAndScoreMap)));
            }

            // Text changes to the waiting dialog go through publishProgress as well, since this
            // method is called from doInBackground.
            private void updateWaitingDialogMessage(final String message) {
                publishProgress(()->mWaitingDialog.setMessage(message));
            }
        }.execute();
        LogEx.i(TAG, "开始校验中");
    }


    /**
     * Lists downloaded customers whose stored door photo file name matches one of the repeated
     * image ids, showing each match's score as a percentage.
     */
    public static class HadRepeatResultDialog extends BaseDialog {
        /**
         * Keyed by customer with the matched image id as value; built once in the constructor and
         * read by the list adapter.
         */
        private final Map<CustomerEntity, String> mCustomerEntityAndImageIdMap;
        private final Map<String, Double> mImageIdAndScoreMap;
        public HadRepeatResultDialog(@NonNull Context context, Map<String, Double> imageIdAndScoreMap) {
            //noinspection ConstantConditions
            super(context);
            mImageIdAndScoreMap = imageIdAndScoreMap;

            // If reading customers fails, the map may stay empty or partial; the error is only
            // logged and toasted, and the dialog still opens.
            mCustomerEntityAndImageIdMap = new HashMap<>();
            try{
                List<CustomerEntity> allCustomer = InterfaceDownCustomer.getInstance().getDownloadedCustomers();
                String imageId;
                for (CustomerEntity customer : allCustomer) {
                    // The stored image value is placed under a fixed base URL so Uri parsing
                    // yields its last path segment, then cut at the first dot, the same rule used
                    // for picture ids in the submit request, so the ids line up.
                    imageId = TextUtils.valueOfNoNull(Uri.parse(String.format("http://a.cn/%s", customer.getCustormerImage())).getLastPathSegment()).split("\\.")[0];
                    // Only customers whose id is among the returned repeat ids are kept, so
                    // customers not involved in the repeat never reach the list.
                    if(mImageIdAndScoreMap.containsKey(imageId)){
                        mCustomerEntityAndImageIdMap.put(customer, imageId);
                    }
                }
            } catch (Exception e){
                LogEx.e(TAG, "HadRepeatResultDialog.处理重复门头照的门店数据时出现未知异常", e);
                ToastEx.makeTextAndShowLong("处理重复门头照数据时出现未知异常");
            }
        }

        @NonNull
        private String getImageId(CustomerEntity item) {
            // Customers without an entry give an empty string rather than null.
            return TextUtils.valueOfNoNull(mCustomerEntityAndImageIdMap.get(item));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(net.fentalio.vsfa.R.layout.customer_door_photo_had_repeat_dialog);
            ((TextView)findViewById(android.R.id.title)).setText(VSfaI18N.getResText("LanzCustomerDoorPhotosCompareRepeatDialogTitle", TextUtils.getString(net.fentalio.vsfa.R.string.h1274)));
            findViewById(android.R.id.closeButton).setOnClickListener((v) -> dismiss());
            ((ListView)findViewById(android.R.id.list)).setAdapter(new CustomerListAdapter(mContext, new ArrayList<>(mCustomerEntityAndImageIdMap.keySet())){
                @Override
                public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity item) {
                    super.convertView(holder, item);
                    holder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setVisibility(View.VISIBLE);
                    holder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setTextColor(ResourceUtils.getColor(net.fentalio.vsfa.R.color.text_color_red));
                    // The score is multiplied by 100 before formatting, so a score of 0.87 is
                    // passed to getPrice as 87.
                    holder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setText(String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1166)
                            , NumberFormatUtils.getPrice(Utils.obj2double(mImageIdAndScoreMap.get(getImageId(item)))*100)));
                }
            });
        }
    }
}
