/*
 * Imports JSON arrays of records into a table. Each object loses its audit fields, has its
 * IsDelete and IsEnabled flags normalized to 1 or 0, and drops keys the table has no column for,
 * then is written with insert-or-replace. The instance method builds typed entities through the
 * DAO's entity class, while the static variant works on raw ContentValues and needs no DAO.
 * Subclasses supply the table name through getTableName, which the convenience overloads use to
 * save JSON, single entities and lists.
 */
package net.fentalio.framework.db;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntityDao2<T extends BaseEntity> extends BaseEntityDao<T> {
    private final static String TAG = "BaseEntityDao2";

    public abstract String getTableName();

    public BaseEntityDao2(@NonNull Context context) {
        super(context);
    }

    protected void saveJSONArray(@NonNull final String tableName, final String json) throws JSONException, IllegalAccessException, InstantiationException {

        // When TextUtils.isEmptyOrOnlyWhiteSpace accepts the input, zero rows are logged and
        // nothing is written.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            LogEx.d(TAG, tableName,"saveJSONArray 新增行数=0 json=",json);
            return;
        }
        JSONArray jsonArray;
        // The literal "[]" becomes an empty array without parsing. Any other text must parse, or
        // JSONException is thrown before any row is saved.
        if("[]".equals(json)){
            jsonArray = new JSONArray();
        }else {
            jsonArray = new JSONArray(json);
        }

        List<String> dbColumnNameList = null;
        List<String> keysNeedToDelete = null;
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            T entity = JsonUtils.fromJSONObject(jsonObject, tClass);
            // getValues returns the entity's own map, so the removals and flag changes below also
            // alter the entity that save writes.
            ContentValues contentValues = entity.getValues();
            // These eight audit and version fields are dropped from every record, so they are not
            // written even when the table has matching columns.
            contentValues.remove("DomainID");
            contentValues.remove("LastUpdatePersonID");
            contentValues.remove("LastUpdateAccountID");
            contentValues.remove("LastUpdateDateTime");
            contentValues.remove("CreatePersonID");
            contentValues.remove("CreateAccountID");
            contentValues.remove("CreateDateTime");
            contentValues.remove("RVersion");
            final String isDeleteColumnName = "IsDelete";
            final String isDelete = entity.getValueNoNull(isDeleteColumnName);
            final String isDeleteStringTrue = "true";
            final String isDeleteStringTrue2 = "1";
            final String isDeleteStringFalse2 = "0";
            // "true" in any case or "1" becomes "1"; anything else, including a missing value,
            // becomes "0". IsDelete is therefore always set before the column check.
            String newIsDelete = isDeleteStringTrue.equalsIgnoreCase(isDelete)||isDeleteStringTrue2.equalsIgnoreCase(isDelete) ? isDeleteStringTrue2 : isDeleteStringFalse2;
            entity.setValue(isDeleteColumnName, newIsDelete);
            //再次提醒：对于包含IsEnabled的表，不要跳过IsEnabled=0也就是停用的记录，因为对于某些表，这里的IsEnabled=0，有可能表示的是遗弃掉，永远不用.
            final String isEnableColumnName = "IsEnabled";
            final String isEnabledStringFalse = "false";
            final String isEnabledStringFalse2 = "0";
            final String isEnabledStringTrue2 = "1";
            final String isEnabled = entity.getValue(isEnableColumnName);
            // IsEnabled is rewritten only when it is present and not blank. "false" or "0" in any
            // case becomes "0", and any other text, for example "yes", becomes "1".
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isEnabled)) {
                String newIsEnabled = !isEnabledStringFalse.equalsIgnoreCase(isEnabled) && !isEnabledStringFalse2.equalsIgnoreCase(isEnabled) ? isEnabledStringTrue2 : isEnabledStringFalse2;
                entity.setValue(isEnableColumnName, newIsEnabled);
                //这里仅仅是修改和校正有效性而已，不做跳过的动作
            }
            // The table's columns are fetched once, and only the first object's keys are compared
            // with them. The resulting list of unknown keys is then removed from every object,
            // including later ones.
            if(dbColumnNameList == null) {
                dbColumnNameList = DBHelper.getColumnNameList(tableName);
                Set<String> jsonEntityColumnSet = contentValues.keySet();
                for (String jsonColumnName : jsonEntityColumnSet) {
                    if (!dbColumnNameList.contains(jsonColumnName)) {
                        if (keysNeedToDelete == null) keysNeedToDelete = new ArrayList<>();
                        keysNeedToDelete.add(jsonColumnName);
                    }
                }
            }
            if(keysNeedToDelete != null && keysNeedToDelete.size() > 0){
                for (String key:keysNeedToDelete) {
                    contentValues.remove(key);
                }
            }
            // Each row is saved on its own through save(tableName, entity), with no enclosing
            // transaction here.
            save(tableName,entity);

        }
        // The logged count is the number of objects in the array.
        LogEx.d(TAG, tableName,"saveJSONArray 新增行数=", jsonArray.length());
    }
    public void saveJSONArray(String json) throws JSONException, IllegalAccessException, InstantiationException {
        saveJSONArray(getTableName(),json);
    }

    public static void saveJSONArray(@NonNull final String tableName, final JSONArray jsonArray) throws JSONException, IllegalAccessException, InstantiationException {

        // Only a null array is rejected; an empty one runs no iterations and logs zero.
        if(jsonArray == null) {
            LogEx.d(TAG, tableName,"saveJSONArray2 新增行数=0 json=",null);
            return;
        }

        List<String> dbColumnNameList = null;
        List<String> keysNeedToDelete = null;
        for (int i = 0; i < jsonArray.length(); i++) {

            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Raw ContentValues are built from the object, so no entity class or DAO instance is
            // needed.
            final ContentValues contentValues = JsonUtils.fromJSONObject(jsonObject);
                contentValues.remove("DomainID");
                contentValues.remove("LastUpdatePersonID");
                contentValues.remove("LastUpdateAccountID");
                contentValues.remove("LastUpdateDateTime");
                contentValues.remove("CreatePersonID");
                contentValues.remove("CreateAccountID");
                contentValues.remove("CreateDateTime");
                contentValues.remove("RVersion");
            final String isDeleteColumnName = "IsDelete";
            // getAsString may return null here, which equalsIgnoreCase treats as a mismatch, so a
            // missing IsDelete is written as "0".
            final String isDelete = contentValues.getAsString(isDeleteColumnName);
            final String isDeleteStringTrue = "true";
            final String isDeleteStringTrue2 = "1";
            final String isDeleteStringFalse2 = "0";
            String newIsDelete = isDeleteStringTrue.equalsIgnoreCase(isDelete)||isDeleteStringTrue2.equalsIgnoreCase(isDelete) ? isDeleteStringTrue2 : isDeleteStringFalse2;
            contentValues.put(isDeleteColumnName, newIsDelete);
            //再次提醒：对于包含IsEnabled的表，不要跳过IsEnabled=0也就是停用的记录，因为对于某些表，这里的IsEnabled=0，有可能表示的是遗弃掉，永远不用.
            final String isEnableColumnName = "IsEnabled";
            final String isEnabledStringFalse = "false";
            final String isEnabledStringFalse2 = "0";
            final String isEnabledStringTrue2 = "1";
            final String isEnabled = contentValues.getAsString(isEnableColumnName);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isEnabled)) {
                String newIsEnabled = !isEnabledStringFalse.equalsIgnoreCase(isEnabled) && !isEnabledStringFalse2.equalsIgnoreCase(isEnabled) ? isEnabledStringTrue2 : isEnabledStringFalse2;
                contentValues.put(isEnableColumnName, newIsEnabled);
                //这里仅仅是修改和校正有效性而已，不做跳过的动作
            }
            // Uses the same check as the instance method, comparing only the first object's keys
            // with the table columns.
            if(dbColumnNameList == null) {
                dbColumnNameList = DBHelper.getColumnNameList(tableName);
                final Set<String> jsonEntityColumnSet = contentValues.keySet();
                for (final String jsonColumnName : jsonEntityColumnSet) {
                    if (!dbColumnNameList.contains(jsonColumnName)) {
                        if (keysNeedToDelete == null) keysNeedToDelete = new ArrayList<>();
                        keysNeedToDelete.add(jsonColumnName);
                    }
                }
            }
            if(keysNeedToDelete != null && keysNeedToDelete.size() > 0){
                for (String key:keysNeedToDelete) {
                    contentValues.remove(key);
                }
            }
            // Inserts directly through DBHelper, without a transaction.
            DBHelper.insertOrReplace(tableName, contentValues);
        }
        LogEx.d(TAG, tableName,"saveJSONArray2 新增行数=", jsonArray.length());
    }

    /**
     * Both overloads pass getTableName() to the base save; only the list form runs in a
     * transaction.
     */
    public String save(@NonNull T entity) {
        return super.save(getTableName(), entity);
    }
    public String save(@Nullable List<T> entityList) throws Exception {
        return super.save(getTableName(), entityList);
    }
}
