/*
 * Adds one typed object, stored as JSON under the key NeedSaveData in the template's BaseState
 * storage and held in an in-memory cache. The object's class is resolved by reflection from the
 * subclass's type argument. setNeedSaveData updates the cache and storage together, and clear
 * drops the cache so the next read goes back to storage.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.ReflectUtils;

public abstract class WorkBaseStateManager_NeedSaveData<TNeedSaveData extends INeedSaveData> extends WorkBaseStateManager {
    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private TNeedSaveData mCachedNeedSaveData;
    @Nullable
    private final Class<TNeedSaveData> tNeedSaveDataClass;
    private static final String SP_KEY_NEED_SAVE_DATA = "NeedSaveData";
    public WorkBaseStateManager_NeedSaveData(String workTemplateId, String tag) {
        super(workTemplateId, tag);
        tNeedSaveDataClass = ReflectUtils.getActualParameterizedType(this, INeedSaveData.class);
    }
    @Nullable
    public TNeedSaveData getNeedSaveData() {
        if(mCachedNeedSaveData != null)
            return mCachedNeedSaveData;
        // If the type argument could not be resolved there is no class to parse into, so null is
        // returned. When nothing is stored, the cache stays null and every call reads storage
        // again.
        if(tNeedSaveDataClass == null) return null;
        return mCachedNeedSaveData = getObjectFromJson(SP_KEY_NEED_SAVE_DATA, tNeedSaveDataClass);
    }
    public void setNeedSaveData(@Nullable TNeedSaveData needSaveData) {
        if(needSaveData == null){
            mCachedNeedSaveData = null;
            remove(SP_KEY_NEED_SAVE_DATA).apply();
        }else {
            mCachedNeedSaveData = needSaveData;
            putObjectAsJson(SP_KEY_NEED_SAVE_DATA, needSaveData).apply();
        }
    }

    @Override
    public boolean clear() {
        mCachedNeedSaveData = null;
        return super.clear();
    }
}
