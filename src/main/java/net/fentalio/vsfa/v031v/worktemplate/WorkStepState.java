/*
 * Keeps per-user state for a work-template visit in a BaseState store selected by the path
 * "workTemplate" plus the user id and the base name below. The state covers located positions,
 * photo entities, the note, visit ids, the last visited route, plan and customer, scores and
 * per-step flags. Plain values go through the BaseState get/put helpers or the raw
 * mPreferences/mEditor, while maps and entities are stored as JSON. Setters returning this only
 * stage the edit, so the caller must call commit() or apply() afterwards. When a HongChong
 * modify-mode visit id is stored, construction cleans leftover data and commit() falls back to
 * apply().
 */
package net.fentalio.vsfa.v031v.worktemplate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;

public class WorkStepState extends BaseState
{
    /**
     * Base name passed to BaseState together with the "workTemplate"/userId path to pick this
     * store.
     */
    public static final String WORK_TYPE_BASE_NAME = "LastWorkTemplateVisit";
    private static final String KEY_LocatedLocation = "LocatedLocation";
    private static final String KEY_SelfVisitScore = "SelfVisitScore";
    private static final String KEY_NewOrderCount = "NewOrderCount";
    private static final String KEY_EndLocatedLocation = "EndLocatedLocation";
    private static final String KEY_IsWorking = "IsWorking";  //标记是否正在工作
    private static final String KEY_TakedGpsPhotoEntity = "TakedGpsPhotoEntity";//GPS定位拍照的数据实体
    private static final String KEY_TakedDoorPhotoEntity = "TakedDoorPhotoEntity";//门头拍照的数据实体
    private static final String KEY_TakedDoorPhotoByCprIsRequired = "TakedDoorPhotoByCprIsRequired";//是否需要门头拍照
    private static final String KEY_VisitNote = "VisitNote";//拜访批注的内容
    private static final String KEY_VisitStartTime = "VisitStartTime";//拜访开始时间
    private static final String KEY_VisitRecordId = "VisitRecordId";//拜访ID
    private static final String KEY_LastVisitRouteID = "LastVisitRouteID";//上次拜访的线路ID
    private static final String KEY_LastVisitPlanRouteID = "LastVisitPlanRouteID";//上次拜访的计划ID
    private static final String KEY_LastVisitCustomerID = "LastVisitCustomerID";//上次拜访的客户ID
    private static final String KEY_LastVisitCustomerName = "LastVisitCustomerName";//上次拜访的客户名称
    private static final String KEY_LastVisitCustomerIsOutLine = "LastVisitCustomerIsOutLine";
    private static final String KEY_LastTakePhotoType = "LastTakePhotoType";//上次拍照的类型
    private static final String KEY_LastPageSelectedWorkStepId = "LastPageSelectedWorkStepId";
    /**
     * JSON map key read by getCprGroupAndItemScoreMap only when the "IDWithScare" string list is
     * absent or empty.
     */
    private static final String KEY_IDWithScareMap = "IDWithScareMap";
    private static final String KEY_DataVersion = "DataVersion";
    private static final String KEY_DataVersionLastSnapshot = "DataVersionLastSnapshot";
    private static final String KEY_HongChongModifyModeVisitId = "HongChongModifyModeVisitId";
    private static final String KEY_mCurrentWorkStepIdAndMaLiItemListMap = "mCurrentWorkStepIdAndMaLiItemListMap";

    public WorkStepState(String userId)
    {
        super(VSfaApplication.getInstance(), new String[]{"workTemplate",userId},WORK_TYPE_BASE_NAME);

        // A non-blank HongChong visit id found at construction means modify-mode data is left
        // over. It is cleaned for the last visited customer, and any exception is only logged, so
        // creating the state never fails on it.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getHongChongModifyModeVisitId()))
        {
            //红冲修改模式下遗留的临时数据需要清除
            try
            {
                // getLastVisitCustomerID defaults to "" rather than null, so this call always gets
                // a non-null customer id; the state object itself is passed so the cleanup works
                // on this same store.
                WorkStepManagerActivity.cleanWorkTempSavedData(VSfaApplication.getInstance(), WorkStepState.this,userId, getLastVisitCustomerID(), null);
                LogEx.w(this.getClass().getSimpleName(), "\u68c0\u6d4b\u5230\u7ea2\u51b2\u4fee\u6539\u6a21\u5757\u4e0b\u7684\u9057\u7559\u7f13\u5b58,\u5df2\u6e05\u9664");
            }
            catch (Exception e)
            {
                LogEx.e(this.getClass().getSimpleName(), "\u68c0\u6d4b\u5230\u7ea2\u51b2\u4fee\u6539\u6a21\u5757\u4e0b\u7684\u9057\u7559\u7f13\u5b58,\u6e05\u9664\u5f02\u5e38", e);
            }
        }
    }

    /**
     * Goes straight to the editor without super, so commit() below can call it without recursing
     * into its own HongChong check.
     */
    @Override
    public void apply()
    {
        mEditor.apply();
    }

    /**
     * 如果是红冲修改模式,那么以apply代替commit
     * @return 是否提交成功
     */
    @Override
    public boolean commit()
    {
        // In that mode the write result is not checked, so callers always see true.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getHongChongModifyModeVisitId())){
            apply();
            return true;
        }
        return super.commit();
    }

    /**
     * Stores that never set a version report 1.
     */
    public int getDataVersion(){return getInt(KEY_DataVersion, 1);}
    public WorkStepState setDataVersion(int version){putInt(KEY_DataVersion, version);return this;}

    public String getDataVersionLastSnapshot(){return getString(KEY_DataVersionLastSnapshot,null);}
    public WorkStepState setDataVersionLastSnapshot(String version){putString(KEY_DataVersionLastSnapshot, version);return this;}

    @Nullable
    public Map<String, String> getCprGroupAndItemScoreMap()
    {
        // A non-empty "IDWithScare" list wins over the JSON map. Each entry has the form id#score
        // and the score part is normalised by NumberUtils.getPrice, e.g. "A1#5" maps A1 to
        // getPrice("5"); a repeated id keeps the later entry.
        List<String> idWithScafeList = getStringList("IDWithScare");

        if(idWithScafeList==null || idWithScafeList.size() <= 0)
        {
            // May be null when nothing was stored under the JSON key, hence @Nullable.
            return getObjectFromJson(KEY_IDWithScareMap, new TypeToken<HashMap<String, String>>(){}.getType());
        }
        else
        {
            Map<String, String> map = new HashMap<>();
            for (String idWithScafeString: idWithScafeList)
            {
                String[] idWithScafeOne = idWithScafeString.split("#");
                map.put(idWithScafeOne[0], NumberUtils.getPrice(idWithScafeOne[1]));
            }
            return map;
        }
    }
    /**
     * Writes only the JSON map, so a non-empty "IDWithScare" list still takes precedence on the
     * next read.
     */
    public void setCprGroupAndItemScoreMap(Map<String, String> map)
    {
        putObjectAsJson(KEY_IDWithScareMap,map).commit();
    }

    @NonNull
    public List<String> getCurrentTotalMaLiItemList()
    {
        // Flattens every step's list into one new list in HashMap iteration order, skipping null
        // or empty lists; returns an empty list when nothing is stored.
        List<String> result = new ArrayList<>();
        for (List<String> item : getCurrentWorkStepIdAndMaLiItemListMap().values())
        {
            if(item!=null && item.size() > 0)
            {
                result.addAll(item);
            }
        }
        return result;
    }
    /**
     * In-memory copy loaded once per instance from JSON; later writes by other instances of this
     * state are not seen through it.
     */
    private Map<String, List<String>> mCurrentWorkStepIdAndMaLiItemListMap;
    @NonNull
    private Map<String, List<String>> getCurrentWorkStepIdAndMaLiItemListMap()
    {
        if(mCurrentWorkStepIdAndMaLiItemListMap == null)
            mCurrentWorkStepIdAndMaLiItemListMap = getObjectFromJson(KEY_mCurrentWorkStepIdAndMaLiItemListMap, new TypeToken<HashMap<String, ArrayList<String>>>(){}.getType());
        // Covers a missing or unparseable key so callers never get null.
        if(mCurrentWorkStepIdAndMaLiItemListMap == null)
            mCurrentWorkStepIdAndMaLiItemListMap = new HashMap<>();
        return mCurrentWorkStepIdAndMaLiItemListMap;
    }
    /**
     * Replaces the step's list in the cached map, then rewrites and commits the whole map as JSON.
     * A null list is stored as a null entry, which getCurrentTotalMaLiItemList skips.
     */
    public void putCurrentWorkStepIdAndMaLiItemListMap(String workStepId, List<String> items)
    {
        getCurrentWorkStepIdAndMaLiItemListMap().put(workStepId, items);
        putObjectAsJson(KEY_mCurrentWorkStepIdAndMaLiItemListMap,getCurrentWorkStepIdAndMaLiItemListMap()).commit();
    }



    public String getHongChongModifyModeVisitId(){return getString(KEY_HongChongModifyModeVisitId, null);}
    public WorkStepState setHongChongModifyModeVisitId(String value){putString(KEY_HongChongModifyModeVisitId, value);return this;}

    /**
     * The step id itself is the preference key (null becomes a non-null string via valueOfNoNull),
     * so it shares the key space with the named keys; -1 means never stored.
     */
    public int getStepHadShowed(String workStepId){
        return mPreferences.getInt(TextUtils.valueOfNoNull(workStepId), -1);
    }
    public void putStepHadShowed(String workStepId, int value){
        // Commits through the raw editor, not this class's commit(), so the HongChong apply()
        // fallback does not apply here; setVisitNote, setIsWorking and setLastTakePhotoType behave
        // the same way.
        mEditor.putInt(TextUtils.valueOfNoNull(workStepId), value).commit();
    }

    public LocationEx getEndLocatedLocation(){return getLocation(KEY_EndLocatedLocation);}
    public void setEndLocatedLocation(LocationEx value){putLocation(KEY_EndLocatedLocation, value).commit();}

    public String getVisitNote(){return mPreferences.getString(KEY_VisitNote, null);}
    public void setVisitNote(String value){mEditor.putString(KEY_VisitNote, value).commit();}

    public boolean getIsWorking(){return getBoolean(KEY_IsWorking, false);}
    public void setIsWorking(boolean value){mEditor.putBoolean(KEY_IsWorking, value).commit();}

    public TS05_BLLPicEntity getTakedGpsPhotoEntity(){return getObjectFromJson(KEY_TakedGpsPhotoEntity, TS05_BLLPicEntity.class);}
    public void setTakedGpsPhotoEntity(TS05_BLLPicEntity value){putObjectAsJson(KEY_TakedGpsPhotoEntity, value).commit();}

    public TS05_BLLPicEntity getTakedDoorPhotoEntity(){return getObjectFromJson(KEY_TakedDoorPhotoEntity, TS05_BLLPicEntity.class);}
    public void setTakedDoorPhotoEntity(TS05_BLLPicEntity value){putObjectAsJson(KEY_TakedDoorPhotoEntity, value).commit();}

    public boolean getTakedDoorPhotoByCprIsRequired(){return getBoolean(KEY_TakedDoorPhotoByCprIsRequired, false);}
    /**
     * Takes no argument and can only store true; no setter here writes false.
     */
    public void setTakedDoorPhotoByCprIsRequired(){putBoolean(KEY_TakedDoorPhotoByCprIsRequired, true).commit();}

    public String getVisitStartTime(){return mPreferences.getString(KEY_VisitStartTime, null);}
    /**
     * Only stages the value on the editor; nothing is written until the caller commits or applies.
     * setVisitRecordId and setLastVisitCustomerIsOutLine work the same way.
     */
    public WorkStepState setVisitStartTime(String value){mEditor.putString(KEY_VisitStartTime, value);return this;}

    public String getVisitRecordId(){return mPreferences.getString(KEY_VisitRecordId, null);}
    public WorkStepState setVisitRecordId(String value){mEditor.putString(KEY_VisitRecordId, value);return this;}

    public String getLastVisitRouteID(){return getString(KEY_LastVisitRouteID, null);}
    public WorkStepState setLastVisitRouteID(String value){putString(KEY_LastVisitRouteID, value);return this;}

    public String getLastVisitPlanRouteID(){return getString(KEY_LastVisitPlanRouteID, null);}
    public WorkStepState setLastVisitPlanRouteID(String value){putString(KEY_LastVisitPlanRouteID, value);return this;}

    /**
     * Defaults to "" while the other last-visit getters default to null; the constructor's cleanup
     * call relies on this.
     */
    public String getLastVisitCustomerID(){return getString(KEY_LastVisitCustomerID, "");}
    public WorkStepState setLastVisitCustomerID(String value){putString(KEY_LastVisitCustomerID, value);return this;}

    public String getLastVisitCustomerName(){return getString(KEY_LastVisitCustomerName, null);}
    public WorkStepState setLastVisitCustomerName(String value){putString(KEY_LastVisitCustomerName, value);return this;}

    public boolean getLastVisitCustomerIsOutLine(){return mPreferences.getBoolean(KEY_LastVisitCustomerIsOutLine, false);}
    public WorkStepState setLastVisitCustomerIsOutLine(boolean value){mEditor.putBoolean(KEY_LastVisitCustomerIsOutLine, value);return this;}

    @NonNull
    public String getLastTakePhotoType(){return TextUtils.valueOfNoNull(mPreferences.getString(KEY_LastTakePhotoType, null));}
    public void setLastTakePhotoType(String value){mEditor.putString(KEY_LastTakePhotoType, value).commit();}

    public String getLastPageSelectedWorkStepId(){return getString(KEY_LastPageSelectedWorkStepId, null);}
    public void setLastPageSelectedWorkStepId(String value){putString(KEY_LastPageSelectedWorkStepId, value).commit();}

    public LocationEx getLocatedLocation(){return getLocation(KEY_LocatedLocation);}
    public void setLocatedLocation(LocationEx value){putLocation(KEY_LocatedLocation, value).commit();}

    //拜访自评分数,未设置时为-1
    public int getSelfVisitScore(){return mPreferences.getInt(KEY_SelfVisitScore, -1);}
    public void setSelfVisitScore(int value){putInt(KEY_SelfVisitScore, value).commit();}

    //新产生的订单数量
    public int getNewOrderCount(){return mPreferences.getInt(KEY_NewOrderCount, 0);}
    public void setNewOrderCount(int value){putInt(KEY_NewOrderCount, value).commit();}

}
