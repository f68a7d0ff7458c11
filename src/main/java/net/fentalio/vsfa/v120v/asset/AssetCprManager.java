/*
 * Keeps CPR collection state per asset by joining the work step key with the asset TID from the
 * arguments. It also stores and restores a string-to-string score map as JSON under
 * "<key>.score.map".
 */
package net.fentalio.vsfa.v120v.asset;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;

public class AssetCprManager extends CprSetManager {
    /**
     * Arguments key that carries the asset TID used in getWorkStepUniqueID.
     */
    public static final String EXTRA_KEY_ASSET_ID = "资产cpr采集对应的ID";
    public AssetCprManager(String flag) {
        super(flag);
    }
    @Override
    public String getWorkStepUniqueID(Bundle arguments) {
        MS139_WorkStepEntity workStep = JsonUtils.fromJson(arguments.getString("MS139_WorkStepEntity JSON Entity"), MS139_WorkStepEntity.class);
        String assetTID = arguments.getString(EXTRA_KEY_ASSET_ID);
        return String.valueOf(workStep.getWorkStepKey()) + assetTID;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> scoreRestore(String key){
        // Reads back the map that scoreStore wrote under the same key.
        return (Map<String, String>) this.getObjectFromJson(key + ".score.map", new TypeToken<HashMap<String, String>>(){}.getType());
    }

    public void scoreStore(String key, Map<String, String> scoreMap){
        // A null or empty map is not stored, so any map stored earlier under this key stays in
        // place.
        if(scoreMap == null || scoreMap.size() == 0){
            return;
        }
        putObjectAsJson(key + ".score.map", scoreMap);
        commit();
    }

}
