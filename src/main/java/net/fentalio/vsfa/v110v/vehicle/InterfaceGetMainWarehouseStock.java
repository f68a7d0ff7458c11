/*
 * Fetches stock of the main warehouse for a set of product IDs and keeps the result in shared
 * in-memory maps that pages query for counts, SKU lists and HTML stock labels. The data comes
 * either from the "VehicleCall.VSFAData.GetWarehouseStock" action, sent async or blocking, or,
 * when WebApi4GetDealerStock is enabled for the stock source, from that API. The success callback
 * built in getExecutor parses the Stocks JSON array into a count map keyed by product ID plus
 * stock status and an ordered entity map keyed by SKU plus status. Pages register WeakRunnable
 * receivers; these run after an async success, after a dealer-stock load, or after clearing. The
 * main domain and the slave domain each use their own instance, which differ in warehouse ID,
 * request domain and product tables.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.text.Html;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;

import org.json.JSONArray;
import org.json.JSONObject;

//查询主仓库存接口
public class InterfaceGetMainWarehouseStock {

    private static final String TAG = "InterfaceGetMainWarehouseStock";
    private static volatile InterfaceGetMainWarehouseStock sSingleInstance;
    /**
     * Creates the main-domain instance lazily on first call; its mIsSlaveDomain stays false.
     */
    public static InterfaceGetMainWarehouseStock getInstance(){
        if(sSingleInstance==null){
            sSingleInstance=new InterfaceGetMainWarehouseStock();
        }
        return sSingleInstance;
    }

    /**
     * 从域(副库)主仓的库存另用一个实例:请求发往从域,商品与单位取从域的产品表
     */
    private static volatile InterfaceGetMainWarehouseStock sSingleInstanceOfSlaveDomain;
    /**
     * False gives the main-domain instance. True lazily creates a second instance flagged as slave
     * domain, so the two never share maps or receivers.
     */
    public static InterfaceGetMainWarehouseStock getInstance(boolean isSlaveDomain){
        if(!isSlaveDomain)
            return getInstance();
        if(sSingleInstanceOfSlaveDomain==null){
            sSingleInstanceOfSlaveDomain=new InterfaceGetMainWarehouseStock();
            // The flag is set right after construction, before any request. getExecutor,
            // getMainWarehouseID and the Dao lookups read it.
            sSingleInstanceOfSlaveDomain.mIsSlaveDomain = true;
        }
        return sSingleInstanceOfSlaveDomain;
    }
    private boolean mIsSlaveDomain;

    /** 主域或从域的主仓ID */
    private String getMainWarehouseID() {
        // The slave domain reads the TID of the default, enabled, non-deleted warehouse through
        // the SQL adapted by MasterSlaveServerModeManager.getSql(true, ...). The main domain takes
        // the ID from MS10_WareHouseEntity.Dao.
        return mIsSlaveDomain
                ? TextUtils.valueOfNoNull(DBHelper.getString(net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(true, "SELECT TID FROM MS10_Warehouse WHERE IsDelete = 0 AND IsEnabled = 1 AND IsDefault = 1")))
                : MS10_WareHouseEntity.Dao.getMainWarehouseID();
    }

    /** 上次库存应答里本地产品表找不到的SKU(每次应答重新记录),供页面提示并阻断 */
    private final Set<String> mLastMissingSkuList = new java.util.LinkedHashSet<>();
    /**
     * Returns a copy, because the set is cleared and refilled by each parse of a non-empty
     * response.
     */
    @NonNull
    public List<String> getLastMissingSkuList() {
        return new ArrayList<>(mLastMissingSkuList);
    }

    /**
     * Entries are removed only inside notifyReceivers, once their reference is gone.
     */
    private final List<WeakRunnable<?>> mReceiverList = new ArrayList<>();
    /**
     * Keys are product ID concatenated with the stock status; values are the raw Count string.
     * Each response adds or overwrites entries, and only clearDealerStockPresentation and the
     * dealer-stock path empty the map, so results of separate requests build up.
     */
    private final Map<String, String> mProductIdStockStatusAndCountMap = new HashMap<>();
    /**
     * Holds the product IDs of requests in flight. The finish of any single request clears it
     * entirely.
     */
    private final Set<String> mLastRequestingProductIdList = new HashSet<>();
    /**
     * Insertion order is kept, so the lists handed to pages follow the order in which entities
     * were copied in.
     */
    private final Map<String, ProductSKUStockEntity> mSKUStatusAndSKUStockEntityMap = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    @NonNull
    public Map<String, String> getProductIdStockStatusAndCountMap() {
        return mProductIdStockStatusAndCountMap;
    }

    private InterfaceGetMainWarehouseStock(){
    }

    @MainThread
    public void execute(@Nullable Set<String> productIds,String vfaDealerID,String stockSource) {
        // With the dealer-stock API enabled, productIds is ignored and the whole dealer stock is
        // loaded instead.
        if(WebApi4GetDealerStock.isEnable(stockSource)) {
            requestWebApi4GetDealerStockCacheFirstThenOnline(vfaDealerID,stockSource);
            return;
        }
        execute(productIds);
    }

    @MainThread
    public void execute(@Nullable Set<String> productIds) {
        // For this build flag without dual-server mode, it returns without a request and without
        // notifying receivers.
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao&&!VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) return;
        if(productIds==null||productIds.isEmpty()){
            LogEx.w(TAG,"execute","请求的产品ID列表为空,已忽略请求");
            return;
        }
        // IDs are marked as requesting before the call, so getStockDisplayHtmlInfo shows the
        // loading text until the request ends.
        mLastRequestingProductIdList.addAll(productIds);
        getExecutor(productIds).setOnError(requestError->{
            ToastEx.makeTextAndShowShort("主仓库存获取异常"+requestError.getMessage());
            LogEx.w(TAG,"主仓库存获取异常",requestError);
        }).setOnSuccess(object -> {
                    // Receivers run only on success.
                    notifyReceivers();
        }).requestAsync(InterfaceResponse.class);
    }

    /**
     * Blocking variant for worker threads. After request returns it hands back the shared live
     * map, which may hold entries from earlier requests too. Its early returns give a fresh empty
     * map instead, and exceptions from request reach the caller.
     */
    @NonNull
    @WorkerThread
    public Map<String, String> executeSync(@Nullable Set<String> productIds) throws Exception {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao&&
                !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            return new HashMap<>();
        }
        if(productIds==null||productIds.isEmpty()){
            LogEx.w(TAG,"executeSync","请求的产品ID列表为空,已忽略请求,直接返回空数据.");
            return new HashMap<>();
        }
        getExecutor(productIds) .request(InterfaceResponse.class);
        return getProductIdStockStatusAndCountMap();
    }

    /**
     * Strips the status part from each count-map key and removes duplicates, so one product with
     * two statuses yields one ID. The order is not kept because a HashSet is used.
     */
    public List<String> getCouldSelectPIdList() {
        Set<String> set=new HashSet<>();
        for (String key: getProductIdStockStatusAndCountMap().keySet()) {
            set.add(ProductSKUStockEntity.getSkuFromSkuStatus(key));
        }
        return new ArrayList<>(set);
    }

    /**
     * Looks up productId+stockStatus, and -1 is the default passed to Utils.obj2int, for example
     * when the pair is not in the map. getTotalCount4Display skips such values because it shows
     * only positive counts.
     */
    public int getCount(String productId,String stockStatus){
        final int defaultValue=-1;
        return Utils.obj2int(getProductIdStockStatusAndCountMap().get(productId + stockStatus),defaultValue);
    }

    /**
     * Builds the request without sending it. The warehouse ID is read now, at build time.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<InterfaceResponse> getExecutor(final Set<String> productIds){
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<InterfaceResponse>()
                .setActionName("VehicleCall.VSFAData.GetWarehouseStock")
                .addRequestParams("listProductID", JsonUtils.toJson(productIds))
                .setIsSlaveDomain(mIsSlaveDomain)
                .addRequestParams("WarehouseID", getMainWarehouseID())
                .setOnError(requestError->{
                    // Clears every in-flight ID, not only those of this request.
                    mLastRequestingProductIdList.clear();
                    })
                .setOnSuccessBeforePostExecute(interfaceResponse->{
                    // Cleared before any check, so the early returns below still end the loading
                    // state.
                    mLastRequestingProductIdList.clear();
                    // An error flag, a null Data or blank Stocks shows a toast and leaves all maps
                    // unchanged.
                    if(interfaceResponse.isResultHadError() ||
                            interfaceResponse.Data==null || TextUtils.isEmptyOrOnlyWhiteSpace(interfaceResponse.Data.Stocks)){
                        LogEx.w(TAG,"主仓库存获取失败","object.isResultHadError()=",interfaceResponse.isResultHadError(),
                        "Data=",interfaceResponse.Data,"Stocks=",interfaceResponse.Data==null?null:
                                interfaceResponse.Data.Stocks);
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1052));
                        return;
                    }
                    JSONArray jsonArray=new JSONArray(interfaceResponse.Data.Stocks);
                    // An empty array is only logged: there is no toast, and the maps and missing
                    // list are unchanged.
                    if(jsonArray.length()==0) {
                        LogEx.w(TAG, "主仓库存获取到空数据",
                                "object.isResultHadError()=",interfaceResponse.isResultHadError(),
                                "Data=",interfaceResponse.Data,
                                "Stocks=",interfaceResponse.Data==null?null:interfaceResponse.Data.Stocks,
                                "WarehouseID=",getMainWarehouseID(),
                                "productIds=",JsonUtils.toJson(productIds));
                        return;
                    }
                    LogEx.d(TAG,"主仓库存获取正常","productIds=",productIds==null?-1:productIds.size()
                            ,"接口返回数量=",jsonArray.length());
                    // Loads this domain's whole SKU table once per response for the lookups below.
                    Map<String, ProductSKUEntity> allSkuEntity = new ProductSKUEntity.Dao(mIsSlaveDomain).getAllSkuAndEntityMapWithNoLimit();
                    // Reset here, so the list reflects only the latest non-empty response.
                    mLastMissingSkuList.clear();
                    Map<String, ProductSKUStockEntity> skuEntityMap=new HashMap<>();
                    Map<String, List<ProductSKUStockEntity>> skuEntityListMap=new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemJsonObject = jsonArray.optJSONObject(i);
                        String sku = itemJsonObject.getString("SKU");
                        String productId = itemJsonObject.getString("ProductID");
                        String stockStatus = itemJsonObject.getString("StockSatus");
                        String key = sku + stockStatus;
                        // Only the first row for a SKU+status pair builds an entity. The count is
                        // still written for every row, so a later duplicate row overwrites the
                        // earlier count.
                        if(!skuEntityMap.containsKey(key)) {
                            ProductSKUEntity productSKUEntity = allSkuEntity.get(sku);
                            // An unknown SKU is recorded and the whole row is skipped, including
                            // its count.
                            if (productSKUEntity == null) {
                                mLastMissingSkuList.add(sku);
                                LogEx.w(TAG, "说明仓库或者车存里的SKU在本地产品表居然找不到,理论上不存在才对.","SKU=", sku, "productID=", productId, "StockStatus=", stockStatus,itemJsonObject);
                                continue;
                            }
                            ProductSKUStockEntity entity = new ProductSKUStockEntity(productSKUEntity, stockStatus);
                            skuEntityMap.put(key,entity);
                           List<ProductSKUStockEntity> list= skuEntityListMap.get(sku);
                            if(list==null){
                                list=new ArrayList<>();
                                skuEntityListMap.put(sku,list);
                            }
                            list.add(entity);
                        }
                        // Counts are keyed by ProductID+status, while entities are keyed by
                        // SKU+status.
                        mProductIdStockStatusAndCountMap.put(productId + stockStatus, itemJsonObject.optString("Count"));
                    }
                    // Walks allSkuEntity, so the shared map's insertion order follows that map's
                    // iteration and not the response order. Matching keys are overwritten and all
                    // other keys are kept.
                    for (Map.Entry<String, ProductSKUEntity> entry : allSkuEntity.entrySet()) {
                        List<ProductSKUStockEntity> skuStockEntityList=skuEntityListMap.get(entry.getKey());
                        if(skuStockEntityList!=null&&!skuStockEntityList.isEmpty()) {
                            for (ProductSKUStockEntity entity:skuStockEntityList) {
                                mSKUStatusAndSKUStockEntityMap.put(entity.getSKU()+entity.getStockStatus(), entity);
                            }
                        }
                    }
                });
    }

    /**
     * Null returns all entities, and an empty list returns an empty result with a warning.
     * Otherwise entities whose SKU is not in the list are removed; ProductSKUStockEntity values
     * serve as ProductSKUEntity.
     */
    public List<ProductSKUEntity> getProductSKUEntityList(@Nullable List<String> sKUList) {
        if(sKUList==null){
            return new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
        }
        if(sKUList.isEmpty()){
            LogEx.w(TAG,"getProductSKUEntityList","设置的可选择SKU列表为空!");
            return new ArrayList<>();
        }
        List<ProductSKUEntity> allProductSKUStockEntityList = new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
         for (Iterator<ProductSKUEntity> iterator = allProductSKUStockEntityList.iterator(); iterator.hasNext(); ) {
            ProductSKUEntity productSKUEntity = iterator.next();
            if (!sKUList.contains(productSKUEntity.getSKU())) {//过滤掉不在可选择SKU列表里的
                iterator.remove();
            }
        }
        return allProductSKUStockEntityList;
    }
    /**
     * The key expected here is SKU plus stock status, the same format the entity map uses.
     */
    @Nullable
    public ProductSKUStockEntity getProductSKUStockEntity(String pid){
        return mSKUStatusAndSKUStockEntityMap.get(pid);
    }

    @NonNull
    public List<ProductSKUStockEntity> getProductSKUStockEntityList() {
        return new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
    }

    /**
     * Gives distinct SKUs in the entity map's insertion order, with duplicates from several
     * statuses dropped.
     */
    @NonNull
    public List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        for (Map.Entry<String, ProductSKUStockEntity> entry : mSKUStatusAndSKUStockEntityMap.entrySet()) {
            if(!skuList.contains(entry.getValue().getSKU())){
                skuList.add(entry.getValue().getSKU());
            }
        }
        return skuList;
    }

    /**
     * True while some request that included this ID is still in flight.
     */
    public boolean isRequesting(String proudctId){
        return mLastRequestingProductIdList.contains(proudctId);
    }

    /**
     * An empty count map gives "-" even while a request is running. Otherwise a running request
     * shows the loading text, a count of zero or less shows a grey 0, and a positive count shows
     * dark digits. isFromHtml false returns the raw markup string.
     */
    public CharSequence getStockDisplayHtmlInfo(String userOrderDetailProductID,
                                                String unit,
                                                String stockStatus,
                                                boolean isFromHtml) {
        if(mProductIdStockStatusAndCountMap.isEmpty()){
            return "-";
        }

        // The count is parsed as a BigDecimal with -1 as default and truncated by intValue, so
        // "12.7" shows as 12.
        int stockCount = Utils.obj2BigDecimal(mProductIdStockStatusAndCountMap.get(userOrderDetailProductID+stockStatus),-1.0).intValue();
        String stockDisplayHtmlInfo;
        if(isRequesting(userOrderDetailProductID)){
            stockDisplayHtmlInfo = String.format("<font color=\"#787878\">%s</font><font color=\"#787878\">%s</font>",
                    "获取中",
                    TextUtils.valueOfNoNull(unit));
        }else if(stockCount <=0){
            stockDisplayHtmlInfo = String.format("<font color=\"#787878\">%s</font><font color=\"#787878\">%s</font>",
                    '0',
                    TextUtils.valueOfNoNull(unit));
        }else{
            stockDisplayHtmlInfo = String.format("<font color=\"#323232\">%s</font><font color=\"#787878\">%s</font>",
                    NumberUtils.getInt(stockCount),
                    TextUtils.valueOfNoNull(unit));
        }
        if(isFromHtml) {
            return Html.fromHtml(stockDisplayHtmlInfo);
        }
        return stockDisplayHtmlInfo;
    }

    /**
     * For each unit of the product it looks up the count by the unit's product ID plus status.
     * Positive counts are appended as a dark number and a grey unit, separated by the lessee's
     * unit space characters. With counts 2 and 0 only the first unit appears; with none at all the
     * text is "无".
     */
    public CharSequence getTotalCount4Display(@NonNull String productID,@NonNull String stockStatus,@Nullable CharSequence prefix) {
        StringBuilder builder = new StringBuilder();
        List<ProductUnitEntity> unitList = (mIsSlaveDomain ? new ProductUnitEntity.Dao(true) : ProductUnitEntity.Dao.getDao()).getUnitList(productID);
        for (int i = 0; i < unitList.size(); i++) {
            ProductUnitEntity unit = unitList.get(i);
            int stockCount =  getCount(unit.getProductID(), stockStatus);
            if(stockCount>0) {
                if (builder.length() > 0) {
                    builder.append(CM01_LesseeCM.getUnitSpaceChars());
                }
                builder.append("<font color=\"#323232\">")
                        .append(stockCount)
                        .append("</font>");
                builder.append("<font color=\"#787878\">")
                        .append(unit.getUnit())
                        .append("</font>");
            }
        }
        if(builder.length()==0){
            builder.append("无");
        }
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(prefix)){
            // Each insert goes to index 0, so after the three inserts the order is open tag,
            // prefix, close tag.
            builder.insert(0,"</font>");
            builder.insert(0,prefix);
            builder.insert(0,"<font color=\"#787878\">");
        }
        return Html.fromHtml(builder.toString());
    }

    /**
     * True when no entity is keyed by productID plus any StockStatusEnum key, and also when the
     * map is empty. The lookup uses the entity key format, SKU plus status.
     */
    public boolean isDoNotHadTheProduct(String productID) {
        boolean isDoNotHadTheProduct = true;
        if (mSKUStatusAndSKUStockEntityMap.size() > 0) {
            for (String key : StockStatusEnum.getKeys()) {
                if (mSKUStatusAndSKUStockEntityMap.containsKey(productID + key)) {
                    isDoNotHadTheProduct = false;
                    break;
                }
            }
        }

        return isDoNotHadTheProduct;
    }

    /** 清空经销商库存的显示内容:丢掉已取到的库存与商品,再通知已注册的页面刷新 */
    public void clearDealerStockPresentation() {
        // Clears only the two stock maps; the missing-SKU list and the in-flight set stay as they
        // are.
        mSKUStatusAndSKUStockEntityMap.clear();
        mProductIdStockStatusAndCountMap.clear();
        notifyReceivers();
    }

    /** 通知已注册的页面刷新:引用还在的接收者执行,引用已失的同一遍里移除 */
    private void notifyReceivers() {
        // Removing through the iterator drops dead receivers in the same pass without a
        // ConcurrentModificationException.
        for (Iterator<WeakRunnable<?>> iterator = mReceiverList.iterator(); iterator.hasNext(); ) {
            WeakRunnable<?> receiver = iterator.next();
            if (receiver.isHadReference()) {
                receiver.run();
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * There is no duplicate check, so a receiver added twice runs twice per notification.
     */
    public void registerReceiver(WeakRunnable<?> receiver){
        mReceiverList.add(receiver);
    }
    /**
     * Data carries Stocks as a JSON array string, which getExecutor parses.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String Stocks;
        }
    }
    /**
     * Both maps are cleared at once, so pages read empty data until the callback fills them again.
     */
    public void requestWebApi4GetDealerStockCacheFirstThenOnline(String vfaDealerID, String stockSource) {
        mSKUStatusAndSKUStockEntityMap.clear();
        mProductIdStockStatusAndCountMap.clear();
        WebApi4GetDealerStock.requestCacheFirstThenOnline(vfaDealerID, stockSource, ()->{
            Map<String, String> pidStatusAndCountMap = WebApi4GetDealerStock.getPidStatusAndCountMap(vfaDealerID, stockSource);
            if(pidStatusAndCountMap!=null&&pidStatusAndCountMap.size()>0) {
                mProductIdStockStatusAndCountMap.putAll(pidStatusAndCountMap);
            }
            // Each entry combines SKU and status in one string, split below with the
            // ProductSKUStockEntity helpers.
            Set<String> skuList = WebApi4GetDealerStock.getSkuStatusList(vfaDealerID, stockSource);
            if(skuList!=null&&skuList.size()>0) {
                Map<String, ProductSKUEntity> allSkuEntity = new ProductSKUEntity.Dao(mIsSlaveDomain).getAllSkuAndEntityMapWithNoLimit();
                mLastMissingSkuList.clear();
                for (String sku : skuList) {
                    String pid = ProductSKUStockEntity.getSkuFromSkuStatus(sku);
                    String status = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku);
                    ProductSKUEntity productSKUEntity = allSkuEntity.get(pid);
                    if (productSKUEntity == null) {
                        // Records only the SKU part, the same as the JSON path does.
                        mLastMissingSkuList.add(pid);
                        LogEx.w(TAG, "SKU在本地产品表居然找不到,理论上不存在才对.","SKU=", pid, "StockStatus=", status);
                        continue;
                    }
                    // Keyed by the combined string itself, the same format getExecutor builds from
                    // sku+stockStatus.
                    mSKUStatusAndSKUStockEntityMap.put(sku,
                            new ProductSKUStockEntity(productSKUEntity, status));
                }
            }
            // Receivers are notified even when the maps stayed empty.
            notifyReceivers();
        });
    }
}
