/*
 * Stores the CPR collection results of a visit in the key-value store of WorkBaseStateManager,
 * under the name "CprData", with keys composed from CPR group, model and value IDs. Error lists,
 * pending CprNeedSaveData and history lists are kept as JSON, and model statuses as ints. check
 * returns the stored error list for the group decoded from the passed Bundle. save loads that
 * group's pending data and saves MS52 records, TS96 scores if enabled, TS17 photos and MS76 review
 * rows through their DAOs, queueing each batch for upload with SyncTaskManager.
 */
package net.fentalio.vsfa.v104v.work.cpr;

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
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.LastCprCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.MS52_CPRCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS17_CPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS96_WorkCPRCollectScoreEntity;

public class CprManager extends WorkBaseStateManager
{
    public CprManager()
    {
        super("CprData");
    }

    public CprManager(String visitRecordID)
    {
        super(visitRecordID, "CprData");
    }

    /**
     * Decodes the CprGroupEntity from the JSON under the fixed Bundle key and returns the error
     * list stored for its RS28_TID. A missing or blank entry gives null, not an empty list.
     */
    @Override
    public List<String> check(Context context, Bundle FunctionResultSelectedInfo_FunctionParam2)
    {
        CprGroupEntity mCprGroupEntity = CprGroupEntity.fromJson(FunctionResultSelectedInfo_FunctionParam2.getString("接收“管理者界面”传递过来的参数对象的JSON数据"));
        String mCprGroupKeyName = mCprGroupEntity.getRS28_TID() + ".ErrorList";
        String json = mPreferences.getString(mCprGroupKeyName, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json))
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>()
            {
            }.getType());
        }
    }

    /**
     * A null or empty list removes the key, so check then returns null. Otherwise the list is
     * stored as JSON under cprGroupID + ".ErrorList", the same key check reads.
     */
    public void setErrorList(String cprGroupID, List<String> ccprErrorList)
    {
        String mCprGroupKeyName = cprGroupID + ".ErrorList";
        if (ccprErrorList == null || ccprErrorList.size() == 0)
            remove(mCprGroupKeyName).commit();
        else
            putString(mCprGroupKeyName, JsonUtils.toJson(ccprErrorList)).commit();
    }

    public CprNeedSaveData getNeedSaveData(String cprGroupID)
    {
        String mNeedSaveDataKeyName = cprGroupID + ".NeedSaveData";
        // With nothing stored, null is handed to JsonUtils.fromJson; save and both getters below
        // treat a null result as no pending data.
        return JsonUtils.<CprNeedSaveData>fromJson(mPreferences.getString(mNeedSaveDataKeyName, null), CprNeedSaveData.class);
    }

    public void setNeedSaveData(String cprGroupID, CprNeedSaveData needSaveData)
    {
        String mCprGroupKeyName = cprGroupID + ".NeedSaveData";
        // A null argument removes the entry, which makes save return null for this group.
        if (needSaveData == null)
            remove(mCprGroupKeyName).commit();
        else
            putString(mCprGroupKeyName, JsonUtils.toJson(needSaveData)).commit();
    }

    /**
     * Returns null, not false, when no pending data is stored or it holds no MS52 records. Scores,
     * photos and review rows are handled only inside the MS52 branch, so they are skipped when
     * there are no MS52 records. Returns true after the writes.
     */
    @Override
    public Boolean save(Context context,Bundle FunctionResultSelectedInfo_FunctionParam2) throws Exception
    {
        CprGroupEntity mCprGroupEntity = CprGroupEntity.fromJson(FunctionResultSelectedInfo_FunctionParam2.getString("接收“管理者界面”传递过来的参数对象的JSON数据"));
        CprNeedSaveData data =getNeedSaveData(mCprGroupEntity.getRS28_TID());
        if(data == null)
        {
            return null;
        }
        List<MS52_CPRCollectEntity> tmpList = data.lstDatas;
        if (tmpList!= null&&tmpList.size() != 0)
        {
            new MS52_CPRCollectEntity.DAO(context).save(tmpList);
            SyncTaskManager.createUploadData(context,getVisitRecordID(FunctionResultSelectedInfo_FunctionParam2),"MS52_CPRCollect", "TID",tmpList);
            // Score rows are saved and queued only when CM01_LesseeCM.isOpenPingFen is true.
            if(CM01_LesseeCM.isOpenPingFen()){
                List<TS96_WorkCPRCollectScoreEntity> tmpScoreArray =data.lstScoreDatas;
                if(tmpScoreArray!= null&&tmpScoreArray.size() > 0){
                    new TS96_WorkCPRCollectScoreEntity.DAO(context).save(tmpScoreArray);
                    SyncTaskManager.createUploadData(getVisitRecordID(FunctionResultSelectedInfo_FunctionParam2),"TS96_WorkCPRCollectScore","TID",tmpScoreArray);
                }
            }
            List<TS17_CPRCollectPhotoEntity> tmpPhotoList = data.lstPhotos;
            if (tmpPhotoList != null&&tmpPhotoList != null&&tmpPhotoList.size() > 0)
            {
                new TS17_CPRCollectPhotoEntity.DAO(context).save(tmpPhotoList);
                SyncTaskManager.createUploadData(getVisitRecordID(FunctionResultSelectedInfo_FunctionParam2), "TS17_CPRCollectPhoto", "TID", tmpPhotoList);
                SyncTaskManager.createUploadImage(getVisitRecordID(FunctionResultSelectedInfo_FunctionParam2), "CPRItemImageUrl", tmpPhotoList);

                // Checks each photo's RecordID against the MS52 TIDs just saved; a photo with no
                // match is only logged, not dropped.
                List<String> rTids = new ArrayList<>();
                for (MS52_CPRCollectEntity e : tmpList)
                {
                    rTids.add(e.getTID());
                }
                for (TS17_CPRCollectPhotoEntity e : tmpPhotoList)
                {
                    if (!rTids.contains(e.getRecordID()))
                    {
                        LogEx.e(this.getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "CprCollectPhotoEntity.TID:", e.getTID());
                    }
                }
                // Counts TS17 rows with no matching MS52 row whose PhotoDateTime shares its first
                // 10 characters with the current DB time, since SQLite substr from 0 with length
                // 11 returns 10 characters. A positive count is only logged.
                String count = TextUtils.valueOfNoNull(DBHelper.getScalar("SELECT count(*)  FROM TS17_CPRCollectPhoto AS a LEFT JOIN MS52_CPRCollect AS b ON a.CPRCollectID = b.TID WHERE substr(a.PhotoDateTime, 0, 11) = substr('%s',0,11) AND b.TID ISNULL;",VSfaInnerClock.getCurrentDateTime4DB()));
                if (!TextUtils.isEmpty(count)&&Utils.obj2int(count, 0) > 0)
                {
                    LogEx.e(this.getClass().getSimpleName(), "在保存完数据后cpr采集图片子表TS17无法关联到对应的采集主表MS52[此理论不会出现]","无法关联记录数据数量"+count);
                }
            }
            List<LastCprCollectEntity> lastCprDatas = data.lstReviewDatas;
            if(lastCprDatas!= null&&lastCprDatas != null&&lastCprDatas.size() > 0)
            {
                // Review rows are saved together with data.LastVisitRecordID and queued under the
                // table name MS76_CPRCollectLast.
                new LastCprCollectEntity.LastCprCollectEntityDao(context).save(lastCprDatas,data.LastVisitRecordID);
                SyncTaskManager.createUploadData(context,getVisitRecordID(FunctionResultSelectedInfo_FunctionParam2),"MS76_CPRCollectLast", "TID",lastCprDatas);
            }
        }
        else{
            return null;
        }
        return true;
    }

    public List<MS52_CPRCollectEntity> getCprCollectEntity(String cprGroupID)
    {
        // Returns null when no pending data is stored for the group, otherwise the stored record
        // list.
        CprNeedSaveData data =getNeedSaveData(cprGroupID);
        if(data == null)
        {
            return null;
        }
        return  data.lstDatas;
    }

    public List<TS17_CPRCollectPhotoEntity> getCprCollectEntityPhoto(String cprGroupID)
    {
        CprNeedSaveData data =getNeedSaveData(cprGroupID);
        if(data == null)
        {
            return null;
        }
        return  data.lstPhotos;
    }

    public void setCprModelKeyStatu(String cprModle, String ValueID,int status)
    {
        // Key is cprModle + "with" + ValueID, and getCprModelKeyStatu reads it with -1 as the
        // default. For example, model "A" and value "7" use the key "Awith7".
        String str = cprModle + "with"+ValueID;
        putInt(str,status).commit();
    }

    public int getCprModelKeyStatu(String cprModle, String ValueID)
    {
        String str = cprModle + "with"+ValueID;
        return mPreferences.getInt(str, -1);
    }

    public void setHistoryAdapterList(String cprModle, String ValueID, List<CprSimpleObjectEntity> mList)
    {
        // Key is cprModle + "adapter" + ValueID. A null or empty list removes it, and
        // getHistoryAdapterList returns null for a missing or empty list rather than an empty one.
        String str = cprModle + "adapter"+ValueID;
        if(mList == null || mList.size() == 0)
            remove(str).commit();
        else
            putString(str,JsonUtils.toJson(mList)).commit();
    }

    public List<CprSimpleObjectEntity> getHistoryAdapterList(String cprModle, String ValueID)
    {
        String str = cprModle + "adapter"+ValueID;
        String json = mPreferences.getString(str, null);
        List<CprSimpleObjectEntity> l = JsonUtils.fromJson(json, new TypeToken<ArrayList<CprSimpleObjectEntity>>(){}.getType());
        if (l == null || l.size() <= 0 ){
            return null;
        }else {
            return l;
        }
    }
}
