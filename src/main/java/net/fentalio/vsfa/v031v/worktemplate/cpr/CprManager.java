/*
 * Stores a visit's CPR step data in preferences through WorkBaseStateManager and writes it to the
 * database on save. Each key is built from the step key, which getWorkStepUniqueID reads from a
 * JSON work step in the Bundle. Pending rows are one JSON CprNeedSaveData under
 * "<step>.NeedSaveData", and error lists, model statuses and history lists have their own
 * step-based keys. save reads the pending data, saves each list through its DAO and queues uploads
 * with SyncTaskManager.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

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
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.MS139_WorkStepEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS96_WorkCPRCollectScoreEntity;

public class CprManager extends WorkBaseStateManager {
    public static final String CPR_DATA_NAME = "CprData";
    public CprManager(String visitRecordID) {
        super(visitRecordID, CPR_DATA_NAME);
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        // Returns whatever setErrorList stored for the step; no checking happens here.
        return getStringList(getWorkStepUniqueID(bundle)+".ErrorList");
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        String workStepUniqueID = getWorkStepUniqueID(bundle);
        CprNeedSaveData data = getNeedSaveData(workStepUniqueID);
        // If there is no pending data or no collection rows, it returns null and writes nothing,
        // not even scores, photos or reviews.
        if(data == null) return null;
        String visitRecordId = getVisitRecordID(bundle);
        List<MS141_WorkCPRCollectEntity> wcDatas = data.lstDatas;
        if(wcDatas == null || wcDatas.size() == 0) return null;
        MS141_WorkCPRCollectEntity.DAO daoWorkCollect = new MS141_WorkCPRCollectEntity.DAO(context);
        // Collection rows are saved first because the photo check below matches photos to these
        // rows' TIDs.
        daoWorkCollect.save(wcDatas);
        //保存V104的CPR
        SyncTaskManager.createUploadData(visitRecordId, "MS141_WorkCPRCollect", "TID", wcDatas);

        // The same rows are also saved with the customer id through a second DAO, and its result
        // is queued under "MS52_CPRCollect".
        SyncTaskManager.createUploadData(visitRecordId, "MS52_CPRCollect", "TID"
                , new CprCollectEntity.DAO(VSfaApplication.getInstance()).save(wcDatas, getCustomerId(bundle)));

        //cpr评分(通用)
        if(CM01_LesseeCM.isOpenPingFen()) {
            // Score rows are saved only when scoring is on, the same switch that controls header
            // scores in the adapter.
            List<MS143_WorkCPRCollectScoreEntity> scoreWcDatas = data.lstScoreDatas;
            if (scoreWcDatas != null && scoreWcDatas.size() > 0) {
                MS143_WorkCPRCollectScoreEntity.DAO daoWorkCollectScore = new MS143_WorkCPRCollectScoreEntity.DAO(context);
                daoWorkCollectScore.save(scoreWcDatas);
                //保存V104的CPRScore
                SyncTaskManager.createUploadData(visitRecordId, "MS143_WorkCPRCollectScore", "TID", scoreWcDatas);

                SyncTaskManager.createUploadData(visitRecordId, "TS96_WorkCPRCollectScore", "TID"
                        , new TS96_WorkCPRCollectScoreEntity.DAO(context).save2(scoreWcDatas));
            }
        }
        //MS141_WorkCPRCollectEntity 保存完成后，保存图片
        List<TS52_WorkCPRCollectPhotoEntity> cpPhotoDatas = data.lstPhotos;
        if(cpPhotoDatas != null && cpPhotoDatas.size() > 0){
            new TS52_WorkCPRCollectPhotoEntity.DAO(context).save(cpPhotoDatas);
            SyncTaskManager.createUploadData(visitRecordId, "TS52_WorkCPRCollectPhoto", "TID", cpPhotoDatas);
            SyncTaskManager.createUploadImage(visitRecordId, "CPRItemImageUrl", cpPhotoDatas);

            //照片同时写入TS17表并上传
            SyncTaskManager.createUploadData(visitRecordId, "TS17_CPRCollectPhoto", "TID"
                    , new CprCollectPhotoEntity.DAO(context).save2(cpPhotoDatas));

            //检查照片记录是否都能关联到采集记录
            ArrayList<String> ids = new ArrayList<>();
            // A photo whose collection id is not among this save's TIDs is only logged, and the
            // save goes on.
            for (MS141_WorkCPRCollectEntity saveData : wcDatas) {
                ids.add(saveData.getTID());
            }
            for (TS52_WorkCPRCollectPhotoEntity photoEntity : cpPhotoDatas) {
                if(!ids.contains(photoEntity.getWorkCPRCollectID())){
                    LogEx.e(getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况"
                            , "TS52_WorkCPRCollectPhotoEntity.TID:", photoEntity.getTID());
                }
            }
            // Counts photo rows whose PhotoDateTime shares its leading part with the current clock
            // value but that have no matching collection row. A count above zero is only logged.
            String count = TextUtils.valueOfNoNull(DBHelper.getScalar("SELECT count(*)  FROM TS17_CPRCollectPhoto AS a "
                    +"LEFT JOIN MS52_CPRCollect AS b "
                    +"ON a.CPRCollectID = b.TID"
                    +" WHERE substr(a.PhotoDateTime, 0, 11) = substr('%s',0,11)"
                    +" AND b.TID ISNULL;", new Object[]{VSfaInnerClock.getCurrentDateTime4DB()}));
            if(!TextUtils.isEmpty(count) && Utils.obj2int(count, 0) > 0){
                LogEx.e(getClass().getSimpleName(), "在保存完数据后cpr采集图片子表TS17无法关联到对应的采集主表MS52[此理论不会出现]"
                        , "无法关联记录数据数量"+count);
            }
        }

        List<MS76_CPRCollectLastEntity> reviewDatas = data.lstReviewDatas;
        if(reviewDatas != null && reviewDatas.size() > 0){
            MS76_CPRCollectLastEntity.DAO daoReview = new MS76_CPRCollectLastEntity.DAO(context);
            // The review DAO is given LastVisitRecordID from the pending data together with the
            // rows.
            daoReview.save(reviewDatas, data.LastVisitRecordID);
            SyncTaskManager.createUploadData(visitRecordId, "MS76_CPRCollectLast", "TID", reviewDatas);
        }
        // Earlier writes are not undone here if a later DAO call throws; the exception goes to the
        // caller.
        return true;
    }

    public List<MS141_WorkCPRCollectEntity> getCprCollectEntity(String workStepUniqueID){
        CprNeedSaveData data = getNeedSaveData(workStepUniqueID);
        if(data == null) return null;
        return data.lstDatas;
    }

    public List<TS52_WorkCPRCollectPhotoEntity> getCprCollectEntityPhoto(String workStepUniqueID){
        CprNeedSaveData data = getNeedSaveData(workStepUniqueID);
        if(data == null) return null;
        return data.lstPhotos;
    }

    public CprNeedSaveData getNeedSaveData(String step){
        // Reads the JSON that setNeedSaveData wrote under the same key.
        String t = mPreferences.getString(step + ".NeedSaveData", null);
        return JsonUtils.fromJson(t, CprNeedSaveData.class);
    }

    public void setNeedSaveData(String step, CprNeedSaveData need){
        // A null value removes the key instead of storing JSON, so getNeedSaveData finds nothing
        // for that step afterward.
        if(need == null)
            remove(step + ".NeedSaveData").commit();
        else
            putString(step + ".NeedSaveData", JsonUtils.toJson(need)).commit();
    }

    public String getWorkStepUniqueID(Bundle b) {
        // The Bundle must hold the work step as JSON under this key, because its step key is the
        // prefix of every preference key.
        String t = b.getString("MS139_WorkStepEntity JSON Entity");
        MS139_WorkStepEntity ms139 = JsonUtils.fromJson(t, MS139_WorkStepEntity.class);
        return ms139.getWorkStepKey();
    }

    public void setCprModelKeyStatu(String step, String tid, int statu) {
        // For example, step "S1" and tid "T9" give the key "S1withT9". The getter returns -1 if
        // the key was never set.
        String key = step + "with" + tid;
        putInt(key, statu).commit();
    }

    public int getCprModelKeyStatu(String step, String tid) {
        String key = step + "with" + tid;
        return mPreferences.getInt(key, -1);
    }

    public void setErrorList(String step, List<String> errorList){
        putStringList(step + ".ErrorList", errorList).commit();
    }

    public void setHistoryAdapterList(String step, String groupID, List<CprSimpleObjectEntity> obj2List){
        // A null or empty list removes the key, so getHistoryAdapterList returns null rather than
        // an empty list.
        if(obj2List == null || obj2List.size() == 0){
            remove(step + "adapter" + groupID).commit();
        }else {
            putString(step + "adapter" + groupID, JsonUtils.toJson(obj2List)).commit();
        }
    }

    public List<CprSimpleObjectEntity> getHistoryAdapterList(String step, String groupID){
        String json = getString(step + "adapter" + groupID, null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) return null;
        return (List<CprSimpleObjectEntity>) JsonUtils.fromJson(json, new TypeToken<ArrayList<CprSimpleObjectEntity>>(){}.getType());
    }
}
