/*
 * Stores each work step's draft and its saved flag in the key-value storage inherited from
 * WorkBaseStateManager. The keys are the step ID followed by "NeedSaveData" or "IsHadSaved".
 * Drafts are read from JSON once and then served from memory. A write updates the memory cache and
 * the storage together, and writing null clears both.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import java.util.HashMap;

import net.fentalio.framework.utils.ReflectUtils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

public abstract class VehicleOrderBaseManager_MPU_Super<T  extends INeedSaveData> extends WorkBaseStateManager<T> {
    /**
     * This cache is keyed by work step ID. A missing draft is stored here as null, so the next
     * call reads from storage again.
     */
    private final HashMap<String,T> mCachedNeedSaveData = new HashMap<>();
    public VehicleOrderBaseManager_MPU_Super(String functionCode) {
        super(functionCode);
    }
    public VehicleOrderBaseManager_MPU_Super(String namespace, String functionCode) {
        super(namespace, functionCode);
    }

    protected boolean getIsHadSaved(String wrok_step_id){
        return getBoolean(wrok_step_id+"IsHadSaved",false);
    }
    public T getNeedSaveData(String wrok_step_id){
        T data = mCachedNeedSaveData.get(wrok_step_id);
        if(data==null){
            // The class to deserialize into is the subclass's actual T, found through
            // ReflectUtils.
            data = getObjectFromJson(wrok_step_id + "NeedSaveData", ReflectUtils.getActualParameterizedType(this,INeedSaveData.class));
            mCachedNeedSaveData.put(wrok_step_id,data);
        }
        return data;
    }

    protected void setIsHadSaved(String wrok_step_id){
        putBoolean(wrok_step_id + "IsHadSaved",true).commit();
    }
    /**
     * Passing null removes the draft from both the cache and the storage, so a later read gives
     * null.
     */
    public void setNeedSaveData(String wrok_step_id,T value){
        if(value ==null){
            mCachedNeedSaveData.remove(wrok_step_id);
            remove(wrok_step_id + "NeedSaveData").apply();
        } else {
            mCachedNeedSaveData.put(wrok_step_id,value);
            putObjectAsJson(wrok_step_id + "NeedSaveData", value).apply();
        }
    }
}
