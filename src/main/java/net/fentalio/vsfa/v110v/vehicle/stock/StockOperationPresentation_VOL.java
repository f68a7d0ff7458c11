/*
 * Tracks vehicle stock for the sales screens. It keeps on-hand counts per SKU, two-character stock
 * status and unit product id (UPid), filled through setStockCount, together with per-unit usage
 * (occupied) counts per SKU and status. The usage counts are restored from and persisted to JSON
 * through InnerState. Available counts are computed on demand by subtracting usage and, when a
 * unit goes negative, unpacking whole packages from the next larger unit level. changeUseCount
 * validates a change through isHadEnoughCount, applies it, then refreshes TextViews registered
 * with the static bindView. save2DB writes the computed counts back to stock rows. Every lookup
 * key is the plain concatenation SKU + status + UPid, or SKU + status.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.HashMVListMap;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 用于统一操作车销库存的类.
 */
public class StockOperationPresentation_VOL
{
    private static final String TAG = "StockOperationPresentation_VOL";
    private final InnerState mState;
    /**
     * Decides what getCountWithTwoResult returns when a unit is still negative and no larger
     * package level remains. When true it returns the partly unpacked count; otherwise it returns
     * the count after subtracting usage only.
     */
    private boolean isEnable负库存拆包 = true;//是否启用负库存拆包，默认为true
    public StockOperationPresentation_VOL(String stateKeySuffix) {
        // Only the usage map is restored from saved state; on-hand counts and unit lists start
        // empty until setStockCount and getUnitList fill them.
        mState = new InnerState(stateKeySuffix);
        mSKUStatusAndUPidUseCountMap.putAll(mState.getSKUStatusAndUPidUseCountMap());
    }
    public void setIsEnable负库存拆包(boolean isEnable负库存拆包){
        this.isEnable负库存拆包 = isEnable负库存拆包;
    }
    /**
     * Resets mState and empties the three per-instance maps; the static view bindings are left as
     * they are.
     */
    public void clear() {
        synchronized (StockOperationPresentation_VOL.class) {
            mState.clear();
            mSKUAndUnitListMap.clear();
            mSKUStatusUPidAndCountMap.clear();
            mSKUStatusAndUPidUseCountMap.clear();
        }
    }



    /**
     * Static, so it is shared by every instance; each view is registered under the SKU + status +
     * UPid key and looked up by changeUseCount through getViewList.
     */
    private static final HashMVListMap<TextView, String> mStockCountViewAndSkuStatusPIdMap = new HashMVListMap<>();
    /**
     * Raw on-hand counts, before any usage is subtracted, keyed by SKU + status + UPid.
     */
    private final Map<String, Integer> mSKUStatusUPidAndCountMap = new HashMap<>();
    /**
     * Per-SKU cache of unit lists already sorted by package level, filled lazily by getUnitList.
     */
    private final Map<String, List<ProductUnitEntity>> mSKUAndUnitListMap = new HashMap<>();
    public static void bindView(String SKU, String stockStatus, String UPid, TextView txtVw_StockCount) {
        mStockCountViewAndSkuStatusPIdMap.bindView(txtVw_StockCount, SKU + stockStatus + UPid);
    }

    public int getCount(String SKU, String stockStatus, String UPid) {
        return getCountWithTwoResult(SKU, stockStatus, UPid)[0];
    }
    /**
     * Takes SKU and stock status from the order line and the UPid from the unit's product id; the
     * overload below does the same for the other order entity type.
     */
    public int getCount(OrderUseTypeDetailProduct_MPU entity, ProductUnit productUnitEntity) {
        return getCount(entity.getSKU(), entity.getStockStatus(), productUnitEntity.getProductID());
    }
    public int getCount(OrderDetailProductEntity_MPU entity, ProductUnit productUnitEntity) {
        return getCount(entity.getSKU(), entity.getStockStatus(), productUnitEntity.getProductID());
    }
    /**
     * 返回[0]实际可用库存(已减去占用库存)和[1]该单位被拆包的个数
     *
     * @param SKU SKU
     * @param stockStatus 库存状态
     * @param UPid UPid
     */
    private int[] getCountWithTwoResult(String SKU, String stockStatus, String UPid) {
        // A missing key counts as 0 stock, so a unit that never received setStockCount is treated
        // as empty rather than failing.
        int count = Utils.obj2int(mSKUStatusUPidAndCountMap.get(SKU + stockStatus + UPid),0);
        Map<String, Integer> usedCountMap = mSKUStatusAndUPidUseCountMap.get(SKU + stockStatus);
        if(usedCountMap==null || usedCountMap.isEmpty())
        {
            // With no usage recorded for this SKU and status, the raw count is already the answer
            // and nothing was unpacked.
            return new int[]{count, 0};
        }
        List<ProductUnitEntity> unitList = getUnitList(SKU);
        // Working copy of the raw counts for every unit of the SKU; later steps subtract usage and
        // unpacking from it without touching the stored counts.
        Map<String, Integer> countMap = new HashMap<>(unitList.size());
        for(ProductUnitEntity entity:unitList){
            int UPCount = Utils.obj2int(mSKUStatusUPidAndCountMap.get(SKU + stockStatus + entity.getProductID()),0);
            countMap.put(entity.getProductID(), UPCount);//获取SKU对应的所有单包装的库存
        }

        boolean canSubUnpackAll = true;//是否所有单位扣除占用后都不为负
        for(Map.Entry<String, Integer> usedCount:usedCountMap.entrySet()) {//遍历已使用的数量
            String usedUPid = usedCount.getKey();
            int numberOfUsedCount = Utils.obj2int(usedCount.getValue());
            // Usage is taken directly from the matching unit; if UPid is the one asked for, count
            // becomes its stock after that usage.
            int newCount = Utils.obj2int(countMap.get(usedUPid)) - numberOfUsedCount;//由于单包装已使用，所以从对应单包装中扣除
            if(usedUPid.equals(UPid)) {
                count = newCount;
            }
            countMap.put(usedUPid, newCount);
            canSubUnpackAll = canSubUnpackAll && newCount >=0;
        }
        // No unit went below zero, so no package needs to be opened and the unpack count is 0.
        if(canSubUnpackAll){//如果扣除占用后所有数量均不为负
            return new int[]{count, 0};//则不用拆包计算
        }
        Map<String, Integer> unpackCountMap = new HashMap<>();
        int unitListTotalSize = unitList.size();
        int unpackedCount = count;//拆包计算后的库存
        // Walks the units from smallest to largest package. Each negative level borrows from the
        // next level up, and that level may itself go negative and borrow in turn on the following
        // iteration.
        for(int thisIndex =0;thisIndex<unitListTotalSize;thisIndex++)
        {
            //为了方便理解，此处将当前要处理的单位换算等级称为最小单位
            //而需要从中挤出额外的库存来供最小单位使用的单位换算等级称为次小单位

            ProductUnitEntity prdtUnitEntity = unitList.get(thisIndex);
            int curLevelProductCount = Utils.obj2int(countMap.get(prdtUnitEntity.getProductID()));
            if(prdtUnitEntity.getProductID().equals(UPid)) {
                unpackedCount = curLevelProductCount;
            }
            // A negative level is only covered by unpacking when it has usage or has itself been
            // unpacked into; a level that is negative with neither is left as it is.
            if(curLevelProductCount<0 && (Utils.obj2int(usedCountMap.get(prdtUnitEntity.getProductID()),0) != 0 || Utils.obj2int(unpackCountMap.get(prdtUnitEntity.getProductID()),0) != 0))
            {//如果当前级别的已使用数量或拆包数量不为0，则可以向上溯源
                int neededUnpackCount = 0;
                int usedNextLevelUnitCount = 0;
                int nextLevelIndex = thisIndex + 1;

                //准备向下寻找大包装
                if(nextLevelIndex>=unitListTotalSize){//如果找不到大包装则放弃
                    if(isEnable负库存拆包){
                        // The largest unit has no larger package to open. Either way the second
                        // element is the unpack count of this top level, not of UPid.
                        return new int[]{unpackedCount, Utils.obj2int(unpackCountMap.get(prdtUnitEntity.getProductID()),0)};
                    }else{
                        return new int[]{count, Utils.obj2int(unpackCountMap.get(prdtUnitEntity.getProductID()),0)};
                    }

                }
                ProductUnitEntity nextProductUnitEntity = unitList.get(nextLevelIndex);
                {//计算需要拆包的包装个数
                    // Shortfall expressed in base quantity. Example: piece ratio 1, box ratio 12,
                    // pieces at -3, so the shortfall is |1 * -3| = 3 and ceil(3 / 12) = 1 box is
                    // needed.
                    int exceptReduceCount = Math.abs(prdtUnitEntity.getConvertRatioAsInt() * curLevelProductCount);
                    //超出前面库存的数量=已经为负库存的数量「负数」*转换率
                    int neededNextLevelUnitCount = (int) Math.ceil(exceptReduceCount / (double) (nextProductUnitEntity.getConvertRatioAsInt()));
                    //因为只能拆包拆出整数个包装，所以这里求大包装个数时，采用进一取整
                    neededUnpackCount = neededNextLevelUnitCount;

                    //最终拆出来的肯定是公倍数的整数倍包装
                    int LCM = MathUtils.getLCM(prdtUnitEntity.getConvertRatioAsInt(), nextProductUnitEntity.getConvertRatioAsInt());
                    LCM = LCM / (nextProductUnitEntity.getConvertRatioAsInt());//相当于当前乘以的包装率
                    usedNextLevelUnitCount = (int)(Math.ceil(neededUnpackCount / (double) (LCM))) * LCM;
                }
                {//扣除下级原始大包装，准备拆包
                    int remainNextLevelUnitCount = Utils.obj2int(countMap.get(nextProductUnitEntity.getProductID()));
                    remainNextLevelUnitCount = remainNextLevelUnitCount - usedNextLevelUnitCount;
                    // The opened boxes are recorded as this level's unpack count and removed from
                    // its stock. If that level goes negative, it is handled when the loop reaches
                    // it.
                    unpackCountMap.put(nextProductUnitEntity.getProductID(), usedNextLevelUnitCount);//记录拆包使用了多少个大包装
                    countMap.put(nextProductUnitEntity.getProductID(), remainNextLevelUnitCount);//拆包操作同时减少，相当于已使用

                    // Continuing the piece/box example: 1 box * 12 / 1 = 12 pieces, so pieces go
                    // from -3 to 9 and boxes from 3 to 2. A query for boxes returns {2, 1}; a
                    // query for pieces returns {9, 0}.
                    int increaseCurLevelUnitCount = (usedNextLevelUnitCount * (nextProductUnitEntity.getConvertRatioAsInt()) / (prdtUnitEntity.getConvertRatioAsInt()));
                    curLevelProductCount = curLevelProductCount + increaseCurLevelUnitCount;
                    countMap.put(prdtUnitEntity.getProductID(), curLevelProductCount);//拆包后，当前级别产品库存要加上拆出来的数量
                    if(prdtUnitEntity.getProductID().equals(UPid)) {
                        unpackedCount = curLevelProductCount;
                    }
                }
            }
        }
        // The second element is how many packages of UPid were opened to cover smaller units.
        return new int[]{unpackedCount, Utils.obj2int(unpackCountMap.get(UPid),0)};
    }

    @NonNull
    private List<ProductUnitEntity> getUnitList(String SKU) {
        List<ProductUnitEntity> unitList = mSKUAndUnitListMap.get(SKU);
        if(unitList == null){
            unitList = new ProductUnitEntity.Dao().getUnitList(SKU);
            // The unpack loop depends on this order, because it treats the entry at index + 1 as
            // the next larger package.
            Collections.sort(unitList, new Comparator<ProductUnitEntity>() {//按包装等级由小到大排序
                @Override
                public int compare(ProductUnitEntity entity, ProductUnitEntity t1) {
                    return Integer.compare(entity.getPackageLevelAsInt(), t1.getPackageLevelAsInt());
                }
            });
            mSKUAndUnitListMap.put(SKU, unitList);
        }
        return unitList;
    }

    /**
     * Usage counts: the outer key is SKU + status, the inner map goes from UPid to used count.
     * Values can be negative after subtractUseCount. This map is what save2cache persists and the
     * constructor restores.
     */
    private final Map<String, Map<String, Integer>> mSKUStatusAndUPidUseCountMap = new HashMap<>();
    public int getUseCount(String SKU, String stockStatus, String UPid) {
        // Read only: no entry is created for an SKU + status pair that has no usage.
        Map<String, Integer> usedCountMap = mSKUStatusAndUPidUseCountMap.get(SKU + stockStatus);
        if(usedCountMap == null) {
            return 0;
        }
        return Utils.obj2int(usedCountMap.get(UPid),0);
    }
    /**
     * Adds to the unit's usage and removes the unit entry once it sums back to 0. An emptied SKU +
     * status map itself stays in the outer map.
     */
    void addUseCount(String SKU, String stockStatus, String UPid, int count) {
        if(count == 0) {
            return;
        }
        Map<String, Integer> usedCountMap = mSKUStatusAndUPidUseCountMap.get(SKU + stockStatus);
        if(usedCountMap == null) {
            usedCountMap = new HashMap<>();
            mSKUStatusAndUPidUseCountMap.put(SKU + stockStatus, usedCountMap);
        }
        usedCountMap.put(UPid, Utils.obj2int(usedCountMap.get(UPid),0) + count);
        if(Utils.obj2int(usedCountMap.get(UPid)) == 0){
            usedCountMap.remove(UPid);
        }
    }
    /**
     * The text form parses the count with default 0, and a 0 then returns without changing
     * anything.
     */
    void addUseCount(String SKU, String stockStatus, String UPid, String count) {
        addUseCount(SKU, stockStatus, UPid, Utils.obj2int(count,0));
    }
    /**
     * Mirror of addUseCount with the sign reversed. Subtracting from a unit with no usage leaves a
     * negative entry, which the next add cancels out.
     */
    void subtractUseCount(String SKU, String stockStatus, String UPid, int count) {
        if(count == 0) {
            return;
        }
        Map<String, Integer> usedCountMap = mSKUStatusAndUPidUseCountMap.get(SKU + stockStatus);
        if(usedCountMap == null) {
            usedCountMap = new HashMap<>();
            mSKUStatusAndUPidUseCountMap.put(SKU + stockStatus, usedCountMap);
        }
        usedCountMap.put(UPid, Utils.obj2int(usedCountMap.get(UPid),0) - count);

        if(Utils.obj2int(usedCountMap.get(UPid)) == 0){
            usedCountMap.remove(UPid);
        }
    }
    void subtractUseCount(String SKU, String stockStatus, String UPid, String count) {
        subtractUseCount(SKU, stockStatus, UPid, Utils.obj2int(count,0));
    }

    /**
     * 如果改变后的占用可能导致不足，则不允许修改
     */
    public boolean isHadEnoughCount(String SKU, String stockStatus, String UPid, int oldCount, int newCount) {
        if(newCount == oldCount){
            return true;
        }
        if(newCount - oldCount < 0){//如果本次新设置的值比原来的还小，则直接允许
            return true;
        }
        boolean canSubUnpackAll = true;//是否所有单位在拆包后都不会出现不足
        // Remembered so that an outer SKU + status entry created only by the trial subtract can be
        // removed again after the revert.
        boolean hadUseEntry = mSKUStatusAndUPidUseCountMap.containsKey(SKU + stockStatus);
        if (oldCount != 0) {
            subtractUseCount(SKU, stockStatus, UPid, oldCount);
        }
        if (newCount != 0) {
            addUseCount(SKU, stockStatus, UPid, newCount);
        }
        for(ProductUnitEntity unitEntity:getUnitList(SKU)){
            int[] countWithTwoResult = getCountWithTwoResult(SKU, stockStatus, unitEntity.getProductID());
            int restCount = countWithTwoResult[0];
            int restUnpackCount = countWithTwoResult[1];
            // A unit passes if its available count is not negative, or if it has neither usage nor
            // unpacked packages. Negative raw stock that this change did not draw on does not
            // block the change.
            canSubUnpackAll = canSubUnpackAll &&
                (
                    (getUseCount(SKU, stockStatus, unitEntity.getProductID()) <= 0 && restUnpackCount <= 0)
                    || restCount >=0
                );
        }

        if (newCount != 0) {
            subtractUseCount(SKU, stockStatus, UPid, newCount);
        }
        if (oldCount != 0) {
            addUseCount(SKU, stockStatus, UPid, oldCount);
        }
        // The revert can leave an empty map created by subtractUseCount; it is dropped only when
        // no entry existed before the trial.
        Map<String, Integer> restoredUseMap = mSKUStatusAndUPidUseCountMap.get(SKU + stockStatus);
        if (!hadUseEntry && restoredUseMap != null && restoredUseMap.isEmpty()) {
            mSKUStatusAndUPidUseCountMap.remove(SKU + stockStatus);
        }
        return canSubUnpackAll;
    }
    public boolean changeUseCount(String SKU, String stockStatus, String UPid, int oldCount, int newCount) {
        if(newCount == oldCount){
            return true;
        }

        // Rejected changes are logged and leave usage untouched.
        if(!isHadEnoughCount(SKU, stockStatus, UPid, oldCount, newCount))
        {
            LogEx.w(TAG,"changeUseCount", "库存不足,不允许修改占用库存数量!", SKU, stockStatus, UPid, "oldCount=",oldCount,"newCount=", newCount);
            return false;
        }

        if(oldCount!=0) {
            subtractUseCount(SKU, stockStatus, UPid, oldCount);
        }
        if(newCount!=0) {
            addUseCount(SKU, stockStatus, UPid, newCount);
        }

        // Every unit of the SKU is refreshed, not only UPid, because unpacking can change the
        // available count of larger and smaller units too.
        for(ProductUnitEntity entity : getUnitList(SKU)) {
            List<TextView> txtVwList = mStockCountViewAndSkuStatusPIdMap.getViewList(SKU + stockStatus + entity.getProductID());
            for(TextView txtVw : txtVwList){
                txtVw.setText(NumberUtils.getInt(Integer.valueOf(getCount(SKU, stockStatus, entity.getProductID()))));
            }
        }
        return true;
    }

    /**
     * Counts here are available counts after usage and unpacking, so a unit with raw stock that is
     * fully used does not count.
     */
    public boolean isHadStock(String SKU, String stockStatus) {
        for(ProductUnitEntity unitEntity:getUnitList(SKU)){
            if(getCount(SKU, stockStatus, unitEntity.getProductID()) > 0){//isHadStock用于查找SKU对应的UPid有库存的条目
                return true;
            }
        }
        return false;
    }
    /**
     * Also true when some unit has non-zero usage, even if no unit has available stock left.
     */
    public boolean isHadStockCountOrUseCount(String SKU, String stockStatus) {
        for(ProductUnitEntity unitEntity:getUnitList(SKU)){
            if(getCount(SKU, stockStatus, unitEntity.getProductID()) > 0//isHadStockCountOrUseCount用于查找SKU对应的UPid有库存的条目、或占用库存的条目
                || getUseCount(SKU, stockStatus, unitEntity.getProductID()) != 0){
                return true;
            }
        }
        return false;
    }
    /**
     * Only SKU + status pairs present in the usage map are written. All checks finish before the
     * single save call, so a NegativeStockException means no rows from this call are written.
     */
    public void save2DB() throws Exception {
        if(CM01_LesseeCM.isEnableStockSimulate()){//如果配置为【是否启用后台模拟库存】就不用保存了
            return;
        }
        String warehouseID = VSfaConfig.getVehicleWarehouseID();

        Map<String, StockEntity> pidStatusAndEntityMap = new StockEntity.Dao(VSfaApplication.getInstance()).getPidStatusAndEntityMap(warehouseID);
        List<StockEntity> stockEntityListForNeedUpdate = new ArrayList<>();
        // When this setting is true, negative counts are written instead of raising
        // NegativeStockException.
        final boolean mIsAppCanSaveNegativeStock = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("AppCanSaveNegativeStock");
        for(Map.Entry<String, Map<String, Integer>> skuStatusAndUPidUseCountEntity :  mSKUStatusAndUPidUseCountMap.entrySet()){
            String skuStatus = skuStatusAndUPidUseCountEntity.getKey();
            // The status is always the last two characters of the key, and the SKU is everything
            // before them.
            String SKU = skuStatus.substring(0, skuStatus.length() - 2);
            String StockStatus = skuStatus.substring(skuStatus.length() - 2);

            for(ProductUnitEntity productUnitEntity : getUnitList(SKU)) {
                // Stock rows in the database are keyed by product id + status, not by SKU.
                StockEntity stockEntity = pidStatusAndEntityMap.get(productUnitEntity.getProductID() + StockStatus);
                if(stockEntity   == null) {
                    // A new row is added even when its count is 0.
                    stockEntity = StockEntity.getEntity();
                    stockEntity.setWarehouseID(warehouseID);
                    stockEntity.setProductID(productUnitEntity.getProductID());
                    stockEntity.setStockSatus(StockStatus);
                    // A new row takes the computed count, subject to the same negative-stock check
                    // as existing rows.
                    int nowCount = getCount(SKU, StockStatus, productUnitEntity.getProductID());
                    if(nowCount<0 && !mIsAppCanSaveNegativeStock){
                        throw new NegativeStockException(SKU, StockStatusEnum.getStockStatusDisplayName(StockStatus), productUnitEntity.getProductID(), productUnitEntity.getProductName(), 0, nowCount);
                    }
                    stockEntity.setCount(NumberUtils.getInt(nowCount));
                    stockEntityListForNeedUpdate.add(stockEntity);
                    LogEx.d(TAG, "save2DB", "DB里没有现成的库存数据", "现在直接新增一条", StockStatusEnum.getStockStatusDisplayName(StockStatus), "PId=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "Count=", stockEntity.getCount());
                    // Added to the lookup map so a later pass over the same product id and status
                    // in this loop updates this entity instead of creating another.
                    pidStatusAndEntityMap.put(productUnitEntity.getProductID() + StockStatus, stockEntity);
                } else {
                    // Existing rows are only queued when the computed count differs from the
                    // stored one.
                    int oldCount = Utils.obj2int(stockEntity.getCount(), 0);
                    int nowCount = getCount(SKU, StockStatus, productUnitEntity.getProductID());
                    if(nowCount != oldCount) {
                        LogEx.d(TAG, "save2DB", "检测到库存数量变更", StockStatusEnum.getStockStatusDisplayName(StockStatus), "PId=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "oldCount=", oldCount, "nowCount=", nowCount);
                        if(nowCount<0 && !mIsAppCanSaveNegativeStock){
                            throw new NegativeStockException(SKU, StockStatusEnum.getStockStatusDisplayName(StockStatus), productUnitEntity.getProductID(), productUnitEntity.getProductName(), oldCount, nowCount);
                        }
                        stockEntity.setCount(NumberUtils.getInt(nowCount));
                        stockEntityListForNeedUpdate.add(stockEntity);
                    }
                }
            }
        }
        new StockEntity.Dao(VSfaApplication.getInstance()).save(stockEntityListForNeedUpdate);
        if(stockEntityListForNeedUpdate.isEmpty()){
            LogEx.d(TAG, "save2DB", "没有库存变更", "warehouseID=", warehouseID);
        }else{
            LogEx.d(TAG, "save2DB", "库存发生变更", "warehouseID=", warehouseID, "变更行数=", stockEntityListForNeedUpdate.size());
        }
    }

    public void save2cache() {
        // Writes the whole usage map as JSON and commits it, so a new instance with the same state
        // key suffix starts from this usage.
        mState.setSKUStatusAndUPidUseCountMap(mSKUStatusAndUPidUseCountMap);
    }

    /**
     * The parameter order is UPid then status, but the key is built as SKU + status + UPid to
     * match the other lookups. Each call replaces the previous count for that key.
     */
    public void setStockCount(String sku, String UPid, String newStockStatus, String stockCount) {
        mSKUStatusUPidAndCountMap.put(sku + newStockStatus + UPid, Utils.obj2int(stockCount));
    }

    /**
     * 获取所有实际库存中，包含占用库存的以及SKU-STATUS的集合
     */
    @NonNull
    public Set<String> getAllHadStockSkuStatusList()
    {
        // Starts from the usage keys, so pairs with usage but no stock entry are included.
        Set<String> skuStatusList = new HashSet<>(mSKUStatusAndUPidUseCountMap.keySet());
        // Pairs that have stock but no usage are added here by taking the first 38 characters, the
        // SKU plus the status.
        for(String skuStatusUpid : mSKUStatusUPidAndCountMap.keySet())
        {
            //长度应为 SKU(36) + 库存状态(2) + UPid(36)
            if(TextUtils.isEmptyOrOnlyWhiteSpace(skuStatusUpid) || skuStatusUpid.length() != 74)
            {
                LogEx.e(TAG, "getAllHadStockSkuStatusList", "居然出现SKUStatusUPid的长度不是36+2+36的情况!", skuStatusUpid);
                continue;
            }
            skuStatusList.add(skuStatusUpid.substring(0, 38));
        }

        return skuStatusList;
    }

    @NonNull
    public List<ProductSKUStockEntity> getAllHadStockProductSKUStockEntityList(Map<String, ProductSKUEntity> productSkuAndProductEntityMap)
    {
        // A null or empty lookup map returns an empty list, because no pair could be resolved to a
        // product.
        if(productSkuAndProductEntityMap == null || productSkuAndProductEntityMap.isEmpty())
        {
            LogEx.w(TAG, "getAllHadStockProductSKUStockEntityList", "productSkuAndProductEntityMap参数居然为空!");
            return new ArrayList<>();
        }
        //仅在指定版本且非双服务器模式下才需要过滤产品
        Map<String, ProductEntity> productMap_forFilter = null;
        // Filtering only applies with this build flag and when dual-server mode is off. A null map
        // from the DAO means no filtering at all.
        if(BuildConfig.IS_DEV_FOR_JML && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())
        {
            ProductEntity.ProductEntityDao productEntityDao = new ProductEntity.ProductEntityDao(VSfaApplication.getInstance());
            productMap_forFilter = productEntityDao.getTidAndEntity4JML_RXSB_Cached();

            // An empty, non-null filter map shows a toast and returns no entries, instead of
            // showing unfiltered products.
            if(productMap_forFilter != null && productMap_forFilter.isEmpty())
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1383));
                LogEx.w(TAG, "getAllHadStockProductSKUStockEntityList", "DEMOCO手机端提报销量需求 一个日薪规则都没有!");
                return new ArrayList<>();
            }
        }
        Set<String> allHadStockSkuStatusList = getAllHadStockSkuStatusList();
        if(allHadStockSkuStatusList.isEmpty())
        {
            LogEx.w(TAG, "getAllHadStockProductSKUStockEntityList", "allHadStockSkuStatusList 居然为空!");
            return new ArrayList<>();
        }
        List<ProductSKUStockEntity> productSKUStockEntityList = new ArrayList<>(allHadStockSkuStatusList.size());
        for(String skuStatus : allHadStockSkuStatusList)
        {
            String sku = skuStatus.substring(0, skuStatus.length() - 2);
            String stockStatus = skuStatus.substring(skuStatus.length() - 2);
            ProductSKUEntity productEntity = productSkuAndProductEntityMap.get(sku);
            if(productEntity == null)
            {
                LogEx.w(TAG, "getProductSKUStockEntityList", "通过SKU居然无法拿到对应的产品信息", "sku=", sku, "productSkuAndProductEntityMap.size=", productSkuAndProductEntityMap.size());
                continue;
            }
            if(productMap_forFilter != null)
            {
                // A pair is kept when at least one of the SKU's unit product ids is in the filter
                // map.
                Set<String> unitIdList = ProductUnitEntity.Dao.getUnitIdListBySku(sku);
                boolean isAllProductIdMatch = false;
                for(String productId : unitIdList)
                {
                    if(productMap_forFilter.containsKey(productId))
                    {
                        isAllProductIdMatch = true;
                        break;
                    }
                }
                if(!isAllProductIdMatch)
                {
                    continue;
                }
            }

            // One entry per SKU + status pair. The order follows HashSet iteration, so it is not
            // stable.
            productSKUStockEntityList.add(new ProductSKUStockEntity(productEntity, stockStatus));
        }

        return productSKUStockEntityList;
    }

    /**
     * Persists the usage map under a key derived from the suffix passed in by the outer
     * constructor.
     */
    static class InnerState extends WorkBaseStateManager {


        public InnerState(String stateKeySuffix) {
            super(stateKeySuffix, TAG);
        }

         @NonNull
        public Map<String, Map<String, Integer>>  getSKUStatusAndUPidUseCountMap() {
            // Deserialized as HashMap of HashMap, so callers get mutable maps. A missing value
            // gives an empty map instead of null.
            Map<String, Map<String, Integer>> map = (Map<String, Map<String, Integer>>) getObjectFromJson("SKUStatusAndUPidUseCountMap", new TypeToken<HashMap<String, HashMap<String, Integer>>>(){}.getType());
            return map!=null?map:new HashMap<>();
        }
        public void setSKUStatusAndUPidUseCountMap(@Nullable Map<String, Map<String, Integer>> usedCountList) {
            putObjectAsJson("SKUStatusAndUPidUseCountMap", usedCountList).commit();
        }

        @Override
        public Boolean save(Context activity, Bundle savedInstanceState) throws Exception{
            return null;
        }
    }

    /**
     * Raised by save2DB when a computed count is negative and negative stock may not be saved.
     * oldCount is 0 when no database row existed yet. The status is carried as its display name,
     * not the two-character code.
     */
    public static class NegativeStockException extends Exception
    {
        private final String mSku;
        private final String mStockStatusName;
        private final String mProductID;
        private final String mProductName;
        private final int mOldCount;
        private final int mNowCount;

        public NegativeStockException(String sku, String stockStatusName, String productID, String productName, int oldCount, int nowCount)
        {
            mSku = sku;
            mStockStatusName = stockStatusName;
            mProductID = productID;
            mProductName = productName;
            mOldCount = oldCount;
            mNowCount = nowCount;
        }

        public int getNowCount()
        {
            return mNowCount;
        }

        public int getOldCount()
        {
            return mOldCount;
        }

        public String getProductName()
        {
            return mProductName;
        }

        public String getStockStatusName()
        {
            return mStockStatusName;
        }

        @Override
        @NonNull
        public String toString()
        {
            // Includes the SKU and product id, which have no getters, so they appear in logs.
            return "NegativeStockException{" +
                "mSku='" + mSku + '\'' +
                ", mStockStatus='" + mStockStatusName + '\'' +
                ", mProductID='" + mProductID + '\'' +
                ", mProductName='" + mProductName + '\'' +
                ", mOldCount=" + mOldCount +
                ", mNowCount=" + mNowCount +
                '}';
        }
    }
}
