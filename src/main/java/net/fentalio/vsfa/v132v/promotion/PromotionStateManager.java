/*
 * Stores, per work step, the map from promotion TID to saved entry as JSON through
 * WorkBaseStateManager under the name "Promotion.v132". Reads go through an in-memory cache filled
 * from JSON on first access, and putAndSave updates that cache and the storage together before
 * committing.
 */
package net.fentalio.vsfa.v132v.promotion;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

class PromotionStateManager extends WorkBaseStateManager
{
    public PromotionStateManager()
    {
        super("Promotion.v132");
    }

    public PromotionStateManager(String moduleEnabled)
    {
        super(moduleEnabled, "Promotion.v132");
    }

    /**
     * Keyed by work step id. A returned map is the same object later calls get, so edits to it are
     * visible at once but are written to storage only through putAndSave.
     */
    private final Map<String, HashMap<String, PromotionNeedSaveDataModel>> mWorkStepIdAndObjectCache = new HashMap<>();
    @NonNull
    public  HashMap<String, PromotionNeedSaveDataModel> getMs531IdAndSaveDataModelMap(String workStepId)
    {
        HashMap<String, PromotionNeedSaveDataModel> cached = mWorkStepIdAndObjectCache.get(workStepId);
        if(cached !=null)
        {
            return cached;
        }

        cached = getObjectFromJson(workStepId, new TypeToken<HashMap<String, PromotionNeedSaveDataModel>>(){}.getType());
        // With nothing stored, an empty map is cached, so later calls return that same instance.
        if(cached == null) cached = new HashMap<>();
        mWorkStepIdAndObjectCache.put(workStepId, cached);
        return cached;
    }

    public void putAndSave(String workStepId,  HashMap<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelMap)
    {
        mWorkStepIdAndObjectCache.put(workStepId, ms531IdAndSaveDataModelMap);
        // The JSON is written before commit, so the commit covers this step's data.
        putObjectAsJson(workStepId, ms531IdAndSaveDataModelMap);
        commit();
    }

}
