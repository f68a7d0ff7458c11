/*
 * Turns query cursors into lists, single items or keyed maps of entity objects, and writes
 * entities back with DBHelper.insertOrReplace. Each query overload gets a cursor from DBHelper,
 * using the plain call when no arguments are given, and passes it to getList or getMap. Those two
 * copy each row into a fresh entity of the subclass's type and close the cursor. The entity type
 * is resolved once in the constructor, so a subclass must name a concrete BaseEntity subtype as
 * its generic argument.
 */
package net.fentalio.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ReflectUtils;

public abstract class BaseEntityDao<T extends BaseEntity> {
    protected final Context mContext;
    /**
     * Entity class taken from the subclass's generic argument; getList and getMap create one
     * instance of it per row through its no-argument constructor.
     */
    protected final Class<T> tClass;
    private final static String TAG = "BaseEntityDao";

    @SuppressWarnings("unchecked") //从本类继承出来的子类，必须在泛型中声明是哪个实体类作为泛型
    public BaseEntityDao(@NonNull Context context){
        mContext = context;
        tClass = ReflectUtils.getActualParameterizedType(this,BaseEntity.class);
    }
    @NonNull
    public Context getContext() {
        return mContext;
    }

    @Nullable
    protected T getItem(@NonNull Cursor cursor) {
        // All rows are read and turned into entities even though only the first is returned; an
        // empty cursor yields null.
        List<T> resultList =  getList(cursor);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    @Nullable
    protected T getItemByArgs(String sqlStatement, String...args) {
        return (args.length == 0) ? getItem(DBHelper.getCursor(sqlStatement)) : getItem(DBHelper.getCursorByArgs(sqlStatement, args));
    }

    @Nullable
    protected T getItemByArgs(int resourceId, String...args) {
        return (args.length == 0) ? getItem(DBHelper.getCursor(resourceId))
                : getItem(DBHelper.getCursorByArgs(resourceId, args));
    }

    @NonNull
    protected List<T> getList(@NonNull Cursor cursor) {
        List<T> result = new ArrayList<>();
        String[] columnNames = null;
        try {
            while (cursor.moveToNext()){
                // Column names are read once, on the first row, and reused by index for every
                // later row.
                if(columnNames == null){
                    columnNames = DBHelper.getCorrectedShortColumnNames(cursor);
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    // Every column is read with getString, so the entity keeps all values as
                    // strings.
                    values.put(columnNames[i],cursor.getString(i));
                }
                T entity = tClass.newInstance();
                entity.setValues(values);
                result.add(entity);
            }
        } catch (InstantiationException e) {
            LogEx.e(TAG,e);
        } catch (IllegalAccessException e) {
            LogEx.e(TAG,e);
        } finally {
            // Runs on every path, including an empty cursor, so callers of getList do not close
            // the cursor themselves.
            DBHelper.closeSilently(cursor);
        }
        return result;

    }

    @NonNull
    protected List<T> getList(int resourceID, Object... args) {
        // Object arguments go to DBHelper.getCursor with arguments, while the ByArgs variants pass
        // String arguments to getCursorByArgs.
        return (args.length == 0) ? getList(DBHelper.getCursor(resourceID)) : getList(DBHelper.getCursor(resourceID, args));
    }

    @NonNull
    protected List<T> getList(String sql, Object... args) {
        return (args.length == 0) ? getList(DBHelper.getCursor(sql)) : getList(DBHelper.getCursor(sql, args));
    }

    @NonNull
    protected List<T> getListByArgs(int resourceID, String... args) {
        return (args.length == 0) ? getList(DBHelper.getCursor(resourceID)) : getList(DBHelper.getCursorByArgs(resourceID, args));
    }

    @NonNull
    protected List<T> getListByArgs(String sql, String... args) {
        return (args.length == 0) ? getList(DBHelper.getCursor(sql)) : getList(DBHelper.getCursorByArgs(sql, args));
    }

    @NonNull
    protected Map<String,T> getMap(@NonNull String keyName, @NonNull Cursor cursor) {
        Map<String,T> result = new LinkedHashMap<>();
        String[] columnNames = null;
        try {
            while (cursor.moveToNext()){
                if(columnNames == null){
                    columnNames = DBHelper.getCorrectedShortColumnNames(cursor);
                }
                String key = null;
                ContentValues values = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    // The key column is matched by exact, case-sensitive name against the
                    // corrected column names. If no column matches, key stays null and the entity
                    // is stored under a null key.
                    if(keyName.equals(columnNames[i])){
                        key = cursor.getString(i);
                    }
                    values.put(columnNames[i],cursor.getString(i));
                }
                T entity = tClass.newInstance();
                entity.setValues(values);
                // A row whose key is already present replaces the earlier entity but keeps the
                // first one's position. Keys A, B, A give two entries in the order A, B, with A
                // holding the third row.
                result.put(key,entity);
            }
        } catch (InstantiationException e) {
            LogEx.e(TAG, e);
        } catch (IllegalAccessException e) {
            LogEx.e(TAG, e);
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return result;
    }

    @NonNull
    protected Map<String, T> getMap(String keyColumnName, int sqlResourceId, Object... args) {

        return (args.length == 0) ? getMap(keyColumnName, DBHelper.getCursor(sqlResourceId)) : getMap(keyColumnName, DBHelper.getCursor(sqlResourceId, args));
    }

    @NonNull
    protected Map<String, T> getMap(String keyColumnName, String sql, Object... args) {
        return (args.length == 0) ? getMap(keyColumnName, DBHelper.getCursor(sql)) : getMap(keyColumnName, DBHelper.getCursor(sql, args));
    }

    @NonNull
    protected Map<String, T> getMapByArgs(String keyColumnName, int sqlResourceId, String... args) {
        return (args.length == 0) ? getMap(keyColumnName, DBHelper.getCursor(sqlResourceId)) : getMap(keyColumnName, DBHelper.getCursorByArgs(sqlResourceId, args));
    }

    @NonNull
    protected Map<String, T> getMapByArgs(String keyColumnName, String sql, String... args) {
        return (args.length == 0) ? getMap(keyColumnName, DBHelper.getCursor(sql)) : getMap(keyColumnName, DBHelper.getCursorByArgs(sql, args));
    }

    @Nullable
    protected String save(@NonNull final String tableName,@Nullable final List<T> entityList) throws Exception {
        // A null or empty list returns at once without opening a transaction.
        if(entityList == null || entityList.size() == 0)return null;
        // All rows are written inside one DBHelper.runInTransaction call rather than one by one;
        // the method returns null in every case.
        DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void,Void>() {
            @Override
            public Void runInTransaction(Void... voids) {
                for (BaseEntity entity:entityList) {
                    DBHelper.insertOrReplace(tableName,entity.getValues());
                }
                return null;
            }
        });
        return null;
    }

    @Nullable
    protected String save(@NonNull String tableName,@NonNull T entity){
        // The single-entity save writes directly, without a transaction, and always returns null.
        DBHelper.insertOrReplace(tableName,entity.getValues());
        return null;
    }

}
