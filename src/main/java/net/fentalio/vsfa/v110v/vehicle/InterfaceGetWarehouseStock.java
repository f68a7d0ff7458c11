/*
 * Fetches a warehouse's stock list through the VehicleCall.VSFAData.GetWarehouseStock request, or
 * reuses the raw JSON kept in a stored state. It then turns the rows into in-memory maps of
 * counts, vehicle counts, standard prices, batches and per-SKU stock entities, keyed by
 * concatenated SKU, stock status, batch and product ID strings. One shared instance serves the
 * main domain and another the slave domain, each with its own stored state, unit DAO and request
 * routing. Callers run requestFromCacheOrOnline or an online-only method first and read counts
 * afterwards; each new load empties the maps before refilling them. Static helpers parse stock
 * JSON into products and group big and small packs for display.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is private. The maps declared here
 * are final and are cleared and refilled in place, so map references handed out by the getters
 * stay valid across loads.
 */
public class InterfaceGetWarehouseStock {
    //获取提货单仓库库存列表
    //POST:VehicleCall.VSFAData.GetWarehouseStock
    private static final String TAG = "InterfaceGetWarehouseStock";
    /**
     * Main-domain instance, created on the first getInstance call and never reset by this class.
     */
    private static InterfaceGetWarehouseStock sSingleInstance;

    /**
     * Warehouse count per SKU + stock status + product ID, summed over all batches of that
     * product.
     */
    private final Map<String, Integer> mSKUStatusUPidAndCountMap;
    /**
     * Batches seen for each SKU + stock status, in the order the rows arrived; a row without a
     * batch adds the empty string.
     */
    private final Map<String, Set<String>> mSKUStatusAndLotSetMap;
    //<SKU+StockStatus+Lot+ProductID,Count>
    private final Map<String, Integer> mSKUStatusLotPidAndCountMap;
    //<SKU+StockStatus+ProductID,StandardPrice>
    private final Map<String, String> mSKUStatusUPidAndStandardPriceMap;
    /**
     * Vehicle counts under the same keys as the count map, kept as strings; repeated keys are
     * summed after converting to int.
     */
    private final Map<String, String> mSKUStatusUPidAndVehicleCountMap;
    /**
     * Stock entity per SKU + stock status, only for SKUs found in the local SKU table;
     * getProductSKUEntityList and getProductSKUStockEntityList copy its values.
     */
    @NonNull
    private final Map<String, ProductSKUStockEntity> mSKUStatusAndSKUStockEntityMap;
    //SKU+StockStatus

    private InterfaceGetWarehouseStock() {
        mSKUStatusUPidAndCountMap = new HashMap<>();
        mSKUStatusAndLotSetMap = new HashMap<>();
        mSKUStatusLotPidAndCountMap = new HashMap<>();
        mSKUStatusUPidAndStandardPriceMap = new HashMap<>();
        mSKUStatusUPidAndVehicleCountMap = new HashMap<>();
        // A LinkedHashMap, so lists built from it follow the order in which entries are put, which
        // is the iteration order of the local SKU map.
        mSKUStatusAndSKUStockEntityMap = new LinkedHashMap<>();
    }

    /**
     * 整理大小包装关系后返回要显示的产品列表
     */
    public static List<ProductEntity> convertProductUnit(@NonNull Context applicationContext, @NonNull Map<String, ProductEntity> parsedProductMap) {
        //对于每一项产品，先判断是否是别人的小包装产品，再判断是否是SKU，最后判断是否是别人的大包装产品:
        // 1. 是别人的小包装产品，则直接显示，并关联上库存中它的大包装产品
        // 2. 是SKU，或者既不是SKU又没有包装关系，则直接显示
        // 3. 是别人的大包装产品，且小包装产品在库存中，则不显示（由小包装产品关联显示）；
        //    小包装产品不在库存中，则从本地产品表取出小包装产品来显示，取不到就直接显示大包装产品
        List<ProductEntity> productSortedList = new ArrayList<>();//产品列表

        // Small packs are gathered here and put into parsedProductMap after the loop, because
        // adding to the map while iterating its values would break the iteration.
        List<ProductEntity> newProductList = new ArrayList<>();//从本地产品表补出的、不在库存中的小包装产品列表

        // Both convert maps are keyed by product ID: this one by the small-pack ID, the next by
        // the big-pack ID. Lookups below use the bare TID, while parsedProductMap keys carry the
        // stock status appended.
        Map<String, RS06_ProductConvertEntity> productConvertEntityMapWithOSKUAsKey
                = new RS06_ProductConvertEntity.DAO(applicationContext).getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> productConvertEntityMapWithSKUAsKey
                = new RS06_ProductConvertEntity.DAO(applicationContext).getAllProductConvertsWithBigPid();
        // Example: stock holds P24, a big pack with status 1 whose convert row names small pack
        // P1, and P1 is not in stock. P24 is not listed itself; P1 is loaded from the product
        // table, linked to P24, given status 1, listed, and finally stored under key "P1" + "1".
        for (ProductEntity productEntity : parsedProductMap.values()) {
            //查询转换关系（是别人的小包装产品？)
            RS06_ProductConvertEntity productSmallConvertEntity = productConvertEntityMapWithOSKUAsKey.get(productEntity.getTID());
            // Not a small pack of anything: a SKU, a big pack, or a product with no pack relation.
            if (productSmallConvertEntity == null) {
                //不是别人的小包装产品(则产品可能是SKU或者是别人的大包装)
                if (productEntity.getTID().equals(productEntity.getSKU())) {
                    productSortedList.add(productEntity);
                } else {
                    //不是SKU，判断是否是别人的大包装
                    RS06_ProductConvertEntity productBigConvertEntity = productConvertEntityMapWithSKUAsKey.get(productEntity.getTID());
                    // When the big pack's small pack is itself in stock under the same status,
                    // neither branch below adds the big pack; the small pack's own iteration links
                    // it instead.
                    if (productBigConvertEntity == null) {
                        //既没有包装关系也不是SKU，则直接显示
                        productSortedList.add(productEntity);
                    } else if (parsedProductMap.get(productBigConvertEntity.getSamllPackProductID() + productEntity.getStockSatus()) == null) {
                        //小包装产品不在库存中，则从本地产品表取出来
                        ProductEntity smallProductEntity = new ProductEntity.ProductEntityDao(applicationContext)
                                .getProductDetail(productBigConvertEntity.getSamllPackProductID());
                        if (smallProductEntity == null) {
                            LogEx.w("尝试获取虚假的小产品数据失败则直接只显示大包装产品（一般是因为小产品没有分配给此客户）",
                                    "小产品ID为：", productBigConvertEntity.getSamllPackProductID());
                            productSortedList.add(productEntity);
                        } else {
                            // The loaded small pack takes the big pack's stock status, so its
                            // parsedProductMap key matches the status it was found under.
                            smallProductEntity.setBigPackProductEntity(productEntity);
                            smallProductEntity.setProductConvertEntity(productBigConvertEntity);
                            smallProductEntity.setStockSatus(productEntity.getStockSatus());
                            newProductList.add(smallProductEntity);
                            productSortedList.add(smallProductEntity);
                        }
                    }
                }
            } else {
                //是别人的小包装产品(即它应该是SKU)
                if (!productEntity.getTID().equals(productEntity.getSKU()))//非法数据
                    LogEx.w(TAG, "大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", productEntity, productSmallConvertEntity);
                // A small pack is listed in every case, even when its big pack is missing from
                // stock and no link is set.
                productSortedList.add(productEntity);
                //将库存中的大包装产品找出来(有可能找不到)
                ProductEntity productBigPackEntity = parsedProductMap.get(productSmallConvertEntity.getBigPackProductID() + productEntity.getStockSatus());
                // The big pack is looked up under the same stock status only; under another status
                // it stays unlinked.
                if (productBigPackEntity != null) {
                    productEntity.setProductConvertEntity(productSmallConvertEntity);
                    productEntity.setBigPackProductEntity(productBigPackEntity);
                }
            }
        }// for (ProductEntity productEntity : parsedProductMap.values()) {
        // Uses the same TID + stock status key format as parseStockJson.
        for (ProductEntity newProductEntity : newProductList) {
            //补出的小包装产品也要添加到原始Map中去
            parsedProductMap.put(newProductEntity.getTID() + newProductEntity.getStockSatus(), newProductEntity);
        }
        // The list follows parsedProductMap's iteration order, with loaded small packs at their
        // big packs' positions.
        return productSortedList;
    }

    /**
     * Returns the main-domain instance, creating it on the first call; it shares no maps or state
     * with the slave-domain instance.
     */
    public static InterfaceGetWarehouseStock getInstance() {
        if (sSingleInstance == null) {
            sSingleInstance = new InterfaceGetWarehouseStock();
        }
        return sSingleInstance;
    }

    /**
     * 从域(副库)仓库的库存另用一个实例:请求发往从域,商品与单位取从域的产品表,缓存也分开
     */
    private static InterfaceGetWarehouseStock sSingleInstanceOfSlaveDomain;
    /**
     * Set only for the slave-domain instance. It routes requests to the slave domain, picks the
     * slave SKU and unit DAOs, and selects the separate stored-state name and presentation tag.
     */
    private boolean mIsSlaveDomain;
    public static InterfaceGetWarehouseStock getInstance(boolean isSlaveDomain) {
        if (!isSlaveDomain) {
            return getInstance();
        }
        // The flag is set right after construction, before any DAO or state is created, since
        // those read it lazily.
        if (sSingleInstanceOfSlaveDomain == null) {
            sSingleInstanceOfSlaveDomain = new InterfaceGetWarehouseStock();
            sSingleInstanceOfSlaveDomain.mIsSlaveDomain = true;
        }
        return sSingleInstanceOfSlaveDomain;
    }

    /**
     * 解析json
     */
    public static Map<String, ProductEntity> parseStockJson(JSONArray ja) throws JSONException {
        // LinkedHashMap keeps the rows' order; a later row with the same product ID and stock
        // status replaces the earlier entity but keeps its position.
        Map<String, ProductEntity> productMap = new LinkedHashMap<>();
        JSONObject jo;
        for (int i = 0; i < ja.length(); i++) {
            jo = ja.getJSONObject(i);
            //解析json转化为ProductEntity数据
            ProductEntity productEntity = new ProductEntity();

            // Each remaining field of the row is copied as a string into ContentValues, which
            // setValues then applies to the entity.
            ContentValues contentValues = new ContentValues();
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                String key = TextUtils.valueOfNoNull(iterator.next());
                // Fields whose key is empty or whose value is JSON null are skipped, so they never
                // reach the entity.
                if (TextUtils.isEmpty(key) || jo.isNull(key))
                    continue;

                String value = TextUtils.valueOfNoNull(jo.get(key));

                // The server's ProductID field is renamed to TID so it lands in the entity's ID
                // field, which forms the map key.
                if ("ProductID".equals(key)) {
                    key = "TID";
                }

                contentValues.put(key, value);
            }

            productEntity.setValues(contentValues, true);
            // Example: a row with ProductID "P1" and stock status "1" is stored under "P11";
            // convertProductUnit relies on this same key format.
            String cacheKey = productEntity.getTID() + productEntity.getStockSatus();
            productMap.put(cacheKey, productEntity);
        }
        return productMap;
    }

    /**
     * Drops the stored state and the presentation, so the next request can't take the memory
     * shortcut. The count and stock maps themselves are not cleared here.
     */
    public void clearCache() {
        // Without a state this returns early, leaving the presentation as it is.
        if (mInnerState == null) return;
        mInnerState.clear();
        mInnerState = null;
        if (this.mStockOperationPresentation != null) {
            this.mStockOperationPresentation.clear();
            this.mStockOperationPresentation = null;
        }
    }

    /**
     * Returns 0 when the SKU + stock status + product ID key is absent.
     */
    public int getCount(String sku, String stockStatus, String productId)
    {
        return Utils.obj2int(mSKUStatusUPidAndCountMap.get(sku + stockStatus + productId), 0);
    }

    /**
     * 直接获取库存数量，返回String
     */
    public String getCount(String skuStockStatusProductID) {
        return String.valueOf(mSKUStatusUPidAndCountMap.get(skuStockStatusProductID));
    }

    /**
     * Same lookup as the three-string overload, with SKU and product ID taken from the unit.
     */
    public int getCount(ProductUnit productUnit, String stockStatus)
    {
        return Utils.obj2int(mSKUStatusUPidAndCountMap.get(productUnit.getSKU() + stockStatus + productUnit.getProductID()));
    }

    /**
     * Count for one batch only; the key puts the batch between stock status and product ID, e.g.
     * "S1" + "1" + "B7" + "P1".
     */
    public int getCountOfLot(String sku, String stockStatus, String batch, String productId) {
        return Utils.obj2int(mSKUStatusLotPidAndCountMap.get(sku + stockStatus + batch + productId), 0);
    }

    /**
     * Shows, per unit of the SKU, vehicle count minus warehouse count, plus the total difference
     * converted through each unit's convert ratio.
     */
    public void setTotalDiffCountOfSku(TextView TotalQtyTextView,
                                       TextView MinUnitQtyTextView,
                                       String sku, String stockStatus, Map<String, String> vehicleCountMap) {
        int vehicleCountTotal = 0;
        int countTotal = 0;
        int diffTotal;
        StringBuilder diffInfoBuilder = new StringBuilder();// TotalQtyTextView的显示值
        String minUnit = null;
        // Example: units box (ratio 12) and bottle (ratio 1); warehouse 2 boxes 3 bottles is 27,
        // vehicle 1 box 5 bottles is 17. The text reads -1 box and 2 bottle, and the total is -10,
        // shown in red.
        for (ProductUnitEntity productUnitEntity : getProductUnitEntityDao()
                .getUnitList(sku)) {
            // minUnit ends up as the unit of the last entry the DAO returns, and stays null if the
            // SKU has no units.
            minUnit = productUnitEntity.getUnit();
            int count = getCount(sku, stockStatus, productUnitEntity.getProductID());
            if (count != 0) {
                countTotal += (productUnitEntity.getConvertRatioAsInt() * count);
            }
            // vehicleCountMap is keyed by product ID alone, unlike the count maps of this class.
            int vehicleCount = Utils.obj2int(vehicleCountMap.get(productUnitEntity.getProductID()));
            if (vehicleCount != 0) {
                vehicleCountTotal += (productUnitEntity.getConvertRatioAsInt() * vehicleCount);
            }
            // Zero differences are still appended, so every unit appears in the text.
            diffInfoBuilder.append(NumberUtils.getInt(vehicleCount - count));
            diffInfoBuilder.append(productUnitEntity.getUnit());
            diffInfoBuilder.append(' ');
        }
        diffTotal = (vehicleCountTotal - countTotal);

        TotalQtyTextView.setVisibility(View.VISIBLE);
        MinUnitQtyTextView.setVisibility(View.VISIBLE);
        // A zero total uses the resource format strings. Any other total is colored by sign: red
        // when the vehicle holds less than the warehouse, green when it holds more.
        if (diffTotal == 0) {
            TotalQtyTextView.setText(String.format(TextUtils.getString(R.string.z1082), diffInfoBuilder));
            MinUnitQtyTextView.setText(String.format(TextUtils.getString(R.string.z1083), NumberUtils.getInt(diffTotal), minUnit));
        } else {
            String color = (diffTotal < 0 ? "red" : "green");
            TotalQtyTextView.setText(Html.fromHtml(String.format("差异: <font color='%s'>%s</font>", color, diffInfoBuilder)));
            MinUnitQtyTextView.setText(Html.fromHtml(String.format("差异最小单位: <font color='%s'>%s%s</font>", color, NumberUtils.getInt(diffTotal), minUnit)));
        }
    }

    /**
     * Typed envelope for the GetWarehouseStock response; Data.Stocks carries the stock rows as a
     * JSON array encoded in a string.
     */
    public static class AsyncResponseWareHouseEntity extends AsyncBaseEntity<ResonseWareHouseStock> {
    }

    public static class ResonseWareHouseStock {
        public String Stocks;
    }

    /**
     * Receives both the raw stock text, for caching, and the parsed array, for building the maps;
     * a thrown JSONException is handled by the request's failure path.
     */
    public interface OnGetValidDataListener {
        void onGetValidData(@NonNull final String jsonData, @NonNull final JSONArray jsonArray) throws JSONException;
    }

    /**
     * Shortcut without lot mode, manual refresh or onFail.
     */
    public void requestFromCacheOrOnline(@NonNull final Activity mContext,
                                         @NonNull final String warehouseID,
                                         @Nullable final Runnable onSuccess){
        requestFromCacheOrOnline(mContext, warehouseID, false, onSuccess);
    }
    public void requestFromCacheOrOnline(@NonNull final Activity mContext,
                                         @NonNull final String warehouseID,
                                         @Deprecated boolean mIsReturnBatch,
                                         @Nullable final Runnable onSuccess) {
        requestFromCacheOrOnline(mContext, warehouseID, mIsReturnBatch, false, onSuccess, null);
    }

    /**
     * isManual: the user picked the warehouse, so its stock is asked from the server again
     * instead of taken from memory or the cache. onFail runs when no stock came back (a failed
     * request, a server error or an empty stock).
     */
    public void requestFromCacheOrOnline(@NonNull final Activity mContext,
                                         @NonNull final String warehouseID,
                                         @Deprecated boolean mIsReturnBatch,
                                         boolean isManual,
                                         @Nullable final Runnable onSuccess,
                                         @Nullable final Runnable onFail) {
        // Memory shortcut: a state for the same warehouse and lot mode means the maps still hold
        // that stock, so nothing is loaded.
        if (!isManual && mInnerState != null && mInnerState.getWarehouseID().equals(warehouseID) && mInnerState.isLotMode() == mIsReturnBatch) {
            //直接用内存变量
            if (onSuccess != null) onSuccess.run();
            return;
        }
        // Fetching the state resets its stored JSON when the warehouse differs, so the cached
        // branch below then finds nothing and goes online.
        final InnerState innerState = getInnerState(warehouseID);
        String json = innerState.getJSON();
        // The cached path runs onSuccess synchronously. If parsing fails, the String parser drops
        // the stored JSON and the stock is requested online instead.
        if (!isManual && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json) && innerState.isLotMode() == mIsReturnBatch) {
            requestOnline_onGetValidData(json);//使用缓存
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(innerState.getJSON())) {
                if (onSuccess != null) onSuccess.run();
            } else {
                // isManual true sends this second attempt straight online, so it can't loop back
                // into the cache.
                requestFromCacheOrOnline(mContext, warehouseID, mIsReturnBatch, true, onSuccess, onFail);
            }
        } else {
            requestOnlineOnlyGetJson(mContext, warehouseID, mIsReturnBatch, (jsonData, jsonArray) -> {
                // Warehouse, lot mode and raw JSON are committed before the maps are built. A
                // JSONException while building reaches the request's catch and runs onFail, with
                // the JSON already stored.
                innerState.setWarehouseID(warehouseID).setLotMode(mIsReturnBatch).setJson(jsonData).commit();//json缓存
                requestOnline_onGetValidData(jsonArray);
                if (onSuccess != null) onSuccess.run();
            }, onFail);
        }
    }

    /**
     * A new state keeps its stored values only for the same warehouse. A warehouse change resets
     * the JSON and commits immediately.
     */
    public InnerState getInnerState(String warehouseID) {
        if (mInnerState == null) {
            mInnerState = new InnerState(mIsSlaveDomain);
        }
        {
            // Switching warehouse writes the new ID and clears the JSON in one commit; lot mode is
            // left unchanged.
            if (!mInnerState.getWarehouseID().equals(warehouseID)) {
                mInnerState.setWarehouseID(warehouseID).setJson(null).commit();//清空json缓存
            }
        }
        return mInnerState;
    }

    /**
     * Online-only load without lot mode or onFail. Unlike requestFromCacheOrOnline, it stores no
     * JSON and leaves the state untouched, so a later cached request can't reuse it.
     */
    public void requestOnline(@NonNull final Activity mContext,
                              @NonNull final String mWarehouseID,
                              @NonNull final Runnable onSuccess) {
        requestOnlineOnlyGetJson(mContext, mWarehouseID, (jsonData, jsonArray) -> {
            requestOnline_onGetValidData(jsonArray);
            onSuccess.run();
        });
    }

    public void requestOnlineOnlyGetJson(@NonNull final Activity mContext,
                              @NonNull final String mWarehouseID,
                              @NonNull final OnGetValidDataListener onSuccess){
        requestOnlineOnlyGetJson(mContext, mWarehouseID, false, onSuccess);
    }

    /**
     * Passes no onFail, so failures only show their toast or dialog.
     */
    public void requestOnlineOnlyGetJson(@NonNull final Activity mContext,
                              @NonNull final String mWarehouseID,
                              @Deprecated final boolean mIsReturnBatch,//isLotMode
                              @NonNull final OnGetValidDataListener onSuccess) {
        requestOnlineOnlyGetJson(mContext, mWarehouseID, mIsReturnBatch, onSuccess, null);
    }

    /** onFail (may be null) runs whenever onSuccess will not: no warehouse, failure, error, empty stock */
    @SuppressWarnings("rawtypes")
    public void requestOnlineOnlyGetJson(@NonNull final Activity mContext,
                              @NonNull final String mWarehouseID,
                              @Deprecated final boolean mIsReturnBatch,//isLotMode
                              @NonNull final OnGetValidDataListener onSuccess,
                              @Nullable final Runnable onFail) {
        // All maps are emptied before the warehouse check and before the request returns, so
        // readers see no stock while loading and after any failure.
        mSKUStatusAndSKUStockEntityMap.clear();
        mSKUStatusUPidAndCountMap.clear();
        mSKUStatusLotPidAndCountMap.clear();
        mSKUStatusAndLotSetMap.clear();
        mSKUStatusUPidAndStandardPriceMap.clear();
        mSKUStatusUPidAndVehicleCountMap.clear();
        // A blank warehouse ID fails at once, without sending a request.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mWarehouseID)) {
            LogEx.w(TAG, "缺少请求参数", "mWarehouseID=", mWarehouseID, mContext.getClass().getName());
            ToastEx.show(R.string.label_LackRequestParametersMsg);
            if (onFail != null) onFail.run();
            return;
        }

        // The slave-domain flag and both parameters are attached below; IsReturnBatch carries the
        // lot-mode flag.
        new AsyncGetInterface<>(mContext, "VehicleCall.VSFAData.GetWarehouseStock", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseWareHouseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseWareHouseEntity result) {
                // A null result means the request failed. Retry repeats the request with the same
                // lot mode and onFail. Cancel finishes the activity with result code 2.
                if (result == null) {//请求失败
                    new AlertDialog.Builder(mContext).setCancelable(false).setMessage(R.string.label_Net_error_info_message)
                            .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    requestOnlineOnlyGetJson(mContext, mWarehouseID, mIsReturnBatch, onSuccess, onFail);
                                }
                            }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            if (onFail != null) onFail.run();
                            mContext.setResult(2);
                            mContext.finish();
                        }
                    }).create().show();
                    return;
                }
                // A server-reported error or a missing Data block shows the server's message and
                // counts as a failure.
                if (result.isResultHadError() || result.Data == null) {//有异常
                    LogEx.w(TAG, "接口有异常", mContext.getClass().getName());
                    ToastEx.makeTextAndShowLong(result.Message);
                    if (onFail != null) onFail.run();
                    return;
                }

                try {
                    // An empty Stocks string and an empty array are both reported as failures,
                    // each with its own message.
                    if (TextUtils.isEmpty(result.Data.Stocks)) {
                        LogEx.w(TAG, "没有仓库库存", mContext.getClass().getName(), "Data.Stocks isEmpty");
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        if (onFail != null) onFail.run();
                        return;
                    }
                    // Stocks is a JSON array held as text inside the response, so it is parsed a
                    // second time here.
                    JSONArray products = new JSONArray(result.Data.Stocks);
                    if (products.length() == 0) {
                        LogEx.w(TAG, "仓库产品数量为空", mContext.getClass().getName(), "products.length() == 0");
                        ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                        if (onFail != null) onFail.run();
                        return;
                    }
                    // Any JSONException the listener throws lands in the catch below, which runs
                    // onFail.
                    onSuccess.onGetValidData(result.Data.Stocks, products);
                } catch (JSONException e) {
                    LogEx.e( "获取提货单异常" + ".数据解析出错", e);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.inf_error_json));//数据解析出错
                    if (onFail != null) onFail.run();
                }//endtry
            }
        }, AsyncResponseWareHouseEntity.class)
                .setIsSlaveDomain(mIsSlaveDomain)
                .addRequestParams("WarehouseID", mWarehouseID)
                .addRequestParams("IsReturnBatch", mIsReturnBatch)
                .execute();
    }

    /**
     * Named state for the cached warehouse ID, lot mode and raw JSON; setters return the state so
     * calls chain, and callers finish with commit.
     */
    static class InnerState extends BaseState {
        public InnerState() {
            super("InterfaceGetWarehouseStock");
        }

        /** the slave domain's stock is cached apart from the main domain's */
        public InnerState(boolean isSlaveDomain) {
            // Distinct names keep the main and slave stores apart.
            super(isSlaveDomain ? "InterfaceGetWarehouseStock_Slave" : "InterfaceGetWarehouseStock");
        }

        /**
         * Null when nothing is stored.
         */
        public String getJSON() {
            return getString("JSON", null);
        }

        public InnerState setJson(String json) {
            putString("JSON", json);
            return this;
        }

        @NonNull
        public String getWarehouseID() {
            // Defaults to the empty string, so callers can call equals on it without a null check.
            return TextUtils.valueOfNoNull(getString("WarehouseID", ""));
        }

        public InnerState setWarehouseID(String warehouseID) {
            putString("WarehouseID", warehouseID);
            return this;
        }

        /**
         * False when nothing is stored.
         */
        public boolean isLotMode() {
            return getBoolean("LotMode", false);
        }

        public InnerState setLotMode(boolean lotMode) {
            putBoolean("LotMode", lotMode);
            return this;
        }
    }

    //*************************以下内存变量*******************************************
    private InnerState mInnerState;
    //*************************以上内存变量*******************************************

    private ProductUnitEntity.Dao mProductUnitEntityDao;

    /**
     * Created on first use with the domain flag, so the slave instance reads the slave domain's
     * units.
     */
    public ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao(mIsSlaveDomain);
        }
        return mProductUnitEntityDao;
    }

    /**
     * Returns the live map, not a copy; it is cleared and refilled on each load.
     */
    public Map<String, Integer> getSKUStatusUPidAndCountMap() {
        return mSKUStatusUPidAndCountMap;
    }

    public Map<String, Set<String>> getSKUStatusAndLotSetMap() {
        return mSKUStatusAndLotSetMap;
    }

    public Map<String, Integer> getSKUStatusLotPidAndCountMap() {
        return mSKUStatusLotPidAndCountMap;
    }

    public String getStandardPrice(String sku, String stockStatus) {
        return mSKUStatusUPidAndStandardPriceMap.get(sku+stockStatus);
    }

    /**
     * Live map, cleared and refilled on each load like the count map.
     */
    @NonNull
    public Map<String, String> getSKUStatusUPidAndVehicleCountMap() {
        return mSKUStatusUPidAndVehicleCountMap;
    }

    @NonNull
    public StockOperationPresentation_MPU getStockOperationPresentation() {
        // Built once. The slave instance passes its own tag and the DAO's SKU-to-units map, the
        // main instance passes null for that map; both receive this instance's count map.
        if (this.mStockOperationPresentation == null) {
            this.mStockOperationPresentation = mIsSlaveDomain
                    ? new StockOperationPresentation_MPU(TAG + "_Slave", getSKUStatusUPidAndCountMap(), getProductUnitEntityDao().getSKUAndUnitsListMap())
                    : new StockOperationPresentation_MPU(TAG
                    ,getSKUStatusUPidAndCountMap(), null);
        }
        return this.mStockOperationPresentation;
    }

    @NonNull
    public CharSequence getTotalCountOfSku(String sku, String stockStatus) {
        return getTotalCountOfSku(sku, stockStatus, TextUtils.getString(R.string.s1280));
    }

    /**
     * Delegates formatting to the presentation, creating it if needed.
     */
    public CharSequence getTotalCountOfSku(String sku, String stockStatus, String prefix) {
        return getStockOperationPresentation()
                .getTotalCount4Display(sku, stockStatus, prefix);
    }

    /**
     * Lists the nonzero batch counts per unit as HTML, each count in dark gray followed by its
     * unit in lighter gray. With every count zero, the fixed fallback text is shown instead.
     */
    public CharSequence getTotalCountOfLot(String sku, String stockStatus, String lot, String prefix) {
        StringBuilder sb = new StringBuilder();
        List<ProductUnitEntity> productUnitList = getProductUnitEntityDao().getUnitList(sku);
        ProductUnitEntity productUnit;
        int count;
        for (int i = productUnitList.size() - 1; i >= 0; i--) {//从大包装开始遍历
            productUnit = productUnitList.get(i);
            count = getCountOfLot(sku, stockStatus, lot, productUnit.getProductID());
            // Zero counts are skipped, and the spacer goes only between entries.
            if (count != 0) {
                if (sb.length() > 0)
                    sb.append(CM01_LesseeCM.getUnitSpaceChars());
                sb.append("<font color=\"#323232\">").append(count).append("</font>")
                        .append("<font color=\"#787878\">").append(productUnit.getUnit()).append("</font>");
            }
        }
        if (sb.length() == 0) {
            sb.append("无");
        }
        // The three inserts at index 0 run in reverse, so the result reads open tag, prefix, close
        // tag, then the counts.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(prefix)) {
            sb.insert(0, "</font>");
            sb.insert(0, prefix);
            sb.insert(0, "<font color=\"#787878\">");
        }
        return Html.fromHtml(sb.toString());
    }

    /**
     * Raw string value, null when the key is absent.
     */
    public String getVehicleCount(String key) {
        return mSKUStatusUPidAndVehicleCountMap.get(key);
    }

    /**
     * Parsed to int, 0 when absent.
     */
    public int getVehicleCount(String sku, String stockStatus, String productId)
    {
        return Utils.obj2int(mSKUStatusUPidAndVehicleCountMap.get(sku + stockStatus + productId), 0);
    }

    /**
     * Created lazily by getStockOperationPresentation and dropped by clearCache; each load refills
     * its count map when it exists.
     */
    private StockOperationPresentation_MPU mStockOperationPresentation;

    /**
     * Clears the maps itself because the cached path does not go through requestOnlineOnlyGetJson.
     * Parse errors are logged and the stored JSON is dropped, leaving the maps partly filled.
     */
    private void requestOnline_onGetValidData(final String jsonData) {
        try {
            mSKUStatusAndSKUStockEntityMap.clear();
            mSKUStatusUPidAndCountMap.clear();
            mSKUStatusLotPidAndCountMap.clear();
            mSKUStatusAndLotSetMap.clear();
            mSKUStatusUPidAndStandardPriceMap.clear();
            mSKUStatusUPidAndVehicleCountMap.clear();
            requestOnline_onGetValidData(new JSONArray(jsonData));
        }catch (Exception ex){
            LogEx.e(TAG, "JSON解析失败", jsonData, ex);
            // Clearing the stored JSON is the signal requestFromCacheOrOnline checks to fall back
            // to an online request.
            if (mInnerState != null) mInnerState.setJson(null).commit();
        }
    }
    private void requestOnline_onGetValidData(final JSONArray products) throws JSONException {
        // The local SKU table, loaded on every parse, both filters out unknown SKUs and sets the
        // order of the stock entity map.
        Map<String, ProductSKUEntity> sKUEntityMap = new ProductSKUEntity.Dao(mIsSlaveDomain).getAllSkuAndEntityMapWithNoLimit();
        Map skuAndStatusAndSKUStockEntityMap = new HashMap<String, ProductSKUStockEntity>();
        Map<String, List<ProductSKUStockEntity>>
                skuAndStockList = new HashMap<String, List<ProductSKUStockEntity>>();
        for (int i = 0; i < products.length(); i++) {
            final JSONObject product = products.getJSONObject(i);
            String SKU = product.getString("SKU");
            String ProductID = product.getString("ProductID");
            // The server's field is spelled StockSatus and is read under that name.
            String StockStatus = product.getString("StockSatus");
            // Count and VehicleCount are normalised to integer strings by NumberUtils.getInt
            // before being summed.
            String Count = NumberUtils.getInt(product.get("Count"));
            String VehicleCount = NumberUtils.getInt(product.get("VehicleCount"));
            String skuAndStatus = SKU + StockStatus;
            // The first row of each SKU + stock status creates its stock entity. If the SKU is
            // missing locally, the key is never added, so every row of that SKU and status is
            // skipped, counts included.
            if (!skuAndStatusAndSKUStockEntityMap.containsKey(skuAndStatus)) {
                ProductSKUEntity productSKUEntity = sKUEntityMap.get(SKU);
                if (productSKUEntity == null) {//说明仓库里的SKU在SKU列表里竟然找不到,理论上不存在才对.
                    LogEx.w(TAG, "说明仓库或者车存里的SKU在本地产品表居然找不到,理论上不存在才对.", "SKU=", SKU,
                            "productID=", ProductID, "StockStatus=", StockStatus, product);
                    continue;
                } else {
                    ProductSKUStockEntity productSKUStockEntity
                            = new ProductSKUStockEntity(productSKUEntity, StockStatus);
                    skuAndStatusAndSKUStockEntityMap.put(skuAndStatus, productSKUStockEntity);
                    List<ProductSKUStockEntity> items = skuAndStockList.get(SKU);
                    if (items == null) {
                        skuAndStockList.put(SKU, (items = new ArrayList<>()));
                    }
                    items.add(productSKUStockEntity);
                }
            }

            String resultMapKey = SKU + StockStatus + ProductID;
            // Summing here makes this map a total over batches; e.g. batch rows with 3 and 4 give
            // 7, while the lot map below keeps 3 and 4 apart.
            if (mSKUStatusUPidAndCountMap.containsKey(resultMapKey)) {
                mSKUStatusUPidAndCountMap.put(resultMapKey, Utils.obj2int(mSKUStatusUPidAndCountMap.get(resultMapKey)) + Utils.obj2int(Count));//add
            } else {
                mSKUStatusUPidAndCountMap.put(resultMapKey, Utils.obj2int(Count));
            }
            // Vehicle counts are summed the same way but stored back as strings.
            if (mSKUStatusUPidAndVehicleCountMap.containsKey(resultMapKey)) {
                mSKUStatusUPidAndVehicleCountMap.put(resultMapKey, String.valueOf(Utils.obj2int(mSKUStatusUPidAndVehicleCountMap.get(resultMapKey)) + Utils.obj2int(VehicleCount)));//add
            } else {
                mSKUStatusUPidAndVehicleCountMap.put(resultMapKey, VehicleCount);
            }

            // Only the first non-blank price per key is kept; a later one is logged and ignored.
            final String StandardPriceString = product.optString("StandardPrice");
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(StandardPriceString)) {
                if (mSKUStatusUPidAndStandardPriceMap.containsKey(resultMapKey))
                    LogEx.w("在线获取库存", "出现数据重复!", "mSKUStatusUPidAndStandardPriceMap", resultMapKey, "OldPrice=", mSKUStatusUPidAndStandardPriceMap.get(resultMapKey), "NewPrice=", StandardPriceString);
                else
                    mSKUStatusUPidAndStandardPriceMap.put(resultMapKey, StandardPriceString);
            }

            // Rows without a batch get the empty string, so their lot key is SKU + status +
            // product ID and the empty batch joins the lot set.
            String Batch = TextUtils.valueOfNoNull(product.optString("Batch"));
            String mapKey = SKU + StockStatus + Batch + ProductID;
            // put returns the replaced value, so a repeated batch key is logged and the later
            // count wins.
            if (mSKUStatusLotPidAndCountMap.put(mapKey, Utils.obj2int(Count)) != null) {
                LogEx.e("在线获取库存", "同一个批次理论上同一个产品不能重复出现!", "mSKUStatusUPidAndCountMap", SKU, StockStatus, Batch, ProductID, Count);
            }
            Set<String> lotSet = mSKUStatusAndLotSetMap.get(skuAndStatus);
            if (lotSet == null) {
                mSKUStatusAndLotSetMap.put(skuAndStatus, (lotSet = new LinkedHashSet<>()));
            }
            lotSet.add(Batch);
        }// end for (int i = 0; i < products.length(); i++) {


        // Entities are added in the local SKU map's iteration order, not the server's, with each
        // SKU's stock statuses in row order.
        for (Map.Entry<String, ProductSKUEntity> entry : sKUEntityMap.entrySet()) {
            List<ProductSKUStockEntity> items = skuAndStockList.get(entry.getKey());
            if (items == null) {
                continue;
            }
            for (ProductSKUStockEntity item : items) {
                mSKUStatusAndSKUStockEntityMap.put(item.getSKU() + item.getStockStatus(), item);
            }
        }

        // An already created presentation has its count map cleared and refilled from the counts
        // built above.
        if (mStockOperationPresentation != null) {
            mStockOperationPresentation.getSKUStatusUPidAndCountMap().clear();
            mStockOperationPresentation.getSKUStatusUPidAndCountMap().putAll(getSKUStatusUPidAndCountMap());
        }
    }

    @NonNull
    public List<ProductSKUEntity> getProductSKUEntityList(@Nullable List<String> skuList) {
        // Null means no filter: every stocked SKU entity is returned, in a new list.
        if (skuList == null) {
            return new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
        }
        // An empty filter yields an empty list and a warning, not the full list.
        if (skuList.isEmpty()) {
            LogEx.w(TAG, "getProductSKUEntityList", "设置的可选择SKU列表为空!");
            return new ArrayList<>();
        }
        // Filtering keeps the map's order and scans skuList once per entity.
        List<ProductSKUEntity > result = new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
        for (Iterator<ProductSKUEntity>
             iterator = result.iterator(); iterator.hasNext(); ) {
            ProductSKUEntity item = iterator.next();
            if (!skuList.contains(item.getSKU())){
                iterator.remove();
            }
        }
        return result;
    }

    @NonNull
    public List<ProductSKUStockEntity> getProductSKUStockEntityList() {
        return new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
    }

    /**
     * The key is SKU + stock status, e.g. "S1" + "1". Returns null when that pair had no stock
     * rows or its SKU is unknown locally.
     */
    @Nullable
    public ProductSKUStockEntity getProductSKUStockEntity(String key) {
        return mSKUStatusAndSKUStockEntityMap.get(key);
    }

    /**
     * Both methods are empty, so nothing is written to or read from the Bundle.
     */
    @Deprecated
    public void onSaveInstanceState(Bundle onSaveInstanceState) {
    }

    @Deprecated
    public void onRestoreInstanceState(Bundle onRestoreInstanceState) {
    }
}
