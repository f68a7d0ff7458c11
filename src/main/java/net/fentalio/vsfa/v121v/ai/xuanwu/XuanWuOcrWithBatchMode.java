/*
 * Runs one AI recognition request for a visit's whole photo batch as a background task with a
 * waiting dialog, then turns the response into an AI_OCR_Result for the caller. Step 1 returns the
 * response JSON cached in the visit state under the batch's image UUID, or else posts the photo
 * URLs to a configured endpoint. When nearby-customer checking applies, it also sends batch IDs
 * from other stores' earlier results so the service can report images repeated across stores. Step
 * 2 parses the nested content, builds boxes, values and errors into the shared visit state, saves
 * to the database when needed and calls the listener through publishProgress. The batch UUID set
 * in step 1 keys every state read and write, and the customer-name map filled in step 1 is read in
 * step 2.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.cpr.MianFenGuaMianAiOcrManager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class runs doInBackground_1_requestData and passes its returned JSON string to
 * doInBackground_2_processResponseData. It also supplies mStartTime, which all elapsed-time logs
 * are measured from.
 */
public class XuanWuOcrWithBatchMode extends ParallelAsyncTask4IoWithDialog<String>{
    private static final String TAG = "XuanWuOcrWithBatchMode";
    private final OnAiOcrFinishedListener mListener;
    private final AI_OCR_Args mAiOcrArgs;
    private final Context mContext;
    private final String mToken;
    /**
     * Per-visit state shared with other code through AI_OCR_StateManager. Most of its values are
     * keyed by mTotalImageListUUID, so they stay apart from other photo batches of the same visit.
     */
    private final AI_OCR_StateManager.VisitState mState;
    private final List<PhotoPanelEntity> mHadTakedPhotos;
    /**
     * Assigned at the start of step 1 from the full photo list and used by every later state call,
     * so no state access may happen before step 1 runs.
     */
    private String mTotalImageListUUID;
    /**
     * Filled only while building old_imagelist, mapping each chosen CustomerID to its name.
     * getCustomerName reads it first when it formats cross-store duplicate errors.
     */
    private HashMap<String, String> mCusIdAndNameMap = new HashMap<>();

    /**
     * Only stores arguments and creates the visit state; no network or database work happens until
     * the task runs.
     */
    public XuanWuOcrWithBatchMode(@NonNull Context context,
                                  @NonNull AI_OCR_Args aiOcrArgs,
                                  @NonNull String token,
                                  @NonNull OnAiOcrFinishedListener listener) {
        super(context, "AI识别");
        mContext = context;
        mAiOcrArgs = aiOcrArgs;
        mToken = token;
        mListener = listener;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        // The order of this list matters: each photo's position is sent as its "index", and
        // initBox maps response indexes back to photos by that same position.
        mHadTakedPhotos = aiOcrArgs.getPhotoList();
    }

    @Override
    protected String doInBackground_1_requestData() throws Exception {
        updateWaitingDialogMessage("在线识别中……");
        // The same photo list gives the same UUID, which lets a repeated run find the cached JSON
        // below instead of posting again.
        mTotalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(mHadTakedPhotos, null);
        AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType());

        // The photos are recorded before the cache check, so both the cached path and the online
        // path leave the state pointing at this batch.
        mState.setLastOcrPhotos(mHadTakedPhotos);
        mState.setPhotosByImageUUID(mTotalImageListUUID, mHadTakedPhotos);

        // A non-blank cached response is returned as is; step 2 then processes it exactly like a
        // fresh one.
        String json = mState.getResultJson(mTotalImageListUUID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json)) {
            LogEx.i(TAG, "成功拿到缓存后的识别结果", "imageUUID=", mTotalImageListUUID, "JSON.length=", json.length());
            return json;
        } else {
            return doInBackground_1_requestDataOnline();
        }
    }

    /**
     * Builds the request body in one of two shapes, posts it with the token header, records
     * timings and caches the raw response before returning it. A network failure propagates as an
     * exception.
     */
    private String doInBackground_1_requestDataOnline() throws Exception {
        // The start time is written only once per batch, so a retry after a failed request keeps
        // the time of the first attempt.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(mTotalImageListUUID))){
            mState.setOcrStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        String requestUrl;
        JSONObject JSONObject_requestData ;
        CustomerEntity cus = null;
        // The customer is loaded only when the flag is on and the type is not 61. It stays null
        // when the flag is off, when the type is 61 or when the lookup finds nothing, and any of
        // these cases leads to the plain request.
        if (mAiOcrArgs.getAiOcrType() != 61 && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableXuanWuAiOcrNearbyCusCheck")) {
            cus = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mAiOcrArgs.getCustomerID());
        }
        if (cus == null) {
            // The endpoint key is the prefix plus the type number; for example, type 7 reads the
            // value of "XuanWuAiOcrUrl7".
            requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanWuAiOcrUrl" + mAiOcrArgs.getAiOcrType());
            JSONObject_requestData = new JSONObject();
            JSONArray imagelist = new JSONArray();
            for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                PhotoPanelEntity photoPanelEntity = mHadTakedPhotos.get(i);
                JSONObject jsonObject = new JSONObject();
                // The index is the photo's position as a string, e.g. "0" for the first photo. The
                // response's Location.Index refers back to it.
                jsonObject.put("index", String.valueOf(i));
                jsonObject.put("imageurl", CM01_LesseeCM.getImageServerHost() + photoPanelEntity.getOriginalPath4save());
                imagelist.put(jsonObject);
            }
            JSONObject_requestData.put("imagelist", imagelist);
        }else{
            // In the customer form, every new image also carries the current customer's TID as
            // storecode, and old_imagelist holds earlier batches to compare against. That list may
            // be empty.
            requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanWuAiOcrWithCusNoUrl" + mAiOcrArgs.getAiOcrType());
            JSONObject_requestData = new JSONObject();
            JSONArray imagelist_new = new JSONArray();
            for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                PhotoPanelEntity photoPanelEntity = mHadTakedPhotos.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("index", String.valueOf(i));
                jsonObject.put("imageurl", CM01_LesseeCM.getImageServerHost() + photoPanelEntity.getOriginalPath4save());
                jsonObject.put("storecode", cus.getTID());
                imagelist_new.put(jsonObject);
            }
            JSONObject_requestData.put("new_imagelist", imagelist_new);
            JSONArray imagelist_old = doInBackground_1_requestDataOnline_getImageListOld(cus);
            JSONObject_requestData.put("old_imagelist", imagelist_old);
        }

        String requestData = JSONObject_requestData.toString();
        LogEx.i(TAG, "在线请求识别结果", "imageUUID=", mTotalImageListUUID,
                "照片数量=", mHadTakedPhotos.size(), "CusIsNull=", cus == null,
                "请求接口地址=", requestUrl, "请求接口数据=",  requestData);
        // Upload and request-result times share the same two moments around the single post,
        // because one call both sends the images and returns the result.
        mState.setUploadStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        String responseData = NetUtils.postWithString(requestUrl, requestData, false, new String[]{"Content-Type", "application/json"}, new String[]{"Token", mToken});
        mState.setUploadEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultEndTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
        // The raw response is cached before it is parsed. convert2AiOcrResult clears this cache
        // when ResultCode is not 200, so a failed answer is not replayed on the next run.
        mState.setResultJson(mTotalImageListUUID, responseData);
        LogEx.i(TAG, "获取的识别结果=", responseData.length(), "请求耗时=", (SystemClock.elapsedRealtime() - mStartTime), "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime), responseData);
        return responseData;
    }

    /**
     * Chooses which earlier work records from today, under the same work template, are sent for
     * cross-store comparison. The previous store is always included, and any further stores are
     * included only if they lie within the configured distance. For each chosen record that has a
     * stored result of the same OCR type with a batch ID, it adds a {batchid, storecode} entry to
     * the returned array.
     */
    private JSONArray doInBackground_1_requestDataOnline_getImageListOld(CustomerEntity cusNow) throws JSONException {
        // The map is cleared so names from an earlier call do not stay behind when this batch
        // picks different stores.
        mCusIdAndNameMap.clear();
        JSONArray JSONArray_imagelist_old = new JSONArray();
        // The date filter compares only the first ten characters of EndDateTime and of the current
        // DB time, so it matches all records ending on the same calendar day. Removing entries by
        // customer ID below treats the result map as keyed by CustomerID.
        Map<String, Map<String, String>> sortedCusList = DBHelper.getIdAndRowMapByArgs(DBHelper.getCursorByArgs("select CustomerID\n" +
                        "     , TID AS MS140ID\n" +
                        "     , CustomerName\n" +
                        "     , LAT\n" +
                        "     , LNG\n" +
                        "     , EndDateTime\n" +
                        "from MS140_WorkRecord\n" +
                        "where IsDelete = 0\n" +
                        "  and WorkTemplateID = ?1\n" +
                        "  and date(substr(EndDateTime, 1, 10)) = date(substr(?2, 1, 10))\n" +
                        "ORDER BY EndDateTime DESC;",
                new String[]{mAiOcrArgs.getWorkTemplateID(), VSfaInnerClock.getCurrentDateTime4DB()}));
        //去除自己
        {
            // The current customer's own records are removed, so they are never compared with its
            // own new photos.
            sortedCusList.remove(mAiOcrArgs.getCustomerID());
        }
        // With no other stores today, an empty array is sent as old_imagelist.
        if (sortedCusList.isEmpty()) {
            return JSONArray_imagelist_old;
        }

        List<Map<String, String>> result = new ArrayList<>();

        //始终添加上一家
        {
            Iterator<Map<String, String>> it = sortedCusList.values().iterator();
            // The first value is taken as the most recent record because the query sorts by
            // EndDateTime descending; this depends on the map keeping the query's row order.
            Map<String, String> up = it.next();
            LogEx.i(TAG, "不同门店相似图", "取到上一家=", up.get("CustomerName"), up.get("EndDateTime"));
            result.add(up);
            if(it.hasNext() ) {
                //附近的
                double cusLAT = Utils.obj2double(cusNow.getLAT());
                double cusLNG = Utils.obj2double(cusNow.getLNG());
                // Location.distanceBetween gives metres, and the default threshold is 500.
                int minDistance = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("XuanWuAiOcrWithCusOtherCusDistance", 500);

                // The array is reused on every iteration; distanceBetween writes the distance into
                // element 0.
                float[] distanceResult = new float[1];
                while (it.hasNext()) {
                    Map<String, String> cus = it.next();
                    double otherCusLAT = Utils.obj2double(cus.get("LAT"));
                    double otherCusLNG = Utils.obj2double(cus.get("LNG"));
                    Location.distanceBetween(cusLAT, cusLNG, otherCusLAT, otherCusLNG, distanceResult);
                    // The comparison is inclusive. With the default 500, a store 480 m away is
                    // added, and one 520 m away is left out.
                    if (distanceResult[0] <= minDistance) {
                        result.add(cus);
                        LogEx.i(TAG, "不同门店相似图", "取附近店距离标准=", minDistance, "实际=", distanceResult[0], cus.get("CustomerName"), cus.get("EndDateTime"));
                    }
                }
            }
        }

        for (Map<String, String> map : result) {
            String cusId = map.get("CustomerID");
            String cusName = map.get("CustomerName");
            String ms140Id = map.get("MS140ID");
            // The name is recorded before the result checks, so a store skipped below can still be
            // named if the service reports a duplicate against it.
            mCusIdAndNameMap.put(cusId, cusName);
            String prevAiResultJson = DBHelper.getStringByArgs("select TotalResultStr\n" +
                            "from MS315_WorkAIResult\n" +
                            "where IsDelete = 0\n" +
                            "  and WorkRecordID = ?1\n" +
                            "  and AiOcrType = ?2\n" +
                            "limit 1;",
                    new String[]{ms140Id, String.valueOf(mAiOcrArgs.getAiOcrType())});
            if (TextUtils.isEmptyOrOnlyWhiteSpace(prevAiResultJson)) {
                LogEx.w(TAG, "不同门店相似图", "该店没有识别结果", "cusName=", cusName, "ms140Id=", ms140Id);
                continue;
            }

            // Stored results have the same nesting as a live response: the recognition payload is
            // a JSON string in resp_data.outparams.content.
            String trueJson = new JSONObject(prevAiResultJson)
                    .getJSONObject("resp_data")
                    .getJSONObject("outparams")
                    .getString("content");
            XuanWuOcrAiResult result2 = JsonUtils.fromJson(trueJson, XuanWuOcrAiResult.class);
            // Only results that carry a batch ID can be referenced by the service, so the others
            // are logged and left out.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(result2.Data.getBatchId())) {
                LogEx.w(TAG, "不同门店相似图", "该店识别结果没有批次ID", "cusName=", cusName, "ms140Id=", ms140Id, "trueJson.size=", trueJson.length());
            } else {
                JSONObject cus = new JSONObject();
                cus.put("batchid", result2.Data.getBatchId());
                // Here storecode is the CustomerID from the work record, and the duplicate-image
                // response is matched against it in getCustomerName.
                cus.put("storecode", cusId);
                JSONArray_imagelist_old.put(cus);
            }
        }
        return JSONArray_imagelist_old;
    }

    @Override
    protected Boolean doInBackground_2_processResponseData(String json) throws Exception {
        long time1 = SystemClock.elapsedRealtime();
        // The recognition data is itself a JSON string inside resp_data.outparams.content, so it
        // is read as a string and then deserialized a second time.
        JSONObject jsonObject = new JSONObject(json)
                .getJSONObject("resp_data")
                .getJSONObject("outparams");
        String content = jsonObject.getString("content");
        XuanWuOcrAiResult ocrResult = JsonUtils.fromJson(content, XuanWuOcrAiResult.class);
        LogEx.i(TAG, "序列化耗时=", SystemClock.elapsedRealtime() - time1, "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime));


        long time2 = SystemClock.elapsedRealtime();
        AI_OCR_Result ocrResult2 = doInBackground_2_processResponseData_convert2AiOcrResult(json, ocrResult);
        LogEx.i(TAG, "统计结果耗时=", SystemClock.elapsedRealtime() - time2, "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime));

        // An empty end time means this batch has never been processed, so the end time is set and
        // the result is saved. On later runs, such as one from the cache, the result is saved
        // again only when the DB lacks the auto-score information; otherwise nothing is written.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(mTotalImageListUUID))) {
            //从未返回过结果
            mState.setOcrEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
            AI_OCR_DAO.save2db4XuanWuBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, ocrResult2);//记录识别结果
        }else if(AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType())){
            //需要补充扣分信息
            AI_OCR_DAO.save2db4XuanWuBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, ocrResult2);//记录识别结果
        }

        // The last result and photos are kept in the visit state so that other users of the state
        // can read the latest outcome without another request.
        mState.setLastTotalAiOcrResult(ocrResult2);
        mState.setLastOcrPhotos(mHadTakedPhotos);

        //最终结果回调
        publishProgress(new Runnable() {
            @Override
            public void run() {
                mListener.onAiOcrFinished(ocrResult2);
            }
        });
        return Boolean.TRUE;
    }

    @NonNull
    private AI_OCR_Result doInBackground_2_processResponseData_convert2AiOcrResult(String json, XuanWuOcrAiResult ocrResult) {
        if (ocrResult == null || ocrResult.Data == null) {
            LogEx.w(TAG, "AI接口返回的格式有误!居然出现Null的情况!", "json=", json, "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - mStartTime));
            AI_OCR_Result ocrResult2 = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            //统计出错的照片
            for (PhotoPanelEntity photoPanelEntity : mHadTakedPhotos) {
                ocrResult2.addError(photoPanelEntity.getOriginalPath(), "AI接口返回的数据格式有误");
            }
            return ocrResult2;
        } else if (ocrResult.ResultCode != 200) {
            LogEx.w(TAG, "无法识别出现异常", ocrResult.ResultCode, ocrResult.Message, "json=", json, "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - mStartTime));
            mState.setResultJson(mTotalImageListUUID, "");
            AI_OCR_Result ocrResult2 = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            //统计出错的照片
            for (PhotoPanelEntity photoPanelEntity : mHadTakedPhotos) {
                String error = String.format(TextUtils.getString(R.string.z1116), ocrResult.ResultCode, ocrResult.Message);
                ocrResult2.addError(photoPanelEntity.getOriginalPath(), error);
            }
            return ocrResult2;
        } else {
            updateWaitingDialogMessage("处理识别数据中");
            // Type 7 uses a configured blacklist, type 20 a whitelist and type 21 the flour
            // item-name list. Type 21 has no caption, so isNeedIgnore treats its list like a
            // blacklist. All other types have a null list, and nothing is ignored for them.
            List<String> blackOrBlackList = null;
            String caption = null;
            switch (mAiOcrArgs.getAiOcrType()) {
                case 7:
                    blackOrBlackList = CM01_LesseeCM.getListOnlyFromMainServer("AI特陈照识别项黑名单列表");
                    caption = "黑名单";
                    break;
                case 20:
                    blackOrBlackList = CM01_LesseeCM.getListOnlyFromMainServer("AI压仓照识别项白名单列表");
                    caption = "白名单";
                    break;
                case 21:
                    blackOrBlackList = MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen();
                    break;
            }
            AI_OCR_Result ocrResult2 = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());

            //初始化矩形框信息
            doInBackground_2_processResponseData_convert2AiOcrResult_initBox(ocrResult.Data, caption, blackOrBlackList);

            // Type 2 only counts detections per SKU code. Other types map statistics into KPI
            // values, and the stock-pile step then acts only for type 7. It must run after the
            // statistics mapping, because its third rule reads a value that mapping writes.
            if (mAiOcrArgs.getAiOcrType() == 2) {
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOf2Order(ocrResult, ocrResult2);
            } else {
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOfOther(ocrResult, ocrResult2, caption, blackOrBlackList);

                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆(ocrResult, ocrResult2);
            }
            // Duplicate and recapture errors are added on top of the recognized values, so a photo
            // can have values and errors at the same time.
            doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfDuplicateImage(ocrResult, ocrResult2);
            doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFakeImage(ocrResult, ocrResult2);//显示翻拍照片错误
            // This single commit follows the NoCommit box writes made in initBox.
            mState.commit();
            return ocrResult2;
        }
    }

    /**
     * Adds the stock-pile count for type 7 only, and only when the flag is on (it defaults to on
     * for JMLMP builds) and the customer and its channel keys can be found. The channel keys are
     * the customer's channel and its parents in tree C403. The first channel group is tried first,
     * and the second is tried only when the customer's channels do not match the first group's
     * list.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2) {
        if (mAiOcrArgs.getAiOcrType() != 7) {
            return;
        }
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCalcKuCunDui", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
            return;
        }
        CustomerEntity cusLocal = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mAiOcrArgs.getCustomerID());
        if(cusLocal == null){
            LogEx.w(TAG, "库存堆", "拿不到客户Entity,已忽略后续计算");
            return;
        }
        List<String> cusChannelList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", cusLocal.getChannel());
        if(cusChannelList.isEmpty()){
            LogEx.w(TAG, "库存堆", "拿不到客户的渠道信息, 已忽略后续计算", "ChannelKey=", cusLocal.getChannel());
            return;
        }

        if(!doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(ocrResult, ocrResult2, cusChannelList, "批零现代渠道")) {
            doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(ocrResult, ocrResult2, cusChannelList, "其它渠道");
        }
    }

    /**
     * Returns false only when the customer's channels miss this group's list. Every later stop,
     * such as N <= 0 or nothing to count, still returns true, so the caller does not fall back to
     * the other group. The six rules each add one point, so the value written is between 0 and 6.
     * For example, if only rules 1 and 4 reach N, the stock-pile item is set to "2".
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2, List<String> cusChannelList, String channelGroupNmae) {
        String logTitle = "库存堆|"+channelGroupNmae;
        List<String> channelListOfRule = CM01_LesseeCM.getListOnlyFromMainServer("AiOcrCalcKuCunDui.ChannelList." + channelGroupNmae);
        if(!doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_isCusMatchRuleChannelList(cusChannelList, channelListOfRule)) {
            LogEx.w(TAG, logTitle, "门店渠道没有命中", "channelListOfRule.size=", channelListOfRule.size());
            return false;
        }

        int targetCalcCount = CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrCalcKuCunDui.TargetKuCunCount." + channelGroupNmae, 0);
        if (targetCalcCount <= 0) {
            LogEx.w(TAG, logTitle, "拿不到这个渠道组对应的库存数标准N,已忽略后续计算", targetCalcCount);
            return true;
        }
        HashMap<String, Integer> belongKeyAndCountMap = doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_getBelongKeyAndCountMap(ocrResult);
        if(belongKeyAndCountMap==null){
            return true;//没有可统计的数量,已忽略
        }

        int kuCunDui = 0;//这是计算的最终结果
        //规则1
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(belongKeyAndCountMap, targetCalcCount, "1一X半")) {
            kuCunDui++;
        }

        //规则2
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(belongKeyAndCountMap, targetCalcCount, "2弹面")) {
            kuCunDui++;
        }

        //规则3
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWith1_5(belongKeyAndCountMap, targetCalcCount, "3一点五", ocrResult2)) {
            kuCunDui++;
        }

        //规则4
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKeyAndCountMap, targetCalcCount, "4大今野")){
            kuCunDui++;
        }

        //规则5
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKeyAndCountMap, targetCalcCount, "5拉面")) {
            kuCunDui++;
        }

        //规则6
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKeyAndCountMap, targetCalcCount, "6板面")) {
            kuCunDui++;
        }

        ocrResult2.putString(6,
                CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf库存堆", "库存堆"),
                String.valueOf(kuCunDui));
        LogEx.d(TAG, logTitle, "最终库存堆=", kuCunDui, "N=", targetCalcCount);
        return true;
    }

    /**
     * Passes only when the configured keys reach N and the already mapped one-point-five-box item
     * is at most the limit (default 9). With a total at N or above, a value of 7 passes and a
     * value of 10 fails.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWith1_5(HashMap<String, Integer> belongKeyAndCountMap, int targetCalcCount, String ruleTypeName, AI_OCR_Result ocrResult2) {
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKeyAndCountMap, targetCalcCount, ruleTypeName)){
            int result = Utils.obj2int(ocrResult2.getString(CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf一点五倍箱", "一点五倍箱")));
            int yiDianWuBeiXiangN = CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrCalcKuCunDui.一点五倍箱", 9);
            if(result<=yiDianWuBeiXiangN) {
                LogEx.i(TAG, "库存堆|规则2一点五倍箱", ruleTypeName, "指标项【一点五倍箱】=", result, "<=", yiDianWuBeiXiangN, "已满足");
                return true;
            }else{
                LogEx.d(TAG, "库存堆|规则2一点五倍箱", ruleTypeName, "指标项【一点五倍箱】=", result, "!<=", yiDianWuBeiXiangN, "未满足");
                return false;
            }
        }
        return false;
    }

    /**
     * Passes only when the configured keys reach N and no zp0006 code was detected, as shown by
     * the sentinel entry being 0.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(HashMap<String, Integer> belongKeyAndCountMap, int targetCalcCount, String ruleTypeName) {
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKeyAndCountMap, targetCalcCount, ruleTypeName)){
            int fakeDaMianDaiZp0006 = Utils.obj2int(belongKeyAndCountMap.get(FAKE_BELONG_KEY_IS_HAD_ZP_0006));
            if(fakeDaMianDaiZp0006==0) {
                LogEx.i(TAG, "库存堆|规则1", ruleTypeName, "已满足", "未识别 到大面系列袋子zp0006");
                return true;
            }else{
                LogEx.d(TAG, "库存堆|规则1", ruleTypeName, "未满足", "识别到了!大面系列袋子zp0006");
                return false;
            }
        }
        return false;
    }

    /**
     * A sentinel key stored in the same map as the real belong keys. Its value is 1 if any SKU
     * code equals zp0006 (ignoring case) and 0 otherwise.
     */
    private static final String FAKE_BELONG_KEY_IS_HAD_ZP_0006 = "FakeBelongKeyIsHad";
    /**
     * Sums detections per product belong key, where each detection is one Location of a SKU entry.
     * Codes with no known product and products for which isSku() is true are skipped. For example,
     * two entries under one belong key with 3 and 2 locations give 5. It returns null when no
     * belong key was counted; otherwise it adds the sentinel entry.
     */
    private HashMap<String, Integer> doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_getBelongKeyAndCountMap(XuanWuOcrAiResult ocrResult) {
        HashMap<String, Integer> belongKeyAndCountMap = new HashMap<>();
        int fakeDaMianDaiZp0006 = 0;
        for (XuanWuOcrAiResult.OcrResult one : ocrResult.Data.getSkuList()) {
            if("zp0006".equalsIgnoreCase(one.Code)){
                fakeDaMianDaiZp0006 = 1;
            }

            ProductUnitEntity product = ProductUnitEntity.Dao.getDao().getProductEntityByProductNumber(one.Code);
            if(product == null){
                LogEx.w(TAG, "库存堆_getBelongKeyAndCountMap", "通过产品编码无法获取产品信息,已忽略", one.Code, one.Name, one.Location.size());
                continue;
            }
            if(product.isSku()){
                continue;
            }
            int count = Utils.obj2int(belongKeyAndCountMap.get(product.getProductBelongKey())) + one.Location.size();
            belongKeyAndCountMap.put(product.getProductBelongKey(), count);
        }
        if(belongKeyAndCountMap.isEmpty()) {
            LogEx.w(TAG, "库存堆_getBelongKeyAndCountMap", "SkuList.size=", ocrResult.Data.getSkuList().size(), "没有识别到任何大包装数量,已忽略后续执行");
            return null;
        }
        LogEx.d(TAG, "库存堆_getBelongKeyAndCountMap", "SkuList.size=", ocrResult.Data.getSkuList().size(), "BelongKeySize=", belongKeyAndCountMap.size());
        belongKeyAndCountMap.put(FAKE_BELONG_KEY_IS_HAD_ZP_0006, fakeDaMianDaiZp0006);
        return belongKeyAndCountMap;
    }

    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_Rule1() {
        return false;
    }

    /**
     * Sums the counts of the belong keys configured for this rule name and compares the total with
     * N. For example, keys with counts 4 and 7 and N = 10 give 11, which passes. An empty key list
     * fails at once.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(HashMap<String, Integer> belongKeyAndCountMap, int targetCalcCount, String ruleTypeName) {
        List<String> belongKeyList = CM01_LesseeCM.getListOnlyFromMainServer("AiOcrCalcKuCunDui.BelongKeyList.Rule." + ruleTypeName);
        if(belongKeyList.isEmpty()){
            return false;
        }
        int belongTotalCount = 0;
        for (String one : belongKeyList) {
            int cc = Utils.obj2int(belongKeyAndCountMap.get(one));
            belongTotalCount += cc;
        }
        String logTitle = "库存堆|取值规则" + ruleTypeName;
        if(belongTotalCount >= targetCalcCount){
            LogEx.i(TAG, logTitle, "已满足", "识别数量=", belongTotalCount, "N=", targetCalcCount);
            return true;
        }else{
            LogEx.d(TAG, logTitle, "未满足", "识别数量=", belongTotalCount, "N=", targetCalcCount);
            return false;
        }
    }

    /**
     * Matches when any one of the customer's channel keys is in the rule's list. An empty rule
     * list never matches.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_isCusMatchRuleChannelList(List<String> cusChannelList, List<String> channelListOfRule) {
        if(channelListOfRule.isEmpty()){
            LogEx.w(TAG, "库存堆|规则", "拿不到规则对应的渠道列表, 已忽略后续计算");
            return false;
        }
        for (String one : cusChannelList) {
            if(channelListOfRule.contains(one)){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts detections per SKU code, adding to any count already stored for that code. For
     * example, code X appearing twice with 2 and then 3 locations ends as "5".
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOf2Order(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2) {
        LogEx.d(TAG, "SkuList.size=", ocrResult.Data.getSkuList().size());
        //如果是订单识别的需要累计一下
        for (XuanWuOcrAiResult.OcrResult one : ocrResult.Data.getSkuList()) {
            int count = Utils.obj2int(ocrResult2.getString(one.Code)) + one.Location.size();
            ocrResult2.putString(2, one.Code, String.valueOf(count));
        }
    }

    /**
     * For a name that splits into exactly two parts around the split char, the first part is the
     * KPI item and the second is an option value. The value is kept only if it is one of the
     * item's choices, and distinct values are joined with commas. For example, A, then B, then A
     * again gives "A,B". Names that do not split in two are written directly with their Value, and
     * each name is checked against the ignore list first.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOfOther(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2, String caption, List<String> blackOrBlackList) {
        LogEx.d(TAG, "Statistics.size=", ocrResult.Data.getStatistics().size());
        char chSplit = MaLiUtils.getMaLiSplitChar();
        for (XuanWuOcrAiResult.OcrResult one : ocrResult.Data.getStatistics()) {
            String[] arr = TextUtils.fastSplit(chSplit, one.Name);
            if(arr.length == 2) {
                //识别出了2个值的进行特殊处理
                String cprItemName = arr[0];
                String cprItemValue = arr[1];
                if(doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(caption, blackOrBlackList, cprItemName)){
                    continue;
                }

                //面粉识别时,需要给"一村一店"指标自动赋值为1,不然这个指标可能填充不了
                if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && 21 == mAiOcrArgs.getAiOcrType()) {
                    ocrResult2.putString(6,
                            CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf一村一店", "一村一店"),
                            "1");//默认为1
                }

                List<String> kpiItemDataOfChoiceArray = KpiItemEntity.getKpiItemDataOfChoiceArray(cprItemName);
                if(kpiItemDataOfChoiceArray!=null && !kpiItemDataOfChoiceArray.isEmpty()) {
                    if (kpiItemDataOfChoiceArray.contains(cprItemValue)) {
                        String cprValue = ocrResult2.getString(cprItemName);
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(cprValue)) {
                            //新识别到
                            ocrResult2.putString(6, cprItemName, cprItemValue);
                        } else {
                            // The stored value is split on commas so a value already in the joined
                            // list is not added twice.
                            List<String> list = Arrays.asList(cprValue.split(","));
                            if (!list.contains(cprItemValue)) {
                                //识别到不同的值,合并起来
                                ocrResult2.putString(6, cprItemName, cprValue + "," + cprItemValue);
                            }
                        }
                    } else {
                        LogEx.w(TAG, "该识别项在对应指标可选择列表项里找不到,已忽略",
                                cprItemName, "识别项=", cprItemValue, "可选择项=", JsonUtils.toJson(kpiItemDataOfChoiceArray));
                    }
                }else {
                    LogEx.w(TAG, "该指标项居然没有可选择项,已忽略", one.Name);
                }
            }else {
                if (doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(caption, blackOrBlackList, one.Name)) {
                    continue;
                }

                //直接赋值
                ocrResult2.putString(6, one.Name, one.Value);
            }
        }
    }

    /**
     * A null list never ignores anything. With the whitelist caption, names missing from the list
     * are ignored; with any other caption, including null, names on the list are ignored.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(String caption, List<String> blackOrBlackList, String cprItemName) {
        if(blackOrBlackList!=null) {
            if ("白名单".equals(caption)) {
                if (!blackOrBlackList.contains(cprItemName)) {
                    return true;
                }
            } else {
                if (blackOrBlackList.contains(cprItemName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Duplicate errors are skipped in ZhanShou mode. A duplicate within the same store names the
     * position of the matching photo, as reindex + 1, so index 0 shows as 1. A duplicate from
     * another store names that store. The image host is stripped from the URL and the rest is
     * mapped to the local image file, so each error is attached to a local path.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfDuplicateImage(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2) {
        if(!mAiOcrArgs.getIsZhanShouMode() && ocrResult.Data !=null) {
            LogEx.d(TAG, "DuplicateImageList.size=", ocrResult.Data.getDuplicateImageList().size());
            String imageServerHost = CM01_LesseeCM.getImageServerHost();
            for (XuanWuOcrAiResult.DuplicateImage one : ocrResult.Data.getDuplicateImageList()) {
                if (Objects.equals(one.storecode, one.restorecode)) {
                    //同客户重复
                    String errorInfo = String.format(TextUtils.getString(R.string.z1088), Utils.obj2int(one.reindex) + 1);
                    String originalPath = VSfaConfig.getImageSDFile(one.imageurl.replace(imageServerHost, "")).getAbsolutePath();
                    ocrResult2.addError(originalPath, errorInfo);
                } else {
                    String errorInfo = String.format(TextUtils.getString(R.string.z1087), getCustomerName(one));
                    String originalPath = VSfaConfig.getImageSDFile(one.imageurl.replace(imageServerHost, "")).getAbsolutePath();
                    ocrResult2.addError(originalPath, errorInfo);
                }
            }
        }
    }

    /**
     * Uses the name recorded while building old_imagelist, and falls back to the first work record
     * with that CustomerID. A null restorecode is turned into a non-null query argument first.
     */
    private String getCustomerName(XuanWuOcrAiResult.DuplicateImage one) {
        String customerName = mCusIdAndNameMap.get(one.restorecode);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerName) ){
            return customerName;
        }
        String sql = "select CustomerName\n" +
                "from MS140_WorkRecord\n" +
                "where CustomerID=?1\n" +
                "limit 1;";
        customerName = DBHelper.getStringByArgs(sql, new String[]{TextUtils.valueOfNoNull(one.restorecode)});
        return customerName;
    }

    /**
     * Runs only when recapture detection is enabled. Every image the service flags gets the retake
     * error on its local path, and the flagged and normal counts are only logged.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFakeImage(XuanWuOcrAiResult ocrResult, AI_OCR_Result ocrResult2) {
        if(AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor() && ocrResult.Data !=null) {
            String imageServerHost = CM01_LesseeCM.getImageServerHost();
            int countRecapture = 0;
            int countNoRecapture = 0;
            for (XuanWuOcrAiResult.FakeImage one : ocrResult.Data.getFakeResultList()) {
                if(one.result){
                    countRecapture++;
                    String originalPath = VSfaConfig.getImageSDFile(one.imageurl.replace(imageServerHost, "")).getAbsolutePath();
                    ocrResult2.addError(originalPath, "疑似翻拍照片,请重新拍照!");
                }else {
                    countNoRecapture++;
                }
            }
            LogEx.d(TAG, "翻拍检测服务", "疑似数量=", countRecapture, "正常数量=", countNoRecapture);
        }
    }

    /**
     * Clears the box map of every photo, then groups rectangles by response image index and item
     * name. SKU entries without locations or names, or on the ignore list, are skipped, and each
     * price tag adds its own labelled box. Scene boxes are added for every type except 21. The
     * maps are written to the state only when showing boxes is enabled, which by default is off
     * for JML builds.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox(XuanWuOcrAiResult data, String caption, List<String> blackOrBlackList) {
        //初始化矩形框统计信息
        List<String> imageUUIDList = new ArrayList<>(mHadTakedPhotos.size());
        for (PhotoPanelEntity photoPanelEntity : mHadTakedPhotos) {
            // The UUID list has the same order as the photos, so a response Index can be turned
            // back into a photo's UUID.
            String imageUUID = AI_OCR_StateManager.getImageUUID(photoPanelEntity);
            imageUUIDList.add(imageUUID);
            //先为所有照片初始化一个空关联
            mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUID, null);
        }
        //为任务添加识框结果
        Map<Integer, Map<String, List<Rect>>> boxNameAndRectMap_AllImageResult = new HashMap<>();
        LogEx.d(TAG, "SkuList.size=", data.getSkuList().size());

        char chSplit = MaLiUtils.getMaLiSplitChar();
        for (XuanWuOcrAiResult.OcrResult one : data.getSkuList()) {
            if (one.Location == null || one.Location.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(one.Name) ) {
                continue;
            }
            String[] arr = TextUtils.fastSplit(chSplit, one.Name);
            // Only the first part of a two-part name decides whether it is ignored, but the box is
            // labelled with the full name.
            String cprItemNameKey = arr.length == 2 ? arr[0] : one.Name;
            if (doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(caption, blackOrBlackList, cprItemNameKey)) {
                continue;
            }
            for (XuanWuOcrAiResult.OcrLocation location : one.Location) {
                Map<String, List<Rect>> boxInfo = boxNameAndRectMap_AllImageResult.get(location.Index);
                if (boxInfo == null) {
                    boxNameAndRectMap_AllImageResult.put(location.Index, boxInfo = new HashMap<>());
                }
                // Each location is added on its own, so its rectangle goes into the map of the
                // image it was found in.
                doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxInfo, one.Name, Collections.singletonList(location));
                if(one.PriceTags!=null && !one.PriceTags.isEmpty()){
                    for (XuanWuOcrAiResult.PriceTag priceTag : one.PriceTags) {
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(priceTag.price)){
                            LogEx.w(TAG, "返回的价签price为空", one.Name);
                            continue;
                        }
                        // The label joins the price and the item name; for example, price "3.5" on
                        // item N gives the label "¥3.5:N".
                        doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(boxInfo, "¥" + priceTag.price + ":" + one.Name, priceTag);
                    }
                }
            }
        }

        if(mAiOcrArgs.getAiOcrType() != 21) {//如果是面粉就不需要识别场景了
            LogEx.d(TAG, "SceneList.size=", data.getSceneList().size());
            for (XuanWuOcrAiResult.OcrResult one : data.getSceneList()) {
                if (one.Location == null || one.Location.size() == 0) {
                    continue;
                }
                for (XuanWuOcrAiResult.OcrLocation location : one.Location) {
                    Map<String, List<Rect>> boxInfo = boxNameAndRectMap_AllImageResult.get(location.Index);
                    if (boxInfo == null) {
                        boxNameAndRectMap_AllImageResult.put(location.Index, boxInfo = new HashMap<>());
                    }
                    doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxInfo, one.Name, Collections.singletonList(location));
                }
            }
        }

        // Whether or not boxes are shown, the photos already had their maps reset to null above.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("XuanWuAiOcrEnableShowBoxs", !BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLJXS)) {//默认值按版本区分是否显示矩形框
            int boxItemCount = 0;
            for (Map.Entry<Integer, Map<String, List<Rect>>> entry : boxNameAndRectMap_AllImageResult.entrySet()) {
                Integer index = entry.getKey();
                boxItemCount += entry.getValue().size();
                // The response index must be a position in mHadTakedPhotos, because it is used
                // directly as a list index.
                mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUIDList.get(index), entry.getValue());
            }
            LogEx.d(TAG, "拿到的识别框框结果", "识别张数=", boxNameAndRectMap_AllImageResult.size(), "识别项数=", boxItemCount);
        }else{
            LogEx.d(TAG, "拿到的识别框框结果,但是CM01.XuanWuAiOcrEnableShowBoxs控制了不需要显示框图", "识别张数=", boxNameAndRectMap_AllImageResult.size());
        }
    }

    /**
     * Turns left, top, width and height into corners; for example, Left 10, Top 20, Width 30 and
     * Height 40 give Rect(10, 20, 40, 60).
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(Map<String, List<Rect>> boxInfo, String boxName, XuanWuOcrAiResult.PriceTag one) {
        List<Rect> rectInfo = boxInfo.get(boxName);
        if (rectInfo == null) {
            boxInfo.put(boxName, rectInfo = new ArrayList<>());
        }
        rectInfo.add(new Rect(one.Left, one.Top, one.Left + one.Width, one.Top + one.Height));
        boxInfo.put(boxName, rectInfo);
    }

    /**
     * Blank names are skipped. When name cleaning is on, only the part before the first '_' is
     * kept, so variants of one item share a single box list. New rectangles are appended to any
     * already stored under that name, and the name is stored only when at least one rectangle
     * exists.
     */
    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(Map<String, List<Rect>> boxInfo, String boxName, List<XuanWuOcrAiResult.OcrLocation> locations) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(boxName)){
            return;
        }
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCleanBoxName", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
            try {
                //过滤掉例如 牛奶_盒装 为 牛奶
                String[] strings = TextUtils.fastSplit('_', boxName);
                boxName = strings[0];
            }catch (Exception e) {
                LogEx.e(TAG, "EnableAiOcrCleanBoxName", boxName, e);
            }
        }

        List<Rect> rectInfo_other = getRectListFromLocations(locations);
        List<Rect> rectInfo = boxInfo.get(boxName);
        if (rectInfo == null) {
            rectInfo = new ArrayList<>();
        }
        if(rectInfo_other != null) {
            rectInfo.addAll(rectInfo_other);
        }
        if(rectInfo.size() >0 ) {
            boxInfo.put(boxName, rectInfo);
        }
    }

    /**
     * Returns null for a null or empty list; otherwise it returns one corner-based Rect per
     * location, in the same order.
     */
    @Nullable
    private List<Rect> getRectListFromLocations(List<XuanWuOcrAiResult.OcrLocation> locations) {
        if (locations != null && !locations.isEmpty()) {
            List<Rect> result = new ArrayList<>(locations.size());
            for (XuanWuOcrAiResult.OcrLocation location : locations) {
                result.add(new Rect(location.Left, location.Top, location.Left + location.Width, location.Top + location.Height));
            }
            return result;
        } else {
            return null;
        }
    }
}
