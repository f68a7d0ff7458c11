/*
 * Runs a XiaoMai OCR trial alongside normal work, limited to orgs on a configured list. startTest
 * runs photomosaic recognition for a visit. tryStartUpload, on a worker thread, expects the
 * trial's rows under getFakeVisitId of the real visit. Once the visit has ended and a result row
 * exists, it rewrites those rows in four tables to the real visit ID and starts a separate data
 * upload.
 */
package net.fentalio.vsfa.v121v.ai.xiaomai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class XiaoMaiOcrTestManager {
    private static final String TAG = "XiaoMaiOcrTestManager";

    public static boolean isEnable() {
        if (VSfaConfig.getLastLoginEntity() == null) {
            return false;
        }
        // Enabled only when the flag is on and the login's org, or any of its parent orgs, is in
        // the configured ID list. The list is read again for each org checked.
        if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableAiXiaoMaiTest")) {
            for (String checkOrgId : VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
                if (CM01_LesseeCM.getListOnlyFromMainServer("AiXiaoMaiTestOrgIdList", "").contains(checkOrgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startTest(Context context, @NonNull String visitId, @NonNull String storeId, int sourceType, String productId, String auditNo, String firstInspectionId, PhotoPanelEntity[] photos) {
        // When the trial is off nothing runs. The task is given null in place of a listener.
        if (!isEnable()) {
            return;
        }
        LogEx.w(TAG, "已启用小麦AI测试功能!");
        new XiaoMaiOcrWithPhotomosaicMode(context, null, visitId, storeId, sourceType, productId, auditNo, firstInspectionId).execute(photos);
    }

    /**
     * tryStartUpload recomputes this value from the real ID to find the trial rows, so it relies
     * on the same input giving the same result.
     */
    public static String getFakeVisitId(String realVisitId) {
        return RandomUtils.getFixedUUID(realVisitId, 9426624);
    }

    @WorkerThread
    public static void tryStartUpload(Context context, String visitId, String from) {
        if (!isEnable()) {
            return;
        }

        String fakeVisitId = getFakeVisitId(visitId);
        // A row in t_sync_task_record for the real ID is taken to mean the visit has ended, and a
        // MS315 row under the fake ID to mean recognition has finished.
        boolean isVisitIdEndVisit = DBHelper.getStringByArgs("select f_id from t_sync_task_record where f_id=?1", new String[]{visitId}) != null;
        boolean isVisitIdIdentifyFinished = DBHelper.getStringByArgs("select WorkRecordID from MS315_WorkAIResult where WorkRecordID=?1 LIMIT 1", new String[]{fakeVisitId}) != null;
        // If either condition is missing, the method logs both states and returns without changing
        // any data, so a later call from another caller, named by from, can still proceed.
        if (!isVisitIdEndVisit || !isVisitIdIdentifyFinished) {
            LogEx.w(TAG, "from=", from, "无需启动小麦AI数据的独立上传任务", isVisitIdEndVisit ? "已经结束拜访" : "尚未结束拜访",
                    isVisitIdIdentifyFinished ? "已识别完成" : "尚未识别完成", "假=", fakeVisitId, "真=", visitId);
            return;
        }
        // The four updates move the trial rows from the fake ID to the real one, and their
        // changed-row counts are summed.
        int updateCount = 0;
        updateCount += DBHelper.execSQLByArgs("UPDATE MS290_AIOCRSend      SET WorkRecordID=?2 WHERE WorkRecordID=?1", new Object[]{fakeVisitId, visitId});
        updateCount += DBHelper.execSQLByArgs("UPDATE MS291_AIOCRResult    SET WorkRecordID=?2 WHERE WorkRecordID=?1", new Object[]{fakeVisitId, visitId});
        updateCount += DBHelper.execSQLByArgs("UPDATE MS315_WorkAIResult   SET WorkRecordID=?2 WHERE WorkRecordID=?1", new Object[]{fakeVisitId, visitId});
        updateCount += DBHelper.execSQLByArgs("UPDATE TS124_AIOCRResultCPR SET WorkRecordID=?2 WHERE WorkRecordID=?1", new Object[]{fakeVisitId, visitId});
        // Fewer than 3 changed rows is logged as an error but does not stop the upload. For
        // example, 1 send row plus 1 result row plus 0 others gives 2.
        if (updateCount < 3) {
            LogEx.e(TAG, "from=", from, "假拜访ID替换为真拜访ID时变更的数据数量必须>=3,结果真的<3了!理论上不应该存在才对!", updateCount);
        } else {
            LogEx.i(TAG, "from=", from, "假拜访ID替换为真拜访ID时变更的数据数量必须>=3", updateCount);
        }
        SyncService.startUploadDataService(context, "AiData", fakeVisitId);
        LogEx.d(TAG, "from=", from, "已启动小麦AI数据的独立上传任务!", "假=", fakeVisitId, "真=", visitId);
    }
}
