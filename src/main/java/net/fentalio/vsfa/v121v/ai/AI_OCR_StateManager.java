/*
 * Keeps AI OCR progress on disk, one store per visit and one shared index of visits per day.
 * IndexState is a lazily created singleton whose keys are "yyyy-MM-dd" dates, each holding that
 * day's "visitID_visitType" strings. VisitState is a store named after one visit, holding
 * visit-wide keys and keys prefixed by an image UUID. An image UUID is the MD5 of original path
 * plus the first 22 characters of the photo date, for one photo or a whole batch.
 * cleanExpiredCache walks the index, clears the state directory of each visit listed under dates
 * seven or more days old, then drops those dates.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class AI_OCR_StateManager
{
    /**
     * Shared by every caller; created on the first getIndexStateSingleInstance call and never
     * replaced.
     */
    private static IndexState sIndexState;
    public static final String DIR_NAME = "AI_OCR";
    public static final String KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID = "taskId";
    public static final String KEY_SET_BAIDU_CAMERA_PHOTOMOSAIC_GROUP_MODE_TASK_ID_LIST = "GroupModeTaskIdList";
    /**
     * cleanExpiredCache cuts off at now minus this many days; date keys not after that moment are
     * removed.
     */
    public static final int DEFAULT_EXPIRED_DATE = 7;//删除7天前的已过期的数据
    /**
     * Reads every index key and clears whole state directories, so it belongs off the main thread.
     */
    @WorkerThread
    public static void cleanExpiredCache()
    {
        getIndexStateSingleInstance().cleanExpiredCache(DEFAULT_EXPIRED_DATE);
    }
    /**
     * Two entities with the same original path and the same first 22 date characters get the same
     * UUID, and so share every imageUUID-prefixed key in VisitState.
     */
    public static String getImageUUID(@NonNull PhotoPanelEntity photoPanelEntity)
    {
        return Utils.computeMd5(photoPanelEntity.getOriginalPath() + getImageUUID_FixPhotoDateLosePrecision(photoPanelEntity.getPhotoDate()));
    }
    /**
     * photoDate must be non-null and at least 22 characters long, or substring throws.
     */
    private static String getImageUUID_FixPhotoDateLosePrecision(String photoDate)
    {
        // 拍照时间只取前22个字符参与计算
        return photoDate.substring(0, 22);
    }

    /**
     * 根据列表内容生成一个ID
     * @param out_imageUUIDAndPathMap 如果此值不为空将会记录path的hashCode与path的映射
     * @return 返回生成的ID
     */
    public static String getImageUUID4BatchMode(List<PhotoPanelEntity> photoPanelEntityList, @Nullable SparseArray<String> out_imageUUIDAndPathMap)
    {
        // The ID depends on order: the same photos in a different order give a different ID.
        // Entities with a blank path add nothing, so a list of only blank paths yields one ID
        // shared by every such list.
        StringBuilder imageUUID = new StringBuilder();
        for (PhotoPanelEntity photoPanelEntity:photoPanelEntityList)
        {
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(photoPanelEntity.getOriginalPath()))
            {
                // Keys are String.hashCode values, so of two paths with equal hashes only the
                // later one stays in the map.
                if(out_imageUUIDAndPathMap != null)
                    out_imageUUIDAndPathMap.put(photoPanelEntity.getOriginalPath().hashCode(), photoPanelEntity.getOriginalPath());
                imageUUID.append(photoPanelEntity.getOriginalPath());
                imageUUID.append(getImageUUID_FixPhotoDateLosePrecision(photoPanelEntity.getPhotoDate()));
            }
        }
        return Utils.computeMd5(imageUUID.toString());
    }
    @NonNull
    public static synchronized IndexState getIndexStateSingleInstance()
    {
        // Synchronized, so concurrent first calls still build one instance; it is bound to the
        // application instance rather than to a caller's context.
        if(sIndexState == null) sIndexState = new IndexState(VSfaApplication.getInstance());
        return sIndexState;
    }
    public static boolean isTheVisitHadOcrRecord(String visitID, int visitType)
    {
        // Only today's list is consulted, so a visit recorded on an earlier date returns false. A
        // null visitID goes through valueOfNoNull, giving the same key format addVisitId writes.
        return getIndexStateSingleInstance().getTodayVisitIdList().contains(TextUtils.valueOfNoNull(visitID)+"_"+visitType);
    }
    public static @NonNull VisitState newVisitStateInstance(Context context, String visitID, int visitType)
    {
        // Empty suffix, so the store name is exactly "visitID_visitType", the same string the
        // index records and cleanExpiredCache clears.
        return new VisitState(context.getApplicationContext(), visitID, visitType, "");
    }
    public static @NonNull VisitState newVisitStateInstance4XiaoMai(Context context, String visitID, int visitType)
    {
        // The "XiaoMai" suffix gives a store separate from newVisitStateInstance's for the same
        // visit. The context is passed as given, not as its application context.
        return new VisitState(context, visitID, visitType, "XiaoMai");
    }

    /**
     * Store "INDEX" under DIR_NAME; every key is meant to be a date and its value a list of visit
     * keys.
     */
    public static class IndexState extends BaseState
    {
        public static final String KEY_PATTERN = "yyyy-MM-dd";
        /**
         * Loaded once per instance and never reloaded, even if the date changes while the
         * singleton lives.
         */
        private List<String> mTodayVisitIdList;
        public IndexState(Context context)
        {
            super(context, DIR_NAME, "INDEX");
        }

        public @NonNull List<String> getTodayVisitIdList()
        {
            if(mTodayVisitIdList != null) return mTodayVisitIdList;

            // A missing key reads as null, which the next line turns into an empty list, so
            // callers never get null.
            mTodayVisitIdList = getStringList(VSfaInnerClock.getCurrentDateTime(KEY_PATTERN));

            if (mTodayVisitIdList == null) mTodayVisitIdList = new ArrayList<>();

            return mTodayVisitIdList;
        }

        public void addVisitId(String visitID, int visitType)
        {
            List<String> todayVisitIdList = getTodayVisitIdList();
            String key = TextUtils.valueOfNoNull(visitID)+"_"+visitType;
            // The contains check keeps the list free of duplicates; the whole list is then
            // rewritten under today's key.
            if(todayVisitIdList.contains(key)) return;
            todayVisitIdList.add(key);
            putStringList(VSfaInnerClock.getCurrentDateTime(KEY_PATTERN), todayVisitIdList).commit();
        }

        public void deleteVisitId(String visitID, int visitType) {
            List<String> todayVisitIdList = getTodayVisitIdList();
            String key = TextUtils.valueOfNoNull(visitID)+"_"+visitType;
            // Absent keys return early without a write.
            if(!todayVisitIdList.contains(key)) return;
            todayVisitIdList.remove(key);
            putStringList(VSfaInnerClock.getCurrentDateTime(KEY_PATTERN), todayVisitIdList).commit();
        }

        @WorkerThread
        public void cleanExpiredCache(int expiredDays)
        {
            Map<String, ?> allKeyAndValue = mPreferences.getAll();
            if(allKeyAndValue == null) return;
            Calendar expiredCalendar = InnerClock.getCurrentCalendar();
            // Example: with expiredDays 7 on the 10th, a "yyyy-MM-dd" key for the 1st falls on or
            // before the cutoff and is cleared, while a key for the 9th is after it and skipped.
            expiredCalendar.add(Calendar.DATE, -1 * expiredDays);

            boolean bNeedCommit = false;
            for(String key : allKeyAndValue.keySet())
            {
                try
                {
                    // A key that does not parse as a date throws ParseException, which is logged
                    // below and the key left in place.
                    if(DateTimeUtils.parseAsCalendar(KEY_PATTERN, key).after(expiredCalendar)) continue;
                    List<String> todayVisitIdList = getStringList(key);
                    // A date with an empty list is skipped, and its key stays in the store too.
                    if(todayVisitIdList == null || todayVisitIdList.isEmpty()) continue;
                    for(String visitIdAndVisitType: todayVisitIdList)
                    {
                        // Each entry names a visit's state directory under DIR_NAME, the name
                        // VisitState builds with an empty suffix.
                        BaseState.clearStateDir(VSfaApplication.getInstance(), new String[]{DIR_NAME}, visitIdAndVisitType);
                    }
                    // Removals are batched and written by one commit after the loop, only when at
                    // least one date was removed.
                    remove(key);
                    bNeedCommit = true;
                }
                catch (ParseException exception)
                {
                    LogEx.w(DIR_NAME, "cleanExpiredCache", exception);
                }
            }
            if(bNeedCommit)
            {
                commit();
            }
        }
    }

    /**
     * Per-visit store. Most per-image values sit under imageUUID + "." + a suffix. Setters differ:
     * most call commit, some call apply, and the setters that call neither only stage the value
     * until a later commit or apply on this instance.
     */
    public static class VisitState extends BaseState
    {
        private static final String KEY_PHOTOS = "Photos";
        /**
         * Cached list for this instance's store only. clear() resets it.
         */
        private List<String> mOneKeyFeedbackPhotoPathList;
        /**
         * In memory only: never written to the store, so a new VisitState for the same visit
         * starts with no states.
         */
        private final Map<String, String> mImageUUIDAndPreUploadStateMap = new HashMap<>();

        private VisitState(Context context, String visitID, int visitType, String name)
        {
            // Example: visitID "V1", visitType 2 and name "XiaoMai" give the store name
            // "V1_2XiaoMai".
            super(context, DIR_NAME, visitID+"_"+visitType+name);
        }

        @Override
        public boolean clear(){
            // Drops the cached list first, so the next getter reloads from the cleared store.
            mOneKeyFeedbackPhotoPathList = null;
            // Without the reset, the getter would keep returning the cached list after the store
            // was emptied.
            return super.clear();
        }
        public @Nullable List<String> getOneKeyFeedbackPhotoPathList()
        {
            if(mOneKeyFeedbackPhotoPathList != null) return mOneKeyFeedbackPhotoPathList;

            // A missing key leaves the cache null, so each later call reads the store again until
            // a list exists.
            return mOneKeyFeedbackPhotoPathList = getStringList("OneKeyFeedbackPhotoPathList");
        }
        public void setOneKeyFeedbackPhotoPathList(List<String> OneKeyFeedbackPhotoPathList)
        {
            // The cache keeps the caller's own list reference, so later changes the caller makes
            // show up here before being saved again.
            mOneKeyFeedbackPhotoPathList = OneKeyFeedbackPhotoPathList;
            putStringList("OneKeyFeedbackPhotoPathList", OneKeyFeedbackPhotoPathList).commit();
        }

        public @Nullable String getApiVersion()
        {
            return getString("ApiVersion", null);
        }
        public void setApiVersion(@Nullable String apiVersion)
        {
            putString("ApiVersion", apiVersion).commit();
        }

        //region PreCheck Photos

        public long getBaiduCameraPhotomosaicTaskId(@AI_OCR_TYPE int businessType)
        {
            // CPR uses the bare key "taskId". Other types enabled by AI_OCR_Manager use "taskId"
            // plus the type number, e.g. type 8 reads "taskId8". Absent values and every other
            // type give -1.
            if(businessType == AI_OCR_TYPE.TYPE_6_CPR)//CPR使用不带类型后缀的key
            {
                return mPreferences.getLong(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID, -1);
            }
            else if(AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(businessType))
            {
                return mPreferences.getLong(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID+businessType, -1);
            }
            else
            {
                return -1;
            }
        }
        public void setBaiduCameraPhotomosaicTaskId(@AI_OCR_TYPE int businessType, Long value)
        {
            // Same key choice as the getter; types that fail both checks are ignored without a
            // write.
            if(businessType == AI_OCR_TYPE.TYPE_6_CPR)//CPR使用不带类型后缀的key
            {
                putLong(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID, value).commit();
            }
            else if(AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(businessType))
            {
                putLong(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID + businessType, value).commit();
            }
        }
        //endregion PreCheck Photos

        /**
         * 批量模式下按类型保存的任务Id列表
         */
        public @Nullable List<String> getBaiduCameraPhotomosaicGroupModeTaskIdList(@AI_OCR_TYPE int businessType)
        {
            // Example: type 17 reads the key "GroupModeTaskIdList17".
            return getStringList(KEY_SET_BAIDU_CAMERA_PHOTOMOSAIC_GROUP_MODE_TASK_ID_LIST+businessType);
        }
        public void setBaiduCameraPhotomosaicGroupModeTaskIdList(@AI_OCR_TYPE int businessType, @Nullable List<String> value)
        {
            // Written with apply, unlike most setters here, which commit.
            putStringList(KEY_SET_BAIDU_CAMERA_PHOTOMOSAIC_GROUP_MODE_TASK_ID_LIST+businessType, value).apply();
        }

        public @Nullable List<PhotoPanelEntity> getLastOcrPhotos()
        {
            return getEntityListFromJson(KEY_PHOTOS, PhotoPanelEntity.class);
        }
        public void setLastOcrPhotos(@Nullable List<PhotoPanelEntity> photoPanelEntityList)
        {
            // The list and its save time are staged together and written by the single commit
            // below.
            putEntityListAsJson(KEY_PHOTOS, photoPanelEntityList);
            // The save time is wall-clock milliseconds, like the CPR step's own photo save time.
            putString(KEY_PHOTOS+".SaveTime", String.valueOf(System.currentTimeMillis()));
            commit();
        }
        public long getLastOcrPhotosSaveTimestamp()
        {
            // Reads the millisecond string written by setLastOcrPhotos and converts it to a long.
            return Utils.obj2long(getString(KEY_PHOTOS+".SaveTime", null));
        }
        public void setPhotosByImageUUID(String imageUUID, @Nullable List<PhotoPanelEntity> photoPanelEntityList)
        {
            // The key is imageUUID + "Photos" with no dot, separate from the visit-wide "Photos"
            // key.
            putEntityListAsJson(imageUUID+KEY_PHOTOS, photoPanelEntityList).commit();
        }

        public Map<String, List<Rect>> getBoxNameAndRectListMapByImageUUID(String imageUUID)
        {
            // The TypeToken carries the generic map type so the JSON comes back as lists of Rect
            // rather than untyped values.
            return getObjectFromJson(imageUUID + ".BoxNameAndRectListMap", new TypeToken<HashMap<String, ArrayList<Rect>>>(){}.getType());
        }
        public void setBoxNameAndRectMapByImageUUID(String imageUUID, Map<String, List<Rect>> boxNameAndRectMapByImageUUID)
        {
            putObjectAsJson(imageUUID + ".BoxNameAndRectListMap", boxNameAndRectMapByImageUUID).apply();
        }
        public void setBoxNameAndRectMapByImageUUIDNoCommit(String imageUUID, Map<String, List<Rect>> boxNameAndRectMapByImageUUID)
        {
            // Stages the same key as setBoxNameAndRectMapByImageUUID, leaving the write to a later
            // commit or apply.
            putObjectAsJson(imageUUID + ".BoxNameAndRectListMap", boxNameAndRectMapByImageUUID);
        }
        public Map<String, List<Rect>> getBoxNameAndRectListMap4OtherNotNeedDisplayByImageUUID(String imageUUID)
        {
            return getObjectFromJson(imageUUID + ".BoxNameAndRectListMap4OtherNotNeedDisplay", new TypeToken<HashMap<String, ArrayList<Rect>>>(){}.getType());
        }
        public void setBoxNameAndRectListMap4OtherNotNeedDisplayByImageUUID(String imageUUID, Map<String, List<Rect>> boxNameAndRectListByOtherNotNeedDisplay)
        {
            putObjectAsJson(imageUUID + ".BoxNameAndRectListMap4OtherNotNeedDisplay", boxNameAndRectListByOtherNotNeedDisplay).apply();
        }
        @NonNull
        public Map<String, List<Rect>> getBoxNameAndRectListMapOfAllByImageUUID(String imageUUID)
        {
            // Returns a map read fresh from JSON, or a new empty map, so it is never null.
            Map<String, List<Rect>> dst = getBoxNameAndRectListMapByImageUUID(imageUUID);
            if(dst == null) dst = new HashMap<>();

            Map<String, List<Rect>> other = getBoxNameAndRectListMap4OtherNotNeedDisplayByImageUUID(imageUUID);
            if(other != null && other.size() > 0)
            {
                // Boxes from the not-displayed map replace displayed boxes that have the same
                // name.
                dst.putAll(other);
            }
            return dst;
        }

        public PhotoPanelEntity getPhotomosaicPhotoEntity(String imageUUID)
        {
            return getObjectFromJson(imageUUID + ".PhotomosaicPhotoEntity", PhotoPanelEntity.class);
        }
        public void setPhotomosaicPhotoEntity(String imageUUID, PhotoPanelEntity photomosaicPhotoEntity)
        {
            // Staged only; it reaches storage with the next commit or apply on this instance.
            putObjectAsJson(imageUUID + ".PhotomosaicPhotoEntity", photomosaicPhotoEntity);
        }
        public @Nullable String getResultJson(String imageUUID)
        {
            return getString(imageUUID+".ResultJson", null);
        }
        public void setResultJson(String imageUUID, String resultJson)
        {
            putString(imageUUID+".ResultJson", resultJson).commit();
        }
        public @Nullable String getOcrStartTime(String imageUUID)
        {
            return getString(imageUUID+".OcrStartTime", null);
        }
        public void setOcrStartTime(String imageUUID, String ocrStartTime)
        {
            putString(imageUUID+".OcrStartTime", ocrStartTime).commit();
        }
        public @Nullable String getOcrEndTime(String imageUUID)
        {
            return getString(imageUUID+".OcrEndTime", null);
        }
        public void setOcrEndTime(String imageUUID, String ocrEndTime)
        {
            putString(imageUUID+".OcrEndTime", ocrEndTime).commit();
        }
        public @Nullable String getResponseIdByPhotoPanelEntity(PhotoPanelEntity photoPanelEntity)
        {
            // Goes through getImageUUID, so the photo date must satisfy the 22-character rule
            // there.
            return getResponseIdByImageUUID(AI_OCR_StateManager.getImageUUID(photoPanelEntity));
        }
        public @Nullable String getResponseIdByImageUUID(String imageUUID)
        {
            return getString(imageUUID+".ResponseId", null);
        }
        public void setResponseIdByImageUUID(String imageUUID, String responseId)
        {
            putString(imageUUID+".ResponseId", responseId).commit();
        }
        public @Nullable String getUploadRequestJson(String imageUUID)
        {
            return getString(imageUUID+".UploadRequestJson", null);
        }
        public void setUploadRequestJson(String imageUUID, String jsonData)
        {
            // Staged without commit, unlike the other upload setters.
            putString(imageUUID+".UploadRequestJson", jsonData);
        }
        public @Nullable String getUploadResultJson(String imageUUID)
        {
            return getString(imageUUID+".UploadResultJson", null);
        }
        public void setUploadResultJson(String imageUUID, String jsonData)
        {
            putString(imageUUID+".UploadResultJson", jsonData).commit();
        }
        public @Nullable String getUploadStartTime(String imageUUID)
        {
            return getString(imageUUID+".UploadTime", null);
        }
        public void setUploadStartTime(String imageUUID, String uploadTime)
        {
            putString(imageUUID+".UploadTime", uploadTime).commit();
        }
        public @Nullable String getUploadEndTime(String imageUUID)
        {
            return getString(imageUUID+".UploadEndTime", null);
        }
        public void setUploadEndTime(String imageUUID, String uploadEndTime)
        {
            putString(imageUUID+".UploadEndTime", uploadEndTime).commit();
        }
        public int getUploadPhotoCount(String imageUUID)
        {
            // -1 means no count has been stored.
            return getInt(imageUUID+".UploadPhotoCount", -1);
        }
        public void setUploadPhotoCount(String imageUUID, int uploadPhotoCount)
        {
            // Staged without commit.
            putInt(imageUUID+".UploadPhotoCount", uploadPhotoCount);
        }
        public String getRequestResultStartTime(String imageUUID)
        {
            return getString(imageUUID+".RequestResultStartTime", null);
        }
        public void setRequestResultStartTime(String imageUUID, String startTime)
        {
            putString(imageUUID+".RequestResultStartTime", startTime).commit();
        }
        public @Nullable String getRequestResultEndTime(String imageUUID)
        {
            return getString(imageUUID+".RequestResultEndTime", null);
        }
        public void setRequestResultEndTime(String imageUUID, String endTime)
        {
            putString(imageUUID+".RequestResultEndTime", endTime).commit();
        }
        public @Nullable String getPreResponseResultByImageUUID(String imageUUID)
        {
            return getString(imageUUID+".OcrResult", null);
        }
        public void setPreResponseResultByImageUUID(String imageUUID, String result)
        {
            putString(imageUUID+".OcrResult", result).commit();
        }
        public String getPreResponseExceptionByImageUUID(String imageUUID)
        {
            return getString(imageUUID+".PreResponseException", null);
        }

        public void setPreResponseExceptionByImageUUID(String imageUUID, String result)
        {
            // A blank result removes the key, so the getter returns null afterwards instead of
            // blank text.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
                remove(imageUUID+".PreResponseException");
            }else{
                putString(imageUUID+".PreResponseException", result);
            }
            commit();
        }
        public boolean getRequestResultInBgNeedCheckAiResult()
        {
            return getBoolean("RequestResultInBgNeedCheckAiResult", false);
        }
        public void setRequestResultInBgNeedCheckAiResult(boolean value)
        {
            putBoolean("RequestResultInBgNeedCheckAiResult", value).commit();
        }


        private static final String KEY_PRE_UPLOAD_STATE_PRE_FIX = ".STATE";
        /**
         * A missing or blank state reads as STATUS_ERROR, so an image never set here counts as
         * failed.
         */
        public String getPreUploadStateByImageUUID(String imageUUID)
        {
            String result = mImageUUIDAndPreUploadStateMap.get(imageUUID+KEY_PRE_UPLOAD_STATE_PRE_FIX);
            return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(result)?result:AI_OCR_WithPreUploadStatus.STATUS_ERROR;
        }
        public void setPreUploadStateByImageUUID(String imageUUID, String preUploadState)
        {
            mImageUUIDAndPreUploadStateMap.put(imageUUID+KEY_PRE_UPLOAD_STATE_PRE_FIX, preUploadState);
        }

        public @Nullable String getPreUploadStartTime(String imageUUID)
        {
            return getString(imageUUID+".PreUploadStartTime", null);
        }
        public @Nullable String getPreUploadRequestResultStartTime(String imageUUID)
        {
            return getString(imageUUID+".PreUploadRequestResultStartTime", null);
        }
        public @Nullable String getPreUploadResponseResultByImageUUID(String imageUUID)
        {
            return getString(imageUUID+".PreUploadResponseResult", null);
        }
        public @Nullable String getPreUploadEndTime(String imageUUID)
        {
            return getString(imageUUID+".PreUploadEndTime", null);
        }
        public @Nullable String getPreUploadRequestResultEndTime(String imageUUID)
        {
            return getString(imageUUID+".PreUploadRequestResultEndTime", null);
        }
        public void setPreUploadStartTime(String imageUUID, String startTime)
        {
            putString(imageUUID+".PreUploadStartTime", startTime).commit();
        }
        public void setPreUploadRequestResultStartTime(String imageUUID, String startTime)
        {
            putString(imageUUID+".PreUploadRequestResultStartTime", startTime).commit();
        }
        public void setPreUploadResponseResultByImageUUID(String imageUUID, String result)
        {
            putString(imageUUID+".PreUploadResponseResult", result).commit();
        }
        public void setPreUploadEndTime(String imageUUID, String endTime)
        {
            putString(imageUUID+".PreUploadEndTime", endTime).commit();
        }
        public void setPreUploadRequestResultEndTime(String imageUUID, String endTime)
        {
            putString(imageUUID+".PreUploadRequestResultEndTime", endTime).commit();
        }

        /**
         * Returns this so the caller can chain further writes and then commit.
         */
        public VisitState setGroupTotalImageUUIDBySingleImageUUIDNoCommit(String OcrResultPhotoPathsImageUUID, String imageUUID){
            putString(OcrResultPhotoPathsImageUUID+".GroupTotalImageUUID", imageUUID);
            return this;
        }
        public @Nullable String getGroupTotalImageUUIDBySingleImageUUID(String OcrResultPhotoPathsImageUUID){
            return getString(OcrResultPhotoPathsImageUUID+".GroupTotalImageUUID", null);
        }


        //region PaiMianData

        private static final String KEY_END_PAIMIAN_BOX_NAME_AND_RECT_MAP = "PaiMianVerNAndBoxNameAndRectListMap";
        /**
         * The PaiMian values below use fixed, visit-wide keys rather than imageUUID prefixes;
         * their setters only stage the JSON.
         */
        private static final String KEY_END_PAIMIAN_PATH_MAP = "PaiMianVerNAndFilePathMap";
        private static final String KEY_THE_SAME_ITEM_LOCATION_RECT_LIST = "TheSameItemLocationRectList";
        private static final String KEY_KOUWEI_AND_PAIMIAN_COUNT_MAP = "TotalKouWeiAndPaiMianCountMap";
        private static final String KEY_CPR_NAME_AND_COUNT_MAP = "PaiMianCprNameAndCountMap";
        public Map<String, String> getPaiMianVerNAndFilePathMap()
        {
            return getObjectFromJson(KEY_END_PAIMIAN_PATH_MAP, new TypeToken<HashMap<String, String>>(){}.getType());
        }
        public void setPaiMianVerNAndFilePathMap(Map<String, String> map)
        {
            putObjectAsJson(KEY_END_PAIMIAN_PATH_MAP, map);
        }
        public @Nullable Map<String, Map<String, List<Rect>>> getPaiMianVerNAndBoxNameAndRectListMap()
        {
            return getObjectFromJson(KEY_END_PAIMIAN_BOX_NAME_AND_RECT_MAP, new TypeToken<HashMap<String, HashMap<String, ArrayList<Rect>>>>(){}.getType());
        }
        public void setPaiMianVerNAndBoxNameAndRectListMap(@Nullable Map<String, Map<String, List<Rect>>> boxMap)
        {
            putObjectAsJson(KEY_END_PAIMIAN_BOX_NAME_AND_RECT_MAP, boxMap);
        }
        public @Nullable List<Rect> getTheSameItemLocationRectList()
        {
            return getObjectFromJson(KEY_THE_SAME_ITEM_LOCATION_RECT_LIST, new TypeToken<ArrayList<Rect>>(){}.getType());
        }
        public void setTheSameItemLocationRectListAndNoCommit(List<Rect> rectList)
        {
            putObjectAsJson(KEY_THE_SAME_ITEM_LOCATION_RECT_LIST, rectList);
        }
        public @Nullable Map<String, Integer> getTotalKouWeiAndPaiMianCountMap()
        {
            return getObjectFromJson(KEY_KOUWEI_AND_PAIMIAN_COUNT_MAP, new TypeToken<HashMap<String, Integer>>(){}.getType());

        }
        public void setKouWeiAndPaiMianCountMapAndNoCommit(Map<String, Integer> countMap)
        {
            putObjectAsJson(KEY_KOUWEI_AND_PAIMIAN_COUNT_MAP, countMap);
        }
        public @Nullable Map<String, Integer> getPaiMianCprNameAndCountMap()
        {
            return getObjectFromJson(KEY_CPR_NAME_AND_COUNT_MAP, new TypeToken<HashMap<String, Integer>>(){}.getType());

        }
        public void setPaiMianCprNameAndCountMapAndNoCommit(@Nullable Map<String, Integer> cprNameAndCountMap)
        {
            putObjectAsJson(KEY_CPR_NAME_AND_COUNT_MAP, cprNameAndCountMap);
        }
        /**
         * Adds each AI count into local in place; local must be non-null and mutable. Example:
         * local {A:2, B:4} merged with ai {A:3} becomes {A:5, B:4}. A null or empty ai leaves
         * local unchanged.
         */
        public static void mergePaiMianCprNameAndCountMap(Map<String, Integer> local, Map<String, Integer> ai)
        {
            if(ai == null || ai.isEmpty()) return;
            for (Map.Entry<String, Integer> entry : ai.entrySet())
            {
                String key = entry.getKey();
                Integer value = Utils.obj2int(entry.getValue());

                Integer oldValue = Utils.obj2int(local.get(key));
                value += oldValue;
                local.put(key, value);
            }
        }

        private static final String KEY_LAST_OCR_RESULT = "LAST_TOTAL_AI_OCR_RESULT";

        public AI_OCR_Result getLastTotalAiOcrResult()
        {
            // Reads the JSON written by setLastTotalAiOcrResult, passing a new AI_OCR_Result(0)
            // along with it.
            return JsonUtils.fromJson(getString(KEY_LAST_OCR_RESULT, null), new AI_OCR_Result(0));
        }
        public void setLastTotalAiOcrResult(AI_OCR_Result result)
        {
            putString(KEY_LAST_OCR_RESULT, JsonUtils.toJson(result)).commit();
        }

        private static final String KEY_NEED_FILL_AI_RESULT_WORK_STEP_KEY_LIST = "NeedFillAiResultWorkStepKeyList";
        public @NonNull List<String> getNeedFillAiResultWorkStepKeyList()
        {
            //注意返回的ArrayList
            return getStringList(KEY_NEED_FILL_AI_RESULT_WORK_STEP_KEY_LIST, new ArrayList<String>());

        }
        public void setNeedFillAiResultWorkStepKeyList(List<String> keyList)
        {
            putStringList(KEY_NEED_FILL_AI_RESULT_WORK_STEP_KEY_LIST, keyList).commit();
        }


        //endregion PaiMianData



        //region 价签

        private static final String PRE_KEY_BAIDU_PRICE_TAG_RESPONSE_JSON = "ResponseJson4Type17PriceTag";
        public String getCachedResponseJson4Type17PriceTag(String imageUUID)
        {
            // Example: imageUUID "u" reads the key "u.ResponseJson4Type17PriceTag".
            return getString(imageUUID+"."+ PRE_KEY_BAIDU_PRICE_TAG_RESPONSE_JSON, null);
        }
        public void setCachedResponseJson4Type17PriceTag(String imageUUID, String responseJson)
        {
            putString(imageUUID+"."+ PRE_KEY_BAIDU_PRICE_TAG_RESPONSE_JSON, responseJson).commit();
        }

        //endregion PriceTag

        //region 特陈

        private static final String PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON = "ResponseJson4TypeTeChenOf6";
        public void setCachedResponseJson4TypeTeChenOf6(String imageUUID, String responseJson)
        {
            // Types 6 and 7 use separate keys, so both responses for one image can be cached side
            // by side.
            putString(imageUUID+"."+ PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON, responseJson).commit();
        }
        public @Nullable String getCachedResponseJson4TypeTeChenOf6(String imageUUID)
        {
            return getString(imageUUID+"."+ PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON, null);
        }

        private static final String PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON_7 = "ResponseJson4TypeTeChenOf7";
        public void setCachedResponseJson4TypeTeChenOf7(String imageUUID, String responseJson)
        {
            putString(imageUUID+"."+ PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON_7, responseJson).commit();
        }
        public @Nullable String getCachedResponseJson4TypeTeChenOf7(String imageUUID)
        {
            return getString(imageUUID+"."+ PRE_KEY_BAIDU_HOTCHEN_RESPONSE_JSON_7, null);
        }
        //endregion 特陈
    }
}
