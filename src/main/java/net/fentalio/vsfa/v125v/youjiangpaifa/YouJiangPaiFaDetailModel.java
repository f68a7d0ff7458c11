/*
 * Loads one application by the ID from the launch bundle through the
 * JML.SendReward.SendRewardDetailV2 action. It keeps the detail, both picture name lists and the
 * per-item counts taken from the reward list. Each call to a picture getter turns the names into
 * local image file paths and returns a new list. The nested classes describe the response shape,
 * from the Data envelope down to the individual reward entries.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class YouJiangPaiFaDetailModel implements IBaseModel {
    public static final String EXTRA_KEY_STR_ID = "ID";
    private String mMS348Tid;

    private String mStatus;
    private ApiResponseDataDetail mApiResponseDataDetail;
    private List<String> mBingXiangPictureList;//冰箱照片
    private List<String> mHaiBaoPictureList;//海报照片
    private List<KeyValueEntity> mJGCountItemList;

    /**
     * Returns an empty list before loading or when no names came back. Otherwise each name goes
     * through VSfaConfig.getImageSDFile and becomes a PhotoPanelEntity holding the absolute path,
     * so two names give two entities in the same order.
     */
    @NonNull
    public List<PhotoPanelEntity> getBingXiangPictureList() {
        if(mBingXiangPictureList == null) return new ArrayList<>();
        List<PhotoPanelEntity> result = new ArrayList<>();
        for (String pictureUrl : mBingXiangPictureList){
            File file = VSfaConfig.getImageSDFile(pictureUrl);
            result.add(new PhotoPanelEntity(file.getAbsolutePath()));
        }
        return result;
    }

    /**
     * Never null: when nothing was loaded, an empty detail is created and kept, so callers read
     * null fields instead of crashing.
     */
    @NonNull
    public ApiResponseDataDetail getDetail() {
        if(mApiResponseDataDetail == null) mApiResponseDataDetail = new ApiResponseDataDetail();
        return mApiResponseDataDetail;
    }

    @NonNull
    public List<PhotoPanelEntity> getHaiBaoPictureList() {
        if(mHaiBaoPictureList == null) return new ArrayList<>();
        List<PhotoPanelEntity> result = new ArrayList<>();
        for (String pictureUrl : mHaiBaoPictureList){
            File file = VSfaConfig.getImageSDFile(pictureUrl);
            result.add(new PhotoPanelEntity(file.getAbsolutePath()));
        }
        return result;
    }

    public List<KeyValueEntity> getJGCountItemList() {
        return mJGCountItemList;
    }

    /**
     * Counts keyed by reward key; a later reward with the same key overwrites the earlier one, and
     * keys with no reward read as null.
     */
    private final Map<String, Integer> mJGKeyAndCountMap = new HashMap<>();

    public void setJGCountWithKey(String key, int count) {
        mJGKeyAndCountMap.put(key, count);
    }
    public Integer getJGCountByKey(String key) {
        return mJGKeyAndCountMap.get(key);
    }


    @Override
    public void initModelAsync(@NonNull Bundle intent) throws Exception {
        // A missing ID leaves this null, and it is still sent as the TID parameter.
        mMS348Tid = intent.getString(EXTRA_KEY_STR_ID);

        // Uses request rather than the dialog variant and reads the result directly. A null
        // response or null Data leaves every field unset, and the getters then return empty
        // results.
        ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.SendReward.SendRewardDetailV2")
                .addRequestParams("TID", mMS348Tid)
                .request(ApiResponse.class);
        if(apiResponse != null && apiResponse.Data != null){
            mApiResponseDataDetail = apiResponse.Data.getDetail();
            mBingXiangPictureList = apiResponse.Data.BingXiangPictureList;
            mHaiBaoPictureList = apiResponse.Data.HaiBaoPictureList;
            // getRewardList never returns null, so an absent RewardList adds no counts.
            for (Reward reward : apiResponse.Data.getDetail().getRewardList()){
                setJGCountWithKey(reward.key,reward.value);
            }
            // Item rows are loaded only when the response carried Data.
            mJGCountItemList = CM01_LesseeCM.getJGCountItemList();
        }
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    /**
     * Typed envelope whose Data field holds the ApiResponseData shape.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }

    public static class ApiResponseData {
        ApiResponseDataDetail Detail;
        public List<String> BingXiangPictureList;
        public List<String> HaiBaoPictureList;

        public ApiResponseDataDetail getDetail() {
            return Detail;
        }
    }

    public static class ApiResponseDataDetail {
        public String StartDate;
        public String EndDate;
        public String DealerName;
        public String CustomerName;
        public String AreaRangeName;
        /**
         * Arrives as a string and is displayed directly by the detail screen.
         */
        public String AreaAmount;
        public String Remark;
        public List<Reward> RewardList;
        public String AuditPersonName;
        public String Qualified;
        public String AuditDateTime;
        public String ApplyPersonName;
        public String ApplyDateTime;
        /**
         * The detail screen compares this against "02" to enable execution and show audit info.
         */
        public String Status;

        public List<Reward> getRewardList() {
            if (RewardList == null) {
                RewardList = new ArrayList<>();
            }
            return RewardList;
        }
    }

    /**
     * One item entry: key matches an item row key, and value is the count stored for it.
     */
    public static class Reward {
        public String key;
        public int value;
    }

    public String getMS348Tid() {
        return mMS348Tid;
    }
}
