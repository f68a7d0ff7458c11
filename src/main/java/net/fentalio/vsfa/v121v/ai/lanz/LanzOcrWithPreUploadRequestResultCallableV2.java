/*
 * Runs one online product recognition for a single photo and returns an AI_OCR_Result. call()
 * first makes sure the image is uploaded through the file transferor and builds its URL. It then
 * posts that URL to a recognition endpoint set in lessee configuration and parses the JSON into
 * SKUs with locations. Depending on the requested type, the SKUs become per-SKU counts (type 2) or
 * per-item choice lists (type 6). Their rectangles are grouped by box name into the VisitState,
 * which is keyed by image UUID and also holds timestamps, the raw response and the last error, so
 * a repeated call skips steps already done.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.graphics.Rect;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.R;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS256_CprItem_ProductEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

public class LanzOcrWithPreUploadRequestResultCallableV2 implements Callable<AI_OCR_Result> {
    private static final String TAG = "LanzOcrWithPreUploadRequestResultCallableV2";
    private final BaseOSSFileTransferor mFileTransferor;
    private final PhotoPanelEntity mPhotoEntity;
    private final AI_OCR_StateManager.VisitState mState;
    /**
     * Taken at construction, not when call() starts, so the total elapsed times logged later
     * include any time the task waited before running.
     */
    private final long mStartTime;
    @NonNull
    private final AI_OCR_Args mAiOcrArgs;

    public LanzOcrWithPreUploadRequestResultCallableV2(@NonNull BaseOSSFileTransferor fileTransferor, @NonNull PhotoPanelEntity photoEntity, @NonNull AI_OCR_StateManager.VisitState state, @NonNull AI_OCR_Args aiOcrArgs) {
        mFileTransferor = fileTransferor;
        mPhotoEntity = photoEntity;
        mState = state;
        mAiOcrArgs = aiOcrArgs;
        mStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    @NonNull
    public AI_OCR_Result call() {
        // Every failure path below adds an error keyed by the photo's original path instead of
        // throwing, so the caller always gets a result back.
        AI_OCR_Result aiOcrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
        final String imageUUID = AI_OCR_StateManager.getImageUUID(mPhotoEntity);
        // Null means the upload failed, and the reason is already in the photo's error info, which
        // becomes the error text.
        String url = call_getUploadedImageUrl(imageUUID);
        if (url == null) {
            aiOcrResult.addError(mPhotoEntity.getOriginalPath(), TextUtils.valueOfNoNull(mPhotoEntity.getErrorInfo()));
            return aiOcrResult;
        }

        try {
            List<LanzSku> skuList = getOCRResultOnline(imageUUID, url);

            if(skuList==null){
                // Null replaces any boxes already stored for this image, so a failed recognition
                // leaves no rectangles behind.
                mState.setBoxNameAndRectMapByImageUUID(imageUUID, null);
                aiOcrResult.addError(mPhotoEntity.getOriginalPath(), TextUtils.valueOfNoNull(mPhotoEntity.getErrorInfo()));
            }else {
                HashMap<String, List<Rect>> boxNameAndRectMapWithoutSingle = new HashMap<>();
                Map<String, List<String>> choiceMap = new HashMap<>();
                for(LanzSku sku:skuList){
                    // Type 2 groups boxes by SKU id and counts occurrences. The stored count is
                    // read back with getString, parsed by Utils.obj2int and incremented, so if it
                    // holds "2" the next SKU with that id stores "3".
                    if(mAiOcrArgs.getAiOcrType()==2){
                        call_initBox(boxNameAndRectMapWithoutSingle, sku, sku.skuId);
                        aiOcrResult.putString(2, sku.skuId, String.valueOf(Utils.obj2int(aiOcrResult.getString(sku.skuId))+1));
                    }else if(mAiOcrArgs.getAiOcrType()==6) {
                        // Type 6 looks up each SKU id in the product table to get an indicator
                        // item (key) and a choice (value).
                        KeyValueEntity keyValueEntity = RS256_CprItem_ProductEntity.DAO.getCprItemNameAndChoiceByProductNumber(sku.skuId);
                        if (keyValueEntity == null) {
                            // With no mapping the box is still kept, under the SKU name, but
                            // nothing is added to the choice map.
                            call_initBox(boxNameAndRectMapWithoutSingle, sku, sku.skuName);
                            LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "无法通过产品编码从RS256_CprItem_Product获取指标项映射", "产品编码=", sku.skuId, sku.skuName);
                        }else{
                            // Choices are gathered per item key without duplicates, in first-seen
                            // order; SKUs mapping to (A,x), (A,y), (A,x) give A -> [x, y].
                            List<String> errorValues = choiceMap.get(keyValueEntity.getKey());
                            if(errorValues == null){
                                errorValues = new ArrayList<>();
                                choiceMap.put(keyValueEntity.getKey(), errorValues);
                            }
                            if(!errorValues.contains(keyValueEntity.getValue()))
                                errorValues.add(keyValueEntity.getValue());
                            call_initBox(boxNameAndRectMapWithoutSingle, sku, MaLiUtils.getMaLiString(keyValueEntity.getKey(), keyValueEntity.getValue()));
                        }
                    }else{
                        // This runs once per SKU, so an unknown type with three SKUs adds three
                        // errors.
                        aiOcrResult.addError(mPhotoEntity.getOriginalPath(), "未知的识别场景无法正确识别:" + mAiOcrArgs.getAiOcrType());
                    }
                }
                // The map is stored even when empty, for example for an unknown type.
                mState.setBoxNameAndRectMapByImageUUID(imageUUID, boxNameAndRectMapWithoutSingle);
                for(Map.Entry<String, List<String>> entry:choiceMap.entrySet()){
                    // Each item's choices are joined with commas, so [x, y] becomes "x,y".
                    aiOcrResult.putString(6, entry.getKey(), android.text.TextUtils.join(",", entry.getValue()));
                }
            }
        } catch (Exception ex) {
            // getOCRResultOnline catches its own exceptions, so this handles failures from the
            // mapping loop and the state writes.
            mPhotoEntity.setErrorInfo("未知异常:" + ex.getMessage());
            mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
            LogEx.e(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别出现未知异常=", mPhotoEntity.getErrorInfo(), ex);
            mState.setBoxNameAndRectMapByImageUUID(imageUUID, null);
            aiOcrResult.addError(mPhotoEntity.getOriginalPath(), String.valueOf(mPhotoEntity.getErrorInfo()));
        }
        return aiOcrResult;
    }

    //如果已经上传成功过 则跳过上传
    @Nullable
    private String call_getUploadedImageUrl(final String imageUUID) {
        String url = null;
        try {
            // The end time is written only after Upload returns, so its presence marks a finished
            // upload. A failed attempt leaves it empty, and the next call uploads again.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getPreUploadEndTime(imageUUID))) {
                mState.setPreUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());//记录开始时间
                mFileTransferor.Upload(mPhotoEntity.getOriginalPath4save(), null);//上传图片
                mState.setPreUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());//完成后记录结束时间
                mPhotoEntity.setErrorInfo(null);
                mState.setPreResponseExceptionByImageUUID(imageUUID, null);//上传图片文件如果成功一定要把之前异常给刷掉
                LogEx.i(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "图片上传成功", "耗时=", SystemClock.elapsedRealtime() - mStartTime);
            } else {
                LogEx.i(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "图片已上传成功过无需再次上传");
            }

            // Both the fresh and the skipped path build the URL from the prefix and the saved
            // path, so the path must match the one uploaded earlier.
            url = mFileTransferor.getUploadImageUrlPrefix() + mPhotoEntity.getOriginalPath4save();
            return url;
        } catch (Exception ex2) {
            // Any exception from Upload or the state writes ends here. The message goes into both
            // the photo and the state before null is returned.
            mPhotoEntity.setErrorInfo("上传图片异常:" + ex2.getMessage());
            mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
            LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "上传图片异常=", mPhotoEntity.getErrorInfo(), ex2);
        }
        return null;
    }

    private void call_initBox(Map<String, List<Rect>> boxNameAndRectMap, LanzSku sku, String boxName) {
        // A list already in the map is appended in place. A new list is put only when it received
        // a rectangle, so names without one get no entry.
        List<Rect> rectList = boxNameAndRectMap.get(boxName);
        if (rectList == null) rectList = new ArrayList<>();
        // getRect as written always returns a rectangle, all zeros when location is missing.
        if (sku.getRect() != null) {
            rectList.add(sku.getRect());
        }
        if (rectList.size() > 0) {
            boxNameAndRectMap.put(boxName, rectList);
        }
    }

    @Nullable
    private List<LanzSku> getOCRResultOnline(final String imageUUID, @NonNull final String url) {
        String str;
        final long startTime = SystemClock.elapsedRealtime();
        final String threadName = Thread.currentThread().getName();
        try {
            // A stored raw response skips the network entirely, so the request is sent only when
            // nothing is cached for this image.
            str = mState.getPreResponseResultByImageUUID(imageUUID);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
                // With no network the request is not attempted, and the toast message also becomes
                // the error.
                if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                    LogEx.d(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "检测到没有可用的网络连接" +
                            " 为了规避网络异常" + " 主动停止");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
                    mPhotoEntity.setErrorInfo(TextUtils.getString(R.string.info_NoConnect));
                    mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
                    return null;
                }

                //开始时间已记录过则跳过
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getPreUploadRequestResultStartTime(imageUUID))) {
                    mState.setPreUploadRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());//记录开始时间
                }
                mPhotoEntity.setErrorInfo(null);
                mState.setPreResponseExceptionByImageUUID(imageUUID, null);//如果图片上传成功就要把之前异常清掉
                // The task and question ids come from lessee configuration, with placeholder
                // defaults, and are spliced into the format text. Only the random request id and
                // the image URL fill the two %s slots, and imageId is always "1".
                String requestBodyJson = String.format("{\"customerRequestId\":\"%s\",\"taskId\":\"" +
                                CM01_LesseeCM.getValueOnlyFromMainServer("LanzV2TaskId", "YOUR_TASK_ID") + "\"," +
                                "\"questionId\":\"" + CM01_LesseeCM.getValueOnlyFromMainServer("LanzV2QuestionId","YOUR_QUESTION_ID") + "\"," +
                                "\"imageId\":\"1\"," +
                                "\"imageUrl\":\"%s\"}"
                        , RandomUtils.getRrandomUUID(), url);
                LogEx.i(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "在线识别中", "requestJson=", requestBodyJson);
                // The endpoint also comes from lessee configuration, and the body is sent with a
                // JSON content type.
                str = NetUtils.postWithString(CM01_LesseeCM.getValueOnlyFromMainServer("AiOcrApiUrl4LanzV2","https://ocr-uat.example/api/v1/identify/submit")
                        , requestBodyJson, false, new String[][]{{"Content-Type", "application/json"}});
                // The raw text is cached before it is parsed, so a later call for this image
                // reparses it instead of posting again, whatever the text holds.
                mState.setPreResponseResultByImageUUID(imageUUID, str);
                mState.setPreUploadRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                LogEx.i(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "在线识别完毕", "识别耗时=", SystemClock.elapsedRealtime() - startTime, "总耗时=", SystemClock.elapsedRealtime() - mStartTime);
            }
            // The checks run in order: unparsable or missing data, then a non-200 code, then an
            // empty SKU list. Each stores the error text followed by the raw response.
            Lanz ocrResult = JsonUtils.fromJson(str, Lanz.class);
            if (ocrResult == null || ocrResult.data == null) {
                LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "返回的数据格式有误=", str);
                mPhotoEntity.setErrorInfo("返回的数据格式有误!");
                mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + str);
                return null;
            }

            if (ocrResult.isHadError()) {
                LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别失败=", str);
                mPhotoEntity.setErrorInfo("无法识别:" + ocrResult.msg);
                mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + str);
                return null;
            }

            if (ocrResult.data.getSkuList().isEmpty()) {
                // Tabs and newlines are stripped only for the log line; the stored error keeps the
                // raw text.
                LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "没有识别到结果=", str.replaceAll("[\n\t]", ""));
                mPhotoEntity.setErrorInfo("没有识别到结果");
                mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + str);
                return null;
            }
            LogEx.i(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "成功识别到结果", "返回长度=", str.length(), "SkuList.Size=", ocrResult.data.getSkuList().size());
            mPhotoEntity.setErrorInfo(null);
            mState.setPreResponseExceptionByImageUUID(imageUUID, null);//识别到结果才算成功 此时需要把之前的异常信息清理掉
            return ocrResult.data.getSkuList();
        } catch (Exception e) {
            // Recognised exceptions are reported through the callback with an error code and
            // description. The return value says whether the exception was recognised, and
            // anything else falls to the generic branch below.
            final boolean handleResult = NetUtils.handleAllKnownException((ex, errorCode, errorDescription) -> {
                LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别出现已知异常=", errorCode, errorDescription, ex.getMessage()
                        , "识别耗时=", SystemClock.elapsedRealtime() - startTime, "总耗时=", SystemClock.elapsedRealtime() - mStartTime);
                mPhotoEntity.setErrorInfo("识别失败:" + ex.getMessage());
                mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + String.valueOf(errorDescription));
            }, e);
            if (!handleResult) {
                LogEx.w(TAG, imageUUID, mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别出现[未知]异常=", e.getMessage()
                        , "识别耗时=", SystemClock.elapsedRealtime() - startTime, "总耗时=", SystemClock.elapsedRealtime() - mStartTime, e);
                mPhotoEntity.setErrorInfo("识别异常:" + e.getMessage());
                mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + e.getMessage());
            }
            return null;
        }
    }

    public static class Lanz{
        public long code;
        public String msg;
        public Data data;
        /**
         * Any code other than 200 counts as a failure, whatever msg says.
         */
        public boolean isHadError(){
            return code != 200;
        }
    }

    public static class Data{
        private List<LanzSku> skuList;
        @NonNull
        public List<LanzSku> getSkuList() {
            if (skuList == null) skuList = new ArrayList<>();
            return skuList;
        }
    }

    public static class LanzSku {
        public String skuName, skuId;
        public LanzLocation location;
        /**
         * Cache for getRect, marked transient so it is left out of the serialized form.
         */
        private transient Rect mRect;

        @Nullable
        public Rect getRect() {
            if (mRect == null) {
                mRect = new Rect();
                if (location != null) {
                    mRect.left = Utils.obj2int(location.left);
                    mRect.top = Utils.obj2int(location.top);
                    mRect.right = mRect.left + Utils.obj2int(location.width);
                    mRect.bottom = mRect.top + Utils.obj2int(location.height);
                }
            }
            return mRect;
        }
    }

    public static class LanzLocation {
        /**
         * Box position and size from the response, turned into integers by LanzSku.getRect.
         */
        public double top, left, width, height;
    }
}
