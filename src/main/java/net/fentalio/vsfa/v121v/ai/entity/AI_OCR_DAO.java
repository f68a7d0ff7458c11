/*
 * Writes the results of AI photo recognition for one visit and one recognition type into local
 * tables: MS315 summary, TS135 per-photo detail, TS124 per-item values, MS290 send log, MS291
 * result log and TS271 collected areas. It also queues each written row for upload by adding a row
 * to t_sync_task_record_detail, and adds t_sync_image_upload rows for photos. Each public
 * save2db4... entry point picks which tables its supplier mode fills, mostly inside
 * DBHelper.runInTransaction, and hands off to the private save2db_... writers, which queue rows
 * through saveUploadRecord or saveUploadRecord_SyncTaskManager_createUploadData. Row ids come from
 * RandomUtils_getFixedUUID, seeded by the visit id or the MS315 id with keys of type * 1000 plus a
 * running index, so repeated saves of one visit and type pass the same seeds. One-key feedback
 * state lives both in the VisitState list and in TS135.IsTagging.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfoDetail;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

/**
 * Holds only static methods and one constant. Apart from the VisitState passed in, all shared
 * state lives in the database tables these methods read and write.
 */
public class AI_OCR_DAO
{
    private static final int TYPE_DIFF = 1000;

    /**
     * Checks memory first: a stripped path already in the VisitState list returns true without a
     * query. Otherwise it reads IsTagging of the first TS135 row for this visit and photo. With no
     * row, obj2int falls back to 0, so the answer is false.
     */
    public static boolean OneKeyFeedback_isHadFeedback(AI_OCR_StateManager.VisitState state, String workRecordId, String photoPath){
        // Both the list and the PhotoURL lookup use the path without the image folder prefix. A
        // path that does not contain that prefix is compared unchanged.
        photoPath = photoPath.replace(VSfaConfig.getImageSDFolderPath(),"");
        List<String> photoPathList = state.getOneKeyFeedbackPhotoPathList();
        // A null list is treated like an empty one, and the database is consulted.
        if(photoPathList != null && photoPathList.contains(photoPath))return true;
        return Utils.obj2int(DBHelper.getStringByArgs("" +
                                "select t.IsTagging\n" +
                                "from MS315_WorkAIResult m\n" +
                                "         inner join TS135_WorkAIResultDetail t on t.WorkAIResultID = m.TID\n" +
                                "where m.WorkRecordID = ?1\n" +
                                "  and t.PhotoURL = ?2\n" +
                                "limit 1;",
                new String[]{workRecordId, photoPath}),0) == 1;
    }

    /**
     * Records a one-key feedback tap in two places: the VisitState list, which is kept free of
     * duplicates, and TS135.IsTagging of the first matching detail row. If that row does not exist
     * yet, the update changes 0 rows. save2db_ts135 later reads the same list when it writes a
     * detail row, so the flag can still be set then.
     */
    public static void OneKeyFeedback_saveIt(AI_OCR_StateManager.VisitState state, String workRecordId, String photoPath){
        photoPath = photoPath.replace(VSfaConfig.getImageSDFolderPath(),"");
        List<String> photoPathList = state.getOneKeyFeedbackPhotoPathList();
        // A null list is replaced by a new one. The setter below stores it back, so the state
        // holds the list that was just added to.
        if(photoPathList == null)
        {
            photoPathList = new ArrayList<>();
        }
        if(!photoPathList.contains(photoPath)) {
            photoPathList.add(photoPath);
        }
        state.setOneKeyFeedbackPhotoPathList(photoPathList);
        // The subquery picks a single TID with limit 1, so at most one detail row is flagged even
        // if the photo appears under several results. The changed-row count is only logged.
        int changeCount = DBHelper.execSQLByArgs("" +
                "update TS135_WorkAIResultDetail\n" +
                "set IsTagging = 1\n" +
                "where tid = (select t.TID\n" +
                "             from MS315_WorkAIResult m\n" +
                "                      inner join TS135_WorkAIResultDetail t on t.WorkAIResultID = m.TID\n" +
                "             where m.WorkRecordID = ?1\n" +
                "               and t.PhotoURL = ?2\n" +
                "             limit 1);", new Object[]{workRecordId, photoPath});
        LogEx.i("AI_OCR_DAO.OneKeyFeedback_saveIt", changeCount, workRecordId, photoPath);
    }

    /**
     * 照片记录中该照片的识别结果JSON: 单张的结果(TS135.ResultStr), 没有时为整批的结果(MS315.TotalResultStr);
     * 照片路径与一键反馈相同, 去掉图片目录前缀后比较
     */
    @Nullable
    public static String getAiOcrResultJsonByPhoto(String workRecordId, String photoPath){
        photoPath = photoPath.replace(VSfaConfig.getImageSDFolderPath(),"");
        return DBHelper.getStringByArgs("" +
                        "select coalesce(nullif(t.ResultStr, ''), m.TotalResultStr)\n" +
                        "from MS315_WorkAIResult m\n" +
                        "         inner join TS135_WorkAIResultDetail t on t.WorkAIResultID = m.TID\n" +
                        "where m.WorkRecordID = ?1\n" +
                        "  and t.PhotoURL = ?2\n" +
                        "limit 1;",
                new String[]{workRecordId, photoPath});
    }

    /**
     * 靖盈通用AI按识别类型配置的供应商(CM01: JyCommonAiSupplier{type}, 否则 JyCommonAiSupplier, 未配置时为"JyCommon"),
     * 既是取Token时的Supplier, 也是保存到MS315等表的供应商
     */
    public static String getJyCommonAiSupplier4Save2db(int aiOcrType) {
        // Reads the type-specific key first; for example, type 3 reads "JyCommonAiSupplier3". An
        // empty or whitespace-only value falls back to the generic key, and then to "JyCommon".
        String supplier = CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonAiSupplier" + aiOcrType, "");
        return TextUtils.isEmptyOrOnlyWhiteSpace(supplier) ? CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonAiSupplier", "JyCommon") : supplier;
    }

    /**
     * Builds the row ids for every table written here. A visit id containing "|" gets a random
     * UUID instead, so ids for such visits differ between calls. Existence checks by TID, such as
     * the MS315 check in the _UploadRecord methods, then do not find rows from earlier calls.
     */
    private static String RandomUtils_getFixedUUID(String visitRecordId, int key) {
        if(visitRecordId.contains("|")){
            return RandomUtils.getRrandomUUID();//拜访号中含有|分隔符时无法使用确定的编号，只能使用随机编号
        }else{
            return RandomUtils.getFixedUUID(visitRecordId, key);
        }
    }

    /**
     * 清除数据库缓存中本次拜访该类型的自动评分结果的待上传数据
     */
    public static void clearCachedInfoInDB(String mVisitId, int type1) {
        int preCount = getCachedInfoCount(mVisitId, type1);
        // A zero count skips both deletes. Photo upload rows are then kept even if some exist.
        if(preCount<=0)return;
        int deletedRecordCount = DBHelper.execSQLByArgs("" +
                "delete\n" +
                "from t_sync_task_record_detail\n" +
                "where f_task_id like ?1 || '%'   and f_id like '%_AI_OCR_TYPE_" + type1 + "'\n" +
                "  and f_table_name in ('MS315_WorkAIResult',\n" +
                "'TS135_WorkAIResultDetail',\n" +
                "'MS291_AIOCRResult',\n" +
                "'MS290_AIOCRSend',\n" +
                "'TS271_WorkCPRCollectDtl',\n" +
                "'TS124_AIOCRResultCPR');", new Object[]{mVisitId});

        // Photo rows carry the type in f_photo_id and a task id of visit id + "_IMAGE", as
        // saveUploadImageRecord writes them. The LIKE lets anything stand between the visit id and
        // the suffix. Note the binding order: ?1 is the type and ?2 is the visit id.
        int deletedImageCount = DBHelper.execSQLByArgs("" +
                            "\n" +
                            "delete\n" +
                            "from t_sync_image_upload\n" +
                            "where f_photo_id = ?1\n" +
                            "  AND f_task_id like ?2 || '%_IMAGE' ",
                                        new Object[]{type1, mVisitId});

        LogEx.d("AI_OCR_DAO.clearCachedInfoInDB", "将要删除的数量=",preCount,
                "实际删除记录=",deletedRecordCount, "实际删除照片=",deletedImageCount,
                "visitRecordId=",mVisitId,"type=",type1);
    }

    /**
     * Removes leftovers whose parent upload task is gone. These are detail rows with no matching
     * t_sync_task_record, the business rows those details point to, and photo upload rows with no
     * task row of their exact task id. Any exception is logged and swallowed, so callers never see
     * a failure.
     */
    public static void clearInvalidCachedInfoInDB() {
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable(){
                @Override
                public void runInTransaction(){
                    // The left join with r.f_id is null selects details whose task row no longer
                    // exists. Each distinct table name then drives one delete in that business
                    // table.
                    List<String> needDeletedTableNames = DBHelper.getStringList(DBHelper.getCursorByArgs(
                        "" +
                            "select distinct d.f_table_name\n" +
                            "from t_sync_task_record_detail d\n" +
                            "         left join t_sync_task_record r\n" +
                            "                   on r.f_id = d.f_task_id\n" +
                            "where r.f_id is null;"));
                    // An empty list skips the loop, and only the detail and photo cleanup below
                    // run.
                    for (String tableName : needDeletedTableNames) {
                        // Java evaluates arguments left to right, so the orphan count is read
                        // before the delete runs, and the log shows both figures for the same
                        // table. The table name fills both %1$s slots of the delete: once as the
                        // FROM target and once as the literal compared with f_table_name.
                        LogEx.d("AI_OCR_DAO.clearInvalidCachedInfoInDB", tableName, "待删除的无效的业务数据行=",
                                DBHelper.getStringByArgs("" +
                                                "select count(distinct d.f_table_id)\n" +
                                                "    from t_sync_task_record_detail d\n" +
                                                "             left join t_sync_task_record r\n" +
                                                "                       on r.f_id = d.f_task_id\n" +
                                                "    where r.f_id is null\n" +
                                                "      and d.f_table_name = ?1",
                                        new String[]{tableName}),
                                "实际删除=", DBHelper.execSQL("" +
                                        "delete\n" +
                                        "from %1$s\n" +
                                        "where TID in (\n" +
                                        "    select distinct d.f_table_id\n" +
                                        "    from t_sync_task_record_detail d\n" +
                                        "             left join t_sync_task_record r\n" +
                                        "                       on r.f_id = d.f_task_id\n" +
                                        "    where r.f_id is null\n" +
                                        "      and d.f_table_name = '%1$s'\n" +
                                        ");", new Object[]{tableName})
                        );
                    }
                    // Runs after the per-table loop because each business-row delete finds its
                    // TIDs through these same orphan detail rows. Deleting the details first would
                    // leave those business rows unreachable.
                    LogEx.d("AI_OCR_DAO.clearInvalidCachedInfoInDB", "待删除的无效的待上传任务表的数据行=",
                            DBHelper.getStringByArgs("" +
                                    "select count(distinct d.f_id)\n" +
                                    "from t_sync_task_record_detail d\n" +
                                    "         left join t_sync_task_record r\n" +
                                    "                   on r.f_id = d.f_task_id\n" +
                                    "where r.f_id is null"),
                            "实际删除=",DBHelper.execSQL("" +
                                    "delete\n" +
                                    "from t_sync_task_record_detail\n" +
                                    "where f_id in (\n" +
                                    "    select distinct d.f_id\n" +
                                    "    from t_sync_task_record_detail d\n" +
                                    "             left join t_sync_task_record r\n" +
                                    "                       on r.f_id = d.f_task_id\n" +
                                    "    where r.f_id is null\n" +
                                    ");"),
                            "删除待上传的照片记录=",DBHelper.execSQL("" +
                                    "delete\n" +
                                    "from t_sync_image_upload\n" +
                                    "where f_id in (\n" +
                                    "    select distinct d.f_id\n" +
                                    "    from t_sync_image_upload d\n" +
                                    "             left join t_sync_task_record r\n" +
                                    "                       on r.f_id = d.f_task_id\n" +
                                    "    where r.f_id is null\n" +
                                    ");"));
                }
            });
        } catch (Exception e) {
            LogEx.w("AI_OCR_DAO.clearInvalidCachedInfoInDB", "出现未知异常=", e);
        }
    }

    /**
     * Clears what an earlier save put into one table for this visit and type, before the caller
     * writes that table again. Unlike clearCachedInfoInDB, it matches the task id exactly and also
     * deletes the business rows. The business rows go first because their delete finds TIDs
     * through the detail rows removed next.
     */
    private static void clearLastSavedRecords(String mVisitId, int type, String sqlTableName) {
        // This shared clause binds ?1 to the visit id and ?2 to the table name in the count and
        // both deletes built from it. The type is concatenated into the LIKE pattern.
        String sqlBody = "" +
                "from t_sync_task_record_detail\n" +
                "where f_task_id = ?1\n" +
                "  and f_id like '%_AI_OCR_TYPE_" + type + "'\n" +
                "  and f_table_name = ?2";
        String count = DBHelper.getStringByArgs("" +
                "select count(f_id)\n" + sqlBody,new String[]{mVisitId,sqlTableName});
        // When nothing is queued, the business table is left as it is. The photo cleanup below
        // runs in either case.
        if(Utils.obj2int(count) > 0) {
            DBHelper.execSQLByArgs(String.format("" +
                            "delete from %s where TID in (SELECT f_table_id %s);", sqlTableName, sqlBody),
                    new Object[]{mVisitId, sqlTableName});
            DBHelper.execSQLByArgs("" +
                    "delete\n" + sqlBody, new Object[]{mVisitId, sqlTableName});
        }
        //同时删除该表对应的待上传照片记录
        DBHelper.execSQLByArgs("" +
                "\n" +
                "delete\n" +
                "from t_sync_image_upload\n" +
                "where f_photo_id = ?1\n" +
                "  AND f_table_name = ?2\n" +
                "  AND f_task_id = ?3;",
                new Object[]{type, sqlTableName, mVisitId + "_IMAGE"});
    }

    /**
     * Count used by clearCachedInfoInDB, isHadNoAutoScoreCachedInfoInDB and the delete-record
     * check. It uses the same prefix task match and table list as the first delete in
     * clearCachedInfoInDB, so a positive count means that delete has rows to remove. An unreadable
     * result counts as 0.
     */
    private static int getCachedInfoCount(String visitRecordId, int type) {
        String preCount = DBHelper.getStringByArgs("" +
                "select count(0)\n" +
                "from t_sync_task_record_detail\n" +
                "where f_task_id like ?1 || '%'   and f_id like '%_AI_OCR_TYPE_" + type + "'\n" +
                "  and f_table_name in ('MS315_WorkAIResult',\n" +
                "'TS135_WorkAIResultDetail',\n" +
                "'MS291_AIOCRResult',\n" +
                "'MS290_AIOCRSend',\n" +
                "'TS271_WorkCPRCollectDtl',\n" +
                "'TS124_AIOCRResultCPR');", new String[]{visitRecordId});
        return Utils.obj2int(preCount,0);
    }

    /**
     * Counts photo upload rows for one URL across all tasks and types. saveUploadImageRecord uses
     * it so a path that is already queued does not get a second row.
     */
    private static int getUploadImageRecordCount(String photoPath) {
        String sqlCount = DBHelper.getStringByArgs("" +
                        "\n" +
                        "select count(0)\n" +
                        "from t_sync_image_upload\n" +
                        "where f_photo_url =?1;",
                new String[]{photoPath});
        return Utils.obj2int(sqlCount,0);
    }
    /**
     * Checks whether this exact business row (table and TID) is already queued under this visit
     * and type. saveUploadRecord and save2db_ts135 use it to skip a second detail row when the
     * same TID is saved again.
     */
    private static int getUploadRecordCount(String fkId, int type, String sqlTableName, String sqlId) {
        String sqlCount = DBHelper.getStringByArgs("" +
                "select count(f_id)\n" +
                "from t_sync_task_record_detail\n" +
                "where f_task_id = ?1\n" +
                "  and f_id like '%_AI_OCR_TYPE_" + type + "'\n" +
                "  and f_table_name = ?2\n" +
                "  and f_table_id = ?3;", new String[]{fkId, sqlTableName,sqlId});
        return Utils.obj2int(sqlCount,0);
    }

    /**
     * 检查当前拜访该类型是否还没有生成自动评分的缓存数据.
     * @return true表示数据库中没有缓存数据
     */
    public static boolean isHadNoAutoScoreCachedInfoInDB(String mVisitId, int type1) {
        return getCachedInfoCount(mVisitId,type1)<=0;
    }

    /**
     * Rewrites the foreign key of MS315 summaries saved under a temporary id once the real id is
     * known. A blank true id leaves them untouched. Among the tables written here, only MS315 gets
     * an FKID, and the number of changed rows is logged.
     */
    public static void replaceTempFKIDByTrueID(@NonNull String tempFKID,@Nullable String trueID){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(trueID))return;
        LogEx.d(AI_OCR_DAO.class.getSimpleName(), "replaceTempFKIDByTrueID", "tempFKID=",tempFKID,"trueID=",trueID,
        "修改行数=", DBHelper.execSQLByArgs("" +
        "\n" +
        "update MS315_WorkAIResult\n" +
        "set FKID = ?2\n" +
        "where FKID = ?1", new Object[]{tempFKID, trueID}));
    }


    /**
     * Baidu save: one transaction writes MS315, per-photo TS135, TS124, MS291 and TS271, with
     * supplier "BAIDU". MS315 and MS291 share the TID seeded by the visit id and type * 1000. Any
     * exception, including a ParseException from the time fields, is logged and not rethrown.
     */
    public static void save2db4Baidu(final Context mContext, final String mVisitId,
                                     final int type,final  AI_OCR_StateManager.VisitState mState, final List<PhotoPanelEntity> hadTakedPhotos,
                                     final AI_OCR_Result result,
                                     final String mCPRItemID, final String FKID, final String FKTableKey,
                                     final Map<String, Map<String, BigDecimal>> allValidCprItemIdAndBiggestCprCodeNameAreaMap) {
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws ParseException {
                    // hadTakedPhotos must be non-null. Its size becomes the MS315 photo count.
                    int photoCount = hadTakedPhotos.size();
                    LogEx.i("AI_OCR_DAO.save2db4Baidu", "photoCount=", photoCount);

                    //[s]保存MS315_WorkAIResult
                    final String totalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(hadTakedPhotos, null);
                    String startTime = mState.getOcrStartTime(totalImageListUUID);
                    // OCR duration in milliseconds; for example, a start at 10:00:00.000 and an
                    // end at 10:00:02.500 give "2500". Both times must parse, or the
                    // ParseException ends the whole save.
                    String totalMillisecond = String.valueOf(
                            VSfaInnerClock.parseDBDateTimeAsDate(mState.getOcrEndTime(totalImageListUUID)).getTime() -
                                    VSfaInnerClock.parseDBDateTimeAsDate(startTime).getTime());

                    // For example, type 2 gives key 2000. Every save mode and every _UploadRecord
                    // method uses this same seed and key, so they all aim at one MS315 TID per
                    // visit and type.
                    final String tid = RandomUtils_getFixedUUID(mVisitId, type * 1000);
                    AI_OCR_DAO.save2db_ms315(mContext, mVisitId, type,
                            tid, photoCount, "BAIDU", mState.getResultJson(totalImageListUUID),
                            startTime, totalMillisecond, mCPRItemID, FKID, FKTableKey);

                    AI_OCR_DAO.save2db_ts135_PreMode4baidu(mContext, mVisitId,type,
                                tid, mState, hadTakedPhotos);

                    // TS124 is written before MS291 because MS291.AICodeCount stores the code
                    // count that TS124 returns.
                    int totalMaLiCount = AI_OCR_DAO.save2db_ts124(mContext, mVisitId, type, tid, result, "BAIDU");
                    // The result log is dated at the OCR end time and gets no result JSON here.
                    AI_OCR_DAO.save2db_ms291(mContext, mVisitId, type, tid, totalMaLiCount, "BAIDU", mState.getOcrEndTime(totalImageListUUID), null);


                    // The map may be null or empty. save2db_ts271s then only clears the earlier
                    // TS271 rows for this visit and type.
                    AI_OCR_DAO.save2db_ts271s(mContext, mVisitId, type, allValidCprItemIdAndBiggestCprCodeNameAreaMap);
                    LogEx.i("AI_OCR_DAO.save2db4Baidu", "正常执行完毕", "totalImageListUUID=",totalImageListUUID);
                }
            });
        } catch (Exception e) {
            LogEx.w("AI_OCR_DAO.save2db4Baidu", "出现未知异常=", e);
        }
    }

    /**
     * Shared writer for the batch supplier modes. MS315 and TS124 are always written, and the
     * three flags add TS135 per-photo rows, the MS290 send log and the MS291 result log.
     * AISupplier goes into MS315; supplierNumber goes into MS290, MS291 and TS124. Errors are
     * logged with the supplier name and swallowed.
     */
    private static void save2db4BatchMode(final Context mContext, final String mVisitId, final int type,
                                     final AI_OCR_StateManager.VisitState mState, final @Nullable List<PhotoPanelEntity> hadTakedPhotos,
                                     final String imageUUID, final int photoCount,
                                     final AI_OCR_Result result,
                                     final String mCPRItemID, final String FKID, final String FKTableKey,
                                     final String AISupplier, final String supplierNumber,
                                     final boolean needSaveTs135,final boolean needSaveMs290,
                                     final boolean needSaveMs291){
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws ParseException {

                    //[s]保存MS315,MS291,MS290
                    final String tid = RandomUtils_getFixedUUID(mVisitId, type * 1000);
                    // The MS315 duration spans from upload start to the end of the result request;
                    // for example, an upload at 0 ms and a result at 4200 ms give "4200". MS315 is
                    // not cleared first, and saveUploadRecord skips queueing a TID that is already
                    // queued.
                    AI_OCR_DAO.save2db_ms315(mContext, mVisitId, type, tid, photoCount, AISupplier,
                            mState.getResultJson(imageUUID),
                            mState.getUploadStartTime(imageUUID),
                            String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultEndTime(imageUUID)).getTime()
                                    - VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadStartTime(imageUUID)).getTime()),
                            mCPRItemID, FKID, FKTableKey);
                    // TS135 needs the flag, a non-empty photo list, and either one-key feedback
                    // enabled or type 2. The Huawei, Lanz, WaiQin and XiaoMai callers pass null
                    // photos and false, so only the XuanWu and JyCommon paths can reach this.
                    if (needSaveTs135 && hadTakedPhotos!=null && hadTakedPhotos.size()>0
                            && (AI_OCR_Manager.isEnableAiOcrOneKeyFeeback() || 2 == type)){
                        save2db_ts135_BatchMode_saveImageList(tid, hadTakedPhotos,
                                mContext, mVisitId,type, mState, imageUUID);
                    }

                    if (needSaveMs290){
                        // Uses the MS315 TID, so in this mode the send log, the result log and the
                        // summary share one id.
                        AI_OCR_DAO.save2db_ms290(mContext, tid, mVisitId, type, mState.getApiVersion(), photoCount, supplierNumber, mState.getUploadStartTime(imageUUID), mState.getResponseIdByImageUUID(imageUUID), mState.getUploadResultJson(imageUUID));
                    }

                    // Always runs, even when MS291 is skipped, because TS124 holds the recognized
                    // values. The returned count is used only by MS291.
                    int totalMaLiCount = AI_OCR_DAO.save2db_ts124(mContext, mVisitId, type, tid, result, supplierNumber);

                    if (needSaveMs291){
                        AI_OCR_DAO.save2db_ms291(mContext, mVisitId, type, tid, totalMaLiCount, supplierNumber, mState.getRequestResultEndTime(imageUUID), null);
                    }

                    LogEx.d("保存AI结果到数据库完毕", "mVisitId=",mVisitId,"type=",type,
                            "imageUUID=",imageUUID,
                            "totalMaLiCount=",totalMaLiCount,
                            "photoCount=",photoCount, "AISupplier=", AISupplier);
                }
            });
        } catch (Exception e) {
            LogEx.e("AI."+"save2db4BatchMode",AISupplier,"出现未知异常=", e);
        }
    }
    /**
     * Huawei: MS315 and TS124 only, with all flags false and no photo list. The photo count comes
     * from args.
     */
    public static void save2db4HuaweiBatchMode(Context mContext, AI_OCR_Args args,
                                               AI_OCR_StateManager.VisitState mState, String totalImageListUUID, AI_OCR_Result result) {
        save2db4BatchMode(mContext,  args.getVisitId(),args.getAiOcrType(),
                mState, null,  totalImageListUUID, args.getPhotoList().size(), result,
                args.getCPRItemID(),  args.getFkId(),  args.getFkTableKey(), "HUAWEI","HUAWEI",false,false,false);
    }
    /**
     * Inserts a placeholder MS315 with no result, no start time and "0" ms only when no row with
     * this TID exists, so an existing row is left untouched. A later batch save with the same TID
     * writes the complete summary.
     */
    public static void save2db4HuaweiBatchMode_UploadRecord(Context mContext, AI_OCR_Args args, List<PhotoPanelEntity> hadTakedPhotos) {
        final String tid = RandomUtils_getFixedUUID(args.getVisitId(), args.getAiOcrType() * 1000);
        if(DBHelper.getIntByArgs("select count(tid) from MS315_WorkAIResult where tid= ?1",new String[]{tid})==0){
            AI_OCR_DAO.save2db_ms315(mContext, args.getVisitId(), args.getAiOcrType(), tid,hadTakedPhotos.size(),"HUAWEI",
                    null, null, "0", args.getCPRItemID(), args.getFkId(), args.getFkTableKey());
        }
    }

    /**
     * Upload-only record: MS315 with "0" ms, a single TS135 row holding only upload timing under
     * key type * 1000, and MS290. That TS135 row has an empty photo path, so saveUploadImageRecord
     * adds no photo row. Its result time is the upload end time, with "0" recognition ms.
     */
    private static void save2db4LanzAndXMPhotomosaicMode_UploadRecord(final Context mContext, final String mVisitId,
                                                                      final int type,final  AI_OCR_StateManager.VisitState mState,
                                                                      final String imageUUID,
                                                                      final int photoCount,
                                                                      final String mCPRItemID, final String FKID,
                                                                      final String FKTableKey,
                                                                      final String AISupplier,
                                                                      final String supplierNumber) {
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws ParseException {
                    final String tid = RandomUtils_getFixedUUID(mVisitId, type * 1000);
                    AI_OCR_DAO.save2db_ms315(mContext, mVisitId, type, tid,  photoCount,AISupplier,
                            mState.getResultJson(imageUUID),
                            mState.getUploadStartTime(imageUUID),
                            "0",
                            mCPRItemID, FKID, FKTableKey);
                    // Upload duration; for example, a start at 0 ms and an end at 1800 ms give
                    // "1800", and the detail total becomes 1800 + 0.
                    AI_OCR_DAO.save2db_ts135(mContext, mState,  mVisitId, type,tid,
                            type * 1000, mState.getUploadStartTime(imageUUID),
                            String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadEndTime(imageUUID)).getTime() -
                                    VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadStartTime(imageUUID)).getTime()),
                            mState.getUploadEndTime(imageUUID),
                            "0",
                            "",
                            "");//只保存上传照片的耗时,不保存结果
                    AI_OCR_DAO.save2db_ms290(mContext, tid, mVisitId, type, mState.getApiVersion(), photoCount, supplierNumber, mState.getUploadStartTime(imageUUID), mState.getResponseIdByImageUUID(imageUUID),  mState.getUploadResultJson(imageUUID));
                }
            });
        } catch (Exception e) {
            LogEx.w("AI_OCR_DAO", "save2db4LanzAndXMPhotomosaicMode_UploadRecord", "出现未知异常=", e);
        }
    }

    /**
     * Inside a transaction, recounts the queued upload rows for this visit and type and clears
     * them again if any remain, logging the count found. Only upload rows are removed; business
     * rows stay.
     */
    public static void save2db4LanzAndXMPhotomosaicMode_UploadRecord_DeleteRecord(final String mVisitId, final int type){
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction(){
                    int preCount = getCachedInfoCount(mVisitId,type);
                    if(preCount>0){
                        LogEx.w("AI_OCR_DAO.DeleteRecord", "异步进程居然真的又插入了一遍! 重新再删除一次!! 数量=", preCount);
                        AI_OCR_DAO.clearCachedInfoInDB(mVisitId, type);
                    }
                }
            });
        } catch (Exception e) {
            LogEx.w("AI_OCR_DAO", "save2db4LanzAndXMPhotomosaicMode_UploadRecord", "出现未知异常=", e);
        }
    }

    /**
     * Lanz batch: MS315 as "LENZ", plus MS290 and MS291 with supplier number "2". No TS135 rows
     * are written.
     */
    public static void save2db4LanzBatchMode(Context mContext, String mVisitId, int type, AI_OCR_StateManager.VisitState mState,
                                             String totalImageListUUID, int photoList, AI_OCR_Result result, String mCPRItemID, String mFKID, String mFKTableKey) {
        save2db4BatchMode(mContext,  mVisitId,type,
                mState, null,  totalImageListUUID, photoList, result,
                mCPRItemID,  mFKID,  mFKTableKey,"LENZ", "2",false,true,true);
    }

    /**
     * Delegates to the upload-only writer with supplier "LENZ" and number "2".
     */
    public static void save2db4LanzPhotomosaicMode_UploadRecord(Context mContext, String mVisitId, int type,
                                                                AI_OCR_StateManager.VisitState mState, String imageUUID, int photoList,
                                                                String mCPRItemID, String mFKID, String mFKTableKey) {
        save2db4LanzAndXMPhotomosaicMode_UploadRecord(mContext, mVisitId, type, mState, imageUUID, photoList, mCPRItemID, mFKID,mFKTableKey,"LENZ", "2");
    }

    /**
     * Lanz pre-upload mode. MS315 gets the OCR start and duration but no total JSON. Per-photo
     * TS135 and MS290 rows follow, then TS124, then MS291 dated at the OCR end time. Errors are
     * logged and swallowed.
     */
    public static void save2db4LanzPreUploadMode(final Context mContext, final String mVisitId,
                                     final int type, final AI_OCR_StateManager.VisitState mState, final List<PhotoPanelEntity> hadTakedPhotos, final AI_OCR_Result result,
                                     final String mCPRItemID, final String FKID, final String FKTableKey) {
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws ParseException {

                    //[s]保存MS315_WorkAIResult
                    final String tid = RandomUtils_getFixedUUID(mVisitId, type * 1000);
                    final int photoCount = hadTakedPhotos.size();
                    final String totalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(hadTakedPhotos, null);
                    String startTime = mState.getOcrStartTime(totalImageListUUID);
                    String totalMillisecond = String.valueOf(
                            VSfaInnerClock.parseDBDateTimeAsDate(mState.getOcrEndTime(totalImageListUUID)).getTime() -
                                    VSfaInnerClock.parseDBDateTimeAsDate(startTime).getTime());
                    //lanz模式不保存总的结果json
                    AI_OCR_DAO.save2db_ms315(mContext, mVisitId, type,
                            tid, photoCount, "LENZ", null,
                            startTime, totalMillisecond, mCPRItemID, FKID, FKTableKey);
                    // Both per-photo writers clear their table's earlier rows for this visit and
                    // type before writing, so a repeated save replaces rather than adds.
                    AI_OCR_DAO.save2db_ts135_PreMode4Lanz(mContext, mVisitId,type,
                            tid, mState, hadTakedPhotos);
                    AI_OCR_DAO.save2db_ms290_PreMode(mContext, mVisitId,type,
                            tid, mState, hadTakedPhotos);

                    // Supplier number "2" matches the other Lanz writers.
                    int totalMaLiCount = AI_OCR_DAO.save2db_ts124(mContext, mVisitId, type, tid, result, "2");
                    AI_OCR_DAO.save2db_ms291(mContext, mVisitId, type, tid, totalMaLiCount, "2", mState.getOcrEndTime(totalImageListUUID), null);
                }
            });
        } catch (Exception e) {
            LogEx.w("AI_OCR_DAO.save2db4LanzPreUploadMode", "出现未知异常=", e);
        }
    }

    /**
     * WaiQin grouped batch, where the VisitState maps each photo's UUID to a group UUID. Each
     * photo gets a TS135 row with its group's timings. Each group gets one MS290 and one MS291 the
     * first time it is met. MS315 is written last because its start time and duration are
     * collected over the groups.
     */
    public static void save2db4WaiQinBatchGroupMode(Context mContext, String mVisitId,
                                                    int type,  AI_OCR_StateManager.VisitState mState,
                                                    String totalImageUUID, List<PhotoPanelEntity> totalPhotoList,
                                                    String mCPRItemID, String FKID, String FKTableKey) {
        try{
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws ParseException {
                    //[s]保存MS315_WorkAIResult
                    final String tid = RandomUtils_getFixedUUID(mVisitId, type * 1000);

                    // Group UUIDs already handled, so each group's send and result logs are
                    // written once and its time is counted once.
                    Set<String> saved4CpritemType = new HashSet<String>();
                    String startTime = null;
                    double totalMillisecond = 0;
                    // i is the photo's position and also its key offset: TS135 uses type * 1000 +
                    // i.
                    for (int i = 0; i < totalPhotoList.size(); i++) {
                        PhotoPanelEntity photo = totalPhotoList.get(i);
                        String imageUUID = AI_OCR_StateManager.getImageUUID(photo);
                        String tempTotalImageUUIDBySingleImageUUID = mState.getGroupTotalImageUUIDBySingleImageUUID(imageUUID);
                        // Every photo in a group stores the group's upload and recognition
                        // durations, not values of its own.
                        AI_OCR_DAO.save2db_ts135(mContext, mState,  mVisitId, type, tid,
                                type * 1000 + i, mState.getUploadStartTime(tempTotalImageUUIDBySingleImageUUID),
                                String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadEndTime(tempTotalImageUUIDBySingleImageUUID)).getTime() -
                                        VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadStartTime(tempTotalImageUUIDBySingleImageUUID)).getTime()),
                                mState.getRequestResultStartTime(tempTotalImageUUIDBySingleImageUUID),
                                String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultEndTime(tempTotalImageUUIDBySingleImageUUID)).getTime() -
                                        VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultStartTime(tempTotalImageUUIDBySingleImageUUID)).getTime()),
                                photo.getOriginalPath4save(), "");
                        // Worked example: photos 0 and 1 in group A (3000 ms) and photo 2 in group
                        // B (1500 ms). MS290/MS291 ids use keys type * 1000 + 0 and type * 1000 +
                        // 2, seeded by the MS315 id; the start time comes from group A; the total
                        // is 4500.0.
                        if(!saved4CpritemType.contains(tempTotalImageUUIDBySingleImageUUID)){
                            saved4CpritemType.add(tempTotalImageUUIDBySingleImageUUID);
                            // Takes the start time of the first group met in photo order.
                            if(startTime==null)startTime = mState.getUploadStartTime(tempTotalImageUUIDBySingleImageUUID);
                            // Accumulated as a double, so MS315 stores the total with a decimal
                            // part, for example "4500.0".
                            totalMillisecond += VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultEndTime(tempTotalImageUUIDBySingleImageUUID)).getTime()
                                    - VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadStartTime(tempTotalImageUUIDBySingleImageUUID)).getTime();
                            // The send log stores the request JSON and the response JSON joined by
                            // a newline. The photo count is the group's upload count.
                            AI_OCR_DAO.save2db_ms290(mContext,  RandomUtils_getFixedUUID(tid,  type * 1000+i),  mVisitId, type,"240924", mState.getUploadPhotoCount(tempTotalImageUUIDBySingleImageUUID), "WaiQin",mState.getUploadStartTime(tempTotalImageUUIDBySingleImageUUID),mState.getResponseIdByImageUUID(tempTotalImageUUIDBySingleImageUUID), mState.getUploadRequestJson(tempTotalImageUUIDBySingleImageUUID)+"\n"+mState.getUploadResultJson(tempTotalImageUUIDBySingleImageUUID));
                            // This mode writes no TS124 rows and stores -1 as the code count. The
                            // group's result JSON goes into MS291.
                            AI_OCR_DAO.save2db_ms291(mContext,mVisitId, type, RandomUtils_getFixedUUID(tid,  type * 1000+i),-1,"WaiQin",mState.getRequestResultEndTime(tempTotalImageUUIDBySingleImageUUID),mState.getResultJson(tempTotalImageUUIDBySingleImageUUID));
                        }
                    }
                    // With an empty photo list, startTime stays null and the duration is "0.0".
                    AI_OCR_DAO.save2db_ms315(mContext, mVisitId, type,
                            tid, totalPhotoList.size(), "WaiQin", mState.getResultJson(totalImageUUID),
                            startTime, String.valueOf(totalMillisecond), mCPRItemID, FKID, FKTableKey);
                    LogEx.d("保存AI结果到数据库完毕", "mVisitId=",mVisitId,"type=",type,
                            "imageUUID=",totalImageUUID,
                            "photoCount=",totalPhotoList.size(), "AISupplier=", "WaiQin");
                }
            });
        } catch (Exception e) {
            LogEx.e("AI."+"save2db4BatchMode","WaiQin","出现未知异常=", e);
        }
    }


    /**
     * WaiQin batch: MS315, MS290 and TS124, with no MS291 and no TS135.
     */
    public static void save2db4WaiQinBatchMode(Context mContext, String mVisitId, int type, AI_OCR_StateManager.VisitState mState,
                                               String totalImageListUUID, int photoList, AI_OCR_Result result, String mCPRItemID, String mFkId, String mFKTableKey) {
        save2db4BatchMode(mContext,  mVisitId,type,
                mState, null,  totalImageListUUID, photoList, result,
                mCPRItemID,  mFkId,  mFKTableKey,"WaiQin", "WaiQin",false,true,false);
    }

    /**
     * Same placeholder logic as the Huawei variant, with supplier "WaiQin".
     */
    public static void save2db4WaiQinBatchMode_UploadRecord(Context mContext, AI_OCR_Args args, List<PhotoPanelEntity> hadTakedPhotos) {
        final String tid = RandomUtils_getFixedUUID(args.getVisitId(), args.getAiOcrType() * 1000);
        if(DBHelper.getIntByArgs("select count(tid) from MS315_WorkAIResult where tid= ?1",new String[]{tid})==0){
            AI_OCR_DAO.save2db_ms315(mContext, args.getVisitId(), args.getAiOcrType(), tid,hadTakedPhotos.size(),"WaiQin",
                    null, null, "0", args.getCPRItemID(), args.getFkId(), args.getFkTableKey());
        }
    }

    /**
     * XiaoMai: MS315 and TS124 only.
     */
    public static void save2db4XiaoMaiBatchMode(Context mContext, String mVisitId, int type, AI_OCR_StateManager.VisitState mState,
                                               String totalImageListUUID, int photoList, AI_OCR_Result result, String mCPRItemID, String mFkId, String mFKTableKey) {
        save2db4BatchMode(mContext,  mVisitId,type,
                mState, null,  totalImageListUUID, photoList, result,
                mCPRItemID,  mFkId,  mFKTableKey,"XiaoMai", "XiaoMai",false, false,false);
    }

    /**
     * XuanWu: all flags are set and the photo list is passed, so TS135 is written when the one-key
     * feedback or type condition holds. The photo count comes from args.
     */
    public static void save2db4XuanWuBatchMode(Context mContext, AI_OCR_Args args,
                                               AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos,
                                               String totalImageListUUID, AI_OCR_Result result) {
        save2db4BatchMode(mContext,  args.getVisitId(),args.getAiOcrType(),
                mState, hadTakedPhotos,  totalImageListUUID, args.getPhotoList().size(), result,
                args.getCPRItemID(),  args.getFkId(),  args.getFkTableKey(), "XUANWU","XUANWU",true,true,true);
    }

    /**
     * Same placeholder logic, with supplier "XUANWU".
     */
    public static void save2db4XuanWuBatchMode_UploadRecord(Context mContext, AI_OCR_Args args, List<PhotoPanelEntity> hadTakedPhotos) {
        final String tid = RandomUtils_getFixedUUID(args.getVisitId(), args.getAiOcrType() * 1000);
        if(DBHelper.getIntByArgs("select count(tid) from MS315_WorkAIResult where tid= ?1",new String[]{tid})==0){
            AI_OCR_DAO.save2db_ms315(mContext, args.getVisitId(), args.getAiOcrType(), tid,hadTakedPhotos.size(),"XUANWU",
                    null, null,"0", args.getCPRItemID(), args.getFkId(), args.getFkTableKey());
        }
    }

    /**
     * JyCommon: the supplier read from CM01 fills both supplier fields. The photo count comes from
     * hadTakedPhotos, which must be non-null.
     */
    public static void save2db4JyCommonBatchMode(Context mContext, AI_OCR_Args args,
                                                 AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos,
                                                 String totalImageListUUID, AI_OCR_Result result) {
        String supplier = getJyCommonAiSupplier4Save2db(args.getAiOcrType());
        save2db4BatchMode(mContext,  args.getVisitId(),args.getAiOcrType(),
                mState, hadTakedPhotos,  totalImageListUUID, hadTakedPhotos.size(), result,
                args.getCPRItemID(),  args.getFkId(),  args.getFkTableKey(), supplier, supplier,true,true,true);
    }

    /**
     * Resolves the supplier from configuration the same way as the full save, so the placeholder
     * and the full row name the same supplier while the configuration is unchanged.
     */
    public static void save2db4JyCommonBatchMode_UploadRecord(Context mContext, AI_OCR_Args args, List<PhotoPanelEntity> hadTakedPhotos) {
        final String tid = RandomUtils_getFixedUUID(args.getVisitId(), args.getAiOcrType() * 1000);
        if(DBHelper.getIntByArgs("select count(tid) from MS315_WorkAIResult where tid= ?1",new String[]{tid})==0){
            AI_OCR_DAO.save2db_ms315(mContext, args.getVisitId(), args.getAiOcrType(), tid,hadTakedPhotos.size(),getJyCommonAiSupplier4Save2db(args.getAiOcrType()),
                    null, null,"0", args.getCPRItemID(), args.getFkId(), args.getFkTableKey());
        }
    }

    /**
     * 百度识别(转换前)的单张结果, 存到与批量结果同一个MS315下(编号同 save2db4BatchMode)
     */
    public static void save2db_ts135_PreMode4Baidu(Context mContext, String mVisitId, int type, AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos) throws ParseException {
        save2db_ts135_PreMode4baidu(mContext, mVisitId, type, RandomUtils_getFixedUUID(mVisitId, type * 1000), mState, hadTakedPhotos);
    }

//***************************Utils********************************************


    private static void save2db_ms290(Context mContext, String tid, String workRecordId, int type, @Nullable String apiVersion, int photoCount,
                                      String supplierNumber, String sendDate, String responseId, String retrunJson) {
        // Writes one send-log row, always marked succeeded and not deleted, with SendDate and
        // SendDateTime set from the same string. It then queues the row unless this TID is already
        // queued for the visit and type.
        MS290_AIOCRSendEntity aiocrSend = new MS290_AIOCRSendEntity();
        aiocrSend.setTID(tid);
        aiocrSend.setIsDelete("0");
        aiocrSend.setIsSucceed("1");
        aiocrSend.setAPIVersion(apiVersion);
        aiocrSend.setWorkRecordID(workRecordId);
        aiocrSend.setSupplierNumber(supplierNumber);
        aiocrSend.setPhotoCount(String.valueOf(photoCount));
        aiocrSend.setSendDate(sendDate);
        aiocrSend.setSendDateTime(sendDate);
        aiocrSend.setResponseId(responseId);
        aiocrSend.setRetrunJson(retrunJson);
        (new MS290_AIOCRSendEntity.DAO(mContext)).save(aiocrSend);
        //[e]保存MS290_AIOCRSend
        saveUploadRecord(workRecordId, type, "MS290_AIOCRSend", aiocrSend.getTID());
    }

    /**
     * Clears earlier MS290 rows for this visit and type, then writes one send-log row per photo
     * with photo count 1 and supplier "2". Ids are seeded by the MS315 id with keys from type *
     * 1000; for example, type 2 gives 2000, 2001, and so on.
     */
    private static void save2db_ms290_PreMode(Context mContext, String mVisitId, int type, String mTid, AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos) {
        clearLastSavedRecords(mVisitId, type, "MS290_AIOCRSend");
        int taskIdStart = type * 1000;
        for (PhotoPanelEntity photo:hadTakedPhotos){
            String imageUUID = AI_OCR_StateManager.getImageUUID(photo);
            AI_OCR_DAO.save2db_ms290(mContext,  RandomUtils_getFixedUUID(mTid,  taskIdStart),  mVisitId, type,  mState.getApiVersion(), 1,"2",mState.getPreUploadStartTime(imageUUID),mState.getResponseIdByImageUUID(imageUUID), mState.getPreUploadResponseResultByImageUUID(imageUUID));
            taskIdStart+=1;
        }
    }

    private static void save2db_ms291(Context mContext, String workRecordId, int type, String mTid, int totalMaLiCount,
                                      String AISupplier, String returnDate, String resultJson) {
        // ReturnDate and ReturnDateTime come from the same string. AICodeCount is the TS124 count,
        // or -1 in the WaiQin group mode. The row is queued unless it is already queued.
        MS291_AIOCRResultEntity entity = new MS291_AIOCRResultEntity();
        entity.setTID(mTid);
        entity.setIsDelete("0");
        entity.setWorkRecordID(workRecordId);
        entity.setSupplierNumber(AISupplier);
        entity.setReturnDate(returnDate);
        entity.setReturnDateTime(returnDate);
        entity.setResultJosn(resultJson);
        entity.setAICodeCount(String.valueOf(totalMaLiCount));
        (new MS291_AIOCRResultEntity.DAO(mContext)).save(entity);
        //[e]保存MS291_AIOCRResult
        saveUploadRecord(workRecordId, type, "MS291_AIOCRResult", entity.getTID());
    }

    private static void save2db_ms315(Context mContext, String workRecordId, int type, String tid,
                                      int photoCount, String AISupplier, String totalResultStr, String startTime, String totalMillisecond,
                                      String CPRItemID, String FKID, String FKTableKey) {
        // WorkDate comes from the clock at save time, not from the OCR times, and IsUpdate is set
        // to null. The row is queued unless it is already queued.
        MS315_WorkAIResultEntity record = new MS315_WorkAIResultEntity();
        record.setTID(tid);
        record.setIsDelete("0");
        record.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        record.setWorkRecordID(workRecordId);
        record.setAiOcrType(String.valueOf(type));
        record.setAISupplier(AISupplier);
        record.setCPRItemID(CPRItemID);
        record.setIsUpdate(null);
        record.setPhotoCount(String.valueOf(photoCount));
        record.setTotalResultStr(totalResultStr);
        record.setStartTime(startTime);
        record.setTotalMillisecond(totalMillisecond);
        record.setFKID(FKID);
        record.setFKTableKey(FKTableKey);
        (new MS315_WorkAIResultEntity.DAO(mContext)).save(record);
        //[e]保存MS315_WorkAIResult
        saveUploadRecord(workRecordId, type, "MS315_WorkAIResult", record.getTID());
    }

    /**
     * Replaces TS124 for this visit and type. Earlier rows are cleared, then one row is written
     * per result key whose item OCR type equals 6. Keys count from type * 1000 and advance only
     * for saved rows, so the ids of saved rows stay consecutive.
     */
    private static int save2db_ts124(Context mContext, String mVisitId, int type, String tid, AI_OCR_Result result, String AISupplier) {
        clearLastSavedRecords(mVisitId, type, "TS124_AIOCRResultCPR");
        int totalMaLiCount = 0;

        // Names of items with control type 20 or 21. For these items the value is split on commas
        // and the number of parts is added to the count; for example, "A,B,C" adds 3.
        List<String> tempCpritemNameList = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                "select distinct CPRItemName\n" +
                "from ms50_cpritem\n" +
                "where ControlTypeKey in ('20', '21')"));

        int cpritemTypeIndex = type * 1000;
        TS124_AIOCRResultCPREntity.DAO ts124DAO = new TS124_AIOCRResultCPREntity.DAO(mContext);
        // Each result key is a CPR item name, saved with its string value.
        for (String cpritemType : result.keySet()) {
            //[s]只保存正常的结果，丢弃失败信息
            if (result.getResultItemOcrTypeByKey(cpritemType, type) != 6)
                continue;
            //[e]只保存正常的结果，丢弃失败信息

            TS124_AIOCRResultCPREntity ts124Line = new TS124_AIOCRResultCPREntity();
            // Seeded by the MS315 id; type 2 gives keys 2000, 2001, and so on.
            ts124Line.setTID(RandomUtils_getFixedUUID(tid, cpritemTypeIndex++));
            ts124Line.setIsDelete("0");
            ts124Line.setSupplierNumber(AISupplier);
            ts124Line.setWorkRecordID(mVisitId);
            ts124Line.setAIOCRResultID(tid);
            ts124Line.setCPRItemName(cpritemType);
            ts124Line.setCPRItemValue(result.getString(cpritemType));
            if (tempCpritemNameList.contains(cpritemType))
                totalMaLiCount += TextUtils.fastSplit(',', ts124Line.getCPRItemValue()).length;
            ts124DAO.save(ts124Line);
            // Queued without the duplicate check, because clearLastSavedRecords above removed this
            // table's earlier queued rows for the visit and type.
            saveUploadRecord_SyncTaskManager_createUploadData(mVisitId,type,"TS124_AIOCRResultCPR",ts124Line.getTID());
        }
        return totalMaLiCount;
    }

    /**
     * Writes one per-photo detail row under the MS315 id mTid, with its own id seeded by
     * detailTaskId. scStartTime and scMillisecond are the upload start and duration; sbStartTime
     * and sbMillisecond are the recognition start and duration. The last argument is stored as the
     * result string. It also queues the row and the photo.
     */
    private static void save2db_ts135(Context mContext, AI_OCR_StateManager.VisitState mState, String mVisitId, int type, String mTid,
                                      int detailTaskId, String scStartTime, String scMillisecond,
                                      String sbStartTime, String sbMillisecond, String originalPath4save, String preResponseResultByImageUUID) {
        TS135_WorkAIResultDetailEntity detail = new TS135_WorkAIResultDetailEntity();
        detail.setTID(RandomUtils_getFixedUUID(mTid, detailTaskId));
        detail.setIsDelete("0");
        detail.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        detail.setWorkAIResultID(mTid);
        detail.setPhotoURL(originalPath4save);
        detail.setResultStr(preResponseResultByImageUUID);
        detail.setuploadTime(scStartTime);
        detail.setSCMillisecond(scMillisecond);
        detail.setResultTime(sbStartTime);
        detail.setSBMillisecond(sbMillisecond);
        // A negative recognition duration is only logged. The row is still saved with that value.
        if (Utils.obj2int(detail.getSBMillisecond(), 0) < 0) {
            LogEx.e(AI_OCR_DAO.class.getSimpleName(), "获取“AI识别结果”的耗时居然为负值!！",
                    "CurrentDateTime=", VSfaInnerClock.getCurrentDate().getTime(),
                    "ResultTime=", detail.getResultTime());
        }
        // The total is the sum of both durations; for example, "1200" and "800" give "2000". A
        // value that obj2int cannot read counts as 0.
        detail.setTotalMillisecond(String.valueOf(Utils.obj2int(detail.getSCMillisecond(), 0) +
                Utils.obj2int(detail.getSBMillisecond(), 0)));
        List<String> oneKeyFeedbackPhotoPathList = mState.getOneKeyFeedbackPhotoPathList();
        // Carries over one-key feedback given before this row existed: the row is tagged when its
        // photo URL is in the VisitState list.
        detail.setIsTagging((oneKeyFeedbackPhotoPathList!=null && oneKeyFeedbackPhotoPathList.contains(detail.getPhotoURL())) ? "1":"0");
        new TS135_WorkAIResultDetailEntity.DAO(mContext).save(detail);
        // Prevents queueing the same TID twice when a save is repeated without clearing first, as
        // in the batch modes.
        if(getUploadRecordCount(mVisitId, type, "TS135_WorkAIResultDetail", detail.getTID())==0)
        {
            saveUploadRecord_SyncTaskManager_createUploadData(mVisitId,type,"TS135_WorkAIResultDetail",detail.getTID());
        }
        //保存待上传的照片记录
        saveUploadImageRecord(mVisitId, type, originalPath4save);
    }

    private static void save2db_ts135_BatchMode(Context mContext, AI_OCR_StateManager.VisitState mState, String mVisitId,int type,
                                                String mTid, List<PhotoPanelEntity> hadTakedPhotos, String totalImageListUUID) throws ParseException {
            AI_OCR_DAO.save2db_ts135(mContext, mState,  mVisitId, type,mTid, type * 1000, mState.getUploadStartTime(totalImageListUUID),
                    String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadEndTime(totalImageListUUID)).getTime() - VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadStartTime(totalImageListUUID)).getTime()),
                    mState.getRequestResultStartTime(totalImageListUUID),
                    String.valueOf(VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultEndTime(totalImageListUUID)).getTime() -
                            VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultStartTime(totalImageListUUID)).getTime()), "", "");
    }

    /**
     * Timings are read once for the whole batch, so every photo row gets the same upload and
     * recognition values. Keys run from type * 1000, and the result string is left empty. Earlier
     * TS135 rows are not cleared here.
     */
    private static void save2db_ts135_BatchMode_saveImageList(final String mTid, final List<PhotoPanelEntity> hadTakedPhotos,
                                                              final Context mContext, final String mVisitId, final int type,
                                                              final AI_OCR_StateManager.VisitState mState, final String imageUUID) throws ParseException {
        String scStartTime = mState.getUploadStartTime(imageUUID);
        String scMillisecond = String.valueOf(
                VSfaInnerClock.parseDBDateTimeAsDate(mState.getUploadEndTime(imageUUID)).getTime() -
                        VSfaInnerClock.parseDBDateTimeAsDate(scStartTime).getTime());
        String sbStartTime = mState.getRequestResultStartTime(imageUUID);
        String sbMillisecond = String.valueOf(
                VSfaInnerClock.parseDBDateTimeAsDate(mState.getRequestResultEndTime(imageUUID)).getTime() -
                        VSfaInnerClock.parseDBDateTimeAsDate(sbStartTime).getTime());
        int taskIdStart = type * 1000;
        for (PhotoPanelEntity photo:hadTakedPhotos){
            AI_OCR_DAO.save2db_ts135(mContext, mState,  mVisitId, type, mTid, taskIdStart,
                    scStartTime, scMillisecond, sbStartTime, sbMillisecond,photo.getOriginalPath4save(),"");
            taskIdStart+=1;
        }
    }

    /**
     * Per-photo detail for the Lanz pre-upload mode; earlier TS135 rows are cleared first. When
     * all four pre-upload times are present, both durations and the response result are saved.
     * Otherwise each duration is "0" unless its own start and end exist, and the stored text is
     * that photo's exception.
     */
    private static void save2db_ts135_PreMode4Lanz(Context mContext, String mVisitId, int type, String mTid, AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos) throws ParseException {
        clearLastSavedRecords(mVisitId, type, "TS135_WorkAIResultDetail");
        int i = type * 1000;
        for (PhotoPanelEntity photo : hadTakedPhotos) {
            final String imageUUID = AI_OCR_StateManager.getImageUUID(photo);
            String startTime = mState.getPreUploadStartTime(imageUUID);
            String endTime = mState.getPreUploadEndTime(imageUUID);
            String requestResultStartTime = mState.getPreUploadRequestResultStartTime(imageUUID);
            String requestResultEndTime = mState.getPreUploadRequestResultEndTime(imageUUID);
            // For example, an upload from 0 to 900 ms and a request from 1000 to 1600 ms give
            // "900" and "600".
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(startTime)
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(endTime)
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(requestResultStartTime)
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(requestResultEndTime)) {
                String scMillisecond = String.valueOf(
                        VSfaInnerClock.parseDBDateTimeAsDate(endTime).getTime() -
                                VSfaInnerClock.parseDBDateTimeAsDate(startTime).getTime()
                );
                String sbMillisecond = String.valueOf(
                        VSfaInnerClock.parseDBDateTimeAsDate(requestResultEndTime).getTime() -
                                VSfaInnerClock.parseDBDateTimeAsDate(requestResultStartTime).getTime()
                );
                String preResponseResultByImageUUID = mState.getPreResponseResultByImageUUID(imageUUID);
                // The key advances in both branches, so each photo keeps an id based on its
                // position.
                AI_OCR_DAO.save2db_ts135(mContext, mState, mVisitId, type, mTid, i++,
                        startTime, scMillisecond, requestResultStartTime, sbMillisecond, photo.getOriginalPath4save(), preResponseResultByImageUUID);
            }else {
                String scMillisecond = "0";
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(startTime)
                        && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(endTime)) {
                    scMillisecond = String.valueOf(
                            VSfaInnerClock.parseDBDateTimeAsDate(endTime).getTime() -
                                    VSfaInnerClock.parseDBDateTimeAsDate(startTime).getTime()
                    );
                }
                String sbMillisecond = "0";
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(requestResultStartTime)
                        && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(requestResultEndTime)) {
                    sbMillisecond = String.valueOf(
                            VSfaInnerClock.parseDBDateTimeAsDate(requestResultEndTime).getTime() -
                                    VSfaInnerClock.parseDBDateTimeAsDate(requestResultStartTime).getTime());
                }
                String preResponseExceptionByImageUUID = mState.getPreResponseExceptionByImageUUID(imageUUID);
                AI_OCR_DAO.save2db_ts135(mContext, mState, mVisitId, type, mTid, i++,
                        startTime, scMillisecond, requestResultStartTime, sbMillisecond, photo.getOriginalPath4save(), preResponseExceptionByImageUUID);
            }
        }
    }

    /**
     * Baidu reads only the start and result-end times. One span, from upload start to result end,
     * is passed as both the upload and the recognition duration, and the start time serves as both
     * start times. If either time is missing, both durations are "0" and the photo's exception
     * text is stored. Earlier TS135 rows are cleared first.
     */
    private static void save2db_ts135_PreMode4baidu(Context mContext, String mVisitId, int type, String mTid, AI_OCR_StateManager.VisitState mState, List<PhotoPanelEntity> hadTakedPhotos) throws ParseException {
        clearLastSavedRecords(mVisitId, type, "TS135_WorkAIResultDetail");
        int i = type * 1000;
        for (PhotoPanelEntity photo : hadTakedPhotos) {
            final String imageUUID = AI_OCR_StateManager.getImageUUID(photo);
            String startTime = mState.getPreUploadStartTime(imageUUID);
            String requestResultEndTime = mState.getPreUploadRequestResultEndTime(imageUUID);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(startTime)
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(requestResultEndTime)) {
                String preUploadRequestResultEndTime = String.valueOf(
                        VSfaInnerClock.parseDBDateTimeAsDate(requestResultEndTime).getTime() -
                                VSfaInnerClock.parseDBDateTimeAsDate(startTime).getTime()
                );
                String preResponseResultByImageUUID = mState.getPreResponseResultByImageUUID(imageUUID);
                AI_OCR_DAO.save2db_ts135(mContext, mState, mVisitId, type, mTid, i++,
                        startTime, preUploadRequestResultEndTime, startTime, preUploadRequestResultEndTime, photo.getOriginalPath4save(), preResponseResultByImageUUID);
            }else {
                String preResponseExceptionByImageUUID = mState.getPreResponseExceptionByImageUUID(imageUUID);
                AI_OCR_DAO.save2db_ts135(mContext, mState, mVisitId, type, mTid,i++,
                        startTime, "0", startTime, "0", photo.getOriginalPath4save(), preResponseExceptionByImageUUID);
            }
        }
    }

    /**
     * Replaces TS271 rows for the visit and type. Clearing happens before the empty check, so a
     * save with a null or empty map removes earlier rows. Outer keys are CPR item TIDs; inner
     * entries map a code name to an area.
     */
    private static void save2db_ts271s(Context mContext, String mVisitId, int type, Map<String, Map<String, BigDecimal>> allValidCprItemIdAndBiggestCprCodeNameAreaMap) {
        clearLastSavedRecords(mVisitId, type, "TS271_WorkCPRCollectDtl");
        //[s]保存TS271_WorkCPRCollectDtl
        if (allValidCprItemIdAndBiggestCprCodeNameAreaMap == null || allValidCprItemIdAndBiggestCprCodeNameAreaMap.isEmpty())
            return;
        TS271_WorkCPRCollectDtlEntity.DAO ts271DAO = new TS271_WorkCPRCollectDtlEntity.DAO(mContext);

        int ts271DetailIndex = type * 1000;
        for (Map.Entry<String, Map<String, BigDecimal>> entry : allValidCprItemIdAndBiggestCprCodeNameAreaMap.entrySet()) {
            Map<String, BigDecimal> tempMap = entry.getValue();
            // Items without code entries produce no rows and no name lookup.
            if (tempMap == null || tempMap.size() == 0) continue;
            // The item name comes from MS50 by TID among non-deleted items. One lookup per item is
            // shared by all its rows.
            String cprItemName = DBHelper.getStringByArgs(
                    "select CPRItemName from MS50_CPRItem where IsDelete=0 and TID=?1",
                    new String[]{entry.getKey()});
            for (Map.Entry<String, BigDecimal> detail : tempMap.entrySet()) {
                TS271_WorkCPRCollectDtlEntity ts271Detail = new TS271_WorkCPRCollectDtlEntity();
                // These ids are seeded by the visit id with keys counting from type * 1000.
                ts271Detail.setTID(RandomUtils_getFixedUUID(mVisitId, ts271DetailIndex++));
                ts271Detail.setIsDelete("0");
                ts271Detail.setWorkRecordID(mVisitId);
                ts271Detail.setCPRItemName(cprItemName);
                ts271Detail.setCodeName(detail.getKey());
                ts271Detail.setCodeArea(NumberUtils.getPrice(detail.getValue()));
                ts271DAO.save(ts271Detail);
                saveUploadRecord(mVisitId, type, "TS271_WorkCPRCollectDtl", ts271Detail.getTID());
            }
        }
        //[e]保存TS271_WorkCPRCollectDtl
    }


    /**
     * Queues a photo for upload only for type 2 and a non-blank path, and only if no row for that
     * path exists yet. PhotoID stores the type and the task id is visitId + "_IMAGE";
     * clearCachedInfoInDB and clearLastSavedRecords match on those two fields.
     */
    private static void saveUploadImageRecord(String mVisitId, int type, String originalPath4save) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(originalPath4save))return;
        if(2 == type
                && getUploadImageRecordCount(originalPath4save)==0 ) {
            //该照片还没有待上传记录时才新增一条
            UploadImageInfo uploadImage = new UploadImageInfo();
            // The id is random. Duplicate protection relies on the path count above, not on this
            // id.
            uploadImage.setId(RandomUtils.getRrandomUUID());
            uploadImage.setIsDelete("0");
            uploadImage.setTaskID(mVisitId + "_IMAGE");//照片使用单独的任务号
            uploadImage.setPhotoUrl(originalPath4save);
            uploadImage.setPhotoID(String.valueOf(type));
            uploadImage.setTableName("TS135_WorkAIResultDetail");
            UploadImageInfoDAO.getInstance().saveOrUpdate(uploadImage);
        }
    }

    /**
     * Queues a business row unless this table and TID are already queued for the visit and type.
     */
    private static void saveUploadRecord(String fkId, int type, String sqlTableName, String sqlId) {
        if(getUploadRecordCount(fkId, type, sqlTableName, sqlId)==0)
        {
            saveUploadRecord_SyncTaskManager_createUploadData(fkId,type,sqlTableName,sqlId);
        }
    }

    /**
     * Detail ids are a random UUID plus "_AI_OCR_TYPE_" + type. The clear and count queries match
     * that suffix, so changing it would stop them from finding these rows. The task id is the
     * visit id.
     */
    private static void saveUploadRecord_SyncTaskManager_createUploadData(String mVisitId,
                                                                             int type, String tableName, String mTID) {
        SyncTaskInfoDetail purchaseInPlanDetail = new SyncTaskInfoDetail();
        purchaseInPlanDetail.setTid(RandomUtils.getRrandomUUID()+"_AI_OCR_TYPE_"+type);
        purchaseInPlanDetail.setTable_name(tableName);
        purchaseInPlanDetail.setTask_id(mVisitId);
        purchaseInPlanDetail.setTable_id(mTID);
        SyncTaskInfoDetail.SyncTaskInfoDetailDao.getInstance().save(purchaseInPlanDetail);
    }

    /**
     * Starts the image upload service, then the data upload service, for this visit. A blank visit
     * id starts neither.
     */
    public static void startUploadByOneself(@NonNull Context mContext, @Nullable String mVisitId) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mVisitId)) return;
        SyncService.startUploadImageService(mContext, "AiImage", mVisitId);
        SyncService.startUploadDataService(mContext, "AiData", mVisitId);
    }
}
