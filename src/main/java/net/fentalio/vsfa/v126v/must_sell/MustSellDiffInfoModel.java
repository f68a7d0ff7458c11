/*
 * Collects one channel's must-sell standards together with the counts and scores reached in the
 * current work, builds table rows that compare them, and writes the comparison to storage. The
 * list of standard items is read from the database once, on first use, for whatever channel key is
 * set at that moment. Row view models are cached in a map keyed by item name and are rebuilt
 * lazily after either reached-value map is replaced. save2db walks the same standard list, works
 * out the difference values, saves one JML04 result per item and queues each one for upload.
 */
package net.fentalio.vsfa.v126v.must_sell;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;

public class MustSellDiffInfoModel {
    /**
     * Decimal scale passed to getRoundPoint for counts; SCORE_SCALE plays the same role for
     * scores.
     */
    public final static int COUNT_SCALE = 1;
    public final static int SCORE_SCALE = 0;
    private KeyValueEntity mChannelKeyAndName;
    private CharSequence mDiffMaLiItemList;
    private HashMap<String, String> mItemCodeAndTotalCountMap;
    private HashMap<String, String> mItemCodeAndTotalScoreMap;
    private List<MustSellItemStandard4Channel> mStandardItemNameAndCountList;
    /**
     * Lazy cache. Both map setters set it to null so that the next read picks up the new values.
     */
    private Map<String,MustSellItemStandard4TableRowVM> mStandardItemNameAndVMMap;
    /**
     * Starts as true and is only stored and returned in this class.
     */
    private boolean mComputingDiffInfo = true;

    @Nullable
    public String getChannelKey(){
        return mChannelKeyAndName == null?null:mChannelKeyAndName.getKey();
    }

    @Nullable
    public CharSequence getChannelName(){
        return mChannelKeyAndName == null?null:mChannelKeyAndName.getValue();
    }

    @Nullable
    public CharSequence getDiffMaLiItemListDisplayText(){
        return mDiffMaLiItemList;
    }

    /**
     * @return 必卖项目Code和对应的数量
     */
    @NonNull
    public HashMap<String, String> getItemCodeAndTotalCountMap() {
        // Created on demand so that lookups never hit a null map. An item code that is missing
        // from the map yields null for that item.
        if(mItemCodeAndTotalCountMap==null)mItemCodeAndTotalCountMap = new HashMap<>();
        return mItemCodeAndTotalCountMap;
    }

    public void setItemCodeAndTotalCountMap(@Nullable HashMap<String, String> itemCodeAndTotalCountMap) {
        mStandardItemNameAndVMMap = null;
        mItemCodeAndTotalCountMap = itemCodeAndTotalCountMap;
    }

    /**
     * @return 必卖项目Code和对应的得分
     */
    @NonNull
    public HashMap<String, String> getItemCodeAndTotalScoreMap() {
        if(mItemCodeAndTotalScoreMap==null)mItemCodeAndTotalScoreMap = new HashMap<>();
        return mItemCodeAndTotalScoreMap;
    }

    public void setItemCodeAndTotalScoreMap(@Nullable HashMap<String, String> itemCodeAndTotalScoreMap) {
        mStandardItemNameAndVMMap = null;
        mItemCodeAndTotalScoreMap = itemCodeAndTotalScoreMap;
    }

    @NonNull
    public List<MustSellItemStandard4TableRowVM> getMustSellItemStandard4TableRowVMList() {
        List<MustSellItemStandard4TableRowVM> result = new ArrayList<>();
        result.add(MustSellItemStandard4TableRowVM.newHeadLine());
        Collection<MustSellItemStandard4TableRowVM> values = getStandardItemNameAndMustSellItemStandard4TableRowVMMap().values();
        result.addAll(values);
        result.add(MustSellItemStandard4TableRowVM.newFootLine(result));
        return result;
    }

    @NonNull
    public List<MustSellItemStandard4Channel> getStandardItemNameAndCountList(){
        if(mStandardItemNameAndCountList==null)
        {
            // Queried only once. Setting a new channel key afterwards does not reload this list.
            mStandardItemNameAndCountList = new MustSellItemStandard4Channel.DAO().getList(getChannelKey());
        }
        return mStandardItemNameAndCountList;
    }

    @NonNull
    public Map<String,MustSellItemStandard4TableRowVM> getStandardItemNameAndMustSellItemStandard4TableRowVMMap(){
        if(mStandardItemNameAndVMMap==null)
        {
            // LinkedHashMap keeps the query's item-code order for display. Because the key is the
            // item name, two standards with the same name produce a single row, holding the later
            // one's values in the earlier one's position.
            mStandardItemNameAndVMMap = new LinkedHashMap<>();
            for (MustSellItemStandard4Channel entity:getStandardItemNameAndCountList())
            {
                MustSellItemStandard4TableRowVM vm = new MustSellItemStandard4TableRowVM();
                vm.setItemCode(entity.getItemCode());
                vm.set项目名称(entity.getItemName());
                vm.set标准数量(entity.getChannelTotalStandardCount());
                vm.set标准得分(entity.getChannelTotalStandardScore());
                // Reached count and reached score are both looked up by item code.
                vm.set本次数量(getItemCodeAndTotalCountMap().get(entity.getItemCode()));
                vm.set本次得分(getItemCodeAndTotalScoreMap().get(entity.getItemCode()));
                mStandardItemNameAndVMMap.put(entity.getItemName(),vm);
            }
        }
        return mStandardItemNameAndVMMap;
    }

    public boolean isComputingDiffInfo() {
        return mComputingDiffInfo;
    }

    public void setComputingDiffInfo(boolean computingDiffInfo) {
        mComputingDiffInfo = computingDiffInfo;
    }

    /**
     * Rows come from the standard list rather than the map, so every standard item is saved even
     * when its reached values are absent.
     */
    public void save2db(String WorkRecordID){
        JML04_MustSellItemResultEntity.DAO resultDao = new JML04_MustSellItemResultEntity.DAO(VSfaApplication.getInstance());
        int dataCount = 0;
        for (MustSellItemStandard4Channel entity:getStandardItemNameAndCountList())
        {
            JML04_MustSellItemResultEntity result = new JML04_MustSellItemResultEntity();
            // The index runs 0, 1, 2 and so on in list order, so each item under one work record
            // gets its own key.
            result.setTID(RandomUtils.getFixedUUID(WorkRecordID, dataCount++));
            result.setIsDelete("0");
            result.setWorkRecordID(WorkRecordID);
            result.setChannel(getChannelKey());
            result.setItemCode(entity.getItemCode());
            result.setTargetCount(entity.getChannelTotalStandardCount());
            result.setReachCount(NumberFormatUtils.getRoundPoint(getItemCodeAndTotalCountMap().get(result.getItemCode()), COUNT_SCALE));
            // Uses the reach count that has already been rounded and stored, so the stored
            // difference matches the stored reach. Example: a reach of 3 and a target of 5 give -2
            // before rounding with COUNT_SCALE.
            result.setDiffCount(NumberFormatUtils.getRoundPoint(MathUtils.subtract(result.getReachCount(),  result.getTargetCount()), COUNT_SCALE));
            result.setTargetScore(entity.getChannelTotalStandardScore());
            result.setReachScore(NumberFormatUtils.getRoundPoint(getItemCodeAndTotalScoreMap().get(result.getItemCode()), SCORE_SCALE));
            // Same scheme for scores, using SCORE_SCALE: a reach of 80 and a target of 100 give
            // -20.
            result.setDiffScore(NumberFormatUtils.getRoundPoint(MathUtils.subtract(result.getReachScore(), result.getTargetScore()), SCORE_SCALE));
            resultDao.save(result);
            // Queues the saved row for upload under the work record, identified by table name and
            // TID.
            SyncTaskManager.createUploadData(WorkRecordID, "JML04_MustSellItemResult", result.getTID());
        }
    }

    public void setChannelKeyAndName(@Nullable KeyValueEntity keyValueEntity) {
        this.mChannelKeyAndName = keyValueEntity;
    }

    public void setDiffMaLiItemList(@Nullable CharSequence diffMaLiItemList) {
        mDiffMaLiItemList = diffMaLiItemList;
    }
}
