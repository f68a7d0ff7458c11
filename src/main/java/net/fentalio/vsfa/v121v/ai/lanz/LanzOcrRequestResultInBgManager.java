/*
 * Controls the background service that polls for OCR results, and the state around it. start saves
 * the upload record to the database, then launches LanzOcrRequestResultInBgService with the visit,
 * template, item and serialized submit result as extras; stop and stopOnSaving end it. On activity
 * resume, a flag for the visit decides whether CPR work steps are marked as awaiting AI results,
 * and the flag is then cleared. Every entry point does nothing when background polling is disabled
 * in AI_OCR_Manager.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetManager;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class LanzOcrRequestResultInBgManager
{
    private static final String TAG="LanzOcrRequestResultInBgManager";

    public static final String EXTRA_KEY_STR_VISIT_ID = "VisitId";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_STR_WORK_TEMPLATE_ID = "WorkTemplateId";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_INT_AI_OCR_TYPE = "AiOcrType";//来源于Intent 参数 在StartService时需要

    public static final String EXTRA_KEY_STR_IMAGE_UUID = "imageUUID";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_STR_CPR_ITEM_ID = "CPRItemID";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_STR_FK_ID = "FKID";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_STR_FK_TABLE_KEY = "FKTableKey";//来源于Intent 参数 在StartService时需要
    public static final String EXTRA_KEY_STR_UPLOAD_RESULT_JSON = "uploadResult";//来源于Intent 参数 在StartService时需要(需要提前转Json)

    /**
     * Exceptions from stopService are logged and swallowed, so callers never see a failure.
     */
    public static void stop(Context context)
    {
        try
        {
            if(AI_OCR_Manager.isEnableRequestOCRResultInBackground()) {
                context.stopService(new Intent(context, LanzOcrRequestResultInBgService.class));
            }
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "stop", ex);
        }
    }
    /**
     * 保存OCR识别结果前，临时停止在后台轮询结果
     */
    public static void stopOnSaving(Context context)
    {
        stop(context);
    }

    /**
     * Returns true only when background polling is enabled and both the save and startService
     * succeed; if the save throws, no service is started and false is returned.
     */
    public static boolean start(Context context, @NonNull String visitRecordID, @NonNull String workTemplateId, int aiOcrType,
                                AI_OCR_StateManager.VisitState visitState,
                                String CPRItemID, String FKID, String FKTableKey, String imageUUID, int imageSequenceId, LanzOcrRequestResultData uploadResult)
    {
        try
        {
            if(AI_OCR_Manager.isEnableRequestOCRResultInBackground())
            {
                LogEx.d(TAG, "start 提前保存 上传记录MS290 等数据");
                //保存
                AI_OCR_DAO.save2db4LanzPhotomosaicMode_UploadRecord(context, visitRecordID, aiOcrType, visitState, imageUUID, imageSequenceId, CPRItemID, FKID, FKTableKey);

                // imageSequenceId goes only into the saved record; it is not put in the intent.
                Intent intent = new Intent(context, LanzOcrRequestResultInBgService.class);
                intent.putExtra(EXTRA_KEY_STR_VISIT_ID, visitRecordID);
                intent.putExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID, workTemplateId);
                intent.putExtra(EXTRA_KEY_INT_AI_OCR_TYPE, aiOcrType);
                intent.putExtra(EXTRA_KEY_STR_CPR_ITEM_ID, CPRItemID);
                intent.putExtra(EXTRA_KEY_STR_FK_ID, FKID);
                intent.putExtra(EXTRA_KEY_STR_FK_TABLE_KEY, FKTableKey);
                intent.putExtra(EXTRA_KEY_STR_IMAGE_UUID, imageUUID);
                // The submit result travels as a JSON string under the uploadResult key.
                intent.putExtra(EXTRA_KEY_STR_UPLOAD_RESULT_JSON, JsonUtils.toJson(uploadResult));
                context.startService(intent);
                return true;
            }
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "start", ex);
        }
        return false;
    }

    /**
     * Thin wrappers over the visit state's background check flag, which is read on resume and
     * cleared after marking.
     */
    public static boolean getNeedCheckAiResult(AI_OCR_StateManager.VisitState visitState)
    {
        return visitState.getRequestResultInBgNeedCheckAiResult();
    }
    public static void setNeedCheckAiResult(AI_OCR_StateManager.VisitState visitState, boolean value)
    {
        visitState.setRequestResultInBgNeedCheckAiResult(value);
    }

    /**
     * Restore runs the same check as resume and ignores its boolean result.
     */
    public static void onWorkStepManagerActivityRestore(WorkStepManagerActivity activity)
    {
        onWorkStepManagerActivityResume(activity);
    }

    /**
     * Returns true only after marking steps; it returns false when polling is disabled, there is
     * no CprSetManager, the visit id is blank or the flag is unset.
     */
    public static boolean onWorkStepManagerActivityResume(WorkStepManagerActivity activity)
    {
        if(!AI_OCR_Manager.isEnableRequestOCRResultInBackground())
        {
            return false;
        }
        CprSetManager cprSetManager = activity.getStateManager(CprSetManager.class);
        if(cprSetManager == null)
        {
            return false;
        }
        String visitId = activity.getVisitRecordId();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(visitId))
        {
            return false;
        }
        // Type 6 is the same type whose SKUs are mapped to indicator item values in the result
        // conversion.
        AI_OCR_StateManager.VisitState visitState = AI_OCR_StateManager.newVisitStateInstance(activity, visitId, 6);
        if(!getNeedCheckAiResult(visitState))
        {
            return false;
        }
        List<String> waitCheckWorkStepKeyList = visitState.getNeedFillAiResultWorkStepKeyList();
        for(String workStepKey : waitCheckWorkStepKeyList)
        {
            // Each listed work step gets a single error text marking it as awaiting AI results.
            cprSetManager.setErrorList4AiNoCommit(workStepKey, 6, Collections.singletonList(KpiItemEntity.getAcrossFillAiResultWorkStepDisplayInfoText()));
        }
        // Committed once after the loop, then the flag is cleared so that the next resume returns
        // false without marking again.
        cprSetManager.commit();
        setNeedCheckAiResult(visitState, false);
        LogEx.d(TAG, "onWorkStepManagerActivityResume","已经设置需要填充AI识别结果的页面为待核查状态", "数量=", waitCheckWorkStepKeyList.size());
        return true;
    }

    //删除全部照片后，清理提前保存的数据
    public static void onAllPhotoDeleted(Context context, AI_OCR_Args aiOcrArgs)
    {
        if(AI_OCR_Manager.isEnableRequestOCRResultInBackground())
        {
            LogEx.d(TAG, "onAllPhotoDeleted 清理提前保存的数据中");
            //清理
            LanzOcrRequestResultInBgTask.sLastRequestImageUUID = null;//清理内存
            LanzOcrRequestResultInBgManager.stop(context);//停止后台任务
            AI_OCR_DAO.save2db4LanzAndXMPhotomosaicMode_UploadRecord_DeleteRecord(aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());//清理数据库数据
        }
    }
}
