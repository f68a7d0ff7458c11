/*
 * Loads and caches, per customer, the prices, stock counts and selectable SKUs that VOL orders
 * use. requestPriceOnlineWithDialog is the entry point. It stores a fresh
 * StockOperationPresentation_VOL for the customer and calls the dealer price API. Before the
 * success callback runs, it fills the maps either from the returned records or, when the API
 * reports the feature is off, from local group prices and configured DuiJiang prices. Every map
 * sits in WhenFullInitSyncThenAutoClearCacheByCustomerId, is keyed by product ID followed by a
 * converted stock status, and is created empty on first access, so changeUseCount and the stock
 * display methods only see data after a load.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.content.Context;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_VOL;

/**
 * 订单(VOL)价格的管理者
 */
public class OrderVOLPriceManager {

    /**
     * 重新把某产品售卖计划根据给出的变更数量调整是否可用
     * @param unit 要变更的商品
     * @param stockStatus 该商品的库存状态
     * @param oldUseCount 变更前使用数量
     * @param newUseCount 变更后使用数量
     * @return 是否可以修改成新的使用数量(true)或者超出售卖计划(false)
     */
    public static boolean changeUseCount(String cusId, @NonNull ProductUnit unit, String stockStatus, int oldUseCount, int newUseCount){
        // The manager is the instance that requestPriceOnlineWithDialog stores for this customer;
        // it is null when none is cached, and then only the cached online counts decide.
        StockOperationPresentation_VOL stockManager = getStockOperationPresentation(cusId);
        if(stockManager == null){
            LogEx.w(TAG, "居然出现ChangeUseCount时无法获取库存管理器实例的问题", unit.getProductName(), stockStatus, oldUseCount, newUseCount);
            //没有库存管理器时,按在线库存数量判断
            int stockCount = Utils.obj2int(getProductIDStatusAndCountMap(cusId).get(unit.getProductID()+stockStatus), -2);
            // A missing count falls back to -2 and is rejected, as is 0. The value -1, which
            // whenIsNotEnableOnline writes, allows any quantity. Any other count is compared with
            // the new total, so a stock of 5 accepts 5 but refuses 6.
            switch (stockCount){
                case -1:
                    return true;
                case -2:
                case 0:
                    return false;
                default:
                    return stockCount >= newUseCount;
            }
        }
        // The manager tracks usage across units of the same SKU, so a refusal here can happen even
        // when the online count alone would allow the quantity.
        if(stockManager.changeUseCount(unit.getSKU(), stockStatus, unit.getProductID(), oldUseCount, newUseCount)){
            return true;
        }else{
            // The online count is read only for the warning; the result is false whatever it
            // holds.
            int stockCount = Utils.obj2int(getProductIDStatusAndCountMap(cusId).get(unit.getProductID()+stockStatus), -2);
            LogEx.w(TAG, "changeUseCount库存不足", unit.getProductName(), "oldCount=", oldUseCount, "newCount=", newUseCount, "stockCountOnline=", stockCount);
        }
        return false;
    }

    /**
     * Reads with the same string that requestPriceOnlineWithDialog writes as a literal, so the two
     * must change together.
     */
    @Nullable
    private static StockOperationPresentation_VOL getStockOperationPresentation(String cusId) {
        return (StockOperationPresentation_VOL) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, CACHE_KEY_STOCK_OPERATION_PRESENTATION_VOL);
    }

    private static final String CACHE_KEY_STOCK_OPERATION_PRESENTATION_VOL = "OrderVOLPriceManagergetStockOperationPresentation";

    /**
     * Values are stock counts kept as strings, with "-1" marking unlimited stock. Because an empty
     * map is created and cached on first access, callers never get null and their writes land in
     * the shared instance.
     */
    @NonNull
    public static Map<String, String> getProductIDStatusAndCountMap(String cusId)
    {
        Map<String, String> map = (Map<String, String>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, "OrderVOLPriceManagergetProductIDStatusAndCountMap");
        if (map == null) {
            map = new HashMap<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetProductIDStatusAndCountMap", map);
        }
        return map;
    }
    /**
     * Holds the price entity for each product ID plus status key. requestPriceOnlineWithDialog
     * treats a non-empty map as proof that prices are already loaded for the customer.
     */
    @NonNull
    public static Map<String, RS10_ProductPrice_CustomerGroupEntity> getProductIDStatusAndRS10Map(String cusId)
    {
        Map<String, RS10_ProductPrice_CustomerGroupEntity> map = (Map<String, RS10_ProductPrice_CustomerGroupEntity>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, "OrderVOLPriceManagergetProductIDStatusAndRS10Map");
        if (map == null) {
            map = new HashMap<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetProductIDStatusAndRS10Map", map);
        }
        return map;
    }
    /**
     * Holds the PriceInfo for each product ID plus status key, after any DuiJiang unit-price
     * conversion has been applied.
     */
    @NonNull
    public static Map<String, PriceInfo> getProductIDStatusAndPriceInfoMap(String cusId)
    {
        Map<String, PriceInfo> map = (Map<String, PriceInfo>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, "OrderVOLPriceManagergetProductIDStatusAndPriceInfoMap");
        if (map == null) {
            map = new HashMap<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetProductIDStatusAndPriceInfoMap", map);
        }
        return map;
    }
    /**
     * Maps each selectable SKU to its local entity. Only add2CouldSelectSkuList fills it, one
     * entry per SKU.
     */
    @NonNull
    public static Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap(String cusId)
    {
        Map<String, ProductSKUEntity> map = (Map<String, ProductSKUEntity>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, "OrderVOLPriceManagergetProductSkuAndProductEntityMap");
        if (map == null) {
            map = new HashMap<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetProductSkuAndProductEntityMap", map);
        }
        return map;
    }

    /**
     * 可售商品ID列表
     **/
    @NonNull
    public static List<String> getProductIdList(String cusId) {
        // Duplicates are kept out by the contains checks before each add, not by the list itself.
        List<String> productIdList = (List<String>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(cusId, "OrderVOLPriceManagergetProductIdList");
        if (productIdList == null) {
            productIdList = new ArrayList<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetProductIdList", productIdList);
        }
        return productIdList;
    }

    private static final String TAG = "OrderVOLPriceManager";
    public static boolean isEnable(){
        // The flag is read from the main server configuration. The second argument is true only
        // when one of the two dev BuildConfig flags is set.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOrderVOLPrice",  BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Returns "-" when no counts are loaded for the customer or when the key's count is negative.
     * A missing key falls back to -1.0, and "-1" means unlimited, so both show "-". The value is
     * truncated to an int, so "12.7" shows as 12 in dark text followed by the unit in grey; zero
     * shows entirely in grey.
     */
    public static CharSequence getStockDisplayHtmlInfo(@NonNull String customerId, @NonNull String productId, String unit, @NonNull String status, boolean asHtml) {
        Map<String, String> statusAndCountMap = getProductIDStatusAndCountMap(customerId);
        if(statusAndCountMap.isEmpty()){
            return "-";
        }
        String key = productId + status;
        int count = Utils.obj2BigDecimal(statusAndCountMap.get(key), -1.0).intValue();
        if(count < 0){
            return "-";
        }
        String stockHtmlContent;
        if(count > 0){
            stockHtmlContent = String.format("<font color=\"#323232\">%s</font><font color=\"#787878\">%s</font>", NumberUtils.getInt(count), TextUtils.valueOfNoNull(unit));
        }else{
            stockHtmlContent = String.format("<font color=\"#787878\">%s</font><font color=\"#787878\">%s</font>", '0', TextUtils.valueOfNoNull(unit));
        }
        // With asHtml the markup becomes a styled Spanned; otherwise the raw markup string is
        // returned for the caller to render.
        if(asHtml){
            return Html.fromHtml(stockHtmlContent);
        }else{
            return stockHtmlContent;
        }
    }
    /**
     * Follows the same rules as getStockDisplayHtmlInfo: "-" for an empty map, a missing key or a
     * negative value, otherwise the truncated whole number as text.
     */
    public static CharSequence getStockCount(@NonNull String customerId, @NonNull String productId, @NonNull String status) {
        Map<String, String> statusAndCountMap = getProductIDStatusAndCountMap(customerId);
        if(statusAndCountMap.isEmpty()){
            return "-";
        }
        String key = productId + status;
        int count = Utils.obj2BigDecimal(statusAndCountMap.get(key), -1.0).intValue();
        if(count < 0){
            return "-";
        }
        return "" + count;
    }

    /**
     * 当前商品单位是否可以编辑价格
     * 目前主要用于校验
     */
    public static boolean isEnableProductUnitEditPrice(ProductUnitEntity currentUnitEntity) {
        // This reduces to "not a SKU, or a SKU with no bigger package". A SKU unit that has a
        // bigger package is locked, because its price is set through the bigger unit.
        return  !currentUnitEntity.isSku() || (currentUnitEntity.isSku() && !currentUnitEntity.isHaveBiggerPackage());
    }
    /**
     * 当前商品单位是否可以编辑价格
     * 目前主要用于校验
     */
    public static boolean isEnableProductUnitEditPrice(ProductUnit currentUnit) {
        // Applies the same rule as the ProductUnitEntity overload, for ProductUnit values.
        return  !currentUnit.isSku() || (currentUnit.isSku() && !currentUnit.isHaveBiggerPackage());
    }

    /**
     * Exactly one of the two callbacks runs on each path. With no dealer, or with cached prices,
     * it runs before any request is made; otherwise it runs from the request's error or success
     * handler.
     */
    public static void requestPriceOnlineWithDialog(Context uiContext, String cusId, @Nullable String groupId, String stockOperationConfig, Runnable onFailedCallback, Runnable onSuccessCallback) {
        final KeyValueEntity dealerInfo = MS320_BlockEntity.DAO.getDealerIdAndNameOfCurrentAccount();
        if (dealerInfo == null) {
            LogEx.w(TAG, "当前帐号没有绑定经销商");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1243));
            onFailedCallback.run();
            return;
        }

        // With prices already cached, the existing stock manager and counts are kept, so earlier
        // changeUseCount bookings survive. A load that produced no price entries leaves this map
        // empty, so the next call requests again.
        if (getProductIDStatusAndRS10Map(cusId).size() > 0) {
            LogEx.d(TAG, "检测到数据缓存,不再网络请求", "CusId=", cusId, "DealerID=", dealerInfo.getKey());
            onSuccessCallback.run();
            return;
        }

        // Only these three collections are reset. The count and PriceInfo maps keep earlier
        // entries, which the load then overwrites key by key.
        getProductIdList(cusId).clear();
        getProductIDStatusAndRS10Map(cusId).clear();
        getProductSkuAndProductEntityMap(cusId).clear();
        // The new manager must be cached before the response arrives, because whenIsEnableOnline
        // writes each online stock count into it.
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(cusId, "OrderVOLPriceManagergetStockOperationPresentation", new StockOperationPresentation_VOL(stockOperationConfig));

        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Rules.DealerProductPrice.QueryByDealerAndCus")
                .addRequestParams("DealerID", dealerInfo.getKey())
                .addRequestParams("CustomerID", cusId)
                .setOnError(e -> {
                    // On failure the new stock manager stays cached while the price maps stay
                    // empty, so a later call will request again.
                    LogEx.w(TAG, "接口调用失败", "CusId=", cusId, "DealerID=", dealerInfo.getKey());
                    MessageUtils.showErrorMessageBox(uiContext,
                            TextUtils.getString(R.string.h1136),
                            e.getMessage(), false);
                    onFailedCallback.run();
                })
                .setOnSuccessBeforePostExecute(response -> {
                    // With no Data nothing is loaded. The success handler then reports a failure
                    // instead.
                    if (response.Data == null) {
                        return;
                    }
                    // Both local lookups are read once per response and shared by whichever branch
                    // runs.
                    Map<String, ProductUnitEntity> productIdAndUnitMap = new ProductUnitEntity.Dao().getProductIdAndUnitMap();
                    Map<String, ProductSKUEntity> productSkuAndEntityMap = new ProductSKUEntity.Dao().getAllSkuAndEntityMap(null, null);
                    // IsEnabled decides the source: the returned records, or local group prices
                    // with every local product offered at unlimited stock.
                    if (response.Data.IsEnabled) {
                        whenIsEnableOnline(dealerInfo, cusId, productIdAndUnitMap, productSkuAndEntityMap, response.Data.getRecordList());
                    } else {
                        whenIsNotEnableOnline(dealerInfo, cusId, groupId, productIdAndUnitMap, productSkuAndEntityMap);
                    }
                })
                .setOnSuccess(response -> {
                    if (response.Data == null) {
                        onFailedCallback.run();
                        return;
                    }
                    // The toast counts the parsed Records, which can be zero even when the local
                    // branch has loaded products.
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1302), response.Data.getRecordList().size()));
                    onSuccessCallback.run();
                })
                .requestAsyncWithDialog(uiContext, ApiResponse.class);
    }


    /**
     * Adds the SKU of the priced unit once. It skips an unknown product, a SKU already listed, and
     * a SKU with no local entity, logging the first and last cases.
     */
    private static void add2CouldSelectSkuList(final String cusId, KeyValueEntity dealerInfo, ProductUnitEntity currentUnitEntity, Map<String, ProductSKUEntity> productSkuAndEntityMap, final String productId) {
        if(currentUnitEntity == null){//接口给的产品ID在本地找不到
            LogEx.w(TAG, "接口给的产品ID在本地数据库找不到信息", "CusId=", cusId, "DealerID=", dealerInfo.getKey(), dealerInfo.getValue(), productId);
            return;
        }
        final String productSKU = currentUnitEntity.getSKU();
        if(getProductSkuAndProductEntityMap(cusId).containsKey(productSKU)){
            //已经存在了,则无需再处理
            return;
        }
        ProductSKUEntity productSKUEntity = productSkuAndEntityMap.get(productSKU);
        if(productSKUEntity == null){
            LogEx.w(TAG, "接口给的产品ID在本地数据库找到的SKU居然拿不到对应的Entity", "CusId=", cusId, "DealerID=", dealerInfo.getKey(), dealerInfo.getValue(), productId, productSKU);
            return;
        }
        getProductSkuAndProductEntityMap(cusId).put(productSKU, productSKUEntity);
    }

    private static void whenIsEnableOnline(KeyValueEntity dealerInfo, String cusId
            , Map<String, ProductUnitEntity> productIdAndUnitMap, Map<String, ProductSKUEntity> productSkuAndEntityMap
            , List<PriceInfo> resultList) {
        // An empty result leaves every map untouched; the customer then keeps only the fresh stock
        // manager.
        if (resultList.isEmpty()) {
            LogEx.d(TAG, "接口调用成功,但是获取到的价格数量为0", "CusId=", cusId, "DealerID=", dealerInfo.getKey());
            return;
        }
        LogEx.i(TAG, "接口调用成功", "CusId=", cusId, "DealerID=", dealerInfo.getKey(), "size=", resultList.size());
        // The manager is not checked for null because requestPriceOnlineWithDialog caches it just
        // before the request.
        StockOperationPresentation_VOL stockOperationPresentation = getStockOperationPresentation(cusId);
        for (PriceInfo priceInfo : resultList) {
            if (!getProductIdList(cusId).contains(priceInfo.ProductID)) {
                getProductIdList(cusId).add(priceInfo.ProductID);
            }
            // The same object is stored before the DuiJiang adjustment below, so the map sees the
            // adjusted prices.
            getProductIDStatusAndPriceInfoMap(cusId).put(priceInfo.ProductID + priceInfo.getProductStatus(), priceInfo);
            if(OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(priceInfo.getProductStatus())){
                //兑奖价按换算系数折算为单价
                priceInfo.ProductPrice = priceInfo.DJPrice/priceInfo.Factor;
                priceInfo.MinPrice = priceInfo.ProductPrice;
                priceInfo.MaxPrice = priceInfo.ProductPrice;
            }
            RS10_ProductPrice_CustomerGroupEntity rs10 = new RS10_ProductPrice_CustomerGroupEntity();
            // Each price is rounded up to the configured digits, so with two digits 2.341 becomes
            // "2.35".
            rs10.setMaxPrice(NumberUtils.getPrice(priceInfo.MaxPrice));
            rs10.setMinPrice(NumberUtils.getPrice(priceInfo.MinPrice));
            rs10.setProductPrice(NumberUtils.getPrice(priceInfo.ProductPrice));
            getProductIDStatusAndRS10Map(cusId).put(priceInfo.ProductID + priceInfo.getProductStatus(), rs10);

            ProductUnitEntity currentUnitEntity = productIdAndUnitMap.get(priceInfo.ProductID);
            // An unknown product still gets price entries, but no count and no stock-manager
            // entry, so changeUseCount's fallback treats it as missing stock.
            if (currentUnitEntity == null) {
                LogEx.w(TAG, "requestOnline", "通过产品ID居然找不到对应的产品信息!", "info=", JsonUtils.toJson(priceInfo));
            } else {
                whenIsEnableOnline_refreshOtherUnitPrice(cusId, currentUnitEntity, priceInfo);
                // The count is stored exactly as the API sent it, as a string, for the display and
                // fallback methods to parse.
                getProductIDStatusAndCountMap(cusId).put(priceInfo.ProductID + priceInfo.getProductStatus(), priceInfo.Count);
                stockOperationPresentation.setStockCount(currentUnitEntity.getSKU(), priceInfo.ProductID, priceInfo.getProductStatus(), priceInfo.Count);
            }

            add2CouldSelectSkuList(cusId, dealerInfo, currentUnitEntity, productSkuAndEntityMap, priceInfo.ProductID);
        }
    }

    /**
     * For a top-level, non-SKU unit, derives the next smaller unit's price by dividing by the
     * conversion ratio; a price of 24 with a ratio of 12 gives "2.00" at two digits. Only the
     * product price is set on the derived entry. Exceptions are logged and swallowed so one
     * product cannot stop the loop in whenIsEnableOnline.
     */
    private static void whenIsEnableOnline_refreshOtherUnitPrice(String cusId, ProductUnitEntity currentUnitEntity, PriceInfo priceInfo) {
        try {
            if(currentUnitEntity.isSku()){
                return;
            }
            if(currentUnitEntity.isHaveBiggerPackage()){
                //当前JML 没有多级包装的场景
                LogEx.w(TAG, "refreshOtherUnitPrice", "当不是SKU,又有大包装时,说明是中包装,JML暂没有多级包装,所以先不支持", currentUnitEntity.getProductID(), currentUnitEntity.getProductName(), currentUnitEntity.getUnit());
                return;
            }

            // The map is keyed by package level as a string, so the smaller unit is looked up at
            // this unit's level minus one.
            Map<String, ProductUnit> unitMap = ProductUnitEntity.Dao.getPackageLevelAndUnitMap(ProductUnit.getUnitList(currentUnitEntity.getSKU()));
            int currentUnitPackageLevel = currentUnitEntity.getPackageLevelAsInt();
            ProductUnit smallUnit = unitMap.get(String.valueOf(currentUnitPackageLevel - 1));
            if(smallUnit == null){
                LogEx.w(TAG, "refreshOtherUnitPrice", currentUnitEntity.getProductName(), currentUnitPackageLevel, "理论上不是SKU就应该有对应小包装,结果居然找不到对应的小包装,已忽略后续执行");
                return;
            }


            String price = NumberUtils.getPrice(MathUtils.divide(priceInfo.ProductPrice, currentUnitEntity.getConvertRatioAsInt()));
            RS10_ProductPrice_CustomerGroupEntity entity4SmallUnit = new RS10_ProductPrice_CustomerGroupEntity();
            entity4SmallUnit.setProductPrice(NumberUtils.getPrice(price));
            // The derived entry uses the smaller unit's product ID with the same status. It
            // replaces any entry already there, and a later record for that product replaces it in
            // turn.
            getProductIDStatusAndRS10Map(cusId).put(smallUnit.getProductID() + priceInfo.getProductStatus(), entity4SmallUnit);
        } catch (Exception e) {
            LogEx.e(TAG, "refreshOtherUnitPrice", "currentUnit=", currentUnitEntity, "price=", priceInfo.ProductPrice, e);
        }
    }



    @Deprecated
    private static void whenIsNotEnableOnline(KeyValueEntity dealerInfo, String cusId, String groupId
            , Map<String, ProductUnitEntity> productIdAndUnitMap, Map<String, ProductSKUEntity> productSkuAndEntityMap) {
        // Starts from locally stored group prices for the customer's group, then makes every local
        // product selectable.
        RS10_ProductPrice_CustomerGroupEntity.Dao rs10Dao = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance());
        Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap = rs10Dao.getPricingByGropId(cusId, groupId);
        if (priceMap.size() > 0) {
            getProductIDStatusAndRS10Map(cusId).putAll(priceMap);
        }
        Map<String, DuiJiangConfig>  duiJiangInfo = DuiJiangConfig.getProductBelongKeyAndDuiJiangConfigMap();
        for (Map.Entry<String, ProductUnitEntity> productIdAndUnitEntityEntry : productIdAndUnitMap.entrySet()) {
            final String productId = productIdAndUnitEntityEntry.getKey();
            ProductUnitEntity currentUnitEntity = productIdAndUnitEntityEntry.getValue();
            if (!getProductIdList(cusId).contains(productId)) {
                getProductIdList(cusId).add(productId);
            }

            add2CouldSelectSkuList(cusId, dealerInfo, currentUnitEntity, productSkuAndEntityMap, productId);

            // "-1" marks the stock as unlimited: changeUseCount's fallback allows any quantity,
            // and the display methods show "-".
            getProductIDStatusAndCountMap(cusId).put(productId+"01", "-1");

            // DuiJiang prices are matched through the product's belong key, using the global map
            // built by DuiJiangConfig.
            DuiJiangConfig djConfig = duiJiangInfo.get(currentUnitEntity.getProductBelongKey());
            if(djConfig != null){
                // The "04" entries get unlimited stock and a fixed price, derived the same way as
                // in whenIsEnableOnline.
                getProductIDStatusAndCountMap(cusId).put(productId+"04", "-1");

                PriceInfo priceInfo = new PriceInfo();
                priceInfo.DJPrice = djConfig.Price;
                priceInfo.Factor = djConfig.Count;
                //兑奖价按换算系数折算为单价
                priceInfo.ProductPrice = priceInfo.DJPrice/priceInfo.Factor;
                priceInfo.MinPrice = priceInfo.ProductPrice;
                priceInfo.MaxPrice = priceInfo.ProductPrice;
                getProductIDStatusAndPriceInfoMap(cusId).put(productId+"04", priceInfo);

                RS10_ProductPrice_CustomerGroupEntity rs10 = new RS10_ProductPrice_CustomerGroupEntity();
                rs10.setMaxPrice(NumberUtils.getPrice(priceInfo.MaxPrice));
                rs10.setMinPrice(NumberUtils.getPrice(priceInfo.MinPrice));
                rs10.setProductPrice(NumberUtils.getPrice(priceInfo.ProductPrice));
                getProductIDStatusAndRS10Map(cusId).put(productId + "04", rs10);
            }
        }
        LogEx.d(TAG, "接口反馈该经销商门店没有相关配置,由APP自己构建所有产品供其选择", "CusId=", cusId, "DealerID=", dealerInfo.getKey(), dealerInfo.getValue()
                , "priceMap.size=", priceMap.size()
                , "productIdAndUnitMap.size=", productIdAndUnitMap.size()
                , "DuiJiangMap.size=", duiJiangInfo.size());
    }

    public static class NumberUtils {
        /**
         * Formats a value as a whole number, with 0 passed to obj2int as the fallback.
         */
        public static final String getInt(Object price) {
            return String.valueOf(Utils.obj2int(price, 0));
        }
        public static final String getPrice(Object price) {
            // The number of decimal places comes from the lessee configuration, so the same price
            // can format differently per lessee.
            return getRoundPoint(price, CM01_LesseeCM.getPriceDigit());
        }
        public static final String getRoundPoint(Object price, int point) {
            // ROUND_UP rounds away from zero, so at two places 2.341 becomes 2.35 and -2.341
            // becomes -2.35. toPlainString avoids exponent notation such as 1E+3.
            return Utils.obj2BigDecimal(price, 0.0).setScale(point, BigDecimal.ROUND_UP).toPlainString();
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }

    public static class ApiResponseData {
        /**
         * A JSON array of price records sent as a string, which getRecordList parses on first use.
         */
        public String Records;
        public boolean IsEnabled;

        @NonNull
        public List<PriceInfo> getRecordList() {
            // Parses once and caches the result. A blank string, a null parse result or a parse
            // error each cache an empty list, so the method never returns null and never retries
            // the parse.
            if (mRecordList != null) {
                return mRecordList;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(Records)) {
                return mRecordList = new ArrayList<>();
            }
            try {
                mRecordList = JsonUtils.fromJson(Records, new TypeToken<ArrayList<PriceInfo>>() {
                }.getType());
                if (mRecordList == null) {
                    mRecordList = new ArrayList<>();
                }
                return mRecordList;
            } catch (Exception e) {
                LogEx.e(TAG, "Records=", Records, e);
                return mRecordList = new ArrayList<>();
            }
        }

        /**
         * transient keeps Gson from reading or writing this cache when the response is
         * deserialized.
         */
        private transient List<PriceInfo> mRecordList;
    }

    /**
     * One price record from the API, filled by field name. Prices are doubles so the DuiJiang
     * unit-price division keeps its fraction.
     */
    public static class PriceInfo {
        public String ProductID;
        public double DJPrice;
        public int Factor;
        public String Count;

        public double ProductPrice;
        public double MinPrice;
        public double MaxPrice;

        private String ProductStatus;
        /**
         * Every map key uses this converted status, never the raw field, so lookups must build
         * their keys the same way.
         */
        public String getProductStatus() {
            return OrderVOLStockStatusHelper.convertStockStatus(ProductStatus);
        }
    }

    /**
     * One entry of the OrderVolDuiJiangConfig lessee setting. Name is matched against category
     * names, and Count is the divisor for the unit price.
     */
    public static class DuiJiangConfig {
        public double Price;
        public int Count;
        public String Name;

        @Override
        public String toString() {
            return "DuiJiangConfig{" +
                    "Price=" + Price +
                    ", Count=" + Count +
                    ", Name='" + Name + '\'' +
                    '}';
        }

        @NonNull
        public static Map<String, DuiJiangConfig> getProductBelongKeyAndDuiJiangConfigMap(){
            final String key = "getProductBelongKeyAndDuiJiangConfigMap";
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return (Map<String, DuiJiangConfig>) WhenFullInitSyncThenAutoClearCache.get(key);
            }
            Map<String, DuiJiangConfig> duiJiangNameAndDuiJiangConfigMap = new HashMap<>();
            List<DuiJiangConfig> duiJiangConfigList = getDuiJiangConfigList();
            for (DuiJiangConfig djConfig:duiJiangConfigList) {
                duiJiangNameAndDuiJiangConfigMap.put(djConfig.Name, djConfig);
            }

            Map<String, DuiJiangConfig> duiJiangInfo = new HashMap<>();
            ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
            Map<String, String> keyAndNameMap = dao.getKeyAndNameMap4FenLei();
            for (Map.Entry<String, String> productKeyAndName: keyAndNameMap.entrySet()) {
                String productKey = productKeyAndName.getKey();
                String productName = productKeyAndName.getValue();

                DuiJiangConfig djConfig = duiJiangNameAndDuiJiangConfigMap.get(productName);
                if(djConfig != null){
                    duiJiangInfo.put(productKey, djConfig);
                    duiJiangNameAndDuiJiangConfigMap.remove(productName);
                }
            }
            if(duiJiangNameAndDuiJiangConfigMap.size() > 0){
                LogEx.w(TAG, "CM01.OrderVolDuiJiangConfig里配置的品项名称无法完全找到对应的KEY",  duiJiangNameAndDuiJiangConfigMap, duiJiangInfo);
            }
            return WhenFullInitSyncThenAutoClearCache.put(key, duiJiangInfo);
        }

        @NonNull
        private static List<DuiJiangConfig> getDuiJiangConfigList() {
            // An empty list is passed as the fallback value, so callers always get a list to
            // iterate.
            return JsonUtils.fromJson(CM01_LesseeCM.getValueOnlyFromMainServer("OrderVolDuiJiangConfig")
                    , new TypeToken<ArrayList<DuiJiangConfig>>() {}.getType()
                    , new ArrayList<DuiJiangConfig>());
        }
    }
}
