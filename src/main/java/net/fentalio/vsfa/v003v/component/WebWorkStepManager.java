/*
 * State manager for web work steps: it reads the WebWorkStepNeedSaveData the fragment hands over
 * and, for the step identified in the argument bundle, check returns the page's stored error list
 * while save writes the page's table JSON into the local database. saveAndUploadH5TableData does
 * that writing: each row of each named table is inserted or replaced and then queued for upload
 * under the visit record ID and the row's TID.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebWorkStepManager extends WorkBaseStateManager<WebWorkStepNeedSaveData> {

    public WebWorkStepManager() {
        super("WebWorkStep");
    }

    public WebWorkStepManager(String workStepTitleMoudle) {
        super(workStepTitleMoudle, "WebWorkStep");
    }


    /**
     * Example: {"T1":[{"TID":"a","IsDelete":"0"},{"tid":"b","IsDelete":"1","x":"2"}],"T2":[]}
     * skips T2 with a warning, writes two rows into T1, queues uploads for TIDs a and b, and logs
     * insertedCount=2.
     */
    public static void saveAndUploadH5TableData(String logTagPre, String visitRecordID, String json) throws Exception {
        String logTag = logTagPre + "|saveAndUploadH5TableData";
        try {
            // Malformed JSON throws JSONException here, which the catch below logs and rethrows.
            JSONObject allJsonObject = new JSONObject(json);
            JSONArray tableNames = allJsonObject.names();
            // An empty object such as {} writes nothing and returns normally, so save still
            // reports success.
            if (tableNames == null || tableNames.length() <= 0) {
                LogEx.w(logTag, "要保存的JSON不为空,但是无法正常获取对应的键列表!!", json);
                return;
            }
            // One ContentValues is reused for every row and cleared at the start of each row, so a
            // skipped row never carries values from the one before.
            ContentValues contentValues = new ContentValues();
            int insertedCount = 0;
            for (int i = 0; i < tableNames.length(); i++) {
                String tableName = tableNames.optString(i);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(tableName)) {
                    LogEx.w(logTag, "tableName居然为空!!=", tableName, "i=", i);
                    continue;
                }
                JSONArray rows = allJsonObject.optJSONArray(tableName);
                // Tables whose value is missing, not an array, or empty are skipped with a warning
                // rather than treated as errors.
                if (rows == null || rows.length() == 0) {
                    LogEx.w(logTag, "tableName对应的rows为空", tableName, "i=", i, rows);
                    continue;
                }
                for (int r = 0; r < rows.length(); r++) {
                    contentValues.clear();
                    JSONObject row = rows.optJSONObject(r);
                    if (row == null) {
                        LogEx.w(logTag, "tableName的某一行Row数据居然为空!!", tableName, "i=", i, "r=", r, "rows=", rows);
                        continue;
                    }
                    JSONArray rowFieldNames = row.names();
                    if (rowFieldNames == null || rowFieldNames.length() == 0) {
                        LogEx.w(logTag, "tableName对应的row的字段列表为空", tableName, "i=", i, "r=", r, row);
                        continue;
                    }
                    boolean hasTID = false, hasIsDelete = false;
                    String tidVal = null;
                    for (int f = 0; f < rowFieldNames.length(); f++) {
                        String rowFieldName = rowFieldNames.optString(f);
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(rowFieldName)) {
                            LogEx.w(logTag, "tableName对应的rowFieldName居然为空!!", tableName, "i=", i, "r=", r, "f=", f, rowFieldNames, rowFieldName, row);
                            continue;
                        }
                        // optString turns non-string values into text, so a number 1 is stored as
                        // "1".
                        String rowFieldVal = row.optString(rowFieldName);
                        // Names match case-insensitively and the first non-blank value wins; a
                        // blank TID or IsDelete does not count, while the field is still stored
                        // under its own spelling.
                        if (!hasTID && "TID".equalsIgnoreCase(rowFieldName) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(rowFieldVal)) {
                            hasTID = true;
                            tidVal = rowFieldVal;
                        } else if (!hasIsDelete && "IsDelete".equalsIgnoreCase(rowFieldName) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(rowFieldVal)) {
                            hasIsDelete = true;
                        }
                        contentValues.put(rowFieldName, rowFieldVal);
                    }
                    // A row without TID or IsDelete aborts the whole call; rows written earlier in
                    // this call are not rolled back here.
                    if (!hasTID) {
                        throw new NoSuchFieldException(tableName + "表必须具有TID字段!");
                    }
                    if (!hasIsDelete) {
                        throw new NoSuchFieldException(tableName + "表必须具有IsDelete字段!");
                    }
                    if (contentValues.size() > 0) {
                        LogEx.i(logTag, visitRecordID, "要保存的表名=", tableName, "contentValues=", contentValues);
                        // The row is written before its upload is queued, keyed by visit record,
                        // table name and TID.
                        DBHelper.insertOrReplace(tableName, contentValues);
                        SyncTaskManager.createUploadData(visitRecordID, tableName, tidVal);
                        insertedCount++;
                    }
                }
            }
            LogEx.d(logTag, "要保存的JSON表数量=", tableNames.length(), "insertedCount=", insertedCount);
        } catch (Exception ex) {
            LogEx.e(logTag, ex, json);
            throw ex;
        }
    }

    /**
     * Returns null when no data was handed over or the page set no errors for this step; otherwise
     * the list the page passed to setErrorListJson.
     */
    @Nullable
    @Override
    public List<String> check(Context context, Bundle argsBundle) {
        WebWorkStepNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) {
            return null;
        }
        return needSaveData.getErrorList(getWorkStepUniqueID(argsBundle));
    }

    /**
     * Returns false when there is no data or the step's JSON is blank, true once the JSON has been
     * written; parsing and missing-field errors propagate as exceptions.
     */
    @Override
    public Boolean save(Context context, Bundle argsBundle) throws Exception {
        WebWorkStepNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) {
            return false;
        }
        String json = needSaveData.getWorkStepIdAndNeedSaveAndUploadTableDataJsonMap().get(getWorkStepUniqueID(argsBundle));
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return false;
        }
        WebWorkStepManager.saveAndUploadH5TableData(getWorkStepTitle(argsBundle), getVisitRecordID(argsBundle), json);
        return true;
    }
}
