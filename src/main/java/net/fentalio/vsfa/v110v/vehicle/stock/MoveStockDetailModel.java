/*
 * Loads the detail of one stock-move bill and derives the data the detail screen displays.
 * initModelAsync first reads the tid and the bill JSON from the arguments. It then requests
 * GetDetail and, only when the response carries Data, keeps the product details, the remark, the
 * tree nodes and the unit-total text. If the response or its Data is null, those fields stay null.
 * Two more helpers regroup the same product details by SKU and stock status for selection
 * structures. auditOnline sends a callback-based request on its own and touches no instance state.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;

public class MoveStockDetailModel implements IBaseModel {
    /**
     * Tag keys that each tree node uses to store its stock status string and its count
     * StringBuilder. InnerAdapter reads them back by the same keys.
     */
    public static final int TAG_KEY_STOCK_STATUS = 779;
    public static final int TAG_KEY_STR_ALL_COUNT = 3115;

    private ApiResponseData mApiResponseData;
    public ApiResponseData getApiResponseData() {
        return mApiResponseData;
    }
    private MoveStockListModel.Bill mBill;
    public MoveStockListModel.Bill getBill() {
        return mBill;
    }
    private String mBillTid;
    public String getBillTid() {
        return mBillTid;
    }

    private List<ProductDetail> ProductDetails;
    private List<NLevelRecyclerTreeView.NLevelTreeNode> mDetailTreeNodeList;
    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList() {
        return mDetailTreeNodeList;
    }

    /**
     * Merges details that share SKU plus StockStatus into one expanded node, keeping first-seen
     * order. The node's name and status come from the first detail with that key. Each detail
     * appends its integer count and unit to the node's StringBuilder. For example, rows
     * (A1,N,"2","box") and (A1,N,"3","pcs") give one node with ID "A1N" and count text "2box3pcs".
     * A null or empty input gives an empty list.
     */
    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList(List<ProductDetail> productDetails) {
        if(productDetails == null || productDetails.isEmpty())return new ArrayList<>();

        Map<String, NLevelRecyclerTreeView.NLevelTreeNode> map = new LinkedHashMap<>();
        String key;
        NLevelRecyclerTreeView.NLevelTreeNode node;
        StringBuilder stringBuilder;
        for (ProductDetail productDetail : productDetails) {
            key = productDetail.SKU + productDetail.StockStatus;
            node = map.get(key);
            if(node == null){
                node = new NLevelRecyclerTreeView.NLevelTreeNode();
                node.setIsExpanded(true);
                node.setID(key);
                node.putTag(TAG_KEY_STOCK_STATUS,productDetail.StockStatus);
                node.setName(productDetail.ProductName);
                map.put(key,node);
            }

            stringBuilder = (StringBuilder)node.getTag(TAG_KEY_STR_ALL_COUNT);
            if(stringBuilder==null){
                stringBuilder = new StringBuilder();
                node.putTag(TAG_KEY_STR_ALL_COUNT,stringBuilder);
            }
            stringBuilder.append(NumberUtils.getInt(productDetail.ProductCount)).append(productDetail.ProductUnit);
        }

        return  new ArrayList<>(map.values());
    }

    private String mRemark;
    public String getRemark() {
        return mRemark;
    }

    private CharSequence mTotalProductUnitCountDisplayText;
    public CharSequence getTotalProductUnitCountDisplayText() {
        return mTotalProductUnitCountDisplayText;
    }

    /**
     * Sums counts per unit, in first-seen unit order, skipping rows whose count parses to zero or
     * less (0 is also the parse fallback). For example, rows (2,box), (3,pcs) and (1,box) give
     * box=3 and pcs=3, shown as "3box3pcs". A null or empty list returns "", but a list whose rows
     * are all skipped returns "0".
     */
    public CharSequence getTotalProductUnitCountDisplayText(List<ProductDetail> productDetails) {
        if(productDetails == null || productDetails.isEmpty())return "";

        int ProductCount;
        Integer count;
        Map<String, Integer> map = new LinkedHashMap<>();
        for (ProductDetail productDetail : productDetails) {
            ProductCount = Utils.obj2int(productDetail.ProductCount, 0); //产品数量
            if(ProductCount <= 0 )continue;
            count = map.get(TextUtils.valueOfNoNull(productDetail.ProductUnit));
            if(count == null) count = 0;
            count +=ProductCount;
            map.put(TextUtils.valueOfNoNull(productDetail.ProductUnit), count);
        }
        return getTotalProductUnitCountDisplayText2(map);
    }

    /**
     * Joins each count with its unit, skipping null entries and entries below 1. It returns "0"
     * for a null or empty map, or when nothing was appended.
     */
    public static String getTotalProductUnitCountDisplayText2(Map<String, Integer> productUnitCountMap){
        if(productUnitCountMap == null || productUnitCountMap.size() == 0)return "0";
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String, Integer> entry : productUnitCountMap.entrySet()){
            if(entry.getValue()==null || entry.getValue()<1)continue;
            stringBuilder.append(entry.getValue().toString()).append(entry.getKey());
        }
        return String.valueOf(stringBuilder.length()==0?"0":stringBuilder);
    }

    @NonNull
    public ArrayList<String> getSelectedProductSkuAndStatusList() {
        if (this.ProductDetails == null || this.ProductDetails.isEmpty()) return new ArrayList<>();
        Set<String> set = new LinkedHashSet<>();
        for (ProductDetail detail : ProductDetails) {
            set.add(detail.SKU + detail.StockStatus);
        }
        return new ArrayList<>(set);
    }

    /**
     * Groups details by SKU. Within each SKU there is one status model per distinct StockStatus,
     * found by a linear scan and created when absent. Every status model is given at least one
     * use-type entry, and each detail's count is set on the first entry under its ProductID.
     */
    public HashMap<String,ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        if (this.ProductDetails == null || this.ProductDetails.isEmpty()) return new HashMap<>();
        HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> map = new HashMap<>();
        ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel> stockStatusList;
        SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel selectedStockStatusModel = null;
        SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel selectedUseTypeModel;
        for (ProductDetail detail : ProductDetails) {
            stockStatusList = map.get(detail.SKU);
            if (stockStatusList == null) {
                stockStatusList = new ArrayList<>();
                map.put(detail.SKU, stockStatusList);
            }
            // Reset for each detail so that a model found for an earlier detail is not reused when
            // this SKU has no matching status yet.
            selectedStockStatusModel = null;
            for (SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel model : stockStatusList) {
                if(detail.StockStatus.equals(model.getStockStatusKey())){
                    selectedStockStatusModel = model;
                    break;
                }
                selectedStockStatusModel = null;
            }
            if (selectedStockStatusModel == null) {
                selectedStockStatusModel = new SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel();
                selectedStockStatusModel.setStockStatusKey(detail.StockStatus);
                stockStatusList.add(selectedStockStatusModel);
            }
            if(selectedStockStatusModel.getUseTypeList().isEmpty()){
                selectedStockStatusModel.getUseTypeList().add(new SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel());
            }
            selectedUseTypeModel = selectedStockStatusModel.getUseTypeList().get(0);
            selectedUseTypeModel.setCount(detail.ProductID,detail.ProductCount);
        }
        return map;
    }

    public static void auditOnline(BaseActivity activity, String tid, AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener, AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity> onRequestSuccessListener) {
        // Any exception raised while building or starting the request is logged and passed to the
        // error listener when one is given, so the caller learns of it through the same callback.
        try {
            LogEx.i("DMS.api.MoveStock.BackApprove", "tid=", tid);

            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS.api.MoveStock.BackApprove")
                .addRequestParams("tid", tid)
                .setOnError(onRequestErrorListener)
                .setOnSuccess(onRequestSuccessListener)
                .requestAsyncWithDialog(activity, AsyncEmptyEntity.class);
        } catch (Exception e) {
            LogEx.w("DMS.api.MoveStock.BackApprove", e);
            if (onRequestErrorListener != null) {
                onRequestErrorListener.onRequestError(e);
            }
        }
    }

    @Override
    public void initModelAsync(@NonNull Bundle arguments) throws Exception {
        // Both values come from the extras that the activity names; a missing JSON extra leaves
        // what fromJson returns.
        mBillTid = arguments.getString(MoveStockDetailActivity.EXTRA_KEY_STR_TABLE_TID);
        mBill = JsonUtils.fromJson(arguments.getString(MoveStockDetailActivity.EXTRA_KEY_STR_ITEM_JSON),MoveStockListModel.Bill.class);
        // request returns the parsed response directly, unlike the callback style of auditOnline.
        ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
            .setActionName("DMS.api.MoveStock.GetDetail")
            .addRequestParams("tid",mBillTid).request(ApiResponse.class);
        if(apiResponse!=null && apiResponse.Data != null){
            mApiResponseData = apiResponse.Data;
            ProductDetails = apiResponse.Data.ProductDetails;
            mRemark = apiResponse.Data.Remark;
            // The tree and total are built once here; the no-argument getters return these cached
            // results.
            mDetailTreeNodeList = getDetailTreeNodeList(ProductDetails);
            mTotalProductUnitCountDisplayText = getTotalProductUnitCountDisplayText(ProductDetails);
        }
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
    }

    public static class ApiResponseData{
                 //基本信息
        public String TID; //调拨单TID
        public String MoveStockNumber; //调拨单号
        public String MoveStockDate; //调拨单日期
        public String OutWarehouseID; //仓库id
        public String TargetWarehouseID; //目标仓库id
        public int ApproveStatus; //审核状态
        public String MakerDateTime; //制单日期
        public String MakerPersonName; //制单人
        public String ApprovalDateTime; //审批日期
        public String ApprovalPersonName; //审批人
        public String Remark; //备注
        /**
         * Private, but initModelAsync can still read it because nested class members are
         * accessible to the enclosing class.
         */
        private List<ProductDetail> ProductDetails;
    }

    public static class  ProductDetail  {
                 //产品明细
        public String DetailTID; //调拨单详情TID
        public String ProductID; //产品ID
        public String ProductNumber; //产品编号
        public String ProductName; //产品名称
        public String ProductCount; //产品数量
        public String ProductUnit; //产品单位
        public String ProductUnitID; //计量单位id
        public String UnitType; //计量单位类型
        public String Batch; //产品批次
        public String SKU; //产品sku
        public String StockStatus; //状态
        public String Remark; //备注
        public String CostPrice; //成本单价
        public String CostAmount; //成本合计
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
}
