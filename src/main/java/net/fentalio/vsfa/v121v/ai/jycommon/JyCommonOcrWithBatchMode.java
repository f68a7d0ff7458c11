/*
 * Runs one batch AI recognition of a visit's photos as a background task. It builds a key from the
 * photo list and returns a cached response for that key when the visit state holds one. Otherwise
 * it posts image URLs to a configured endpoint with a Token header; when the nearby-store check is
 * on, it also sends batch IDs of other stores' results from today. The response is parsed into
 * JyCommonOcrAiResult and converted into an AI_OCR_Result, and each photo's detection boxes are
 * written into the shared visit state. Duplicate, recaptured and blurry flags and per-photo errors
 * become errors keyed by local path, and the result reaches the listener through publishProgress.
 */
package net.fentalio.vsfa.v121v.ai.jycommon;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.fentalio.framework.utils.ToastEx;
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

public class JyCommonOcrWithBatchMode extends ParallelAsyncTask4IoWithDialog<String> {
    public static final String TAG = "JyCommonOcrWithBatchMode";
    public final Context mContext;
    public final String mToken;
    public final OnAiOcrFinishedListener mListener;
    public final AI_OCR_Args mAiOcrArgs;
    public final List<PhotoPanelEntity> mHadTakedPhotos;
    /**
     * Per-visit, per-OCR-type state; it holds the cached response JSON, timings, box maps and last
     * results, all keyed by mTotalImageListUUID.
     */
    public final AI_OCR_StateManager.VisitState mState;
    /**
     * Batch key derived from the whole photo list in doInBackground_1_requestData. Every state
     * read and write of this run uses it, so the same photo list maps to the same cached result.
     */
    public String mTotalImageListUUID;
    /**
     * Customer ID to name, refilled each time the old-image list is built. getCustomerName reads
     * it first, so duplicate-image messages can name other stores without a database query.
     */
    public final HashMap<String, String> mCusIdAndNameMap = new HashMap<>();

    /**
     * Creates the visit state from the args' visit ID and OCR type, and keeps the args' photo list
     * as the batch. The task title passed to the base class is the dialog caption.
     */
    public JyCommonOcrWithBatchMode(Context context, AI_OCR_Args aiOcrArgs, String token, OnAiOcrFinishedListener listener) {
        super(context, "AI识别");
        mContext = context;
        mAiOcrArgs = aiOcrArgs;
        mToken = token;
        mListener = listener;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        mHadTakedPhotos = aiOcrArgs.getPhotoList();
    }

    /**
     * 记录并提示(长Toast)本次识别的错误, 可在工作线程调用
     */
    public void updateErrorMessage(String msg) {
        LogEx.w(TAG, "updateErrorMessage", msg);
        ToastEx.makeTextAndShowLong(msg);
    }

    @Override
    public String doInBackground_1_requestData() throws Exception {
        // First background step. It fixes the batch key, registers the visit in the index state
        // and stores the photos under the key before any network work, so the state knows this
        // batch even if the request later fails.
        updateWaitingDialogMessage("在线识别中……");
        mTotalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(mHadTakedPhotos, null);
        AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId() ,mAiOcrArgs.getAiOcrType());
        mState.setLastOcrPhotos(mHadTakedPhotos);
        mState.setPhotosByImageUUID(mTotalImageListUUID, mHadTakedPhotos);
        // A non-blank cached response for this exact photo list skips the network call entirely. A
        // response with a non-200 code is blanked in convert2AiOcrResult, so such a response is
        // requested again next time.
        String resultNoOnline = mState.getResultJson(mTotalImageListUUID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultNoOnline)){
            LogEx.i(TAG, "成功拿到缓存后的识别结果", "imageUUID=" ,mTotalImageListUUID, "JSON.length=",resultNoOnline.length());
            return resultNoOnline;
        }else {
            return doInBackground_1_requestDataOnline();
        }
    }

    public String doInBackground_1_requestDataOnline() throws Exception {
        // The OCR start time is only set when blank, so a retry of the same batch keeps the time
        // of the first attempt.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(mTotalImageListUUID))) {
            mState.setOcrStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        final String requestUrl;
        final String postData;
        CustomerEntity customerEntity = null;
        // Type 61, or the EnableJyCommonAiOcrNearbyCusCheck switch being off, sends the plain
        // request. Here each photo becomes {Index, ImageUrl}, with Index as its position in the
        // list, and all of them go under ImageList to the URL configured as JyCommonAiOcrUrl plus
        // the type number.
        if (mAiOcrArgs.getAiOcrType() == 61 || !CM01_LesseeCM.getBoolOnlyFromMainServer("EnableJyCommonAiOcrNearbyCusCheck")) {
            requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonAiOcrUrl" + mAiOcrArgs.getAiOcrType());
            JSONArray imageList = new JSONArray();
            for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                PhotoPanelEntity photo = mHadTakedPhotos.get(i);
                JSONObject aImageJson = new JSONObject();
                aImageJson.put("Index", String.valueOf(i));
                aImageJson.put("ImageUrl", CM01_LesseeCM.getImageServerHost() + photo.getOriginalPath4save());
                imageList.put(aImageJson);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ImageList", imageList);
            postData = jsonObject.toString();
        } else {
            // The nearby-store check needs the customer's record for its ID and coordinates. If it
            // cannot be found, the request falls back to the plain ImageList form.
            customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mAiOcrArgs.getCustomerID());
            // The do/while(false) block lets break skip the customer branch while each final
            // variable is still assigned exactly once on every path.
            do {
                if (customerEntity == null) {
                    requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonAiOcrUrl" + mAiOcrArgs.getAiOcrType());
                    JSONArray imageList = new JSONArray();
                    for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                        PhotoPanelEntity photo = mHadTakedPhotos.get(i);
                        JSONObject aImageJson = new JSONObject();
                        aImageJson.put("Index", String.valueOf(i));
                        aImageJson.put("ImageUrl", CM01_LesseeCM.getImageServerHost() + photo.getOriginalPath4save());
                        imageList.put(aImageJson);
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ImageList", imageList);
                    postData = jsonObject.toString();
                    break;
                }
                // With a customer, each new image also carries StoreCode (the customer TID).
                // OldImageList lists BatchId and StoreCode pairs of other stores' earlier results,
                // which the service can compare the new images against.
                requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonAiOcrWithCusNoUrl" + mAiOcrArgs.getAiOcrType());
                JSONArray imageList = new JSONArray();
                for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                    PhotoPanelEntity photo = mHadTakedPhotos.get(i);
                    JSONObject aImageJson = new JSONObject();
                    aImageJson.put("Index", String.valueOf(i));
                    aImageJson.put("ImageUrl", CM01_LesseeCM.getImageServerHost() + photo.getOriginalPath4save());
                    aImageJson.put("StoreCode", customerEntity.getTID());
                    imageList.put(aImageJson);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("NewImageList", imageList);
                jsonObject.put("OldImageList", doInBackground_1_requestDataOnline_getImageListOld(customerEntity));
                postData = jsonObject.toString();
            } while (false);
        }

        LogEx.i(TAG, "在线请求识别结果", "imageUUID=" , mTotalImageListUUID, "照片数量=", mHadTakedPhotos.size(), "CusIsNull=", customerEntity == null, "请求接口地址=", requestUrl, "请求接口数据=", postData);
        // Upload and request-result times are set to the same moments around the single blocking
        // post. The two pairs therefore always match for this mode.
        mState.setUploadStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        String resultJsonNew = NetUtils.postWithString(requestUrl, postData, false
                , new String[]{"Content-Type", "application/json"}, new String[]{"Token", mToken});
        mState.setUploadEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        // The raw response is cached under the batch key before any parsing. A later run with the
        // same photos then reuses it even when conversion fails.
        mState.setResultJson(mTotalImageListUUID, resultJsonNew);
        LogEx.i(TAG, "获取的识别结果=", resultJsonNew.length(), "请求耗时=", SystemClock.elapsedRealtime() - mStartTime, "总的耗时=", SystemClock.elapsedRealtime() - mStartTime, resultJsonNew);
        return resultJsonNew;
    }

    /**
     * Builds the OldImageList for the nearby-store check. It reads today's undeleted work records
     * of the same work template and drops the entry under the current customer ID. It keeps the
     * first remaining row plus any other row whose LAT/LNG lies within the configured distance of
     * this customer (default 500). For each kept row whose saved result has a batch ID, it emits
     * {BatchId, StoreCode}.
     */
    public final JSONArray doInBackground_1_requestDataOnline_getImageListOld(CustomerEntity customerEntity) throws JSONException {
        // Cleared on each call so names from an earlier batch do not leak into this batch's
        // duplicate-image messages.
        mCusIdAndNameMap.clear();
        JSONArray results =new JSONArray();
        Map<String, Map<String,String>> rows = DBHelper.getIdAndRowMapByArgs(DBHelper.getCursorByArgs("select CustomerID\n" +
                "     , TID AS MS140ID\n" +
                "     , CustomerName\n" +
                "     , LAT\n" +
                "     , LNG\n" +
                "     , EndDateTime\n" +
                "from MS140_WorkRecord\n" +
                "where IsDelete = 0\n" +
                "  and WorkTemplateID = ?1\n" +
                "  and date(substr(EndDateTime, 1, 10)) = date(substr(?2, 1, 10))\n" +
                "ORDER BY EndDateTime DESC;", new String[]{mAiOcrArgs.getWorkTemplateID(), VSfaInnerClock.getCurrentDateTime4DB()}));
        // The current store is removed so its own earlier result is never sent as an old image.
        rows.remove(mAiOcrArgs.getCustomerID());
        if(!rows.isEmpty()) {
            List<Map<String, String>> oldImageList = new ArrayList<>();
            Iterator<Map.Entry<String, Map<String, String>>> iterator = rows.entrySet().iterator();
            // The first entry the map yields is always taken regardless of distance; the log
            // labels it the previous store. Only the remaining entries are filtered by distance.
            Map<String, String> rowLast = iterator.next().getValue();
            oldImageList.add(rowLast);
            LogEx.i(TAG, "不同门店相似图", "取到上一家=", rowLast.get("CustomerName"), rowLast.get("EndDateTime"));

            if (iterator.hasNext()) {// 其余门店只取距离在阈值内的
                double lat = Utils.obj2double(customerEntity.getLAT());
                double lng = Utils.obj2double(customerEntity.getLNG());
                final int MaxDistance = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("JyCommonAiOcrWithCusOtherCusDistance", 500);
                float[] distance = new float[1];
                while (iterator.hasNext()) {
                    Map<String, String> row = iterator.next().getValue();
                    // Location.distanceBetween writes the distance in metres into distance[0]. For
                    // example, with a 500 limit a row 320 m away is kept and one 800 m away is
                    // dropped.
                    Location.distanceBetween(lat, lng, Utils.obj2double(row.get("LAT")), Utils.obj2double(row.get("LNG")), distance);
                    if (distance[0] <= MaxDistance) {
                        oldImageList.add(row);
                        LogEx.i(TAG, "不同门店相似图", "取附近店距离标准=", MaxDistance, "实际=", distance[0], row.get("CustomerName"), row.get("EndDateTime"));
                    }
                }
            }
            for(Map<String,String> row : oldImageList) {
                String customerId = row.get("CustomerID");
                String customerName = row.get("CustomerName");
                String ms140id = row.get("MS140ID");
                // Names are recorded even for rows skipped below, so getCustomerName can still
                // resolve them.
                mCusIdAndNameMap.put(customerId, customerName);
                // Reads the stored total result JSON of that work record for the same OCR type.
                // Only its batch ID is sent on, not the stored results.
                String sJson = DBHelper.getStringByArgs("select TotalResultStr\n" +
                        "from MS315_WorkAIResult\n" +
                        "where IsDelete = 0\n" +
                        "  and WorkRecordID = ?1\n" +
                        "  and AiOcrType = ?2\n" +
                        "limit 1;", new String[]{ms140id, String.valueOf(mAiOcrArgs.getAiOcrType())});
                if (TextUtils.isEmptyOrOnlyWhiteSpace(sJson)) {
                    LogEx.w(TAG, "不同门店相似图", "该店没有识别结果", "cusName=", customerName, "ms140Id=", ms140id);
                    continue;
                }
                // Rows whose stored result is blank, fails to parse, has no Data or has no BatchId
                // are logged and skipped. A bad old record therefore only shrinks the list and
                // never fails the request.
                JyCommonOcrAiResult json = JsonUtils.fromJson(sJson, JyCommonOcrAiResult.class);
                if (json == null || json.Data == null) {
                    LogEx.w(TAG, "不同门店相似图", "该店识别结果格式异常(可能为玄武旧格式或失败响应),已跳过", "cusName=", customerName, "ms140Id=", ms140id, "json.size=", sJson.length());
                    continue;
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(json.Data.getBatchId())) {
                    LogEx.w(TAG, "不同门店相似图", "该店识别结果没有批次ID", "cusName=", customerName, "ms140Id=", ms140id, "json.size=", sJson.length());
                    continue;
                }
                JSONObject oldImage = new JSONObject();
                oldImage.put("BatchId", json.Data.getBatchId());
                oldImage.put("StoreCode", customerId);
                results.put(oldImage);
            }
        }
        return results;
    }

    /**
     * Second background step: parses the JSON (cached or fresh), converts it, then merges each
     * photo's own error info into the result.
     */
    @Override
    public Boolean doInBackground_2_processResponseData(String resultJson) throws Exception {
        long s = SystemClock.elapsedRealtime();
        JyCommonOcrAiResult jyCommonOcrAiResult = JsonUtils.fromJson(resultJson, JyCommonOcrAiResult.class);
        LogEx.i(TAG, "序列化耗时=", SystemClock.elapsedRealtime() - s, "总的耗时=", SystemClock.elapsedRealtime() - mStartTime);

        s = SystemClock.elapsedRealtime();
        AI_OCR_Result aiOcrResult = doInBackground_2_processResponseData_convert2AiOcrResult(resultJson, jyCommonOcrAiResult);
        LogEx.i(TAG, "统计结果耗时=", SystemClock.elapsedRealtime() - s, "总的耗时=", SystemClock.elapsedRealtime() - mStartTime);

        for (PhotoPanelEntity photo : mHadTakedPhotos) {
            String errorInfo = TextUtils.valueOfNoNull(photo.getErrorInfo());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(errorInfo)) {
                aiOcrResult.addError(photo.getOriginalPath(), errorInfo);
                LogEx.w(TAG, "单张照片识别有错误", "原始路径=",photo.getOriginalFileNameWithoutExtension(), "ErrorInfo=", errorInfo);
            }
        }

        // The first run of a batch stamps the OCR end time and saves to the database. Later runs
        // of the same batch save again only when the DAO reports no auto-score cached info for
        // this visit and type.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(mTotalImageListUUID))) {
            mState.setOcrEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
            AI_OCR_DAO.save2db4JyCommonBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, aiOcrResult);
        }else if (AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType())) {
            AI_OCR_DAO.save2db4JyCommonBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, aiOcrResult);
        }
        // The result and photos are stored in the visit state before the listener is told, so code
        // reacting to the callback already sees them.
        mState.setLastTotalAiOcrResult(aiOcrResult);
        mState.setLastOcrPhotos(mHadTakedPhotos);
        // The listener is invoked through publishProgress with a lambda rather than called
        // directly from this worker method.
        publishProgress(() -> mListener.onAiOcrFinished(aiOcrResult));
        return true;
    }

    /**
     * Turns the parsed response into an AI_OCR_Result. A null response or null Data gives every
     * photo a format error. A ResultCode other than 200 gives every photo an error built from a
     * string resource with the code and message. Otherwise it applies the type's name filter,
     * builds boxes, fills counts or KPI values and adds image-quality errors.
     */
    public final AI_OCR_Result doInBackground_2_processResponseData_convert2AiOcrResult(String resultJson, JyCommonOcrAiResult jyCommonOcrAiResult) {
        if (jyCommonOcrAiResult == null || jyCommonOcrAiResult.Data == null) {
            LogEx.w(TAG, "AI接口返回的格式有误!居然出现Null的情况!", "json=", resultJson, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime);
            AI_OCR_Result nullAiOcrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            for (PhotoPanelEntity photo : mHadTakedPhotos) {
                nullAiOcrResult.addError(photo.getOriginalPath(), "AI接口返回的数据格式有误");
            }
            return nullAiOcrResult;
        } else if (jyCommonOcrAiResult.ResultCode != 200) {
            LogEx.w(TAG, "无法识别出现异常", jyCommonOcrAiResult.ResultCode, jyCommonOcrAiResult.Message, "json=", resultJson, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime);
            AI_OCR_Result errorAiOcrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            for (PhotoPanelEntity photo : mHadTakedPhotos) {
                errorAiOcrResult.addError(photo.getOriginalPath(), String.format(TextUtils.getString(R.string.z1116), jyCommonOcrAiResult.ResultCode, jyCommonOcrAiResult.Message));
            }
            // Blanking the cached JSON makes the next run of this batch request online again
            // instead of reusing the error response.
            mState.setResultJson(mTotalImageListUUID, "");
            return errorAiOcrResult;
        } else {
            updateWaitingDialogMessage("处理识别数据中");
            final String restrictedType;
            final List<String> restrictedNameList;


            // Type 7 drops names on a configured blacklist, and type 20 keeps only names on a
            // configured whitelist. Type 21 keeps only the flour item names from
            // MianFenGuaMianAiOcrManager. Any other type applies no filter, since a null list
            // never ignores anything.
            switch (mAiOcrArgs.getAiOcrType()){
                case 7:
                    restrictedType = "黑名单";
                    restrictedNameList = CM01_LesseeCM.getListOnlyFromMainServer("AI特陈照识别项黑名单列表");
                    break;
                case 20:
                    restrictedType = "白名单";
                    restrictedNameList = CM01_LesseeCM.getListOnlyFromMainServer("AI压仓照识别项白名单列表");
                    break;
                case 21:
                    restrictedType = "白名单";
                    restrictedNameList = MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen();
                    break;
                default:
                    restrictedType = null;
                    restrictedNameList = null;
                    break;
            }

            AI_OCR_Result aiOcrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            doInBackground_2_processResponseData_convert2AiOcrResult_initBox(jyCommonOcrAiResult.Data, restrictedType, restrictedNameList);
            // Type 2 only counts detections per SKU code. Every other type maps Statistics to KPI
            // items and then runs the stock-pile calculation. The calculation must come after that
            // mapping because its 1.5-case rule reads a KPI value the mapping has just written.
            if(mAiOcrArgs.getAiOcrType() == 2){
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOf2Order(jyCommonOcrAiResult, aiOcrResult);
            }else {
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOfOther(jyCommonOcrAiResult, aiOcrResult, restrictedType, restrictedNameList);
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆(jyCommonOcrAiResult, aiOcrResult);
            }

            doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfDuplicateImage(jyCommonOcrAiResult, aiOcrResult);
            doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFakeImage(jyCommonOcrAiResult, aiOcrResult);
            doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFuzzyImage(jyCommonOcrAiResult, aiOcrResult);

            // Persists the box maps that initBox set through the NoCommit setters, together with
            // the other state changes made during conversion.
            mState.commit();
            return aiOcrResult;
        }
    }
    /**
     * Rebuilds the per-photo box maps. It first resets every photo's map to null, so photos
     * without detections show no stale boxes. It then groups rectangles by the image Index the
     * service returned and by display name, covering SKU boxes, price tags and, except for type
     * 21, scene boxes. The maps are written back to the state only when showing boxes is enabled.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_initBox(JyCommonOcrAiResult data, String restrictedType, List<String> restrictedNameList) {
        List<String> imageUUIDList = new ArrayList<>(mHadTakedPhotos.size());
        for(PhotoPanelEntity photo : mHadTakedPhotos) {
            String imageUUID = AI_OCR_StateManager.getImageUUID(photo);
            imageUUIDList.add(imageUUID);
            mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUID, null);
        }
        Map<Integer, Map<String, List<Rect>>> imageIndex2BoxNameAndRectMap = new HashMap<>();
        LogEx.d(TAG, "SkuList.size=", data.getSkuList().size());
        char maLiSplitChar = MaLiUtils.getMaLiSplitChar();
        for (JyCommonOcrAiResult.OcrResult aSkuResult : data.getSkuList()) {
            List<JyCommonOcrAiResult.OcrLocation> ocrLocations = aSkuResult.Location;
            // SKU entries with no locations or a blank name are skipped, since they cannot be
            // drawn or labelled.
            if (ocrLocations == null || ocrLocations.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(aSkuResult.Name)) {
                continue;
            }
            String[] nameArr = TextUtils.fastSplit(maLiSplitChar, aSkuResult.Name);
            // A name that splits into exactly two parts on the MaLi separator is filtered by its
            // first part, the item type. Any other name is filtered as a whole, matching how
            // whenIsTypeOfOther treats Statistics names.
            if (doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(restrictedType, restrictedNameList, nameArr.length == 2 ? nameArr[0] : aSkuResult.Name)) {
                continue;
            }
            for (JyCommonOcrAiResult.OcrLocation ocrLocation : aSkuResult.Location) {
                Map<String, List<Rect>> boxNameAndRectMap = imageIndex2BoxNameAndRectMap.get(ocrLocation.Index);
                if (boxNameAndRectMap == null) {
                    boxNameAndRectMap = new HashMap<>();
                    imageIndex2BoxNameAndRectMap.put(ocrLocation.Index, boxNameAndRectMap);
                }
                doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxNameAndRectMap, aSkuResult.Name, ocrLocation);
            }
            List<JyCommonOcrAiResult.PriceTag> priceTags = aSkuResult.PriceTags;
            if (priceTags != null && !priceTags.isEmpty()) {
                for (JyCommonOcrAiResult.PriceTag priceTag : aSkuResult.PriceTags) {
                    // Price tags without a price are skipped. The others are labelled as the ¥
                    // sign, the price, a colon and the SKU name, so one SKU's tags with different
                    // prices get separate entries.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(priceTag.price)) {
                        LogEx.w(TAG, "返回的价签price为空", aSkuResult.Name);
                        continue;
                    }
                    Map<String, List<Rect>> boxNameAndRectMap = imageIndex2BoxNameAndRectMap.get(priceTag.Index);
                    if (boxNameAndRectMap == null) {
                        boxNameAndRectMap = new HashMap<>();
                        imageIndex2BoxNameAndRectMap.put(priceTag.Index, boxNameAndRectMap);
                    }
                    doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(boxNameAndRectMap, "¥" + priceTag.price + ":" + aSkuResult.Name, priceTag);
                }
            }
        }

        // Type 21 draws only SKU and price boxes, so its scene results add no boxes.
        if (mAiOcrArgs.getAiOcrType() != 21) {
            LogEx.d(TAG, "SceneList.size=", data.getSceneList().size());
            for (JyCommonOcrAiResult.OcrResult aSceneResult : data.getSceneList()) {
                List<JyCommonOcrAiResult.OcrLocation> ocrLocations = aSceneResult.Location;
                if (ocrLocations == null || ocrLocations.size() == 0) {
                    continue;
                }
                for (JyCommonOcrAiResult.OcrLocation ocrLocation : aSceneResult.Location) {
                    Map<String, List<Rect>> boxNameAndRectMap = imageIndex2BoxNameAndRectMap.get(ocrLocation.Index);
                    if (boxNameAndRectMap == null) {
                        boxNameAndRectMap = new HashMap<>();
                        imageIndex2BoxNameAndRectMap.put(ocrLocation.Index, boxNameAndRectMap);
                    }
                    doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxNameAndRectMap, aSceneResult.Name, ocrLocation);
                }
            }
        }
        // The showing-boxes switch defaults to on except in the JML and JMLJXS dev builds.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("JyCommonAiOcrEnableShowBoxs"
                , !BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLJXS)) {
            int totalBoxCount = 0;
            for (Map.Entry<Integer, Map<String, List<Rect>>> entry : imageIndex2BoxNameAndRectMap.entrySet()) {
                int photoIndex = entry.getKey();
                totalBoxCount += entry.getValue().size();
                // The returned Index is used as a position in the photo list to find that photo's
                // UUID. It therefore has to fall within 0 to the photo count minus one, which
                // matches the Index values sent in the request.
                mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUIDList.get(photoIndex), entry.getValue());
            }
            LogEx.d(TAG, "拿到的识别框框结果", "识别张数=", imageIndex2BoxNameAndRectMap.size(), "识别项数=", totalBoxCount);
        }else {
            LogEx.d(TAG, "拿到的识别框框结果,但是CM01.JyCommonAiOcrEnableShowBoxs控制了不需要显示框图", "识别张数=", imageIndex2BoxNameAndRectMap.size());
        }
    }
    /**
     * Adds one rectangle under the given name. Left/Top/Width/Height become a Rect with right and
     * bottom edges, for example Left 10, Top 20, Width 30, Height 40 gives Rect(10, 20, 40, 60).
     * Blank names are dropped.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(Map<String, List<Rect>> boxNameAndRectMap, String boxName, JyCommonOcrAiResult.OcrLocation ocrLocation) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(boxName)) {
            return;
        }
        BAT_A20279_CLEAN_BOX_NAME:{
            final boolean isDevForJML = BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS;
            // When EnableAiOcrCleanBoxName is on (default on in the JMLMP builds), the label is
            // cut at the first underscore, so two names sharing that prefix merge into one entry.
            // If the split throws, the label stays unchanged.
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCleanBoxName", isDevForJML)) {
                try {
                    boxName = TextUtils.fastSplit('_', boxName)[0];
                } catch (Exception ex) {
                    LogEx.e(TAG, "EnableAiOcrCleanBoxName", boxName, ex);
                }
            }
        }
        List<Rect> rectList = boxNameAndRectMap.get(boxName);
        if (rectList == null) {
            rectList = new ArrayList<>();
        }
        rectList.add(new Rect(ocrLocation.Left, ocrLocation.Top, ocrLocation.Left + ocrLocation.Width, ocrLocation.Top + ocrLocation.Height));
        boxNameAndRectMap.put(boxName, rectList);
    }
    /**
     * Same as addBoxInfo2Map for a price tag, without the blank-name check or label cleaning. The
     * price label built by the caller is kept as it is.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(Map<String, List<Rect>> boxNameAndRectMap, String boxName, JyCommonOcrAiResult.PriceTag ocrLocation) {
        List<Rect> rectList = boxNameAndRectMap.get(boxName);
        if (rectList == null) {
            rectList = new ArrayList<>();
        }
        rectList.add(new Rect(ocrLocation.Left, ocrLocation.Top, ocrLocation.Left + ocrLocation.Width, ocrLocation.Top + ocrLocation.Height));
        boxNameAndRectMap.put(boxName, rectList);
    }
    /**
     * Returns true when an item must be dropped. With no list, nothing is dropped. With the
     * whitelist type, a name is dropped when it is not listed. Any other type, null included,
     * treats the list as a blacklist and drops listed names.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(String restrictedType, List<String> restrictedNameList, String cprItemNameTemp) {
        if(restrictedNameList!=null){
            if("白名单".equals(restrictedType)){
                if(!restrictedNameList.contains(cprItemNameTemp)){
                    return true;
                }
            }else  {
                if(restrictedNameList.contains(cprItemNameTemp)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Adds an error for each image the service marks as a duplicate, unless the args are in
     * ZhanShou mode. The local path comes from removing the image server host from the URL and
     * resolving the rest as an SD-card image file.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfDuplicateImage(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult) {
        if (!mAiOcrArgs.getIsZhanShouMode()) {
            if (jyCommonOcrAiResult.Data != null) {//不同门店相似图
                LogEx.d(TAG, "DuplicateImageList.size=", jyCommonOcrAiResult.Data.getDuplicateImageList().size());
                String imageServerHost = CM01_LesseeCM.getImageServerHost();
                for (JyCommonOcrAiResult.DuplicateImage duplicateImage : jyCommonOcrAiResult.Data.getDuplicateImageList()) {
                    // If the matching image is from the same store, the message shows Reindex plus
                    // one as a photo number, so Reindex "0" reads as photo 1. If it is from
                    // another store, the message shows that store's name.
                    if (Objects.equals(duplicateImage.StoreCode, duplicateImage.RestoreCode)) {
                        aiOcrResult.addError(VSfaConfig.getImageSDFile(duplicateImage.ImageUrl.replace(imageServerHost, "")).getAbsolutePath()
                                , String.format(TextUtils.getString(R.string.z1088), Utils.obj2int(duplicateImage.Reindex) + 1));
                    } else {
                        aiOcrResult.addError(VSfaConfig.getImageSDFile(duplicateImage.ImageUrl.replace(imageServerHost, "")).getAbsolutePath()
                                , String.format(TextUtils.getString(R.string.z1087), getCustomerName(duplicateImage)));
                    }
                }
            }
        }
    }
    /**
     * When indoor recapture detection is enabled, each image the service flags as recaptured gets
     * a fixed retake message at its local path. Only the flagged and normal counts and the flagged
     * file names are logged.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFakeImage(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult) {
        if (AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor() &&
                jyCommonOcrAiResult.Data != null) {//后台疑似翻拍图片
            List<String> fakeJustForTestList = new ArrayList<>();
            int fakeCount = 0, normalCount = 0;
            String imageServerHost = CM01_LesseeCM.getImageServerHost();
            for (JyCommonOcrAiResult.FakeImage fakeImage : jyCommonOcrAiResult.Data.getFakeResultList()) {
                if (fakeImage.Result) {
                    aiOcrResult.addError(VSfaConfig.getImageSDFile(fakeImage.ImageUrl.replace(imageServerHost, "")).getAbsolutePath()
                            , "疑似翻拍照片,请重新拍照!");
                    ++fakeCount;
                    // Logs just the part after the last slash of the URL, so a URL ending in
                    // a/b/c.jpg is logged as c.jpg.
                    fakeJustForTestList.add(fakeImage.ImageUrl != null ? fakeImage.ImageUrl.substring(fakeImage.ImageUrl.lastIndexOf('/') + 1) : "");
                } else {
                    ++normalCount;
                }
            }
            LogEx.d(TAG, "翻拍检测服务", "疑似数量=", fakeCount, "正常数量=", normalCount, "疑似翻拍图片=", JsonUtils.toJson(fakeJustForTestList));
        }
    }
    /**
     * When blurry-image detection is enabled, each image flagged as blurry gets the z6116 message
     * at its local path. The counts of flagged and unflagged images are logged.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_showErrorInfoOfFuzzyImage(JyCommonOcrAiResult jsonResult, AI_OCR_Result aiOcrResult) {
        if (AI_OCR_Manager.isEnableAiOcrDetectFuzzyImage() &&
                jsonResult.Data != null) {
            int needTipCount = 0;
            int noNeedTipCount = 0;
            String imageServerHost = CM01_LesseeCM.getImageServerHost();
            for (JyCommonOcrAiResult.FuzzyImage fuzzyImage : jsonResult.Data.getFuzzyImageList()) {
                if (fuzzyImage.FuzzyResult) {
                    aiOcrResult.addError(VSfaConfig.getImageSDFile(fuzzyImage.ImageUrl.replace(imageServerHost, "")).getAbsolutePath()
                            , TextUtils.getString(R.string.z6116));
                    ++needTipCount;
                } else {
                    ++noNeedTipCount;
                }
            }
            LogEx.d(TAG, "模糊检测服务", "需提示数量=", needTipCount, "无需提示数量=", noNeedTipCount);
        }
    }
    /**
     * Stock-pile score, only for type 7 with EnableAiOcrCalcKuCunDui on (default on in the JMLMP
     * builds). It needs the customer and the list of its channel key plus parent keys in tree
     * C403. The 批零现代渠道 rule group is tried first; 其它渠道 runs only if the first group reports no
     * channel match.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult) {
        if(mAiOcrArgs.getAiOcrType() == 7 && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCalcKuCunDui", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
            CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mAiOcrArgs.getCustomerID());
            if(customer == null){
                LogEx.w(TAG, "库存堆", "拿不到客户Entity,已忽略后续计算");
                return;
            }
            List<String> cusChannelKeys = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", customer.getChannel());//客户渠道
            if(cusChannelKeys.isEmpty()){
                LogEx.w(TAG, "库存堆", "拿不到客户的渠道信息, 已忽略后续计算","ChannelKey=", customer.getChannel());
                return;
            }
            if(!doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(jyCommonOcrAiResult, aiOcrResult, cusChannelKeys, "批零现代渠道")) {
                doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(jyCommonOcrAiResult, aiOcrResult, cusChannelKeys, "其它渠道");
            }
        }
    }
    /**
     * Returns false only when the customer's channels do not match this group. Once they match, it
     * returns true even if N is missing or nothing countable was found, which stops the caller
     * from trying the next group. Each of the six rules that passes adds one, and the total is
     * stored under the configured stock-pile item name.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_ByChanelGroup(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult, List<String> cusChannelKeys, String ruleName) {
        final String ruleTag = "库存堆|" + ruleName;
        List<String> channelListOfRule = CM01_LesseeCM.getListOnlyFromMainServer("AiOcrCalcKuCunDui.ChannelList." + ruleName);
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_isCusMatchRuleChannelList(cusChannelKeys,  channelListOfRule)){
            // N is the minimum count each rule needs; zero or below means the group is not
            // configured, and the calculation stops.
            int N = CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrCalcKuCunDui.TargetKuCunCount." + ruleName, 0);
            if(N<=0) {
                LogEx.w(TAG, ruleTag, "拿不到这个渠道组对应的库存数标准N,已忽略后续计算", N);
                return true;
            }

            HashMap<String/*BellongKey*/, Integer> belongKey2CountMap = doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_getBelongKeyAndCountMap(jyCommonOcrAiResult);
            if(belongKey2CountMap == null) {
                return true;
            }
            BAT_A19488_LOGIC_START:{
                // 每满足一条取值规则，库存堆加1
                int fakeZP0006IsFound = 0;
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(belongKey2CountMap, N,"1一X半")){
                    fakeZP0006IsFound++;
                }
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(belongKey2CountMap, N,"2弹面")){
                    fakeZP0006IsFound++;
                }
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWith1_5(belongKey2CountMap, N,"3一点五", aiOcrResult)){
                    fakeZP0006IsFound++;
                }
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKey2CountMap, N,"4大今野")){
                    fakeZP0006IsFound++;
                }
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKey2CountMap, N,"5拉面")){
                    fakeZP0006IsFound++;
                }
                if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKey2CountMap, N,"6板面")){
                    fakeZP0006IsFound++;
                }
                // For example, with N = 3, if only rules 1 and 4 pass, the stock-pile item is set
                // to "2". If none pass, it is set to "0", which is still written.
                aiOcrResult.putString(6, CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf库存堆", "库存堆"), String.valueOf(fakeZP0006IsFound));
                LogEx.d(TAG, ruleTag, "最终库存堆=", fakeZP0006IsFound, "N=", N);
                return true;
            }
        }else{
            LogEx.w(TAG, ruleTag, "门店渠道没有命中",
                    "channelListOfRule.size=", channelListOfRule.size());
        }
        return false;
    }
    /**
     * Passes when the configured belong keys reach N and the 1.5-case KPI value already in the
     * result is at most the configured target (default 9). A value of 12 against 9 therefore fails
     * even when the count is met.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWith1_5(HashMap<String/*BellongKey*/, Integer> belongKey2CountMap, int N, String ruleNameKey, AI_OCR_Result aiOcrResult) {
        final String ruleTag = "库存堆|规则2一点五倍箱";
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKey2CountMap, N, ruleNameKey)){
            String cprItemNameOf一点五倍箱 = CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf一点五倍箱", "一点五倍箱");
            int cprResult一点五倍箱 = Utils.obj2int(aiOcrResult.getString( cprItemNameOf一点五倍箱));
            int cprTarget一点五倍箱 = CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrCalcKuCunDui.一点五倍箱", 9);
            if(cprResult一点五倍箱 <= cprTarget一点五倍箱){
                LogEx.i(TAG, ruleTag, ruleNameKey, "指标项【一点五倍箱】=", cprResult一点五倍箱
                        , "<=", cprTarget一点五倍箱, "已满足");
                return true;
            }else {
                LogEx.d(TAG, ruleTag, ruleNameKey, "指标项【一点五倍箱】=", cprResult一点五倍箱
                        , "!<=", cprTarget一点五倍箱, "未满足");
            }
        }
        return false;
    }
    /**
     * Passes when the configured belong keys reach N and no zp0006 code was detected anywhere in
     * the SKU list.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithNoDaMianDai(HashMap<String/*BellongKey*/, Integer> belongKey2CountMap, int N, String ruleNameKey) {
        // 数量满足且未识别到大面系列袋子zp0006
        final String ruleTag = "库存堆|规则1";
        if(doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(belongKey2CountMap, N, ruleNameKey)){
            int zp0006C = Utils.obj2int(belongKey2CountMap.get(FAKE_BELONG_KEY_IS_HAD_ZP_0006));
            if(zp0006C!=0) {
                LogEx.d(TAG, ruleTag, ruleNameKey, "未满足", "识别到了!大面系列袋子zp0006" );
                return false;
            }
            LogEx.i(TAG, ruleTag, ruleNameKey, "已满足", "未识别 到大面系列袋子zp0006");
            return true;
        }
        return false;
    }


    /**
     * Key not used by any product, put into the belong-key map to carry a flag: 1 if any SKU code
     * equals zp0006 ignoring case, else 0.
     */
    public static final String FAKE_BELONG_KEY_IS_HAD_ZP_0006 = "FakeBelongKeyIsHad";
    /**
     * Sums detection counts (Location sizes) per product belong key, using only products that are
     * found by code and are not SKUs. For example, two such results under key K with 3 and 2 boxes
     * give K = 5. Returns null when nothing was counted, and the zp0006 flag is added only after
     * that check so it cannot make an empty map look non-empty.
     */
    public final HashMap<String, Integer> doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_getBelongKeyAndCountMap(JyCommonOcrAiResult jyCommonOcrAiResult) {
        HashMap<String/*BellongKey*/, Integer> belongKey2CountMap = new HashMap<>();
        boolean isHadFakeCode = false;
        for (JyCommonOcrAiResult.OcrResult skuOcrResult : jyCommonOcrAiResult.Data.getSkuList()) {
            if("zp0006".equalsIgnoreCase(skuOcrResult.Code)) {
                isHadFakeCode = true;
            }
            ProductUnitEntity product = ProductUnitEntity.Dao.getDao().getProductEntityByProductNumber(skuOcrResult.Code);
            if(product == null){
                LogEx.w(TAG, "库存堆_getBelongKeyAndCountMap", "通过产品编码无法获取产品信息,已忽略", skuOcrResult.Code, skuOcrResult.Name, skuOcrResult.Location.size());
                continue;
            }
            if (!product.isSku()) {
                int preCount = Utils.obj2int(belongKey2CountMap.get(product.getProductBelongKey()));
                belongKey2CountMap.put(product.getProductBelongKey(), preCount + skuOcrResult.Location.size());
            }
        }
        if (belongKey2CountMap.isEmpty()){
            LogEx.w(TAG, "库存堆_getBelongKeyAndCountMap", "SkuList.size=", jyCommonOcrAiResult.Data.getSkuList().size(), "没有识别到任何大包装数量,已忽略后续执行");
            return null;
        } else {
            LogEx.d(TAG, "库存堆_getBelongKeyAndCountMap", "SkuList.size=", jyCommonOcrAiResult.Data.getSkuList().size(), "BelongKeySize=", belongKey2CountMap.size());
        }
        belongKey2CountMap.put(FAKE_BELONG_KEY_IS_HAD_ZP_0006, isHadFakeCode ? 1 : 0);
        return belongKey2CountMap;
    }
    /**
     * True when any of the customer's channel keys, own or parent, appears in the group's
     * configured channel list. An empty configured list always gives false.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_isCusMatchRuleChannelList(List<String> cusChannelKeys, List<String> channelListOfRule) {
        if(channelListOfRule.isEmpty()){
            LogEx.w(TAG, "库存堆|规则", "拿不到规则对应的渠道列表, 已忽略后续计算");
            return false;
        }
        for(String cusChannelKey : cusChannelKeys) {
            if(channelListOfRule.contains(cusChannelKey)){
                return true;
            }
        }
        return false;
    }
    /**
     * Sums the counts of the belong keys configured for this rule and passes when the sum reaches
     * N. For example, keys A and B counted 4 and 3 against N = 6 give 7 and pass. A rule with no
     * configured keys never passes.
     */
    public final boolean doInBackground_2_processResponseData_convert2AiOcrResult_whenIsJMLMP_calc库存堆_RuleTypeWithBelongTotalCount(HashMap<String/*BellongKey*/, Integer> belongKey2CountMap, int N, String ruleNameKey1) {
        List<String> belongKeyList = CM01_LesseeCM.getListOnlyFromMainServer("AiOcrCalcKuCunDui.BelongKeyList.Rule." + ruleNameKey1);
        if (belongKeyList.isEmpty()) {
            return false;
        }

        int skuTotalCount = 0;
        for (String belongKey : belongKeyList) {
            skuTotalCount += Utils.obj2int(belongKey2CountMap.get(belongKey));
        }

        final String ruleTag = "库存堆|取值规则" + ruleNameKey1;
        if (skuTotalCount >= N) {
            LogEx.i(TAG, ruleTag, "已满足", "识别数量=", skuTotalCount, "N=", N);
            return true;
        } else {
            LogEx.d(TAG, ruleTag, "未满足", "识别数量=", skuTotalCount, "N=", N);
            return false;
        }
    }
    /**
     * Type 2 result: each SKU code maps to its number of detections. The count is added to any
     * value already stored, so two entries with code X and 2 and 3 boxes give "5".
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOf2Order(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult) {
        LogEx.d(TAG, "SkuList.size=", jyCommonOcrAiResult.Data.getSkuList().size());
        for (JyCommonOcrAiResult.OcrResult skuResult : jyCommonOcrAiResult.Data.getSkuList()) {
            int count = Utils.obj2int(aiOcrResult.getString(skuResult.Code)) + (skuResult.Location == null ? 0 : skuResult.Location.size());
            aiOcrResult.putString(2, skuResult.Code, String.valueOf(count));
        }
    }
    /**
     * Maps each Statistics entry to a KPI value. A name that splits into an item type and a value
     * on the MaLi separator is kept only if the value is among that KPI item's choices, and values
     * are joined with commas without repeats. For example, x then y then x gives "x,y". Any other
     * name is stored directly with its Value after the same name filter.
     */
    public final void doInBackground_2_processResponseData_convert2AiOcrResult_whenIsTypeOfOther(JyCommonOcrAiResult jyCommonOcrAiResult, AI_OCR_Result aiOcrResult, String restrictedType, List<String> restrictedNameList) {
        LogEx.d(TAG, "Statistics.size=", jyCommonOcrAiResult.Data.getStatistics().size());
        char maLiSplitChar = MaLiUtils.getMaLiSplitChar();
        for (JyCommonOcrAiResult.OcrResult skuResult : jyCommonOcrAiResult.Data.getStatistics()) {
            String sceneType;
            String sceneTypeValue;
            boolean isAiOcrExitsType;
            String[] nameArr = TextUtils.fastSplit(maLiSplitChar, skuResult.Name);
            if (nameArr.length == 2) {
                sceneType = nameArr[0];
                sceneTypeValue = nameArr[1];

                if (doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(restrictedType, restrictedNameList, sceneType)) {
                    continue;
                }

                BAT_A19521_START:{
                    // In the JMLMP builds, type 21 sets the configured 一村一店 item to "1" for every
                    // split-name statistic that passes the filter, before its value is checked
                    // against the choices.
                    if ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && 21 == mAiOcrArgs.getAiOcrType()) {//一村一店
                        aiOcrResult.putString(6, CM01_LesseeCM.getValueOnlyFromMainServer("CprItemNameOf一村一店", "一村一店"), "1");
                    }
                }
                List<String> choiceValues = KpiItemEntity.getKpiItemDataOfChoiceArray(sceneType);
                if (choiceValues != null && !choiceValues.isEmpty()) {
                    isAiOcrExitsType = choiceValues.contains(sceneTypeValue);
                    if (!isAiOcrExitsType) {
                        LogEx.w(TAG, "该识别项在对应指标可选择列表项里找不到,已忽略", sceneType, "识别项=", sceneTypeValue, "可选择项=", JsonUtils.toJson(choiceValues));
                        continue;
                    }
                    String preValue = aiOcrResult.getString(sceneType);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(preValue)) {
                        aiOcrResult.putString(6, sceneType, sceneTypeValue);
                    } else {
                        if(!Arrays.asList(preValue.split(",")).contains(sceneTypeValue)) {
                            aiOcrResult.putString(6, sceneType, preValue + ',' + sceneTypeValue);
                        }
                    }
                } else {
                    LogEx.w(TAG, "该指标项居然没有可选择项,已忽略", skuResult.Name);
                    continue;
                }
            } else if (doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(restrictedType, restrictedNameList, skuResult.Name)) {
                continue;
            } else{
                aiOcrResult.putString(6, skuResult.Name, skuResult.Value);
            }
        }
    }
    /**
     * Names the other store of a duplicate image: first from the map filled while building the
     * old-image list, otherwise from the first work record with that customer ID. A null
     * RestoreCode is passed to the query through valueOfNoNull.
     */
    public final String getCustomerName(final JyCommonOcrAiResult.DuplicateImage duplicateImage) {
        String customerName = mCusIdAndNameMap.get(
                duplicateImage.RestoreCode
        );
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerName)) {
            return customerName;
        }
        return DBHelper.getStringByArgs("select CustomerName\n" +
                "from MS140_WorkRecord\n" +
                "where CustomerID=?1\n" +
                "limit 1;", new String[]{TextUtils.valueOfNoNull(duplicateImage.RestoreCode)});
    }
}
