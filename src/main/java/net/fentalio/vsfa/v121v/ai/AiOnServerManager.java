/*
 * Sends AI OCR results for a visit to a server endpoint, once per distinct result batch per CPR
 * item. The send only happens when a main-server flag enables it and the OCR type is in a
 * configured list (default "16,18"). An MD5 of the results serves as the batch ID. The InnerState
 * store remembers the last ID sent for each CPR item, so a repeated identical batch is skipped.
 * The ID is recorded only after the server answers ResultCode 0 with Message "OK", so any failure
 * is retried on the next call.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class AiOnServerManager {
    private static final String TAG = "AiOnServerManager";


    static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOnServerMode", false);
    }

    @WorkerThread
    public static void onAiOcrSuccess(@NonNull AI_OCR_Args args, @Nullable JSONObject mergedResult, @NonNull List<PhotoPanelEntity> photoPaths, @Nullable Map<String, JSONObject> detectedResults) {
        if (!isEnable()) return;
        // The type is turned into a non-null string before it is looked up in the list, so a null
        // type can only pass if that string appears in the list.
        if (!CM01_LesseeCM.getListOnlyFromMainServer("EnableAiOnServerAiOcrTypeList", "16,18").contains(TextUtils.valueOfNoNull(args.getAiOcrType()))) {
            return;
        }
        long startTick = SystemClock.elapsedRealtime();
        try {
            String totalImageListUUID = (AI_OCR_Manager.getAiOcrProvider() == 1) ? Utils.computeMd5(JsonUtils.toJson(detectedResults)) : Utils.computeMd5(JsonUtils.toJson(mergedResult));
            InnerState innerState = new InnerState(args.getWorkTemplateID());
            // A CPR item whose stored ID equals this hash has already been sent, so the call stops
            // here.
            if (innerState.isHadUploaded(args.getCPRItemID(), totalImageListUUID)) {
                LogEx.d(TAG, "本批次照片已经上传到服务器过", "totalImageListUUID=", totalImageListUUID);
                return;
            }
            LogEx.d(TAG, "已启用", "totalImageListUUID=", totalImageListUUID, "mergedResult=", mergedResult == null ? -1 : mergedResult.length(), "detectedResults=", detectedResults == null ? -1 : detectedResults.size());
            JSONObject params = new JSONObject();
            params.put("TimeStamp", InnerClock.getCurrentTimeMillis());
            params.put("ImageGroupID", totalImageListUUID);
            params.put("VisitId", args.getVisitId());
            params.put("CustomerID", args.getCustomerID());
            params.put("AiOcrType", args.getAiOcrType());
            params.put("WorkTemplateID", args.getWorkTemplateID());
            params.put("MergedResult", mergedResult);
            params.put("Results", detectedResults == null ? null : new JSONObject(detectedResults));
            // Path details are added only for provider 1, and only when there is at least one
            // detected result.
            if (detectedResults != null && detectedResults.size() > 0) {
                if (AI_OCR_Manager.getAiOcrProvider() == 1) {
                    onAiOcrSuccess_DetectedResults_whenIsBaidu(photoPaths, detectedResults);
                }
            }
            // The endpoint name is read per provider from main-server config, so each provider can
            // post to its own endpoint. The request runs synchronously, which is why the method is
            // marked WorkerThread.
            AsyncEmptyEntity resultEntity = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName(CM01_LesseeCM.getValueOnlyFromMainServer("AiOnServerApiUrl." + AI_OCR_Manager.getAiOcrProvider(), "BaiDu.AiOnServer.Submit"))
                    .setRequestParams(new AsyncGetInterface4.AsyncGetInterface4Api.RequestParams(params))
                    .request(AsyncEmptyEntity.class);
            if (resultEntity != null && resultEntity.ResultCode == 0 && "OK".equalsIgnoreCase(resultEntity.Message)) {
                innerState.setHadUploaded(args.getCPRItemID(), totalImageListUUID).commit();
                LogEx.d(TAG, "耗时=", SystemClock.elapsedRealtime() - startTick, "上传成功");
            } else {
                String resultEntityStr = JsonUtils.toJson(resultEntity);
                LogEx.w(TAG, "耗时=", SystemClock.elapsedRealtime() - startTick, "上传失败", resultEntityStr);
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "耗时=", SystemClock.elapsedRealtime() - startTick, "上传出现未知异常=", ex);
        }
    }


    /**
     * 为每个检测结果补上对应照片的路径(photo_url)及该路径的md5(photo_url_md5)
     *
     * @param photoPaths      照片列表
     * @param detectedResults 检测结果，key为照片在列表中的序号(从1开始)
     */
    private static void onAiOcrSuccess_DetectedResults_whenIsBaidu(List<PhotoPanelEntity> photoPaths, Map<String, JSONObject> detectedResults) throws JSONException {
        // Each key is a 1-based position in photoPaths. For example, key "2" reads
        // photoPaths.get(1), and that photo's original path and its MD5 are written into the
        // matching result.
        for (Map.Entry<String, JSONObject> entry : detectedResults.entrySet()) {
            PhotoPanelEntity photoPanelEntity = photoPaths.get(Utils.obj2int(entry.getKey()) - 1);
            entry.getValue().put("photo_url", photoPanelEntity.getOriginalPath4save());
            entry.getValue().put("photo_url_md5", Utils.computeMd5(photoPanelEntity.getOriginalPath4save()));
        }
    }

    /**
     * Stores the last sent group ID under each CPR item ID, inside a per-work-template state area
     * named "AiOnServer". setHadUploaded only stages the value; the caller must call commit() to
     * keep it.
     */
    public static class InnerState extends WorkBaseStateManager {
        public InnerState(String mWorkTemplateID) {
            super(mWorkTemplateID, "AiOnServer");
        }

        public boolean isHadUploaded(String cprItemID, String totalImageListUUID) {
            // An item never sent reads as the empty string, so it cannot equal an MD5 hash.
            return totalImageListUUID.equals(getString(cprItemID, ""));
        }

        public InnerState setHadUploaded(String cprItemID, String totalImageListUUID) {
            putString(cprItemID, totalImageListUUID);
            return this;
        }

        @Override
        public Boolean save(Context context, Bundle activityState) throws Exception {
            return null;
        }
    }

}
