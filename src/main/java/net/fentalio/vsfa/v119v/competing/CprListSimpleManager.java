/*
 * Holds the state of a CPR list step in a store named CprListSimpleData, set up by the base state
 * manager with the given prefix. Per-step data goes under keys built from the work step unique ID
 * plus the suffixes ".ErrorList", ".Data" and ".PhotoData", and the three setters for those keys
 * commit at once. The adapter-facing methods store photos and input under keys supplied by the
 * caller without committing, and commitNow writes them out. The IsCollect flag uses a fixed key,
 * and it decides whether check reports the stored errors.
 */
package net.fentalio.vsfa.v119v.competing;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public abstract class CprListSimpleManager extends WorkBaseStateManager implements CprListSimpleAdapter.IStateManager {

    public static final String CPR_DATA_NAME = "CprListSimpleData";

    public CprListSimpleManager(String uniquePrefix){
        super(uniquePrefix,CPR_DATA_NAME);
    }

    public List<String> getErrorList(String workStepUniqueID) {
        return getStringList(workStepUniqueID + ".ErrorList");
    }

    /**
     * Committed at once, so check sees the result of the last save without a separate commit.
     */
    public void setErrorList(String workStepUniqueID, List<String> errorList) {
        putStringList(workStepUniqueID + ".ErrorList", errorList).commit();
    }

    public void setDataList(String workStepUniqueID, List<MS141_WorkCPRCollectEntity> dataList) {
        // The MS141 entities are stored as a JSON list and read back by getDataList with the same
        // key.
        putEntityListAsJson(workStepUniqueID+".Data", dataList).commit();
    }

    public List<MS141_WorkCPRCollectEntity> getDataList(String workStepUniqueID) {
        return getEntityListFromJson(workStepUniqueID+".Data" ,MS141_WorkCPRCollectEntity.class);
    }

    public void setPhotoDataList(String workStepUniqueID, List<TS52_WorkCPRCollectPhotoEntity> dataList) {
        putEntityListAsJson(workStepUniqueID+".PhotoData", dataList).commit();
    }

    public List<TS52_WorkCPRCollectPhotoEntity> getPhotoDataList(String workStepUniqueID) {
        return getEntityListFromJson(workStepUniqueID+".PhotoData" ,TS52_WorkCPRCollectPhotoEntity.class);
    }

    public boolean getIsCollect() {
        // Defaults to false, so a step whose radio group was never touched reports no errors from
        // check.
        return getBoolean("IsCollect", false);
    }

    public void setIsCollect(boolean isCollect) {
        // Not committed here. The value reaches storage with the next commit, such as the one in
        // setErrorList or commitNow.
        putBoolean("IsCollect", isCollect);
    }

    @Override
    public List<PhotoPanelEntity> getHadTakedPhotos(String key) {
        return getEntityListFromJson(key,PhotoPanelEntity.class);
    }

    @Override
    public void putHadTakedPhotos(String key, List<PhotoPanelEntity> dataList) {
        // Written without a commit, like putHadInputDataStringList, and left for commitNow.
        putEntityListAsJson(key, dataList);
    }

    @Override
    public List<String> getHadInputDataStringList(String key) {
        return getStringList(key);
    }

    @Override
    public void putHadInputDataStringList(String key, List<String> stringList) {
        putStringList(key,stringList);
    }

    @Override
    public List<String> check(Context context, Bundle workStepSettingEntityInfo) {
        // Returns null when collection is switched off, so a step marked as not collected passes
        // whatever its stored errors are. When it is on, the list last stored by setErrorList is
        // returned for the step ID derived from the settings bundle.
        return getIsCollect()?getErrorList(getWorkStepUniqueID(workStepSettingEntityInfo)):null;
    }

    @Override
    public void commitNow() {
        commit();
    }
}
