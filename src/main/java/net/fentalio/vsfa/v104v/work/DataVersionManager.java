/*
 * Keeps numbered versions of a work-step visit's data by comparing a text snapshot of all steps
 * against the one stored in the activity state. trySaveNewVersion builds the current snapshot,
 * decides whether the version stays, starts or increments, and commits the state. On non-save
 * actions it then has each step write its data tagged with that version. On a save with an
 * unchanged snapshot, it instead re-tags this task's pending History upload records that already
 * carry the current version, so they drop out of the task. The whole process only applies when the
 * lessee setting allows it and the context is a WorkStepManagerActivity.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

public class DataVersionManager {
    private static final String TAG = "DataVersionManager";
    /**
     * When this returns false, trySaveNewVersion returns immediately and neither the state nor the
     * database is touched.
     */
    private static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSaveDataVersion",
                CM01_LesseeCM.isEnableV5());
    }

    public static int getCurrentDataVersion(@NonNull Context context){
        // A standard visit (WorkManagerActivity) keeps no data versions: its bills stay at the first one.
        if(!(context instanceof WorkStepManagerActivity)) return 1;
        WorkStepManagerActivity workStepManagerActivity = (WorkStepManagerActivity)context;
        return workStepManagerActivity.getState().getDataVersion();
    }

    private static String getCurrentSnapshot(WorkStepManagerActivity workStepManagerActivity) {
        // Each step contributes its title, then its own snapshot text, then CRLF. A change in any
        // step's data or in step order therefore makes the whole string differ.
        StringBuilder currSnapshotBuilder = new StringBuilder();
        for (WorkStep currStepConfig : workStepManagerActivity.getWorkStepConfigList()) {
            currSnapshotBuilder.append(currStepConfig.getTitleDisplayString());
            currStepConfig.createSnapshot(currSnapshotBuilder);
            currSnapshotBuilder.append("\r\n");
        }
        return currSnapshotBuilder.toString();
    }

    /**
     * Exceptions from a step propagate to trySaveNewVersion's catch, which logs them. By then the
     * new snapshot and version are already committed.
     */
    private static void  saveNewVersion2DB(WorkStepManagerActivity workStepManagerActivity, int dataVersion)throws Exception {
        for (WorkStep currStepConfig : workStepManagerActivity.getWorkStepConfigList()) {
            currStepConfig.saveDataVersion(dataVersion);
        }
    }

    /**
     * Passes a null task ID. Only the save-with-unchanged-snapshot branch uses that ID.
     */
    public static void trySaveNewVersion(@NonNull Context context,String action) {
        trySaveNewVersion(context,action,null);
    }
    public static void trySaveNewVersion(@NonNull Context context,String action,String saveTaskID)  {
        if(!isEnable()) return;
        // This throw is outside the try, so unlike the other failures it reaches the caller.
        if(!(context instanceof  WorkStepManagerActivity)){
            throw new RuntimeException(action);
        }
        try {
            WorkStepManagerActivity workStepManagerActivity = (WorkStepManagerActivity) context;
            int currVersion = workStepManagerActivity.getState().getDataVersion();
            String lastSnapshot = workStepManagerActivity.getState().getDataVersionLastSnapshot();
            String currentSnapshot = getCurrentSnapshot(workStepManagerActivity);
            // No earlier snapshot exists yet. A non-save action records the first snapshot under
            // the current version without incrementing it, for example version 1.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(lastSnapshot)) {
                if("save".equals(action)){
                    // 用户一次打印都没有触发直接保存时不再保存历史数据
                    LogEx.d(TAG, "用户一次打印都没有触发直接保存时不再保存历史数据", currVersion);
                }else {
                    LogEx.d(TAG, action, "保存全新版本", currVersion);
                    workStepManagerActivity.getState()
                            .setDataVersionLastSnapshot(currentSnapshot)
                            .setDataVersion(currVersion)
                            .commit();
                    saveNewVersion2DB(workStepManagerActivity, currVersion);
                }
            } else {
                // Data changed since the last snapshot. For example, version 2 becomes 3, and a
                // non-save action writes the step data as version 3.
                if (!lastSnapshot.equals(currentSnapshot)) {
                    int newVersion = currVersion + 1;
                    workStepManagerActivity.getState()
                            .setDataVersionLastSnapshot(currentSnapshot)
                            .setDataVersion(newVersion)
                            .commit();
                    // On save, only the state is advanced and no history rows are written.
                    if(("save").equals(action)){
                        LogEx.d(TAG, action, "保存时版本有差异,无需重复保存到历史版本里", currVersion, "curr=", currentSnapshot, "last=", lastSnapshot);
                    }else{
                        LogEx.d(TAG, action, "版本有差异", currVersion, "curr=", currentSnapshot, "last=", lastSnapshot);
                        saveNewVersion2DB(workStepManagerActivity,newVersion);
                    }
                }else{
                    LogEx.d(TAG, action, "版本一致", currVersion);
                    // Nothing changed on save, so History rows whose version matches currVersion
                    // duplicate data already recorded and are withheld from this task's upload.
                    if("save".equals(action)){
                        Map<String, String> map = DBHelper.getStringMap(
                                DBHelper.getCursorByArgs(
                                    "select f_table_id, f_table_name\n" +
                                    "from t_sync_task_record_detail\n" +
                                    "where f_task_id = ?1\n"+
                                    "  and f_table_name like '%_History'\n" +
                                    "order by f_table_name;",
                                    new String[] {saveTaskID}
                                )
                        );
                        int checkVersionCount = 0;
                        int realDeleteRowCount = 0;
                        for (Map.Entry<String, String> idTableNamePair : map.entrySet())
                        {
                            final String tableID = idTableNamePair.getKey();
                            final String tableName = idTableNamePair.getValue();
                            // The table name comes from the record table and is inserted with
                            // format, since SQL cannot bind a table name as a parameter. The row
                            // ID is bound as an argument.
                            int tableHistoryDataVersion = DBHelper.getIntByArgs(String.format("select DataVersion from %s where TID=?1", tableName), new String[]{tableID});
                            if(tableHistoryDataVersion == currVersion){
                                checkVersionCount++;
                                // Appending a suffix to f_task_id makes the row stop matching
                                // saveTaskID. The row stays in the table rather than being
                                // deleted.
                                realDeleteRowCount += DBHelper.execSQLByArgs(
                                    "update t_sync_task_record_detail\n" +
                                    "set f_task_id =f_task_id || '已去重'\n" +
                                    "where f_task_id = ?1\n" +
                                        "  and f_table_name = ?2\n" +
                                        "  and f_table_id = ?3",
                                    new Object[] { saveTaskID, tableName, tableID }
                                );
                            }
                        }
                        // Logs how many rows matched the version next to how many updates actually
                        // affected rows, so the two counts can be compared.
                        LogEx.d(TAG, "保存时将同版本号的历史数据忽略上传", "应该删除的数量=", checkVersionCount, "实际删除的数量=", realDeleteRowCount);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here is logged against the action and not rethrown.
            LogEx.e(TAG, action, ex);
        }
    }
}
