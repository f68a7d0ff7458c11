/*
 * Loads one vehicle order bill from the server and reshapes its lines for display and editing
 * screens. initModelAsync reads the bill tid and list-item JSON from the intent extras and
 * requests the order note, detail lines and promotion-use records, using the returned entity
 * directly. From that result it derives the date, remark, a tree grouped by SKU and stock status,
 * promotion lists when H5 promotions are enabled, and a quantity and amount summary text. Detail
 * lines with a non-blank SalesPromotionID count as promotion lines. The tree, the key list and the
 * editor map skip them, while the promotion branch collects only them.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;

public class VehicleOrderV5DetailModel implements IBaseModel {
    /**
     * Resource ids serve as unique tag keys on tree nodes. This one stores the node's stock status
     * string, and TAG_KEY_STR_ALL_COUNT stores a StringBuilder of the counts.
     */
    public static final int TAG_KEY_STOCK_STATUS = R.id.spinnerStock;
    public static final int TAG_KEY_STR_ALL_COUNT = R.id.TAG_KEY_ALL_COUNT;

    private String mBillTid;
    private String mCustomerID;
    private String mOrderDate;
    private String mRemark;
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    private List<NLevelRecyclerTreeView.NLevelTreeNode> mDetailTreeNodeList;
    private final List<PromotionH5Product> mPromotionProductList = new ArrayList<>();
    private final List<PromotionH5DiscountInfo> mPromotionDiscountInfoList = new ArrayList<>();
    private VehicleOrderV5ListModel.Bill mBill;
    private ApiResponseData mApiResponseData;
    /**
     * Raw detail lines from the last successful load, which stay null until initModelAsync fills
     * them. getSelectedProductSkuAndStatusList and getSelectedSkuAndStockStatusModelListMap read
     * this list rather than a parameter.
     */
    private List<OrderDetail> ProductDetails;
    private CharSequence mTotalProductUnitCountDisplayText;

    /**
     * Posts the tids joined by commas and the status to the AuditPass action, showing a dialog
     * while it runs. Any exception thrown while logging, building or starting the request is
     * logged and handed to onErrorListener when one is given, so callers handle both failure kinds
     * in one place.
     */
    public static void auditOnline(BaseActivity activityContext,
                                   List<String> tidList,
                                   String status,
                                   AsyncGetInterface4.OnRequestErrorListener onErrorListener,
                                   AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity> onSuccessListener) {
        try {
            LogEx.i("DMS.api.OrderNote.AuditPass", "tid=", JsonUtils.toJson(tidList), status);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>().setActionName("DMS.api.OrderNote.AuditPass")
                    .addRequestParams("tids", android.text.TextUtils.join(",", tidList))
                    .addRequestParams("Status", status)
                    .setOnError(onErrorListener)
                    .setOnSuccess(onSuccessListener)
                    .requestAsyncWithDialog(activityContext, AsyncEmptyEntity.class);
        }catch (Exception e){
            LogEx.w("DMS.api.OrderNote.AuditPass", e);
            if (onErrorListener != null) {
                onErrorListener.onRequestError(e);
            }
        }
    }

    public ApiResponseData getApiResponseData() {
        return mApiResponseData;
    }

    public VehicleOrderV5ListModel.Bill getBill() {
        return mBill;
    }

    public String getBillTid() {
        return mBillTid;
    }

    public String getCustomerID() {
        return mCustomerID;
    }

    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList() {
        return mDetailTreeNodeList;
    }

    /**
     * 按SKu 和状态分组
     */
    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList(List<OrderDetail> ProductList) {
        // A null or empty list gives a fresh empty list, never null.
        if (ProductList == null || ProductList.isEmpty()) {
            return new ArrayList<>();
        } else {
            // LinkedHashMap keeps keys in first-seen order, so nodes appear in the same order as
            // the detail lines.
            LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> skuNodeTreeMap = new LinkedHashMap<>();
            for (OrderDetail product : ProductList) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.SalesPromotionID)) {continue;}
                // The key is SKU and stock status concatenated with no separator. For example, SKU
                // "A1" with status "N" gives "A1N". It doubles as the node id and matches the
                // strings from getSelectedProductSkuAndStatusList.
                String key = product.SKU + product.StockStatus;
                NLevelRecyclerTreeView.NLevelTreeNode node = skuNodeTreeMap.get(key);
                if (node == null) {
                    node = new NLevelRecyclerTreeView.NLevelTreeNode();
                    // Every group node starts expanded.
                    node.setIsExpanded(true);
                    node.setID(key);
                    node.putTag(TAG_KEY_STOCK_STATUS, product.StockStatus);
                    node.setName(product.ProductName);
                    skuNodeTreeMap.put(key, node);
                }
                // Each line appends its count and unit with no separator. Two lines under one key,
                // 2 box and 5 bottle, give "2box5bottle".
                StringBuilder strAllCount = (StringBuilder) node.getTag(TAG_KEY_STR_ALL_COUNT);
                if (strAllCount == null) {
                    strAllCount = new StringBuilder();
                    node.putTag(TAG_KEY_STR_ALL_COUNT, strAllCount);
                }
                strAllCount.append(NumberUtils.getInt(product.InSum)).append(product.ProductUnit);
            }
            // Copies the node values in insertion order into a new list that callers may change.
            return new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>(skuNodeTreeMap.values());
        }
    }

    public String getOrderDate() {
        return mOrderDate;
    }

    /**
     * The DAO is created lazily on first use and then reused for every later product lookup.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    public List<PromotionH5DiscountInfo> getPromotionDiscountInfoList() {
        return mPromotionDiscountInfoList;
    }

    public List<PromotionH5Product> getPromotionProductList() {
        return mPromotionProductList;
    }

    public String getRemark() {
        return mRemark;
    }

    @NonNull
    public ArrayList<String> getSelectedProductSkuAndStatusList() {
        // Builds the same SKU-plus-status keys as the tree node ids, with duplicates removed in
        // first-seen order. Promotion lines are skipped, and the result is empty until details are
        // loaded.
        if(ProductDetails==null || ProductDetails.isEmpty()){
            return new ArrayList<>();
        }else {
            Set<String> skuSet = new LinkedHashSet<>();
            for (OrderDetail product : ProductDetails) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.SalesPromotionID)) {continue;}
                skuSet.add(product.SKU +product.StockStatus);

            }
            return new ArrayList<String>(skuSet);
        }
    }

    /**
     * 构造SKU与库存状态模型列表的Map
     */
    public HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap(Map<String, RS10_ProductPrice_CustomerGroupEntity> productPrice_CustomerGroupMap) {
        // Builds a map from SKU to a list of per-stock-status models. Each model holds use types
        // keyed by UseTypeKey, and each use type records count, price and suggested price per
        // ProductID. It needs initModelAsync to have set the bill and details.
        if(ProductDetails==null || ProductDetails.isEmpty()){
            return new HashMap<>();
        }else {
            HashMap<String, ArrayList<SellEditorSkuStatusModel>> countMap = new HashMap<>();
            for (OrderDetail product : ProductDetails) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.SalesPromotionID)) {continue;}
                //商品库中找不到该商品时跳过，避免闪退
                ProductUnitEntity productUnitEntity = getProductUnitEntityDao().getProductEntityByProductId(product.ProductID);
                // Lines whose product is missing from the local product table are logged and
                // skipped, so the editor map omits them.
                if (productUnitEntity==null) {
                    LogEx.w("getSelectedSkuAndStockStatusModelListMap", "找不到产品count=", product.InSum, "pid=", product.ProductID);
                    continue;
                }
                // The outer key is the SKU alone, so all stock statuses of one SKU share a single
                // list.
                ArrayList<SellEditorSkuStatusModel> skuModelList = countMap.get(product.SKU);
                if (skuModelList == null) {
                    skuModelList = new ArrayList<>();
                    countMap.put(product.SKU, skuModelList);
                }

                SellEditorSkuStatusModel skuModel = null;
                //获取指定库存状态下的SKU
                for (SellEditorSkuStatusModel item : skuModelList) {
                    // A status model is identified by the stock status of its first use type.
                    // Every use type added below takes product.StockStatus, which keeps all use
                    // types in one model on the same status.
                    if (!item.getUseTypeList().isEmpty()
                            && product.StockStatus.equals(item.getUseTypeList().get(0).getStockStatusKey())) {
                        skuModel = item;
                        break;
                    }
                }

                // A new model starts empty. The use type added below gives it its status, so the
                // next line with that SKU and status finds it.
                if (skuModel == null) {
                    skuModel = new SellEditorSkuStatusModel();
                    skuModelList.add(skuModel);
                }

                SellEditorUseTypeModel useType = null;
                for (SellEditorUseTypeModel item : skuModel.getUseTypeList()) {
                    if (item.getUseTypeKey().equals(product.UseTypeKey)) {
                        useType = item;
                        break;
                    }
                }
                if (useType == null) {
                    useType = new SellEditorUseTypeModel();
                    useType.setSku(product.SKU);
                    useType.setStockStatusKey(product.StockStatus);
                    useType.setUseTypeKey(product.UseTypeKey);
                    useType.setRemark(product.Remark);
                    skuModel.getUseTypeList().add(useType);
                }
                useType.setCount(product.ProductID, product.InSum);
                // The double price becomes text through String.valueOf, so 12.5 is stored as
                // "12.5".
                useType.setPrice(product.ProductID, String.valueOf(product.InPrice));

                // The suggested price uses the CustomerID of the bill passed in the intent JSON,
                // not mCustomerID from the loaded order note. getBill() must therefore be non-null
                // here.
                String suggestionPrice = PriceManager.getSuggestionPrice(
                        getBill().CustomerID,
                        productPrice_CustomerGroupMap,
                        productUnitEntity,
                        product.StockStatus);
                useType.setSuggestionPrice(product.ProductID, suggestionPrice);

            }
            return countMap;
        }
    }

    public CharSequence getTotalProductUnitCountDisplayText() {
        return mTotalProductUnitCountDisplayText;
    }

    /**
     * 获取统计所有商品单位数量的的字符串显示
     *
     * @return 字符串显示
     */
    public CharSequence getTotalProductUnitCountDisplayText(ApiResponseData apiResponseData) {
        // apiResponseData must be non-null. A null or empty detail list yields an empty string.
        List<OrderDetail> detailList = apiResponseData.OrderDetail;
        if (detailList== null || detailList.isEmpty()) {
            return "";
        } else {
            BigDecimal totalSum = BigDecimal.ZERO;
            Map<String, Integer> productUnitCountMap = new LinkedHashMap<>();
            for (OrderDetail product : detailList) {
                // InSum is parsed with a default of 0. Lines whose count is zero, negative or
                // unparsable add neither quantity nor amount.
                int count = Utils.obj2int(product.InSum, 0);
                if (count <= 0) {continue;}
                totalSum = totalSum.add(Utils.obj2BigDecimal(product.TotalSum));
                // Counts are summed per unit in first-seen order. For lines of 2 box (20), 3 box
                // (30) and 1 bottle (5), the map is {box:5, bottle:1} and totalSum is 55.
                Integer currentSum = productUnitCountMap.get(TextUtils.valueOfNoNull(product.ProductUnit));
                if (currentSum == null) {
                    currentSum = 0;
                }
                currentSum += count;
                productUnitCountMap.put(TextUtils.valueOfNoNull(product.ProductUnit), currentSum);
            }

            // Privilege is summed over every use record in the response, whether or not any
            // counted line belongs to that promotion.
            BigDecimal privilege = BigDecimal.ZERO;
            List<SalesPromotionUseRecord> records=apiResponseData.SalesPromotionUseRecords;
            if(records!=null && apiResponseData.SalesPromotionUseRecords.size()>0) {
                for (SalesPromotionUseRecord record : apiResponseData.SalesPromotionUseRecords) {
                    privilege = privilege.add(Utils.obj2BigDecimal(record.Privilege));
                }
            }

            // The discount part is added only when the summed privilege is positive. The four
            // U+3000 ideographic spaces separate the quantity text from the amount.
            if(privilege.doubleValue() > 0d) {
                return String.format(" %s"  + "\u3000\u3000\u3000\u3000" + "金额: %s元 (%s: %s元)", getTotalProductUnitCountDisplayText2(productUnitCountMap)
                        , NumberUtils.getPrice(totalSum)
                        ,TextUtils.getString(R.string.label_HadDiscount),
                        NumberUtils.getPrice(privilege));
            }else {
                return String.format(" %s" + "\u3000\u3000\u3000\u3000" + "金额: %s元", getTotalProductUnitCountDisplayText2(productUnitCountMap)
                        , NumberUtils.getPrice(totalSum));
            }
        }
    }

    /**
     * Appends count then unit for each entry with a count of at least 1, in map order, so {box:5,
     * bottle:1} gives "5box1bottle". A null or empty map, or one where no count reaches 1, gives
     * "0".
     */
    public static String getTotalProductUnitCountDisplayText2(Map<String, Integer> productUnitCountList) {
        if (productUnitCountList == null || productUnitCountList.size() == 0) {
            return "0";
        } else {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, Integer> entry : productUnitCountList.entrySet()) {
                Integer count = entry.getValue();
                if (count!=null && count>=1){
                    result.append(entry.getValue()).append(entry.getKey());
                }
            }
            return String.valueOf((result.length()==0?"0":result));
        }
    }

    @Override
    public void initModelAsync(@NonNull Bundle intentExtras) throws Exception {
        // Both the bill tid and the bill JSON come from the intent extras. mBill is used later for
        // the customer when suggesting prices.
        mBillTid = intentExtras.getString("TID");
        mBill = JsonUtils.fromJson(intentExtras.getString("ItemJson"),VehicleOrderV5ListModel.Bill.class);
        // The builder is typed with ApiResponse, the concrete subclass, so the generic payload can
        // be deserialized into ApiResponseData.
        AsyncBaseEntity<ApiResponseData> asyncEntity = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("DMS.api.OrderNote.LoadData")
                .addRequestParams("tid", mBillTid)
                .request(ApiResponse.class);

        // When the response or its Data is null, every derived field keeps its previous value,
        // which is null on a first load, and getters return that.
        if(asyncEntity!=null) {
            if(asyncEntity.Data!=null) {
                mApiResponseData=asyncEntity.Data;
                // OrderNote is dereferenced without a check, so a response with Data but no
                // OrderNote throws out of this method.
                mCustomerID = mApiResponseData.OrderNote.CustomerID;
                // Keeps at most the first 10 characters of OrderDate.
                mOrderDate = TextUtils.substringSafely(mApiResponseData.OrderNote.OrderDate, 10);
                mRemark=mApiResponseData.OrderNote.Remark;
                ProductDetails=mApiResponseData.OrderDetail;
                // The tree is built from the full detail list, and getDetailTreeNodeList itself
                // drops the promotion lines.
                mDetailTreeNodeList = getDetailTreeNodeList(ProductDetails);
                if (PromotionH5Manager.isEnable()) {//H5促销活动
                    initModelAsync_WhenEnablePromotionH5(asyncEntity.Data);
                }
                // The summary is computed whether or not promotions are enabled, and it counts
                // promotion lines too.
                mTotalProductUnitCountDisplayText = getTotalProductUnitCountDisplayText(asyncEntity.Data);
            }
        }
    }

    /**
     * Both promotion lists are cleared first so that a repeated load does not duplicate entries.
     * With no detail lines, the lists stay empty.
     */
    private void initModelAsync_WhenEnablePromotionH5(ApiResponseData apiResponseData){
        mPromotionProductList.clear();
        mPromotionDiscountInfoList.clear();
        if (apiResponseData.OrderDetail == null || apiResponseData.OrderDetail.isEmpty()) {return;}
        try {
            // key=SalesPromotionID, value=TotalSum
            Map<String, BigDecimal> promotionAmountMapFromProduct = new HashMap<>();
            for (OrderDetail detail : apiResponseData.OrderDetail) {
                // Only promotion lines become PromotionH5Product entries, which is the opposite
                // filter to the tree and the editor map.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(detail.SalesPromotionID)) {continue;}
                PromotionH5Product promotionH5Product = new PromotionH5Product();

                promotionH5Product.ProductID = detail.ProductID;
                promotionH5Product.Count =detail.InSum;
                promotionH5Product.UseTypeKey =detail.UseTypeKey;
                // The promotion price is stored as text formatted by NumberUtils.getPrice instead
                // of as the raw double.
                promotionH5Product.PromotionPrice = NumberUtils.getPrice(detail.InPrice);
                promotionH5Product.SalesPromotionID = detail.SalesPromotionID;
                promotionH5Product.SKU=detail.SKU;
                promotionH5Product.ProductUnit=detail.ProductUnit;
                promotionH5Product.ProductName=detail.ProductName;
                promotionH5Product.Spec=detail.Spec;
                promotionH5Product.Remark=detail.Remark;
                mPromotionProductList.add(promotionH5Product);
                promotionAmountMapFromProduct.put(
                        detail.SalesPromotionID,
                        Utils.obj2BigDecimal(detail.TotalSum).add(Utils.obj2BigDecimal(promotionAmountMapFromProduct.get(detail.SalesPromotionID))));
            }

            // Each use record becomes one discount entry, with Privilege copied unchanged as text.
            if(apiResponseData.SalesPromotionUseRecords!= null && apiResponseData.SalesPromotionUseRecords.size()>0) {
                for (SalesPromotionUseRecord record : apiResponseData.SalesPromotionUseRecords) {
                    PromotionH5DiscountInfo promotionH5DiscountInfo = new PromotionH5DiscountInfo();
                    promotionH5DiscountInfo.SalesPromotionID = record.SalesPromotionID;
                    promotionH5DiscountInfo.DiscountAmount = record.Privilege;
                    mPromotionDiscountInfoList.add(promotionH5DiscountInfo);
                }
            }
        } catch (Exception exp) {
            LogEx.e(this.getClass().getSimpleName(), "initModelAsync_WhenEnablePromotionH5", exp);
        }
    }

    /**
     * Nothing is saved or restored here. The state is rebuilt by running initModelAsync again.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle inState) {
    }

    /**
     * A concrete subclass lets the JSON layer resolve the generic payload type ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }
    /**
     * Field names match the response JSON keys, so they must not be renamed.
     */
    public static class ApiResponseData {
        public OrderNote OrderNote;
        public List<OrderDetail> OrderDetail;
        public List<SalesPromotionUseRecord> SalesPromotionUseRecords;
    }
    public static class OrderNote{
        public String AccountID;
        public String CollectionStauts;
        public String ContactorPhone;
        public String CustomerID;
        public String CustomerName;
        public String DealerID;
        public String DealerName;
        public String DeliveryAddress;
        public String Discount;
        public String GBLinkTel;
        public String GBLinkman;
        public String IsAssigned;
        public String IsPrint;
        public String IsSince;
        public String IsVehicleSale;
        public String MakerAccountID;
        public String MakerDateTime;
        public String MakerPersonName;
        public String OrderDate;
        public String OrderNumber;
        public String OrderSource;
        public String OrderStatusKey;
        public String ParentOrderID;
        public String PersonID;
        public String PersonName;
        public String REQDeliverDate;
        public String Remark;
        public String TID;
        public String TotalSum;
        public String TotalSumByD;
        public String VisitID;
        public String WarehouseID;
        public String WarehouseName;
        public String ApprovalDateTime;
        public String ApprovalPersonName;
    }
    public static class ProductListItem{
        public double ConvertRatio;
        public double CostPrice;
        public boolean IsSaleDefaultUnit;
        public double MaxPrice;
        public double MinPrice;
        public int PackageLevel;
        public String PriceNameKey;
        public String ProductUnit;
        public String ProductUnitID;
        public double RetailPrice;
        public String Spec;
        public double StandardPrice;
        public String TID;
        public double WholeSalePrice;
    }
    /**
     * One order line. InSum is text parsed differently by each consumer, and a non-blank
     * SalesPromotionID marks the line as a promotion item.
     */
    public static class OrderDetail{
        public String Batch;
        public double InPrice;
        public String InSum;
        public String Manufacture;
        public String OrderID;
        public String OutWarehouseID;
        public String OutWarehouseName;
        public String ProductID;
        public String ProductName;
        public String ProductNumber;
        public String ProductUnit;
        public String ProductUnitID;
        public String Remark;
        public String SKU;
        public String Spec;
        public String StockStatus;
        public String TID;
        public String UseTypeKey;
        public String SalesPromotionID;
        public double TotalSum;
    }
    /**
     * Privilege is text, converted to BigDecimal when the discount total is summed and copied
     * as-is into the discount info entries.
     */
    public static class SalesPromotionUseRecord{
        public String Privilege;
        public String SalesPromotionID;
    }
}
