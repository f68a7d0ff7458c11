/*
 * Keeps the collected data of each CPR work step in a key-value store run by WorkBaseStateManager,
 * under keys made of the step's unique ID plus a suffix, and turns it into database rows when the
 * step is saved. Screens write pending data, history adapter lists, model-key status, error lists
 * and a self-photo path through the setters. check() later gathers the stored errors and a
 * background face check state into messages. save() writes the pending data through entity DAOs
 * and queues each batch for upload under the visit record ID. The NoCommit setters only stage
 * edits, and the caller's commit writes them.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS136_CodeCountDetailEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;

public class CprManager extends WorkBaseStateManager {
    public static final String CPR_DATA_NAME = "CprData";

    public CprManager(String key) {
        super(key, CPR_DATA_NAME);
    }

    /**
     * Reads the JSON stored under "<id>.NeedSaveData" and parses it into CprNeedSaveData. save()
     * and the two list getters below treat a null result as no pending data.
     */
    public CprNeedSaveData getNeedSaveData(String workStepUniqueID) {
        return JsonUtils.fromJson(mPreferences.getString(workStepUniqueID + ".NeedSaveData", null), CprNeedSaveData.class);
    }

    /**
     * Returns every entry in the store, not only the pending data. Adapter lists, model-key
     * statuses, error lists and the self-photo path are included too, so a caller that wants only
     * pending data has to pick the keys ending in ".NeedSaveData".
     */
    public Map<String, ?> getAllNeedSaveData() {
        return mPreferences.getAll();
    }

    /**
     * Null clears the step's pending data. Otherwise the whole object is serialized to JSON and
     * replaces any earlier value. Both branches commit at once, unlike the NoCommit setters.
     */
    public void setNeedSaveData(String workStepUniqueID, CprNeedSaveData needSaveData) {
        if (needSaveData == null) {
            remove(workStepUniqueID + ".NeedSaveData").commit();
        } else {
            putString(workStepUniqueID + ".NeedSaveData", JsonUtils.toJson(needSaveData)).commit();
        }
    }

    /**
     * Null means nothing was stored for the step. An empty list means pending data exists but
     * holds no MS141 rows.
     */
    public List<MS141_WorkCPRCollectEntity> getCprCollectEntity(String workStepUniqueID) {
        CprNeedSaveData needSaveData = getNeedSaveData(workStepUniqueID);
        return needSaveData == null ? null : needSaveData.lstDatas;
    }

    public List<TS52_WorkCPRCollectPhotoEntity> getCprCollectEntityPhoto(String workStepUniqueID) {
        CprNeedSaveData needSaveData = getNeedSaveData(workStepUniqueID);
        return needSaveData == null ? null : needSaveData.lstPhotos;
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        // obj holds the work step's unique ID, which prefixes every key read here.
        final String obj = this.getWorkStepUniqueID(bundle);
        String strWorkTitle = this.getWorkStepTitle(bundle);

        CprNeedSaveData needSaveData = this.getNeedSaveData(obj);
        // Returning null instead of false marks a step with nothing to save.
        if (needSaveData == null) {
            LogEx.i("CprManager", strWorkTitle, "没有数据需要保存");
            return null;
        }
        List<MS141_WorkCPRCollectEntity> lstDatas = needSaveData.lstDatas;
        // Without MS141 rows nothing else is written, even when scores, details, photos or review
        // rows are present.
        if(lstDatas == null || lstDatas.size() == 0){
            LogEx.i("CprManager", strWorkTitle, "没有MS141所以啥都不需要保存");
            return null;
        }

        // Every upload batch below is queued under this visit record ID.
        String recordId = this.getVisitRecordID(bundle);

        //保存现场绩效指标采集档主数据
        final MS141_WorkCPRCollectEntity.DAO daoMs141 = new MS141_WorkCPRCollectEntity.DAO(context);
        // Each table is first written locally, and the same list is then queued with
        // SyncTaskManager, passing the table name and "TID".
        daoMs141.save(lstDatas);
        SyncTaskManager.createUploadData(recordId, "MS141_WorkCPRCollect", "TID", lstDatas);
        LogEx.i("CprManager", strWorkTitle, "MS141数量=", lstDatas.size());

        //保存现场绩效指标采集档明细数据(评分)
        if(CM01_LesseeCM.isOpenPingFen()) {
            List<MS143_WorkCPRCollectScoreEntity> list = needSaveData.lstScoreDatas;
            if(list!=null && list.size() > 0) {
                new MS143_WorkCPRCollectScoreEntity.DAO(context).save(list);
                SyncTaskManager.createUploadData(recordId, "MS143_WorkCPRCollectScore", "TID", list);
                LogEx.i("CprManager", strWorkTitle, "MS143.size=", list.size());
            }else {
                LogEx.i("CprManager", strWorkTitle, "不保存MS143,scoreDataList为空");
            }
        }else {
            LogEx.i("CprManager", strWorkTitle, "CM01.没有打开isOpenPingFen不保存MS143");
        }

        //保存现场绩效马力明细数据
        List<TS136_CodeCountDetailEntity> list = needSaveData.MaLiDetails;
        if (list != null && list.size() > 0) {
            // This DAO gets the application instance instead of the passed context.
            new TS136_CodeCountDetailEntity.DAO(VSfaApplication.getInstance()).save(list);
            SyncTaskManager.createUploadData(recordId, "TS136_CodeCountDetail", "TID", list);
            LogEx.i("CprManager", strWorkTitle, "TS136保存数量=",list.size());
        }else{
            LogEx.i("CprManager", strWorkTitle, "TS136不保存因MaLiDetails为空");
        }

        //保存现场绩效指标采集照片档明细数据
        List<TS52_WorkCPRCollectPhotoEntity> lstPhotos = needSaveData.lstPhotos;
        if (lstPhotos != null && lstPhotos.size() > 0) {
            new TS52_WorkCPRCollectPhotoEntity.DAO(context).save(lstPhotos);
            SyncTaskManager.createUploadData(recordId, "TS52_WorkCPRCollectPhoto", "TID", lstPhotos);
            // Photos are queued twice: once as table rows, and once through createUploadImage with
            // the CPRItemImageUrl field as image uploads.
            SyncTaskManager.createUploadImage(recordId, "CPRItemImageUrl", lstPhotos);
            LogEx.i("CprManager", strWorkTitle, "TS52数量=",lstPhotos.size());
            {

                // This is a diagnostic only. Each photo's WorkCPRCollectID should equal the TID of
                // one of the MS141 rows saved above. A miss is logged but does not stop the save.
                ArrayList<String> workCPRCollectIDList = new ArrayList<>();
                for (MS141_WorkCPRCollectEntity ms141 : lstDatas) {
                    workCPRCollectIDList.add(ms141.getTID());
                }
                for (TS52_WorkCPRCollectPhotoEntity ts52 : lstPhotos) {
                    if (!workCPRCollectIDList.contains(ts52.getWorkCPRCollectID())) {
                        LogEx.e(getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "TS52_WorkCPRCollectPhotoEntity.TID:", ts52.getTID());
                    }
                }

                //查询分析有没有MS52新增的数据被存储，但却没有关联到TS17图片数据
                String sql4Count = "SELECT count(*)  FROM TS17_CPRCollectPhoto AS a LEFT JOIN MS52_CPRCollect AS b ON a.CPRCollectID = b.TID WHERE substr(a.PhotoDateTime, 0, 11) = substr('%s',0,11) AND b.TID ISNULL;";
                // Counts TS17 photo rows whose PhotoDateTime shares its leading date characters
                // with the current clock value and whose CPRCollectID has no MS52 row.
                String str4Count = TextUtils.valueOfNoNull(DBHelper.getScalar(sql4Count, new Object[]{VSfaInnerClock.getCurrentDateTime4DB()}));
                str4Count = TextUtils.valueOfNoNull(str4Count);
                // obj2int falls back to 0 when the scalar is not a number, so an unreadable count
                // logs nothing. A count above 0 is only logged and does not change the result.
                if (!TextUtils.isEmpty(str4Count) && Utils.obj2int(str4Count, 0) > 0) {
                    LogEx.e(getClass().getSimpleName(), "在保存完数据后cpr采集图片子表TS17无法关联到对应的采集主表MS52[此理论不会出现]", "无法关联记录数据数量" + str4Count);
                }
            }
        }else{
            LogEx.i("CprManager", strWorkTitle, "TS52为空");
        }

        List<MS76_CPRCollectLastEntity> lastEntities = needSaveData.lstReviewDatas;
        if (lastEntities != null && lastEntities.size() > 0) {
            // Review rows are saved together with LastVisitRecordID from the pending data. That ID
            // may be null, since CprNeedSaveData leaves it unset by default.
            new MS76_CPRCollectLastEntity.DAO(context).save(lastEntities, needSaveData.LastVisitRecordID);
            SyncTaskManager.createUploadData(recordId, "MS76_CPRCollectLast", "TID", lastEntities);
            LogEx.i("CprManager", strWorkTitle, "MS76数量=",lastEntities.size());
        }else{
            LogEx.i("CprManager", strWorkTitle, "MS76为空");
        }

        // Reached once MS141 and each optional list that applies have been written. An exception
        // from a DAO or from the sync queue propagates out of the method instead.
        return true;
    }

    /**
     * The history list is keyed per step and model key as "<id>adapter<cprModelKey>". A missing or
     * blank value gives null, not an empty list.
     */
    public List<CprSimpleObjectEntity> getHistoryAdapterList(String workStepUniqueID, String cprModelKey) {
        final String listString = getString(workStepUniqueID + "adapter" + cprModelKey, null);
        return TextUtils.isEmptyOrOnlyWhiteSpace(listString) ?
                null :
                JsonUtils.fromJson(listString, new TypeToken<ArrayList<CprSimpleObjectEntity>>() {
                }.getType());
    }

    /**
     * A null or empty list removes the key, so getHistoryAdapterList then returns null. Both
     * branches commit immediately.
     */
    public void setHistoryAdapterList(String workStepUniqueID, String cprModelKey, List<CprSimpleObjectEntity> historyAdapterList) {
        if (historyAdapterList == null || historyAdapterList.size() == 0) {
            remove(workStepUniqueID + "adapter" + cprModelKey).commit();
        } else {
            putString(workStepUniqueID + "adapter" + cprModelKey, JsonUtils.toJson(historyAdapterList)).commit();
        }
    }

    /**
     * Stored under "<id>with<cprModelKey>". Returns -1 when no status was ever set for that pair.
     */
    public int getCprModelKeyStatus(String workStepUniqueID, String cprModelKey) {
        return mPreferences.getInt(workStepUniqueID + "with" + cprModelKey, -1);
    }

    public void setCprModelKeyStatus(String workStepUniqueID, String cprModelKey, int isAfter) {
        putInt(workStepUniqueID + "with" + cprModelKey, isAfter).commit();
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        // Plain errors are added as stored, duplicates included. AI errors of all model keys are
        // then merged in, skipping any text already present, so the same message from two model
        // keys appears once.
        final List<String> result = new ArrayList<>();
        String workStepUniqueID = this.getWorkStepUniqueID(bundle);
        List<String> errorList = getErrorList(workStepUniqueID);
        if (errorList != null && errorList.size() > 0) {
            result.addAll(errorList);
        }

        HashMap<String, ArrayList<String>> errorListMap4Ai = getErrorList4Ai(workStepUniqueID);
        if (errorListMap4Ai != null && errorListMap4Ai.size() > 0) {
            for (List<String> lstError : errorListMap4Ai.values()) {
                for (String str : lstError) {
                    if (!result.contains(str)) {
                        result.add(str);
                    }
                }
            }
        }

        // When a self-photo path is staged, the background face check is asked for its current
        // state. Any key other than "OK" adds the returned detail as a message.
        String kpiSelfPhotoNeedCheckFaceInBg = this.getKpiTakeSelfPhotoNeedCheckFaceInBg(workStepUniqueID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(kpiSelfPhotoNeedCheckFaceInBg)) {
            KeyValueEntity checkResult = BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateKeyAndDetail(this.getWorkTemplateId(), kpiSelfPhotoNeedCheckFaceInBg);
            if (!"OK".equals(checkResult.getKey())) {
                LogEx.d(getClass().getSimpleName(), "CheckIsOk","NeedSelfFaceBG", "状态不对,重新拍照", checkResult.getKey(),checkResult.getValue());
                // Indents the detail for display. A line that starts with a digit gets three
                // full-width spaces in front, so "fail\n1 blur" shows "1 blur" indented on its
                // second line. Then every "\n\n" becomes one line break followed by two full-width
                // spaces.
                result.add(checkResult.getValue().replaceAll("\\n(\\d)","\n　　　$1").replace("\n\n","\n　　"));
            }
        }

        return result;

    }

    /**
     * Maps each model key, as text, to that key's AI error messages. The map is stored as JSON
     * under "<id>.ErrorList4AiMap".
     */
    public final HashMap<String, ArrayList<String>> getErrorList4Ai(String workStepUniqueID) {
        return (HashMap<String, ArrayList<String>>) getObjectFromJson(workStepUniqueID + ".ErrorList4AiMap", new TypeToken<HashMap<String, ArrayList<String>>>() {
        }.getType());
    }

    public final List<String> getErrorList(String workStepUniqueID) {
        return getStringList(workStepUniqueID + ".ErrorList");
    }

    /**
     * Replaces the whole plain error list and commits immediately.
     */
    public void setErrorList(String workStepUniqueID, List<String> errorList) {
        putStringList(workStepUniqueID + ".ErrorList", errorList).commit();
    }

    /**
     * 不提交,由调用方负责提交
     */
    public void setErrorList4AiNoCommit(String workStepUniqueID, HashMap<String, ArrayList<String>> errorList) {
        // Overwrites the whole AI error map. Single entries are changed through the overload
        // below.
        putObjectAsJson(workStepUniqueID + ".ErrorList4AiMap", errorList);
    }

    /**
     * 不提交,由调用方负责提交
     */
    public void setErrorList4AiNoCommit(String workStepUniqueID, int cprModelKey, List<String> errorList) {
        // Loads the map, then changes one entry. The model key is turned into text, so 3 becomes
        // "3". A null or empty list removes that entry, and any other list replaces it. An
        // ArrayList is stored as it is, and other lists are copied into a new ArrayList to fit the
        // map's value type.
        HashMap<String, ArrayList<String>> errorListMap = getErrorList4Ai(workStepUniqueID);
        if (errorListMap == null) errorListMap = new HashMap<>();
        if (errorList == null || errorList.isEmpty()) {
            errorListMap.remove(String.valueOf(cprModelKey));
        } else {
            errorListMap.put(String.valueOf(cprModelKey), (errorList instanceof ArrayList) ? (ArrayList<String>) errorList : new ArrayList<>(errorList));
        }
        // A map left empty is written as null instead of as an empty map.
        setErrorList4AiNoCommit(workStepUniqueID, errorListMap == null || errorListMap.isEmpty() ? null : errorListMap);
    }

    /**
     * 不提交,由调用方负责提交
     */
    public void setKpiTakeSelfPhotoNeedCheckFaceInBgNoCommit(String workStepUniqueID, String photoFilePath) {
        // A blank path removes the key. getKpiTakeSelfPhotoNeedCheckFaceInBg then returns null,
        // and check() skips the face check.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(photoFilePath)) {
            remove(workStepUniqueID + ".SelfPhotoPath");
        } else {
            putString(workStepUniqueID + ".SelfPhotoPath", photoFilePath);
        }
    }

    public String getKpiTakeSelfPhotoNeedCheckFaceInBg(String workStepUniqueID) {
        return getString(workStepUniqueID + ".SelfPhotoPath", null);
    }
}
