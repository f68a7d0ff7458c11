/*
 * Holds one CPR capture step's working data in the "CprData" preference store and turns it into
 * database rows when the step is saved. Each value is keyed by a step unique ID plus a suffix:
 * setDataList, setScoreDataList, setPhotoDataList and setReviewDataList write ".Data",
 * ".ScoreData", ".PhotoData" and ".LastData". save reads those keys back using the ID returned by
 * getWorkStepUniqueID(bundle). It writes MS141 first and stops if that data is absent; otherwise
 * it goes on to optional scores, photos and last-collection rows, queueing each batch for upload.
 * Errors prepared by the input screen are stored with setErrorList and simply returned by check.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

/**
 * CPR采集 操作步骤数据缓存管理器
 * 工作步骤状态数据缓存工具类,主要用于处理在两次工作步骤之间切换时产生的各种临时数据
 */
public class CprManager extends WorkBaseStateManager {
    /**
     * Second constructor argument for the base class, shared by every CprManager instance.
     */
    public static final String CPR_DATA_NAME = "CprData";

    public CprManager(String workStepId) {
        super(workStepId, CprManager.CPR_DATA_NAME);
    }

    /**
     * 检查数据错误，可以告知客户
     * */
    @Override
    public List<String> check(Context context,Bundle bundle) {
        // No validation happens here. check returns the list that the input screen saved with
        // setErrorList under the same ".ErrorList" suffix.
        String worksteUnid = getWorkStepUniqueID(bundle);
        String errorListKey = worksteUnid + ".ErrorList"; //上个界面(填写界面)设置的错误信息列表KEY
        return this.getStringList(errorListKey);
    }

    @Override
    public void clear(Context context) {
        this.clear();
    }

    /**
     * @param key 上一个界面设置的CPR采集MS141_WorkCPRCollectEntity数据列表主KEY(用于本界面取数据时定位数据)
     *            <br>【注意】如果KEY为空或不对，将会导致此界面不显示任何数据
     */
    public List<MS141_WorkCPRCollectEntity> getCprCollectEntity(String key) {
        // Reads the key written by setDataList. save reads the same key built from the step unique
        // ID, so the caller's key must equal that ID for the two to match.
        return getEntityListFromJson(key + ".Data", MS141_WorkCPRCollectEntity.class);
    }

    /**
     * @param key 上一个界面设置的TS52照片列表主KEY(用于本界面取数据时定位数据)
     *            <br>【注意】如果KEY为空或不对，将会导致此界面不显示任何数据
     */
    public List<TS52_WorkCPRCollectPhotoEntity> getCprCollectEntityPhoto(String key) {
        return getEntityListFromJson(key + ".PhotoData", TS52_WorkCPRCollectPhotoEntity.class);
    }

    public int getCprModelKeyStatu(String cprModelKey, String stepKey) {
        // The key is cprModelKey + "with" + stepKey, as in setCprModelKeyStatu; for example, "M1"
        // and "S2" give "M1withS2". A pair that was never stored returns -1.
        return mPreferences.getInt(cprModelKey + "with" + stepKey, -1);
    }

    /**
     * @param key 上一个界面设置的历史适配器数据列表KEY（用于本界面取数据时定位数据）
     *            【注意】如果KEY为空或不对，将会导致此界面不显示任何数据
     */
    public List<CprSimpleObjectEntity> getHistoryAdapterList(String adapterKey, String key) {
        // The key is adapterKey + "adapter" + key. setHistoryAdapterList builds it as history_Key
        // + "adapter" + adapterKey, so pass that method's first two arguments in the same order to
        // read the list back. A blank or missing value returns null.
        String adapter_item_string = getString(adapterKey + "adapter" + key, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(adapter_item_string)) {
            return null;
        }
        return JsonUtils.fromJson(adapter_item_string, new TypeToken<ArrayList<CprSimpleObjectEntity>>() {
        }.getType());
    }

    @Override
    public Boolean save(Context context,Bundle bundle) throws Exception {
        // Stays null when no MS141 data is cached, so callers can tell "nothing to save" apart
        // from a completed save, which returns true.
        Boolean isProcess = null; // 0.初始化为未处理
        String guiid = getWorkStepUniqueID(bundle);
        String visitRecordID = bundle.getString("通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY");
        // 1.保存MS141
        List<MS141_WorkCPRCollectEntity> entityList = getEntityListFromJson(guiid + ".Data", MS141_WorkCPRCollectEntity.class);
        // MS141 rows are the root of the save. Without them, scores, photos and last-collection
        // data are not written either, even if they are cached.
        if (entityList == null || entityList.size() == 0) {
            return isProcess;
        } else {
            isProcess = true;
        }
        // 2.进入采集流程! 保存每个KPI的采集结果实体
        MS141_WorkCPRCollectEntity.DAO collect_Dao = new MS141_WorkCPRCollectEntity.DAO(context);
        // Saved and queued first; the later batches follow in the fixed order scores, photos, last
        // data.
        collect_Dao.save(entityList);
        SyncTaskManager.createUploadData(context, visitRecordID, "MS141_WorkCPRCollect", "TID", entityList);

        // 2.1以下为打分题目
        List<MS143_WorkCPRCollectScoreEntity> collectScore_List = getEntityListFromJson(guiid + ".ScoreData", MS143_WorkCPRCollectScoreEntity.class);
        if (collectScore_List != null && collectScore_List.size() > 0) {
            new MS143_WorkCPRCollectScoreEntity.DAO(context).save(collectScore_List);
            SyncTaskManager.createUploadData(context, visitRecordID, "MS143_WorkCPRCollectScore", "TID", collectScore_List);
        }

        // 3.保存TS52
        List<TS52_WorkCPRCollectPhotoEntity> photoList = getEntityListFromJson(guiid + ".PhotoData", TS52_WorkCPRCollectPhotoEntity.class);
        if (photoList != null && photoList.size() > 0) {

            new TS52_WorkCPRCollectPhotoEntity.DAO(context).save(photoList);
            SyncTaskManager.createUploadData(visitRecordID, "TS52_WorkCPRCollectPhoto", "TID", photoList);
            // Image files are queued separately, using the CPRItemImageUrl field of each photo
            // entity.
            SyncTaskManager.createUploadImage(visitRecordID,"CPRItemImageUrl", photoList);

            // These are the TIDs of the MS141 rows just saved. A photo whose WorkCPRCollectID is
            // not among them is only logged, and the save carries on.
            List<String> tidList = new ArrayList<String>();
            for(MS141_WorkCPRCollectEntity item : entityList){
                tidList.add(item.getTID());
            }

            for(TS52_WorkCPRCollectPhotoEntity item : photoList){
                if (!tidList.contains(item.getWorkCPRCollectID())){
                    LogEx.e(getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "TS52_WorkCPRCollectPhotoEntity.TID:", item.getTID());
                }
            }

            // Counts TS17 photos that have no matching MS52 row; the LEFT JOIN leaves b.TID null
            // for such orphans. In SQLite, substr(x, 0, 11) yields the first 10 characters, so
            // only photos whose timestamp shares those leading characters with the current time
            // are counted.
            String sql = "SELECT count(*) " +
                    " FROM TS17_CPRCollectPhoto AS a" +
                    " LEFT JOIN MS52_CPRCollect AS b" +
                    " ON a.CPRCollectID = b.TID" +
                    " WHERE substr(a.PhotoDateTime, 0, 11) = substr('%s',0,11)" +
                    " AND b.TID ISNULL;";

            String scalar = TextUtils.valueOfNoNull(DBHelper.getScalar(sql, VSfaInnerClock.getCurrentDateTime4DB()));

            // Only a positive count is logged; the result neither changes isProcess nor stops the
            // save.
            if(!TextUtils.isEmpty(scalar) && Utils.obj2int(scalar,0) > 0){
               LogEx.e(getClass().getSimpleName(), "在保存完数据后cpr采集图片子表TS17无法关联到对应的采集主表MS52[此理论不会出现]", "无法关联记录数据数量" + scalar);
            }
        }

        // 4.保存MS76
        List<MS76_CPRCollectLastEntity> reviewEntity = 
                getEntityListFromJson(guiid + ".LastData", MS76_CPRCollectLastEntity.class);
        // The visit record ID stored by setReviewDataList is passed to the DAO; it is null when
        // none was stored.
        if (reviewEntity != null && reviewEntity.size() > 0) {
            new MS76_CPRCollectLastEntity.DAO(context).save(reviewEntity, 
                    mPreferences.getString(guiid+".LastVisitRecordId", null));
            SyncTaskManager.createUploadData(context, visitRecordID, "MS76_CPRCollectLast", "TID", reviewEntity);
        }
        return isProcess;
    }

    /**
     * 保存制定cpr任务和model的完成状态
     * @param colIndexList 完成状态
     */
    public void setCprModelKeyStatu(String cprModelKey, String stepKey, int colIndexList) {
        // Uses the same composite key that getCprModelKeyStatu reads.
        putInt(cprModelKey+"with"+stepKey, colIndexList).commit();
    }

    /**
     * @param stepId 当前操作步骤
     * @param entityList 设置缓存数据
     */
    public void setDataList(String stepId, List<MS141_WorkCPRCollectEntity> entityList) {
        // Writes the ".Data" key, which save reads for the MS141 rows.
        putEntityListAsJson(stepId + ".Data", entityList).commit();
    }

    /**
     * @param stepId 当前操作步骤
     * @param errorInfo ErrorList更新
     */
    public void setErrorList(String stepId, List<String> errorInfo) {
        // check returns this list unchanged.
        putStringList(stepId + ".ErrorList", errorInfo).commit();
    }

    /**
     * 设置历史照片数据
     * @param history_Key   历史照片数据缓存主键
     * @param adapterKey           适配器独立键
     * @param adapterList          适配器数据列表
     */
    public void setHistoryAdapterList(String history_Key, String adapterKey, List<CprSimpleObjectEntity> adapterList) {
        // Null or empty input removes the key, which getHistoryAdapterList then reports as null.
        if (adapterList == null || adapterList.size() == 0) {
            remove(history_Key + "adapter" + adapterKey).commit();
        } else {
            putString(history_Key + "adapter" + adapterKey, JsonUtils.toJson(adapterList)).commit();
        }
    }

    /**
     * @param photoDataUniqueID 当前操作步骤
     * @param entityList 设置缓存数据
     */
    public void setPhotoDataList(String photoDataUniqueID, List<TS52_WorkCPRCollectPhotoEntity> entityList) {
        // Writes the ".PhotoData" key, which save reads for the TS52 rows.
        putEntityListAsJson(photoDataUniqueID + ".PhotoData", entityList).commit();
    }

    /**
     * @param stepId    当前操作步骤
     * @param entityList   设置缓存数据
     * @param visitRecordId 可选的visitId【若存在，于保存时传递到相应的存储方法:put】可用于保存
     */
    public void setReviewDataList(String stepId, List<MS76_CPRCollectLastEntity> entityList, String visitRecordId) {
        putEntityListAsJson(stepId + ".LastData", entityList).commit();
        // An empty visit ID leaves any previously stored ".LastVisitRecordId" in place rather than
        // clearing it.
        if(!TextUtils.isEmpty(visitRecordId)) {
            putString(stepId + ".LastVisitRecordId", visitRecordId).commit();
        }
    }

    /**
     * @param stepId 当前操作步骤
     * @param entityList 设置缓存数据
     */
    public void setScoreDataList(String stepId, List<MS143_WorkCPRCollectScoreEntity> entityList) {
        // Writes the ".ScoreData" key, which save reads for the optional MS143 rows.
        putEntityListAsJson(stepId + ".ScoreData", entityList).commit();
    }
}
