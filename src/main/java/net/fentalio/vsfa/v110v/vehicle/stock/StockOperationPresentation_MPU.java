/*
 * Keeps an in-memory view of vehicle stock per SKU, stock status and packaging unit, plus the
 * uncommitted quantities that orders reserve against it, and works out the remaining count from
 * the two. Stock counts come from the database or from the caller. Reservations are restored from,
 * and written back to, a JSON-backed state store through InnerState. Remaining counts are computed
 * on demand in getCountWithTwoResult, which opens larger packages to cover shortfalls in smaller
 * units, and save2DB writes changed remaining counts to the stock table. The shared instance must
 * be created with initSingleInstance before getInstance, while cloneForTemporaryUse gives a
 * separate working copy.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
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

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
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
 * 车辆库存 中间层及缓存管理操作封装, 如果切换机型时记得使用 #cloneForTemporaryUse
 * 库存占用临时缓存DAO层类型写法等同于数据库TABLE， 其内包括车辆下所有SKU的库存数量
 */
@SuppressWarnings("UnusedReturnValue")
public class StockOperationPresentation_MPU {

    public static final String TAG = "StockOperationPresentation_MPU";

    /**
     * Text views showing one unit's remaining count, keyed by SKU + status + product ID;
     * changeUseCount rewrites them after each accepted change.
     */
    private final HashMVListMap<TextView, String> mStockCountViewAndSkuStatusPIdMap = new HashMVListMap<>();
    /**
     * Text views showing the formatted multi-unit total, keyed by SKU + status; refreshed together
     * with the per-unit views.
     */
    private final HashMVListMap<TextView, String> mStockCountViewAndSkuStatusMap = new HashMVListMap<>();

    /**
     * 保存可编辑的库存数量,不算库存预留的
     */
    private final Map<String, Integer> mSKUStatusUPidAndCountMap = new HashMap<>();

    /**
     * 缓存UnitList
     */
    private final Map<String, List<ProductUnitEntity>> mSKUAndUnitListMap = new HashMap<>();

    /**
     * 保存SKU-pId的库存占用数量
     */
    private final Map<String, Map<String, Integer>> mSKUStatusAndUPidUseCountMap = new HashMap<>();

    /**
     * Runs save2cache(false) through a DebounceHelper built with a 100 delay argument;
     * changeUseCount calls invoke() on it after each accepted change.
     */
    private final DebounceHelper mDebounceHelperOfSave2Cache = new DebounceHelper(100, new Runnable() {
        @Override
        public void run() {
            StockOperationPresentation_MPU.this.save2cache(false);
        }
    });

    /**
     * Stock rows written by the last save2DB; clear re-reads each one from the database to log
     * whether the stored count matches, then empties the list.
     */
    private final List<StockEntity> mChangedStockList = new ArrayList<>();

    /**
     * JSON-backed store for the reservation map, read by the private constructor so reservations
     * saved earlier are restored.
     */
    private final InnerState mState;
    /**
     * Chooses what getCountWithTwoResult reports when even the largest unit is still short after
     * unpacking: the residue after unpacking when true, the residue before unpacking when false.
     */
    private boolean isEnable负库存拆包 = true;

    /**
     * Runs initFakeStockProduct before reading counts, so the loaded stock map reflects whichever
     * table setup it chose, then restores reservations saved by an earlier save2cache.
     */
    private StockOperationPresentation_MPU(String from) {
        initFakeStockProduct();
        mState = new InnerState(from);

        mSKUStatusUPidAndCountMap.putAll(ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInVehicle());
        mSKUStatusAndUPidUseCountMap.putAll(mState.getSKUStatusAndUPidUseCountMap());
        LogEx.i(TAG, "init.from=", from, "库存MapSize=", mSKUStatusUPidAndCountMap.size(), "UseCountMapSize=", mSKUStatusAndUPidUseCountMap.size());
        StockEntity.Dao.snapshot(TAG, VSfaConfig.getVehicleWarehouseID());
    }

    /**
     * Builds a detached instance from caller-supplied counts and optional unit lists; unlike the
     * private constructor it neither touches the database nor restores saved reservations, so its
     * reservation map starts empty.
     */
    public StockOperationPresentation_MPU(String from,Map<String, Integer> stockCountMap, Map<String, List<ProductUnitEntity>> SKUAndUnitListMap) {

        mState = new InnerState(from);


        // Entries are copied into this instance's own map, so later setStockCount calls here leave
        // the caller's map unchanged.
        mSKUStatusUPidAndCountMap.putAll(stockCountMap);

        if(SKUAndUnitListMap != null && SKUAndUnitListMap.size()>0)
        {
            // Only the map is copied; the unit list objects stay the caller's, so a clone shares
            // cached unit lists with its source.
            mSKUAndUnitListMap.putAll(SKUAndUnitListMap);
        }

        LogEx.i(TAG, "init.from=", from, "库存MapSize=", stockCountMap.size(), "mSKUAndUnitListMap=", SKUAndUnitListMap==null?-1:SKUAndUnitListMap.size());
    }

    /**
     * clear和get将使用的同一个单例对象.
     *
     * @param from 调用来源, 必填, 用于记录日志
     */
    public static void clearSafely(String from) {
        // With no instance yet, a non-blank from creates one, which runs the database setup, just
        // to clear it; a blank from makes the call do nothing.
        if (sSingleInstance != null) {
            sSingleInstance.clear();
        } else if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(from)) {
            initSingleInstance(from).clear();
        }
    }

    public static StockOperationPresentation_MPU getInstance() {
        if (sSingleInstance == null) throw new RuntimeException("需要先调用initSingleInstance初始化后才能正常使用getInstance");
        return sSingleInstance;
    }

    /**
     * volatile so that a reference published by initSingleInstance on one thread is seen by other
     * threads.
     */
    private static volatile StockOperationPresentation_MPU sSingleInstance;

    /**
     * With the stock limit enabled, deletes the app-created virtual vehicle and its stock rows,
     * both keyed by the logged-in account ID, so only real data remains. Otherwise it recreates
     * that virtual vehicle and replaces the whole stock table with one row per product at a fixed
     * count of 99999 and status '01'.
     */
    static void initFakeStockProduct() {
        if(CM01_LesseeCM.isEnableStockLimit()) {//强制启用库存检测,应该读取真实的库存数据
            // Without a logged-in account there is no ID to delete by, so nothing is removed.
            if(VSfaConfig.getLastLoginEntity()==null)return;
            DBHelper.execSQLByArgs("delete from   MS33_Stock where WarehouseID = ?1", new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            DBHelper.execSQLByArgs("delete from MS09_Vehicle where TID = ?1", new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            return;
        }
        DBHelper.execSQLByArgs("INSERT OR REPLACE INTO MS09_Vehicle (TID, IsDelete, VehicleNumber, IsEnabled, WarehouseID, StatusKey)\n" +
                "VALUES (?1, 0, 'APP创建的临时用的虚拟车辆信息', 1, ?1, '02');", new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});

        // Deletes stock for every warehouse, not only the virtual one, before the per-product
        // insert.
        DBHelper.execSQLByArgs("delete from MS33_Stock;", new Object[]{});

        DBHelper.execSQLByArgs("INSERT OR REPLACE INTO MS33_Stock (TID,\n" +
                "                        IsDelete,\n" +
                "                        WarehouseID,\n" +
                "                        ProductID,\n" +
                "                        Count,\n" +
                "                        Batch,\n" +
                "                        IsGood,\n" +
                "                        StockSatus)\n" +
                "SELECT P.TID,\n" +
                "       P.IsDelete,\n" +
                "       ?1    AS WarehouseID,\n" +
                "       P.TID AS ProductID,\n" +
                "       99999 AS Count,\n" +
                "       null  AS Batch,\n" +
                "       '1'   AS IsGood,\n" +
                "       '01'  AS StockSatus\n" +
                "FROM MS06_Product AS P;", new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
    }

    @SuppressWarnings("UnusedReturnValue")
    public static StockOperationPresentation_MPU initSingleInstance(String from) {
        // Each call builds a fresh instance, reloading counts from the database and reservations
        // from the state store; the previous instance is not cleared.
        sSingleInstance = new StockOperationPresentation_MPU(from);
        return sSingleInstance;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static StockOperationPresentation_MPU initSingleInstance(String from,Map<String, Map<String, Integer>> SKUStatusAndUPidUseCountMap) {
        sSingleInstance = new StockOperationPresentation_MPU(from);
        // putAll merges into the reservations already restored from the state store: for a
        // matching SKU + status key the supplied per-unit map replaces the restored one, and other
        // restored keys stay.
        sSingleInstance.mSKUStatusAndUPidUseCountMap.putAll(SKUStatusAndUPidUseCountMap);
        return sSingleInstance;
    }

    /**
     * 添加库存占用
     */
    void addUseCount(String SKU, String skuStatus, String pId, String countStr) {
        // Text that obj2int cannot read falls back to 0, which the int overload ignores.
        addUseCount(SKU, skuStatus, pId, Utils.obj2int(countStr, 0));
    }

    /**
     * 添加库存占用
     */
    void addUseCount(String SKU, String skuStatus, String pId, int count) {
        // Zero is a no-op, so no empty entry is created for it. The outer key is SKU + status and
        // the inner key is the unit's product ID.
        if (count == 0) return;
        Map<String, Integer> pIdCountMapOfProduct =
                mSKUStatusAndUPidUseCountMap.get(SKU + skuStatus);
        if (pIdCountMapOfProduct == null) {
            mSKUStatusAndUPidUseCountMap.put(SKU + skuStatus, pIdCountMapOfProduct = new HashMap<>());
        }
        pIdCountMapOfProduct.put(pId, Utils.obj2int(pIdCountMapOfProduct.get(pId), 0) + count);
        // A unit whose net reservation returns to 0 (for example +3 then -3) is dropped, but the
        // outer map is kept even when it becomes empty.
        if (Utils.obj2int(pIdCountMapOfProduct.get(pId)) == 0) pIdCountMapOfProduct.remove(pId);
    }

    public void bindView(String SKU, String skuStatus, String pId, TextView textView) {
        mStockCountViewAndSkuStatusPIdMap.bindView(textView, SKU + skuStatus + pId);
    }

    /**
     * The view's tag, if set, becomes the prefix text passed to getTotalCount4Display when
     * changeUseCount refreshes it.
     */
    public void bindView(String SKU, String skuStatus, TextView textView) {
        mStockCountViewAndSkuStatusMap.bindView(textView, SKU + skuStatus);
    }

    /**
     * 更改 库存占用
     *
     * @return 是否计算结果是否是 库存充足
     */
    public boolean changeUseCount(String SKU, String skuStatus, String pId, int oldCount, int newCount) {
        // No change needs no check, no save and no view refresh.
        if (newCount == oldCount) return true;
        // Product details are looked up only for the log lines; a missing product just logs null.
        ProductUnitEntity product = ProductUnitEntity.Dao.getDao().getProductEntityByProductId(pId);
        String productName = product == null ? null : product.getProductName();
        String productUnit = product == null ? null : product.getUnit();
        // isHadEnoughCount only tests the change on the live map and undoes it, so the real update
        // is applied here by removing the old reservation and adding the new one. Decreases always
        // pass.
        if (isHadEnoughCount(SKU, skuStatus, pId, oldCount, newCount)) {
            if (oldCount != 0) subtractUseCount(SKU, skuStatus, pId, oldCount);
            if (newCount != 0) addUseCount(SKU, skuStatus, pId, newCount);

            LogEx.i(TAG, "changeUseCount", "库存充足", "Status=", skuStatus, "pId=", pId,productName, productUnit, "oldCount=", oldCount, "newCount=", newCount,
                    "useCount=", getUseCount(SKU, skuStatus, pId), "TotalCount=", getTotalCount4Display(SKU, skuStatus, null));
            // Only the state store is updated; the stock table is untouched until save2DB.
            mDebounceHelperOfSave2Cache.invoke();

            // A change in one unit can open packages of another unit of the same SKU, so the views
            // of every unit are refreshed, not only pId's.
            for(ProductUnitEntity productUnitEntity2Display : getUnitList(SKU)) {
                List<TextView> textViews = mStockCountViewAndSkuStatusPIdMap.getViewList(SKU + skuStatus + productUnitEntity2Display.getProductID());
                for (TextView textView : textViews) {
                    textView.setText(NumberUtils.getInt(Integer.valueOf(getCount(SKU, skuStatus, productUnitEntity2Display.getProductID()))));
                }
            }
            List<TextView> textViews = mStockCountViewAndSkuStatusMap.getViewList(SKU + skuStatus);
            for (TextView textView : textViews) {
                textView.setText(getTotalCount4Display(SKU, skuStatus, TextUtils.valueOfNoNull(textView.getTag())));
            }
            return true;
        } else {
            LogEx.w(TAG, "changeUseCount", "库存不足,不允许修改占用库存数量!", "Status=", skuStatus, "pId=", pId, productName, productUnit,
                    "oldCount=", oldCount, "newCount=", newCount, "useCount=", getUseCount(SKU, skuStatus, pId),
                    "TotalCount=", getTotalCount4Display(SKU, skuStatus, null));
            // On refusal the reservation map is left as it was.
            return false;
        }
    }

    /**
     * Each missing value maps to -1 on the database side and -2 on the memory side, so two missing
     * values never count as a match. Failures are logged, not thrown, so clear always goes on.
     */
    private void checkChangedStockList() {
        if(mChangedStockList.isEmpty())return;
        try {
            String dbValue;
            for (StockEntity stockEntity : mChangedStockList) {
                dbValue = DBHelper.getStringByArgs("SELECT Count FROM MS33_Stock WHERE TID=?1", new String[]{stockEntity.getTID()});
                if (Utils.obj2int(dbValue, -1) != Utils.obj2int(stockEntity.getCount(), -2)) {
                    LogEx.e(TAG, "checkDB", "保存到DB后数量居然不一样了!", StockStatusEnum.getStockStatusDisplayName(stockEntity.getStockSatus()), "PId=", stockEntity.getProductID(), stockEntity.getProductName(), "内存数量=", stockEntity.getCount(), "DB数量=", dbValue, "TID=",
                            stockEntity.getTID());
                } else {
                    LogEx.i(TAG, "checkDB", "保存到DB后数量一样", StockStatusEnum.getStockStatusDisplayName(stockEntity.getStockSatus()), "PId=", stockEntity.getProductID(), stockEntity.getProductName(), "数量=", stockEntity.getCount());
                }
            }
            StockEntity.Dao.snapshot(TAG, VSfaConfig.getVehicleWarehouseID());
        }catch (Exception e){
            LogEx.e(TAG, "checkChangedStockList",mChangedStockList.size(),e);
        }
    }
    /**
     * Locks on the class object, the same monitor for every instance. Verification must run before
     * mChangedStockList is emptied. Bound views are not unregistered.
     */
    public void clear() {
        synchronized (StockOperationPresentation_MPU.class) {
            checkChangedStockList();
            mChangedStockList.clear();
            mState.clear();
            mSKUAndUnitListMap.clear();
            mSKUStatusUPidAndCountMap.clear();
            mSKUStatusAndUPidUseCountMap.clear();
            LogEx.i(TAG, "clear");
        }
    }

    /**
     * Stock counts go into the clone's own map, and each per-unit reservation map is copied one
     * level deep, so reservation changes on the clone leave this instance untouched; unit lists
     * are shared. Results can be copied back with setAllUseCountFrom.
     */
    public StockOperationPresentation_MPU cloneForTemporaryUse(String from) {
        StockOperationPresentation_MPU clone = new StockOperationPresentation_MPU("cloneForTemporaryUse",mSKUStatusUPidAndCountMap,mSKUAndUnitListMap);
        for (Map.Entry<String,Map<String,Integer>> sKUCountEntry:mSKUStatusAndUPidUseCountMap.entrySet()){
            Map<String,Integer> clonePIdUseCountMap = new HashMap<>(sKUCountEntry.getValue().size());
            clonePIdUseCountMap.putAll(sKUCountEntry.getValue());
            clone.mSKUStatusAndUPidUseCountMap.put(sKUCountEntry.getKey(),clonePIdUseCountMap);
        }
        LogEx.i(TAG, "cloneForTemporaryUse=", from, "库存MapSize=", clone.mSKUStatusUPidAndCountMap.size(), "UseCountMapSize=", clone.mSKUStatusAndUPidUseCountMap.size());
        return clone;
    }

    @NonNull
    public List<ProductSKUStockEntity> getAllHadStockProductSKUStockEntityList(Map<String, ProductSKUEntity> productSkuAndProductEntityMap , @Nullable List<String> skuList) {
        // A non-null but empty skuList means nothing is selectable, while null means no SKU
        // filter.
        if(skuList!=null && skuList.isEmpty())
        {
            LogEx.w(TAG,"getAllHadStockProductSKUStockEntityList","设置的可选择SKU列表为空!");
            return new ArrayList<>();
        }

        if(productSkuAndProductEntityMap==null||productSkuAndProductEntityMap.isEmpty())
        {
            LogEx.w(TAG,"getAllHadStockProductSKUStockEntityList","productSkuAndProductEntityMap参数居然为空!");
            return new ArrayList<>();
        }

        // Non-null only in the JML build without dual-server mode; its keys are unit product IDs,
        // and an empty map aborts with a toast.
        Map<String, ProductEntity> fakeProductTidAndEntityMap_4JML_RXSB_Cached = null;
        // JML版本且未启用双服务器模式时, 按提报配置过滤产品
        if(BuildConfig.IS_DEV_FOR_JML && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())
        {
            fakeProductTidAndEntityMap_4JML_RXSB_Cached = new ProductEntity.ProductEntityDao(VSfaApplication.getInstance()).getTidAndEntity4JML_RXSB_Cached();
        }

        if((fakeProductTidAndEntityMap_4JML_RXSB_Cached!=null && fakeProductTidAndEntityMap_4JML_RXSB_Cached.isEmpty()))
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1383));
            LogEx.w(TAG,"getAllHadStockProductSKUStockEntityList","JMLYP手机端提报销量需求 一个日薪规则都没有!");
            return new ArrayList<>();
        }

        // Candidates are SKU + status keys from both the stock and reservation maps, so a pair
        // appears even if its counts are zero.
        Set<String> firstUPidStatusList = getAllHadStockSkuStatusList();
        if(firstUPidStatusList.isEmpty())
        {
            LogEx.w(TAG,"getAllHadStockProductSKUStockEntityList","allHadStockSkuStatusList 居然为空!");
            return new ArrayList<>();
        }

        List<ProductSKUStockEntity> productSKUStockList = new ArrayList<>(firstUPidStatusList.size());
        for(String firstUPidStatus : firstUPidStatusList)
        {
            // The key is split by taking the last two characters as the status and everything
            // before them as the SKU.
            String firstUPid = firstUPidStatus.substring(0, firstUPidStatus.length() - 2);
            String firstStatus = firstUPidStatus.substring(firstUPidStatus.length() - 2);
            ProductSKUEntity productEntity = productSkuAndProductEntityMap.get(firstUPid);
            if(productEntity == null)
            {
                LogEx.w(TAG,"getProductSKUStockEntityList","通过SKU居然无法拿到对应的产品信息","sku=", firstUPid, "productSkuAndProductEntityMap.size=",productSkuAndProductEntityMap.size());
                continue;
            }
            // 只保留至少有一个单位在提报配置中的SKU
            if(fakeProductTidAndEntityMap_4JML_RXSB_Cached!=null)
            {
                // The SKU is kept when any one of its units is a key of the cached map.
                Set<String> skuUPidList = ProductUnitEntity.Dao.getUnitIdListBySku(firstUPid);

                boolean skipThis = true;
                for(String skuUPid : skuUPidList){
                    if(fakeProductTidAndEntityMap_4JML_RXSB_Cached.containsKey(skuUPid)){
                        skipThis = false;
                        break;
                    }
                }
                if(skipThis){
                    continue;
                }
            }

            if(skuList!=null && !skuList.contains(firstUPid))continue;

            // One entity per SKU + status pair, so a SKU with stock in two statuses yields two
            // entries; order follows HashSet iteration.
            ProductSKUStockEntity tempSKUStockEntity = new ProductSKUStockEntity(productEntity,firstStatus);

            productSKUStockList.add(tempSKUStockEntity);
        }
        return productSKUStockList;
    }

    @NonNull
    public Set<String> getAllHadStockSkuStatusList() {
        // Union of reservation keys and the SKU + status prefix of every stock key. Stock keys
        // must be 74 characters (a 36-character SKU, a 2-character status and a 36-character
        // product ID); any other length is logged and skipped. Pairs are included whatever their
        // count.
        Set<String> hadStockSkuStatusList = new HashSet<>();
        hadStockSkuStatusList.addAll(mSKUStatusAndUPidUseCountMap.keySet());
        for(String tempSkuStatusUPid : mSKUStatusUPidAndCountMap.keySet()) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(tempSkuStatusUPid) && (tempSkuStatusUPid.length() == 74)) {
                hadStockSkuStatusList.add(tempSkuStatusUPid.substring(0, 38));
            }else{
                LogEx.e(TAG,"getAllHadStockSkuStatusList","居然出现SKUStatusUPid的长度不是36+2+36的情况!",tempSkuStatusUPid);
            }
        }
        return hadStockSkuStatusList;
    }

    /**
     * 剩余真实可用
     */
    public int getCount(String SKU, String skuStatus, String pId) {
        // Index 0 of getCountWithTwoResult: this unit's remaining count after reservations and any
        // unpacking.
        return getCountWithTwoResult(SKU, skuStatus, pId)[0];
    }

    /**
     * 剩余真实可用
     */
    public int getCount(OrderUseTypeDetailProduct_MPU orderDetailProductEntity, ProductUnit productUnit) {
        return getCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), productUnit.getProductID());
    }

    /**
     * 剩余真实可用
     */
    public int getCount(OrderDetailProductEntity_MPU orderDetailProductEntity, ProductUnit productUnit) {
        return getCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), productUnit.getProductID());
    }

    /**
     * Returns {remaining count of pId, number of pId units opened for the unit below}. Example
     * with unit ratios 4 and 6, stock 0 and 2, and 1 small unit reserved: residue -1 needs
     * ceil(4/6)=1 large unit, rounded up to a multiple of LCM(4,6)/6=2, so 2 large units are
     * opened; the small residue becomes -1+2*6/4=2 and the large one 0.
     */
    private int[] getCountWithTwoResult(String SKU, String skuStatus, String pId) {
        int totalCount = Utils.obj2int(mSKUStatusUPidAndCountMap.get(SKU+ skuStatus + pId), 0);
        Map<String, Integer> unitUseCountMap = mSKUStatusAndUPidUseCountMap.get(SKU+ skuStatus);
        // With no reservations the raw stock count is returned and nothing is opened.
        if (unitUseCountMap == null || unitUseCountMap.isEmpty()) {
            return new int[]{totalCount, 0};
        }
        List<ProductUnitEntity> unitList = getUnitList(SKU);
        // Working copy of remaining counts for every unit, so the stock map itself is never
        // modified here.
        Map<String, Integer> unitresidueCountMap = new HashMap<>(unitList.size());
        for (ProductUnitEntity productUnit : unitList)
            unitresidueCountMap.put(productUnit.getProductID(), Utils.obj2int(mSKUStatusUPidAndCountMap.get(SKU+skuStatus+ productUnit.getProductID()), 0));
        boolean hasNegative = false;
        for (Map.Entry<String, Integer> unitUseCount : unitUseCountMap.entrySet()) {
            String currId = unitUseCount.getKey();
            int currUseCount = Utils.obj2int(unitUseCount.getValue());
            int residueCount = Utils.obj2int(unitresidueCountMap.get(currId)) - currUseCount;
            unitresidueCountMap.put(currId, residueCount);
            // totalCount becomes pId's residue only if pId itself is reserved; otherwise it stays
            // the raw stock.
            if (currId.equals(pId)) totalCount = residueCount;
            if (residueCount < 0) hasNegative = true;
        }
        if (!hasNegative) return new int[]{totalCount, 0};//整数
        // Records, for each larger unit, how many of it were opened for the unit just below.
        HashMap<String, Integer> carryCountMap = new HashMap<>();
        int residueTotalCount = totalCount;
        int currUnitIndex = 0;
        int unitListSize = unitList.size();
        for (; currUnitIndex < unitListSize; currUnitIndex++) {
            ProductUnitEntity productUnit = unitList.get(currUnitIndex);
            int residueCount = Utils.obj2int(unitresidueCountMap.get(productUnit.getProductID()));
            if (productUnit.getProductID().equals(pId)) residueTotalCount = residueCount;
            // A unit is unpacked for only when it is short and is either reserved itself or
            // already opened for a smaller unit; negative stock with no reservation is left alone.
            if (residueCount >= 0 ||
                    (Utils.obj2int(unitUseCountMap.get(productUnit.getProductID()), 0) == 0 && Utils.obj2int(carryCountMap.get(productUnit.getProductID()), 0) == 0)) {
                continue;
            }
            // The largest unit has nothing to borrow from. The second value here is the carry of
            // this largest unit, not of pId.
            if (currUnitIndex + 1 >= unitListSize) {
                return new int[]{isEnable负库存拆包?residueTotalCount:totalCount, Utils.obj2int(carryCountMap.get(productUnit.getProductID()), 0)};//如果是最后一个, 那么除了原地扣减, 也不可能再拆包了
            }
            ProductUnitEntity upProductUnit = unitList.get(currUnitIndex + 1);
            // Shortfall converted into larger units and rounded up: a ratio-1 shortfall of 5
            // against ratio 12 gives ceil(5/12)=1.
            int unitUseCountCarryCountUpCount = (int) Math.ceil(Math.abs(productUnit.getConvertRatioAsInt() * residueCount) / (double) upProductUnit.getConvertRatioAsInt());
            // Rounded up to a multiple of LCM / upper ratio, so the opened quantity converts into
            // a whole number of smaller units.
            int packageCount = (int) (Math.ceil(unitUseCountCarryCountUpCount / (double) (MathUtils.getLCM(productUnit.getConvertRatioAsInt(), upProductUnit.getConvertRatioAsInt()) / upProductUnit.getConvertRatioAsInt())) * (MathUtils.getLCM(productUnit.getConvertRatioAsInt(), upProductUnit.getConvertRatioAsInt()) / upProductUnit.getConvertRatioAsInt()));    //向上取整,要取得最小公倍数的整数倍
            // The larger unit may go negative here; the next loop turn then borrows for it from
            // the unit above.
            int upResidueCount = Utils.obj2int(unitresidueCountMap.get(upProductUnit.getProductID())) - packageCount;
            // Only the unit just below borrows from a given larger unit, so put does not overwrite
            // an earlier carry.
            carryCountMap.put(upProductUnit.getProductID(), packageCount);
            residueCount = (residueCount + (packageCount * upProductUnit.getConvertRatioAsInt() / productUnit.getConvertRatioAsInt()));
            unitresidueCountMap.put(productUnit.getProductID(), residueCount);
            unitresidueCountMap.put(upProductUnit.getProductID(), upResidueCount);

            if (productUnit.getProductID().equals(pId)) residueTotalCount = residueCount;
        }
        return new int[]{residueTotalCount, Utils.obj2int(carryCountMap.get(pId), 0)};
    }

    /**
     * 方便外面开发直接获取真实库存，注意此接口返回的是原始数据，不考虑占用
     */
    public Map<String, Integer> getSKUStatusUPidAndCountMap()
    {
        // Returns the live map, not a copy; writes through it change every later count.
        return mSKUStatusUPidAndCountMap;
    }

    /**
     * 各级包装单位数量拼接后的库存数量(在代下单列表中显示),包含缓存中未提交的库存扣减,如: 从大到小一次显示,如: 布/打/丝
     */
    public CharSequence getTotalCount4Display(@NonNull String SKU, @NonNull String skuStatus, @Nullable String prefixFontColor) {
        // Built with getCount, so reservations and unpacking are reflected; zero units are skipped
        // and an all-zero result shows 无. Counts are dark grey and unit names light grey, joined
        // by CM01_LesseeCM.getUnitSpaceChars().
        StringBuilder result = new StringBuilder();
        List<ProductUnitEntity> unitList = getUnitList(SKU);
        // Units are sorted ascending by package level, so counting down puts the largest unit
        // first.
        for (int i = unitList.size() - 1; i >= 0; i--) {
            ProductUnitEntity productUnit = unitList.get(i);
            int count = getCount(SKU, skuStatus, productUnit.getProductID());
            if(count != 0) {
                if (result.length() > 0) {
                    result.append(CM01_LesseeCM.getUnitSpaceChars());
                }
                result.append("<font color=\"#323232\">");
                result.append(count);
                result.append("</font>");
                result.append("<font color=\"#787878\">");
                result.append(productUnit.getUnit());
                result.append("</font>");
            }
        }
        if (result.length() == 0) result.append("无");
        // prefixFontColor is inserted as visible text in its own grey font tag ahead of the
        // counts; the three inserts at index 0 run in reverse to give open tag, text, close tag.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(prefixFontColor)) {
            result.insert(0, "</font>");
            result.insert(0, prefixFontColor);
            result.insert(0, "<font color=\"#787878\">");
        }
        return Html.fromHtml(result.toString());
    }

    /**
     * 乘以单位间换算率后的总数量(用于比较数量或库存判断),包含缓存中未提交的库存扣减
     */
    public int getTotalCountOfSku(@NonNull String SKU, @NonNull String skuStatus) {
        // Converts each unit by its ratio and sums: 2 units of ratio 12 plus 3 of ratio 1 give 27.
        // Negative remaining counts are summed too.
        int result = 0;
        for (ProductUnitEntity productUnit : getUnitList(SKU)) {
            int count = getCount(SKU, skuStatus, productUnit.getProductID());
            if (count == 0) continue;
            result += count * productUnit.getConvertRatioAsInt();
        }
        return result;
    }

    @NonNull
    private List<ProductUnitEntity> getUnitList(String SKU)
    {
        List<ProductUnitEntity> unitList;
        // Loaded once per SKU and cached; the ascending package-level order is what lets
        // getCountWithTwoResult borrow from the next larger unit. The DAO's list is sorted in
        // place and kept.
        if (null == (unitList = mSKUAndUnitListMap.get(SKU))) {
            unitList = ProductUnitEntity.Dao.getDao().getUnitList(SKU);
            Collections.sort(unitList, new Comparator<ProductUnitEntity>() {//从小到大排序, 分小包规则
                @Override
                public int compare(ProductUnitEntity o1, ProductUnitEntity o2) {
                    return Integer.compare(o1.getPackageLevelAsInt(), o2.getPackageLevelAsInt());
                }
            });

            mSKUAndUnitListMap.put(SKU,unitList);
        }
        return unitList;
    }

    /**
     * 获取用户未提交的库存占用数量
     */
    public int getUseCount(String SKU, String skuStatus, String pId) {
        Map<String, Integer> pIdCountMapOfProduct =
                mSKUStatusAndUPidUseCountMap.get(SKU + skuStatus);
        // Read only: no entry is created for an SKU + status pair that has no usage.
        if (pIdCountMapOfProduct == null) {
            return 0;
        }
        return Utils.obj2int(pIdCountMapOfProduct.get(pId), 0);
    }

    /**
     * 修改时判断剩余库存是否充足
     */
    public boolean isHadEnoughCount(String SKU, String skuStatus, String pId, int oldCount, int newCount) {
        if (newCount == oldCount) return true;
        // A decrease only shrinks reservations, so it always fits.
        if (newCount - oldCount < 0) return true;

        // Records whether the SKU + status entry existed, because the trial add and subtract below
        // may create one that must be removed afterwards.
        boolean hadUseEntry = mSKUStatusAndUPidUseCountMap.containsKey(SKU + skuStatus);
        // The check runs against the real map with the change applied temporarily, so every unit's
        // unpacking sees the new quantity.
        if (oldCount != 0) subtractUseCount(SKU, skuStatus, pId, oldCount);
        if (newCount != 0) addUseCount(SKU, skuStatus, pId, newCount);

        boolean result = true;
        for(ProductUnitEntity productUnit : getUnitList(SKU)){
            int[] residueCountAndCarryCount = getCountWithTwoResult(SKU, skuStatus, productUnit.getProductID());
            int residueCount = residueCountAndCarryCount[0];
            int carryCount = residueCountAndCarryCount[1];
            // Fails if any unit that is reserved, or was opened for a smaller unit, ends up
            // negative; unreserved negative stock is tolerated.
            if ((getUseCount(SKU, skuStatus, productUnit.getProductID()) > 0 || carryCount > 0) && residueCount < 0) {
                result = false;
                break;
            }
        }

        // Undoes the trial change in reverse order.
        if (newCount != 0) subtractUseCount(SKU, skuStatus, pId, newCount);
        if (oldCount != 0) addUseCount(SKU, skuStatus, pId, oldCount);
        Map<String, Integer> restoredUseMap = mSKUStatusAndUPidUseCountMap.get(SKU + skuStatus);
        if (!hadUseEntry && restoredUseMap != null && restoredUseMap.isEmpty()) mSKUStatusAndUPidUseCountMap.remove(SKU + skuStatus);
        return result;
    }

    /**
     * True when any unit has a positive remaining count after reservations and unpacking.
     */
    public boolean isHadStock(String SKU, String skuStatus) {
        for(ProductUnitEntity productUnit : getUnitList(SKU)){
            if (getCount(SKU, skuStatus, productUnit.getProductID()) > 0) return true;
        }
        return false;
    }

    /**
     * Also true when any unit has a nonzero reservation, even if its remaining count is zero or
     * negative.
     */
    public boolean isHadStockCountOrUseCount(String SKU, String skuStatus) {
        for(ProductUnitEntity productUnit : getUnitList(SKU)){
            if (getCount(SKU, skuStatus, productUnit.getProductID()) > 0 || getUseCount(SKU, skuStatus, productUnit.getProductID())!=0) return true;
        }
        return false;
    }

    /**
     * Writes the remaining count of every unit of each SKU + status with a reservation entry into
     * the vehicle warehouse stock table, creating missing rows and updating changed ones. A
     * negative count throws NegativeStockException unless AppCanSaveNegativeStock allows it; since
     * saving happens after the loop, a throw writes nothing. Skipped when stock simulation is on.
     */
    public void save2DB() throws Exception {
        if(CM01_LesseeCM.isEnableStockSimulate())return;
        String warehouseID = VSfaConfig.getVehicleWarehouseID();
        // Existing rows keyed by product ID + status, matching the dbPIdStatus key built below.
        Map<String, StockEntity> dbPIdStatusAndStock = new StockEntity.Dao(VSfaApplication.getInstance()).getPidStatusAndEntityMap(warehouseID);
        // Reset so the list holds only this call's rows, which clear later verifies.
        mChangedStockList.clear();
        StockEntity entity;
        final boolean disableNegativeStockCheck = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("AppCanSaveNegativeStock");
        for (Map.Entry<String, Map<String, Integer>> sKUUseCountMap : mSKUStatusAndUPidUseCountMap.entrySet()) {
            String skuTemp = sKUUseCountMap.getKey();
            String SKU = skuTemp.substring(0,skuTemp.length() - 2);
            String skuStatus = skuTemp.substring(skuTemp.length() -2);

            for (ProductUnitEntity productUnit : getUnitList(SKU)) {
                String dbPIdStatus = productUnit.getProductID() + skuStatus;
                entity = dbPIdStatusAndStock.get(dbPIdStatus);
                if (null == entity) {
                    entity = StockEntity.getEntity();
                    entity.setWarehouseID(warehouseID);
                    entity.setProductID(productUnit.getProductID());
                    entity.setStockSatus(skuStatus);
                    int nowCount = getCount(SKU, skuStatus, productUnit.getProductID());
                    if (nowCount < 0 && !disableNegativeStockCheck) {
                        throw new NegativeStockException(SKU, StockStatusEnum.getStockStatusDisplayName(skuStatus), productUnit.getProductID(), productUnit.getProductName(), 0, nowCount);
                    }
                    entity.setCount(NumberUtils.getInt(nowCount));
                    mChangedStockList.add(entity);
                    LogEx.d(TAG, "save2DB", "DB里没有现成的库存数据", "现在直接新增一条", StockStatusEnum.getStockStatusDisplayName(skuStatus), "PId=", productUnit.getProductID(), productUnit.getProductName(), "Count=", entity.getCount());
                    // Registered so that a later visit of the same product and status updates this
                    // entity instead of adding a second row.
                    dbPIdStatusAndStock.put(dbPIdStatus, entity);
                } else {
                    int dbCountBackup = Utils.obj2int(entity.getCount(), 0);
                    int dbCount = getCount(SKU, skuStatus, productUnit.getProductID());
                    // Unchanged rows are neither rewritten nor given a product name.
                    if (dbCount == dbCountBackup) continue;
                    LogEx.d(TAG, "save2DB", "检测到库存数量变更", StockStatusEnum.getStockStatusDisplayName(skuStatus), "PId=", productUnit.getProductID(), productUnit.getProductName(), "oldCount=", dbCountBackup, "nowCount=", dbCount);
                    if (dbCount < 0) {
                        if (!disableNegativeStockCheck) { //如果不允许负库存, 这应该只是保存数据的时候就报错, 应该不存在能修改库存导致最终负库存的情况...............
                            throw new NegativeStockException(SKU, StockStatusEnum.getStockStatusDisplayName(skuStatus), productUnit.getProductID(), productUnit.getProductName(),dbCountBackup,dbCount);
                        }
                    }
                    entity.setCount(NumberUtils.getInt(dbCount));
                    mChangedStockList.add(entity);
                }
                // The name feeds the log lines in checkChangedStockList.
                entity.setProductName(productUnit.getProductName());
            }
        }
        new StockEntity.Dao(VSfaApplication.getInstance()).save(mChangedStockList);
        if (mChangedStockList.isEmpty()) {
            LogEx.d(TAG, "save2DB", "没有库存变更", "warehouseID=", warehouseID);
        } else {
            LogEx.d(TAG, "save2DB", "库存发生变更", "warehouseID=", warehouseID, "变更行数=", mChangedStockList.size());
        }
    }

    /**
     * Stores the whole reservation map as JSON; true calls mState.commit, false calls
     * mState.apply.
     */
    public void save2cache(boolean commitImmediately) {
        mState.setSKUStatusAndUPidUseCountMap(mSKUStatusAndUPidUseCountMap);
        if (commitImmediately) mState.commit();
        else mState.apply();
    }

    /**
     * Replaces all reservations with those of another instance; the inner per-unit maps are taken
     * by reference, so both instances share them afterwards.
     */
    public void setAllUseCountFrom(StockOperationPresentation_MPU otherInstance) {
        mSKUStatusAndUPidUseCountMap.clear();
        mSKUStatusAndUPidUseCountMap.putAll(otherInstance.mSKUStatusAndUPidUseCountMap);
        save2cache(false);
    }

    public void setIsEnable负库存拆包(boolean isEnable负库存拆包) {
        this.isEnable负库存拆包 = isEnable负库存拆包;
    }

    /**
     * Changes one unit's stock count in memory only; nothing is written to the database and bound
     * views are not refreshed.
     */
    public void setStockCount(String SKU, String skuStatus, String pId, String stockCount) {
        mSKUStatusUPidAndCountMap.put(SKU + skuStatus + pId, Utils.obj2int(stockCount));
    }

    /**
     * The key must be SKU + status + product ID concatenated, the 74-character form
     * getAllHadStockSkuStatusList expects.
     */
    public void setStockCount(String SKUStatusUPid, int stockCount) {
        mSKUStatusUPidAndCountMap.put(SKUStatusUPid, stockCount);
    }

    /**
     * 除去库存占用
     */
    void subtractUseCount(String SKU, String skuStatus, String pId, String countStr) {
        subtractUseCount(SKU, skuStatus, pId, Utils.obj2int(countStr, 0));
    }

    /**
     * 除去库存占用
     */
    void subtractUseCount(String SKU, String skuStatus, String pId, int count) {
        // Mirror of addUseCount with the count negated; subtracting more than is reserved leaves a
        // negative reservation rather than clamping.
        if (count == 0) return;
        Map<String, Integer> pIdCountMapOfProduct =
                mSKUStatusAndUPidUseCountMap.get(SKU + skuStatus);
        if (pIdCountMapOfProduct == null) {
            mSKUStatusAndUPidUseCountMap.put(SKU + skuStatus, pIdCountMapOfProduct = new HashMap<>());
        }
        pIdCountMapOfProduct.put(pId, Utils.obj2int(pIdCountMapOfProduct.get(pId), 0) - count);
        if (Utils.obj2int(pIdCountMapOfProduct.get(pId)) == 0) pIdCountMapOfProduct.remove(pId);
    }

    /**
     * Every instance, clones included, passes the same constant name to WorkBaseStateManager.
     */
    static class InnerState extends WorkBaseStateManager {

        public InnerState(String from) {
            super(from, "StockOperationPresentation_MPU");
        }

        @Override
        public void apply(){
            mEditor.apply();
        }

        @NonNull
        public Map<String, Map<String, Integer>> getSKUStatusAndUPidUseCountMap() {
            // Reads the JSON written by setSKUStatusAndUPidUseCountMap; a null result becomes an
            // empty map, so callers never get null.
            Map<String, Map<String, Integer>> unitUseCountMap = getObjectFromJson("SKUStatusAndUPidUseCountMap",
                    new TypeToken<HashMap<String, HashMap<String, Integer>>>() {
                    }.getType());
            return unitUseCountMap != null ? unitUseCountMap : new HashMap<String, Map<String, Integer>>();
        }

        public InnerState setSKUStatusAndUPidUseCountMap(@Nullable Map<String, Map<String, Integer>> SKUStatusAndUPidUseCountMap) {
            // save2cache follows this with commit or apply.
            putObjectAsJson("SKUStatusAndUPidUseCountMap", SKUStatusAndUPidUseCountMap);
            return this;
        }

        @Override
        public Boolean save(Context context, Bundle bundle) throws Exception {
            return null;
        }
    }


    /**
     * Thrown by save2DB with the SKU, status display name, unit product ID and name, and the
     * stored and computed counts; the stored count is 0 when no row existed.
     */
    public static class NegativeStockException extends Exception {
        private final String mSku;
        private final String mStockStatusName;
        private final String mProductID;
        private final String mProductName;

        private final int mOldCount;
        private final int mNowCount;

        public NegativeStockException(String sku, String stockStatusName, String productID, String productName,int oldCount,int NowCount) {
            mSku = sku;
            mStockStatusName = stockStatusName;
            mProductID = productID;
            mProductName = productName;
            mOldCount = oldCount;
            mNowCount = NowCount;
        }

        public int getNowCount() {
            return mNowCount;
        }

        public int getOldCount() {
            return mOldCount;
        }

        public String getProductName() {
            return mProductName;
        }

        public String getStockStatusName() {
            return mStockStatusName;
        }

        @NonNull
        @Override
        public String toString() {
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
