/*
 * Stores typed values in one SharedPreferences file per instance and manages groups of such files.
 * Each file name is fileNameKey prefixed by the string getMultiDirName builds from optional
 * directory names, so files sharing names can be listed or cleared together. All put methods stage
 * changes on a single Editor shared by the instance, and nothing is written until apply, commit or
 * clear is called. Objects, lists and locations are stored as JSON strings. Most put methods
 * remove the key instead of storing null or an empty collection.
 */
package net.fentalio.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * Suppresses the lint warning for the editor created in the constructor, which stays open for the
 * object's lifetime instead of being committed where it was made.
 */
@SuppressLint("CommitPrefEdits")
public class BaseState {
    protected final SharedPreferences mPreferences;
    protected final SharedPreferences.Editor mEditor;
    protected final Context mContext;

    public BaseState(String newDirName_or_Nullable, String fileNameKey){
        this(BaseApplication.getInstance(), newDirName_or_Nullable, fileNameKey);
    }
    public BaseState(String[] newDirNames_or_Nullable, String fileNameKey){
        this(BaseApplication.getInstance(), newDirNames_or_Nullable, fileNameKey);
    }
    /**
     * A single directory name is wrapped in a one-element array, so it gets the same prefix as a
     * one-element list.
     */
    public BaseState(Context context, String newDirName_or_Nullable, String fileNameKey){
        this(context, new String[]{newDirName_or_Nullable}, fileNameKey);
    }
    /**
     * Without directory names, the file name is fileNameKey alone.
     */
    public BaseState(String fileNameKey){
        this((String[]) null, fileNameKey);
    }
    public BaseState(Context context, String fileNameKey){
        this(context, (String[]) null, fileNameKey);
    }

    public BaseState(Context context, String[] newDirNames_or_Nullable, String fileNameKey){
        mContext = context;
        // Example: directory "user" and key "cache" open the preferences file "_D_user_N_cache".
        mPreferences = context.getSharedPreferences(getMultiDirName(newDirNames_or_Nullable) + fileNameKey, Context.MODE_PRIVATE);
        // One editor is shared by every put method, so changes from several calls are batched
        // until apply, commit or clear.
        mEditor = mPreferences.edit();
    }

    @SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression"})
    public static String getMultiDirName(String... newDirNames_or_Nullable){
        if(newDirNames_or_Nullable == null || newDirNames_or_Nullable.length == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(newDirNames_or_Nullable[0])){
            return "";
        }

        String dirNamesString = null;
        if (newDirNames_or_Nullable.length == 1) {
            dirNamesString = newDirNames_or_Nullable[0];
        }
        else {
            StringBuilder sb = new StringBuilder();
            for (String dirName : newDirNames_or_Nullable) {
                if (sb.length() > 0) {
                    sb.append("_N_");
                }
                sb.append(dirName);
            }
            dirNamesString = sb.toString();
        }
        // The trailing "_N_" ends the prefix, so a prefix match for {"a"} accepts "_D_a_N_x" but
        // not "_D_ab_N_x".
        return "_D_" + dirNamesString + "_N_";
    }

    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static void clearStateDir(Context context, String[] newDirNames_or_Nullable, String fileNameKey) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(fileNameKey)){
            return;
        }

        String multiDirName = getMultiDirName(newDirNames_or_Nullable);
        String fileName = multiDirName + fileNameKey;
        if(TextUtils.isEmptyOrOnlyWhiteSpace(fileName)){
            return;
        }
        // Path of the backing XML file under the app's data directory, where SharedPreferences
        // keeps it.
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs" + File.separatorChar + fileName + ".xml");
        // Clearing through SharedPreferences before deleting also empties the in-memory instance
        // Android keeps for this name. Deleting the file alone would leave that instance holding
        // the old values.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().commit();
        FileUtils.deleteQuietly(file);
    }
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static void clearStateDir(Context context, String... newDirNames_or_Nullable){
        if(newDirNames_or_Nullable == null
                || newDirNames_or_Nullable.length ==0
                || TextUtils.isEmptyOrOnlyWhiteSpace(newDirNames_or_Nullable[0])){
            throw new RuntimeException("禁止清空整个shared_prefs目录");//防止误删除整个目录
        }else{
            File[] files = listStateDirFiles(context, newDirNames_or_Nullable);
            if(files != null && files.length > 0){
                for (File file : files) {
                    int oldSize = 0;
                    // Only .xml files are opened as preferences, using the file name without the
                    // extension as the preferences name.
                    if(".xml".equals(FileUtils.getExtension(file))) {
                        SharedPreferences preferences = context.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_PRIVATE);
                        oldSize = preferences.getAll().size();
                        preferences.edit().clear().commit();
                    }else{
                        LogEx.w("clearStateDir NO .xml FileName", file);
                    }
                    // When the delete fails, the file is renamed with a ".yebak" suffix so it no
                    // longer carries its preferences name.
                    if(!FileUtils.deleteQuietly(file)){
                        LogEx.w("clearStateDir", file);
                        File file2 = new File(file.getAbsolutePath()+".yebak");
                        if(file.renameTo(file2)){
                            LogEx.w("clearStateDir.renameTo succeeded!!", file2);
                        }else{
                            LogEx.w("clearStateDir.renameTo failed", file2);
                        }
                    }
                    // Re-reads the preferences after deletion and, if values are still there,
                    // clears and deletes once more. For a file without ".xml", the name is used as
                    // it is.
                    SharedPreferences preferences = context.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_PRIVATE);
                    int newSize = preferences.getAll().size();
                    if(newSize > 0){
                        LogEx.e("clearStateDir", "先clear然后delete后还是能read到内容!", file, "preSize", oldSize, "nowSize", newSize);
                        preferences.edit().clear().commit();
                        FileUtils.deleteQuietly(file);
                    }
                }
            }
        }
    }

    public static String[] listStateDirFileNames(Context context, String... newDirNames_or_Nullable){
        // Returns names with the prefix and ".xml" removed, or null when nothing matches. Example:
        // under {"a"}, "_D_a_N_cache.xml" gives "cache" and "_D_a_N_b_N_x.xml" gives "b_N_x".
        File[] files = listStateDirFiles(context, newDirNames_or_Nullable);
        if(files == null || files.length == 0){
            return null;
        }else{
            String multiDirName = getMultiDirName(newDirNames_or_Nullable);
            ArrayList<String> arrayList = new ArrayList<>(files.length);
            for (File file : files) {
                arrayList.add(file.getName().replace(multiDirName, "").replace(".xml",""));
            }
            return arrayList.toArray(new String[files.length]);
        }
    }
    private static File[] listStateDirFiles(Context context, final String... newDirNames_or_Nullable){
        // listFiles returns null when the directory does not exist, and callers treat that as no
        // files.
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if(newDirNames_or_Nullable == null
                || newDirNames_or_Nullable.length ==0
                || TextUtils.isEmptyOrOnlyWhiteSpace(newDirNames_or_Nullable[0])) {
            // With no names, every file in shared_prefs is returned unfiltered.
            return file.listFiles();
        }else {
            return file.listFiles(new FileFilter() {
                // Computed once when the filter is created, then compared with each file name.
                final String newDirName = getMultiDirName(newDirNames_or_Nullable);
                @Override
                public boolean accept(File pathname) {
                    return pathname != null && pathname.getName().startsWith(newDirName);
                }
            });
        }
    }

    protected final SharedPreferences.Editor putLocation(String key, LocationEx val){
        // A null location removes the key. Otherwise it is stored as JSON that getLocation parses
        // back.
        return val == null ? this.remove(key) : mEditor.putString(key, LocationUtils.getLocationJson(val));
    }
    @Nullable
    protected final LocationEx getLocation(String key){
        return LocationUtils.createFromJson(mPreferences.getString(key, null));
    }

    protected final boolean getBoolean(String key, boolean val){
        return mPreferences.getBoolean(key, val);
    }
    protected final SharedPreferences.Editor putBoolean(String key, boolean val){
        return mEditor.putBoolean(key, val);
    }

    protected final int getInt(String key, int val)
    {
        return mPreferences.getInt(key, val);
    }
    protected final SharedPreferences.Editor putInt(String key, int val)
    {
        return mEditor.putInt(key, val);
    }

    protected final SharedPreferences.Editor putLong(String key, Long val)
    {
        // A null value removes the key, so getLong then returns the default it is given.
        if (val == null){ return this.remove(key);}
        return mEditor.putLong(key, val);
    }
    protected final long getLong(String key, long val)
    {
        return mPreferences.getLong(key, val);
    }

    protected final float getFloat(String key, float val) {
        return mPreferences.getFloat(key, val);
    }
    protected final SharedPreferences.Editor putFloat(String key, float val) {
        return mEditor.putFloat(key, val);
    }

    @Nullable
    protected final String getString(String key, String defValue){
        return mPreferences.getString(key, defValue);
    }
    protected final SharedPreferences.Editor putString(String key, String val){
        return mEditor.putString(key, val);
    }

    @Nullable
    protected final Set<String> getStringSet(String key, @Nullable @SuppressWarnings("SameParameterValue") Set<String> defValues){
        return mPreferences.getStringSet(key, defValues);
    }
    protected final SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values){
        // A null or empty set removes the key, so an empty set reads back as the default value
        // rather than as an empty set.
        return values == null || values.size() == 0 ? this.remove(key) : mEditor.putStringSet(key, values);
    }
    @Nullable
    protected final List<String> getStringList(@NonNull String key) {
        // Returns null when the key is missing, blank or not parseable as a string list. Parse
        // errors are logged, not thrown.
        try {
            String json = mPreferences.getString(key, null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                return null;
            }
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            LogEx.e("getStringList", e);
            return null;
        }
    }
    @SuppressWarnings("unused")
    @NonNull
    protected final List<String> getStringList(@NonNull String key, @NonNull List<String> defaultValue) {
        try {
            String json = mPreferences.getString(key, null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                return defaultValue;
            }
            // The default is also handed to JsonUtils, besides being returned when the stored
            // value is blank or parsing throws.
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType(), defaultValue);
        } catch (Exception e) {
            LogEx.e("getStringList", e);
            return defaultValue;
        }
    }
    protected final SharedPreferences.Editor putStringList(String key, List<String> values){
        // A null or empty list removes the key, so getStringList then returns null for it.
        return values == null || values.size() == 0 ? this.remove(key) : mEditor.putString(key, JsonUtils.toJson(values));
    }

    @Nullable
    protected final <T> T getObjectFromJson(String key, Class<T> classOfT) {
        try {
            String json = mPreferences.getString(key, null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                return null;
            }
            return JsonUtils.fromJson(json, classOfT);
        } catch (Exception e) {
            LogEx.e("getEntityFromJson", e);
            return null;
        }
    }
    @Nullable
    protected final <T> T getObjectFromJson(String key, Type typeOfT) {
        try {
            String json = mPreferences.getString(key, null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                return null;
            }
            return JsonUtils.fromJson(json, typeOfT);
        } catch (Exception e) {
            LogEx.e("getEntityFromJson", e);
            return null;
        }
    }
    protected final SharedPreferences.Editor putObjectAsJson(String key, Object values){
        return values == null ? this.remove(key) : mEditor.putString(key, JsonUtils.toJson(values));
    }

    @Nullable
    protected final <BaseEntityChild extends BaseEntity> List<BaseEntityChild> getEntityListFromJson(String key, Class<BaseEntityChild> classOfT){
        try {
            String json = mPreferences.getString(key, null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                return null;
            }
            //先解析为 BaseEntity 列表, 再通过 values 复制到目标类型的实例中
            List<BaseEntity> baseEntityList = JsonUtils.fromJson(json, new TypeToken<ArrayList<BaseEntity>>(){}.getType());
            // An empty stored list gives null, not an empty list.
            if(baseEntityList == null || baseEntityList.size()==0){
                return null;
            }else{
                List<BaseEntityChild> list = new ArrayList<>(baseEntityList.size());
                BaseEntityChild baseEntityChild;
                for(BaseEntity baseEntity : baseEntityList){
                    // Class.newInstance needs an accessible no-argument constructor. If it fails,
                    // the exception is caught below and the whole result is null.
                    baseEntityChild = classOfT.newInstance();
                    baseEntityChild.setValues(baseEntity.getValues());
                    list.add(baseEntityChild);
                }
                return list;
            }
        } catch (Exception e) {
            LogEx.e("getEntityFromJson", e);
            return null;
        }
    }
    protected final <BaseEntityChild extends BaseEntity> SharedPreferences.Editor putEntityListAsJson(String key, List<BaseEntityChild> values){
        // Stored through putObjectAsJson, so getEntityListFromJson can read it back given the
        // element class.
        return values == null || values.size() == 0 ? this.remove(key) : this.putObjectAsJson(key, values);
    }

    protected final SharedPreferences.Editor remove(String key){
        return mEditor.remove(key);
    }
    /** 清空全部内容并提交
     */
    public boolean clear(){
        // Also drops changes staged but not yet written, then writes synchronously and returns
        // commit's result.
        mEditor.clear();
        return commit();
    }

    public void apply() {
        // Writes in the background and gives no result, while commit writes synchronously and
        // returns whether it succeeded.
        mEditor.apply();
    }

    public boolean commit() {
        return mEditor.commit();
    }

    public final int size(){
        // Counts stored entries only. Changes still staged on the editor are not counted until
        // apply or commit.
        return mPreferences.getAll() == null ? 0 : mPreferences.getAll().size();
    }
}
