/*
 * Keeps one in-memory working copy of the vehicle's stock, keyed by SKU plus stock status, and
 * checks and changes it as quantities are used or given back. When singles run short it splits big
 * packs into singles, and when singles come back it rebuilds packs. A second map counts, per key,
 * how many big packs have been split. Both maps are loaded from the StockProductModel store, or
 * from the database, and temporarySave writes them back. saveUnpackData turns the split counts
 * into MS33_Stock row changes and wipes the store, and clear wipes the store and drops the
 * singleton.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class StockOperationPresentation {
    /**
     * Declared volatile so that the double-checked creation in getInstance gives other threads a
     * fully built instance.
     */
    private static volatile StockOperationPresentation sSingleInstance;
    // 当前仓库实时库存
    private final Map<String, StockProductEntity> mSkuStockStatusAndStockEntityMap;// Key：SKU+StockStatus
    // 库存进行某些操作以后的，标记为拆包的数量，存储结构
    private final Map<String, Integer> mProductUnpackAmountCountMap;
    /**
     * Backs both maps. Its store is read in the constructor, written by temporarySave, and wiped
     * by clear and saveUnpackData.
     */
    private final StockProductModel mStockProductModel;

    private StockOperationPresentation() {
        // Called before either map is filled from the store.
        StockOperationPresentation_MPU.initFakeStockProduct();
        // LinkedHashMap keeps the loaded order, and getStockProductList returns entries in that
        // order.
        mSkuStockStatusAndStockEntityMap = new LinkedHashMap<>();
        mProductUnpackAmountCountMap = new HashMap<>();
        mStockProductModel = new StockProductModel(VSfaApplication.getInstance());
        mSkuStockStatusAndStockEntityMap.putAll(mStockProductModel.getVehicleStockProductMap());
        mProductUnpackAmountCountMap.putAll(mStockProductModel.getUnpackCountMap());
    }

    public static void clear() {
        // With no live instance, only the stored data is wiped, through a fresh model, so no
        // presentation is built just to be cleared.
        if (sSingleInstance == null || sSingleInstance.mStockProductModel == null) {
            new StockProductModel(VSfaApplication.getInstance()).clear();
            return;
        }
        // The store is wiped before the singleton is dropped, so the next getInstance builds a new
        // copy from what the store then holds. If it holds no stock JSON, that copy comes from the
        // database.
        synchronized (StockOperationPresentation.class) {
            sSingleInstance.mStockProductModel.clear();
            sSingleInstance = null;
        }
    }

    public static StockOperationPresentation getInstance() {
        if (sSingleInstance == null) {
            synchronized (StockOperationPresentation.class) {
                if (sSingleInstance == null) {
                    sSingleInstance = new StockOperationPresentation();
                }
            }
        }
        return sSingleInstance;
    }

    /**
     * 回填库存数据
     *
     * @param showToast                  如果报错，是否弹出Toast
     * @param stockRecoveryBigCountNum   回填的大包数量
     * @param stockRecoveryCountNum      回填的数量
     * @return 返回库存实体对象
     */
    public StockProductEntity InventoryDataRecovery(boolean showToast, String skuID, String stockStatus, int stockRecoveryBigCountNum, int stockRecoveryCountNum) {
        String skuStockStatusKey = skuID + stockStatus;
        // 获取库存实体
        StockProductEntity entity = mSkuStockStatusAndStockEntityMap.get(skuStockStatusKey);
        if (entity == null) {
            if (showToast) {
                ToastEx.show(TextUtils.getString(R.string.p1226));
            }
            return null;
        }
        // A missing or unparsable count reads as 0, the fallback given to obj2int.
        int stockBigCount = Utils.obj2int(entity.getBigProductCount(), 0);//可用库存大包装
        int stockCount = Utils.obj2int(entity.getProductCount(), 0);//可用库存
        int scaleFactor = Utils.obj2int(entity.getScaleFactor(), 0);//转换系数
        int stockUseUnpackAmountCount = stockBigCount + stockRecoveryBigCountNum;//回填后的大包装库存
        int stockUseCount = stockCount + stockRecoveryCountNum;//回填后的库存
        // 已经拆包出来的
        int unpackCount = Utils.obj2int(mProductUnpackAmountCountMap.get(skuStockStatusKey), 0);
        // 撤回导致的合包：根据可用库存计算需要合包的数量
        int needHeBaoCount = getNeedHeBaoCount(stockUseCount, scaleFactor);
        // 合包数不超过已拆包数
        needHeBaoCount = Math.min(needHeBaoCount, unpackCount);
        // Example: big 1, singles 5, factor 12, returning 0 big and 20 singles with 3 packs split.
        // Singles become 25, and 25/12 = 2 packs can be rebuilt; min(2, 3) = 2, so big becomes 3,
        // singles 1 and the split count drops to 1.
        if (needHeBaoCount > 0) {
            stockUseUnpackAmountCount = stockUseUnpackAmountCount + needHeBaoCount;
            stockUseCount = stockUseCount - needHeBaoCount * scaleFactor;
            unpackCount = unpackCount - needHeBaoCount;
        }
        // Written even when nothing changed, so a key may be stored with 0; saveUnpackData skips
        // zero counts.
        mProductUnpackAmountCountMap.put(skuStockStatusKey, unpackCount);
        entity.setBigProductCount(NumberUtils.getInt(stockUseUnpackAmountCount));
        entity.setProductCount(NumberUtils.getInt(stockUseCount));
        return entity;
    }

    /**
     * 检查并更新可用库存
     * @param showToast 是否弹出提示框
     * @param skuID 商品id
     * @param stockStatus 库存类型
     * @param stockRecoveryBigCountNum 回填的大包装数量
     * @param stockRecoveryCountNum 回填的数量
     * @param deductStockCountNum 需要的扣除的大包装可用库存
     * @param deductStockAmountNum 需要的扣除的可用库存
     * @return 是否成功
     */
    public boolean changeUseStockProductCount(boolean showToast, String skuID, String stockStatus, int stockRecoveryBigCountNum, int stockRecoveryCountNum, int deductStockCountNum, int deductStockAmountNum) {
        // 检测库存数据是否足以支持修改
        if (!checkStockCount(showToast, skuID, stockStatus, stockRecoveryBigCountNum, stockRecoveryCountNum, deductStockCountNum, deductStockAmountNum)) {
            return false;
        }
        // 执行库存数据的操作
        InventoryDataRecovery(showToast, skuID, stockStatus, stockRecoveryBigCountNum, stockRecoveryCountNum);
        // Runs after recovery has already changed the entity, so its own checkStockCount sees the
        // returned quantities included.
        useStockProductCount(showToast, skuID, stockStatus, deductStockCountNum, deductStockAmountNum);
        return true;
    }

    /**
     * 不回填时，检测可用库存数据是否足以扣除
     */
    public boolean checkStockCount(boolean showToast, String skuID, String stockStatus, int deductStockCountNum, int deductStockAmountNum) {
        // Zero recovery makes this a plain check against the current counts.
        return checkStockCount(showToast, skuID, stockStatus, 0, 0, deductStockCountNum, deductStockAmountNum);
    }

    /**
     * 检测可用库存数据是否足以支持修改
     * @param showToast 是否弹出Toast
     * @param skuID 商品ID
     * @param stockStatus 可用库存状态
     * @param stockRecoveryBigCountNum 回填的大包装数量
     * @param stockRecoveryCountNum 回填的数量
     * @param deductStockCountNum 需要的扣除的大包装可用库存
     * @param deductStockAmountNum 需要的扣除的可用库存
     * @return 检测是否通过，不通过会展示Toast
     */
    public boolean checkStockCount(boolean showToast, String skuID, String stockStatus, int stockRecoveryBigCountNum, int stockRecoveryCountNum, int deductStockCountNum, int deductStockAmountNum) {
        String skuStockStatusKey = skuID + stockStatus;
        // 获取库存实体
        StockProductEntity entity = mSkuStockStatusAndStockEntityMap.get(skuStockStatusKey);
        if (entity == null) {
            if (showToast) {
                ToastEx.show(TextUtils.getString(R.string.p1226));
            }
            return false;
        }
        int bigCount = Utils.obj2int(entity.getBigProductCount(), 0);
        int amount = Utils.obj2int(entity.getProductCount(), 0);
        int scaleFactor = Utils.obj2int(entity.getScaleFactor(), 0);
        //可用库存,根据回填的库存数据进行计算
        int useStockCount = bigCount + stockRecoveryBigCountNum;
        int useStockNum = amount + stockRecoveryCountNum;
        int unpackCount = Utils.obj2int(mProductUnpackAmountCountMap.get(skuStockStatusKey), 0);
        // 是否需要合包，合包可用库存增加，根据可用库存计算需要合包的数量
        int needHeBaoCount = Math.min(getNeedHeBaoCount(useStockNum, scaleFactor), unpackCount);//需要合包数量
        if (needHeBaoCount > 0) {
            useStockCount = useStockCount + needHeBaoCount;
            useStockNum = useStockNum - needHeBaoCount * scaleFactor;
        }
        // 检测大包数量
        if (useStockCount < deductStockCountNum) {
            if (showToast) {
                ToastEx.show(TextUtils.getString(R.string.p1166));
            }
            return false;
        }
        // Example: big 2, singles 3, factor 12, no recovery or split packs, deducting 1 big and 20
        // singles. The big check passes because 2 >= 1. (20-3)/12 = 1, plus 1 for the remainder,
        // gives 2 packs to split, but 2-1-2 < 0, so nothing is split and 3 < 20 fails with p1185.
        // With 3 big packs, 3-1-2 = 0 allows the split, and 3+24 = 27 >= 20 passes.
        int needCaiBaoCount = getNeedCaiBaoCount(deductStockAmountNum, useStockNum, scaleFactor);//需要的拆包数量
        if (needCaiBaoCount > 0) { // 先比较，如果足够就拆了，如果不够就不拆
            if ((useStockCount - deductStockCountNum) - needCaiBaoCount >= 0) {
                useStockNum = useStockNum + (needCaiBaoCount * scaleFactor);
            }
        }
        // 检测单品数量
        if (useStockNum < deductStockAmountNum) {
            if (showToast) {
                ToastEx.show(TextUtils.getString(R.string.p1185));
            }
            return false;
        }
        return true;
    }

    /**
     * 根据需求库存(deductStockAmountNum)和已有库存(nowStockAmountNum)，查看需要拆包的数量
     * @param deductStockAmountNum 需求库存
     * @param nowStockAmountNum 已有库存
     * @param scaleFactor 转换系数
     * @return 需要拆的包装数量
     */
    private int getNeedCaiBaoCount(final int deductStockAmountNum, final int nowStockAmountNum, final int scaleFactor) {
        // A zero factor, which is also what a missing factor reads as, means no packs can be
        // split.
        if (scaleFactor == 0) {
            return 0;
        }
        // 计算差额需要拆的整包数
        int needCaiBaoCount = (deductStockAmountNum - nowStockAmountNum) / scaleFactor;
        // 需要拆包的数量，无法被整除，额外拆一包
        if ((deductStockAmountNum - nowStockAmountNum) % scaleFactor > 0) {
            needCaiBaoCount++;
        }
        return needCaiBaoCount;
    }

    /**
     * 获取需要合包数量
     * @param stockNum 库存数量
     * @param scaleFactor 转换系数
     * @return 需要合包的数量
     */
    private int getNeedHeBaoCount(final int stockNum, final int scaleFactor) {
        if (scaleFactor == 0) {
            return 0;
        }
        // Integer division counts whole packs; for example, 25 singles at factor 12 gives 2.
        return stockNum / scaleFactor;
    }

    public StockProductEntity getStockProduct(String skuId, String stockStatus) {
        // A blank status is replaced with "01" before the key is built; other lookups in this
        // class use the status as given.
        stockStatus = TextUtils.isEmptyOrOnlyWhiteSpace(stockStatus) ? "01" : stockStatus;
        String productStockStatusKey = skuId + stockStatus;
        return getStockProduct(productStockStatusKey);
    }

    public StockProductEntity getStockProduct(String productStockStatusKey) {
        return mSkuStockStatusAndStockEntityMap.get(productStockStatusKey);
    }

    @NonNull
    public List<StockProductEntity> getStockProductList() {
        // Returns a new list, so changing the list leaves the map alone, but its entities are the
        // same objects the map holds.
        return new LinkedList<>(mSkuStockStatusAndStockEntityMap.values());
    }

    /**
     * warehouseStockMap is looked up by ProductID plus StockSatus, the keys
     * StockEntity.Dao.getPidStatusAndEntityMap builds. Rows created here are added to it, so later
     * entries for the same single product reuse them.
     */
    public void saveUnpackData(Map<String, StockEntity> warehouseStockMap) {
        for (Map.Entry<String, Integer> entry : mProductUnpackAmountCountMap.entrySet()) {
            int unpackAmountCount = Utils.obj2int(entry.getValue(), 0);
            if (unpackAmountCount == 0) {
                continue;
            }
            StockProductEntity productEntity = mSkuStockStatusAndStockEntityMap.get(entry.getKey());
            if (productEntity == null) {
                LogEx.e("StockOperationPresentation", "有拆包数但在库存中却找不到对应的大包装商品库存，Key:" + entry.getKey());
                continue;
            }
            StockEntity.Dao stockDao = new StockEntity.Dao(VSfaApplication.getInstance());
            int scaleFactor = Utils.obj2int(productEntity.getScaleFactor(), 0);
            // Split packs are taken from the big pack's own row, found by BigProductID with the
            // same status.
            String stockKey = productEntity.getBigProductID() + productEntity.getStockSatus();//大包装库存
            StockEntity stockEntity = warehouseStockMap.get(stockKey);
            if (stockEntity == null) {
                LogEx.e("StockOperation", "有拆包数但在库存中却找不到对应的大包装商品库存，产品ID:" + productEntity.getProductID());
                continue;
            }
            int nowCount = Utils.obj2int(stockEntity.getCount(), 0);
            // Example: 3 packs split at factor 12 take 3 off the big pack row's Count and add 36
            // to the single product row's Count.
            stockEntity.setCount(NumberUtils.getInt(nowCount - unpackAmountCount));
            stockDao.save(stockEntity);
            String singleStockKey = productEntity.getProductID() + productEntity.getStockSatus();//单个拆包商品库存
            stockEntity = warehouseStockMap.get(singleStockKey);
            if (stockEntity == null) {
                // A missing single-unit row is created through getEntity, so it belongs to the
                // configured vehicle warehouse.
                stockEntity = StockEntity.getEntity();
                stockEntity.setProductID(productEntity.getProductID());
                stockEntity.setStockSatus(productEntity.getStockSatus());
                warehouseStockMap.put(stockEntity.getProductID()+stockEntity.getStockSatus(),stockEntity);
            }
            nowCount = Utils.obj2int(stockEntity.getCount(), 0);
            stockEntity.setCount(NumberUtils.getInt(nowCount + (unpackAmountCount * scaleFactor)));
            stockDao.save(stockEntity);
        }
        // Only the split counts and the store are cleared; the in-memory stock map keeps its
        // current counts.
        mProductUnpackAmountCountMap.clear();
        mStockProductModel.clear();
    }

    public void temporarySave() {
        // An empty map removes its key from the store instead of being written as JSON.
        mStockProductModel.setVehicleStockProductMap(mSkuStockStatusAndStockEntityMap);
        mStockProductModel.setUnpackCountMap(mProductUnpackAmountCountMap);
    }

    public boolean useStockProductCount(final boolean showToast, final String skuId, final String storeStatus, int useCount, final int useNum) {
        String singleStockKey = skuId + storeStatus;//单个拆包商品库存
        StockProductEntity singleStockEntity = mSkuStockStatusAndStockEntityMap.get(singleStockKey);
        if (singleStockEntity == null) {
            if (showToast) {
                ToastEx.show(TextUtils.getString(R.string.p1226));
            }
            return false;
        }
        // 校验库存是否足够扣除
        if (!checkStockCount(showToast, skuId, storeStatus, useCount, useNum)) {
            return false;
        }
        int nowCaseCount = Utils.obj2int(singleStockEntity.getBigProductCount(), 0);
        int nowCount = Utils.obj2int(singleStockEntity.getProductCount(), 0);
        int scaleFactor = Utils.obj2int(singleStockEntity.getScaleFactor(), 0);//转换系数
        // Example: big 3, singles 3, factor 12, using 1 big and 20 singles. Two packs are split,
        // giving big 1, singles 27 and 2 more split packs recorded; the deduction then leaves
        // singles 7 and big 0.
        int needCaiBaoCount = getNeedCaiBaoCount(useNum, nowCount, scaleFactor);//需要的拆包数量
        if (needCaiBaoCount > 0) {
            nowCaseCount = nowCaseCount - needCaiBaoCount;
            nowCount = nowCount + (scaleFactor * needCaiBaoCount);
            int unpackAmountCount = Utils.obj2int(mProductUnpackAmountCountMap.get(singleStockKey), 0);
            mProductUnpackAmountCountMap.put(singleStockKey, unpackAmountCount + needCaiBaoCount);
        }
        nowCount -= useNum;
        // 更新库存数据
        singleStockEntity.setBigProductCount(NumberUtils.getInt(nowCaseCount - useCount));
        singleStockEntity.setProductCount(NumberUtils.getInt(nowCount));
        return true;
    }

    /**
     * Persists the two maps as JSON strings, one key each, in the BaseState store named
     * StockOperationData.
     */
    static class StockProductModel extends BaseState {
        private static final String SP_KEY_UNPACK_COUNT = "SP_KEY_UNPACK_COUNT";
        private static final String SP_KEY_STOCK_PRODUCT = "SP_KEY_STOCK_PRODUCT";

        public StockProductModel(Context context) {
            super(context, "StockOperationData");
        }

        @NonNull
        public Map<String, Integer> getUnpackCountMap() {
            Map<String, Integer> unpackCountMap = new HashMap<>();
            String json = getString(SP_KEY_UNPACK_COUNT, "");
            // Without saved JSON the map stays empty, so no packs count as split.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                unpackCountMap.putAll(JsonUtils.fromJson(json, new TypeToken<Map<String, Integer>>() {
                }.getType(), new HashMap<String, Integer>()));
            }
            return unpackCountMap;
        }

        public void setUnpackCountMap(@Nullable Map<String, Integer> unpackCountMap) {
            if (unpackCountMap == null || unpackCountMap.isEmpty()) {
                remove(SP_KEY_UNPACK_COUNT);
            } else {
                putString(SP_KEY_UNPACK_COUNT, JsonUtils.toJson(unpackCountMap));
            }
            commit();
        }

        @NonNull
        public Map<String, StockProductEntity> getVehicleStockProductMap() {
            Map<String, StockProductEntity> vehicleStockProductMap = new LinkedHashMap<>();
            String json = getString(SP_KEY_STOCK_PRODUCT, "");
            // Without a saved snapshot, stock is loaded from the database through
            // StockProductEntity.Dao. An instance built while a snapshot is stored resumes from
            // the last temporarySave instead.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                vehicleStockProductMap.putAll(new StockProductEntity.Dao(mContext).getVehicleStockProductMap());
            } else {
                vehicleStockProductMap.putAll(JsonUtils.fromJson(json, new TypeToken<Map<String, StockProductEntity>>() {
                }.getType(), new HashMap<String, StockProductEntity>()));
            }
            return vehicleStockProductMap;
        }

        public void setVehicleStockProductMap(@Nullable Map<String, StockProductEntity> VehicleStockProductMap) {
            if (VehicleStockProductMap == null || VehicleStockProductMap.isEmpty()) {
                remove(SP_KEY_STOCK_PRODUCT);
            } else {
                putString(SP_KEY_STOCK_PRODUCT, JsonUtils.toJson(VehicleStockProductMap));
            }
            commit();
        }
    }
}
