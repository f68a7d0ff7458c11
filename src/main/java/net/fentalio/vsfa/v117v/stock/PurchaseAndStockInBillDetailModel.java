/*
 * Loads one purchase or stock-in note by the "TID" argument and turns its product lines into a
 * two-level tree for display. initModelAsync requests the note detail and keeps the note, its
 * pictures and a price-visibility flag. It then groups each line first by SKU plus purchase type
 * and then by batch, attaching the line to its batch node under the product's package level. A
 * second pass joins each batch node's lines into price and count strings, stored under two extra
 * tag keys. Products missing from the local database are skipped and described in errorInfo.
 */
package net.fentalio.vsfa.v117v.stock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class PurchaseAndStockInBillDetailModel implements IBaseModel {
    /**
     * Collects one message per line whose product is missing locally; nothing here clears it, so
     * messages build up across repeated loads.
     */
    @NonNull
    private final StringBuilder errorInfo = new StringBuilder();

    public @NonNull StringBuilder getErrorInfo() {
        return errorInfo;
    }

    /**
     * Note detail as returned in the response; Details holds the product lines that initModelAsync
     * turns into the tree.
     */
    public static class PurchaseNoteInfo {
        public String PurchaseNoteTypeKey;
        public String PurchaseDateTime;
        public String ApprovalDateTime;
        /** 单据编号 */
        public String PurchaseNumber;
        /** 供货商ID */
        public String SupplierID;
        /** 供货商 */
        public String SupplierName;
        /** 仓库ID */
        public String WarehouseID;
        /** 仓库名称  */
        public String WarehouseName;
        /** 制单人 */
        public String MakerPersonName;
        /** 审批人 */
        public String ApprovalPersonName;
        /** 制单日期 */
        public String MakerDateTime;
        /** 备注 */
        public String Remark;
        public List<ProductDetail> Details;
        /** 状态名称 */
        public String LastStautsName;
        public String LastStauts;
        /** 采购/入库类型名称  */
        public String PurchaseNoteTypeName;
        /** 图片  */
        public List<OrderPic> OrderPics;
    } // -- 采购进货/其它入库获取单据详情对象

    public static class OrderPic{
        /** 图片Url 下载地址 */
        public String PhotoUrl;
    }

    public static class ProductDetail{
        public String TID; /* 详情档案ID */
        public String ProductCategory; /* 分类名称 */
        public String BarCode;
        public String ProductBelong;
        public String ProductName;
        public String ProductID;
        public String ProductUnitID;
        public String TotalWeight;
        public String Weight;
        public String Batch;/// 批次
        public String ProductNumber;
        public String Spec;/// 规格
        public String ProductUnitName;/// 商品单位名称
        public String InSum;/// 入库数量
        public String InPrice;/// 采购单价
        public String ProductionDate;//生产日期
        public String ProductTypeKey;//商品类型
        public String ProductTypeName;//商品类型名称
        /**
         * Starts as "01"; it is appended to the SKU to form the group key, so lines of the same
         * SKU with different purchase types land in separate top-level nodes.
         */
        public String PurchaseTypeKey = "01";
    }

    private PurchaseNoteInfo mPurchaseNoteDetail;
    public PurchaseNoteInfo getPurchaseNoteDetail(){ return mPurchaseNoteDetail;}
    private String mPurchaseNoteID;
    public String getPurchaseNoteID(){ return mPurchaseNoteID;}
    private List<OrderPic> mOrderPics; // 单据图片
    /**
     * Creates an empty list on first access when the note had no pictures, so callers can add to
     * the result without a null check; that new list is held here, not in the note detail.
     */
    public @NonNull List<OrderPic> getTakedPhotoList() {
        if(mOrderPics == null){
            mOrderPics = new ArrayList<>();
        }
        return mOrderPics;
    }
    private ArrayList<NLevelRecyclerTreeView.NLevelTreeNode> mVMNodeList;
    public ArrayList<NLevelRecyclerTreeView.NLevelTreeNode> getVMNodeList() { return mVMNodeList;}
    public static class ApiData {
        public PurchaseNoteInfo PurchaseNoteDetail;
    }
    public static class ApiResponse extends AsyncBaseEntity<ApiData> {

    }

    /**
     * Tag keys under which each batch node stores its joined count and price strings; they sit
     * apart from the package levels 0 to 3 used as keys for the raw lines.
     */
    public static final int TAG_KEY_STR_COUNT = 3 + 776;
    public static final int TAG_KEY_STR_PRICE = 3 + 3112;
    @Override
    public void initModelAsync(@NonNull Bundle arguments) throws Exception {
        mPurchaseNoteID = arguments.getString("TID");
        ApiResponse json = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Purchase.PurchaseNote.PurchaseNoteDetail").addRequestParams("PurchaseNoteID", mPurchaseNoteID).request(ApiResponse.class);
        // On a missing response, data or detail the method returns before anything else is set,
        // leaving the detail and node list null and the price flag false.
        if (json == null || json.Data == null || json.Data.PurchaseNoteDetail == null) return;
        // Price info may be shown only when the current role has Approval permission on the CGRK01
        // menu.
        mEnableShowPriceInfo = MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Approval);
        mOrderPics = (mPurchaseNoteDetail = json.Data.PurchaseNoteDetail).OrderPics;

        ProductUnitEntity.Dao productDao = new ProductUnitEntity.Dao();
        List<NLevelRecyclerTreeView.NLevelTreeNode> appendNodeList = new ArrayList<>();
        // Insertion order is kept, so the top-level nodes follow the order in which each SKU and
        // type pair first appears in Details.
        LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> groupedMap = new LinkedHashMap<>();
        for (ProductDetail item : json.Data.PurchaseNoteDetail.Details) {
            ProductUnitEntity productEntity = productDao.getProductEntityByProductId(item.ProductID);
            if (productEntity == null) {
                errorInfo.append("本地数据库居然找不到这个产品:").append(item.ProductName).append('\t').append(item.ProductUnitName);
                LogEx.w(getClass().getSimpleName(), "居然获取不到这个产品的MS06数据", "detail.ProductID=", item.ProductID, item.ProductName, item.ProductUnitName, "mPurchaseNoteID=", mPurchaseNoteID);
                continue;
            }
            String groupKey = productEntity.getSKU() + item.PurchaseTypeKey;
            NLevelRecyclerTreeView.NLevelTreeNode node = groupedMap.get(groupKey);
            if (node == null) {
                node = new NLevelRecyclerTreeView.NLevelTreeNode();
                groupedMap.put(groupKey, node);
                node.setIsExpanded(true);
                node.setID(groupKey);
                node.setTag(item.PurchaseTypeKey);

                // The group name comes from the SKU record; when that record is missing, the first
                // line's own product name is used and a warning is logged.
                ProductUnitEntity productEntity2 = productDao.getSKUInfo(productEntity.getSKU());
                node.setName(productEntity2 == null ? item.ProductName : productEntity2.getProductName());
                if (productEntity2 == null) {
                    LogEx.w(getClass().getSimpleName(), "居然获取不到SKU的MS06数据", "SKU=", productEntity.getSKU(), "PiD=", productEntity.getProductID(), productEntity.getProductName());
                }
            }

            // Within a group, lines with the same Batch share one child node; each new batch node
            // is also recorded in appendNodeList for the string pass below.
            NLevelRecyclerTreeView.NLevelTreeNode batchNode = node.getChild(item.Batch);
            if (batchNode == null) {
                batchNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                batchNode.setIsExpanded(true);
                batchNode.setID(item.Batch);
                batchNode.setName(item.Batch);
                node.addChild(batchNode);
                appendNodeList.add(batchNode);
            }
            // The line is stored under the product's package level, which the loop below reads
            // back from 3 down to 0.
            batchNode.putTag(productEntity.getPackageLevelAsInt(), item);
        }
        mVMNodeList = new ArrayList<>(groupedMap.values());
        StringBuilder tagStrForPrice = new StringBuilder();
        StringBuilder tagStrForCount = new StringBuilder();
        for (NLevelRecyclerTreeView.NLevelTreeNode batchNode : appendNodeList) {
            tagStrForPrice.delete(0, tagStrForPrice.length());
            tagStrForCount.delete(0, tagStrForCount.length());
            // Levels are walked from 3 down to 0, so with lines at levels 2 and 0 each string
            // holds two lines, level 2 first; every line is prefixed with a newline and the first
            // newline is stripped below, leaving "" when the batch has no lines.
            for (int i = 3 ; i >= 0 ; i-- ){
                PurchaseAndStockInBillDetailModel.ProductDetail productDetail = (PurchaseAndStockInBillDetailModel.ProductDetail) batchNode.getTag(i);
                if (productDetail == null) continue;
                tagStrForPrice.append("\n");
                tagStrForPrice.append(NumberUtils.getPrice(productDetail.InPrice)).append("元/").append(productDetail.ProductUnitName);

                tagStrForCount.append("\n");
                tagStrForCount.append(NumberUtils.getInt(productDetail.InSum)).append(productDetail.ProductUnitName);
            }
            batchNode.putTag(TAG_KEY_STR_PRICE, tagStrForPrice.length() < 1 ? "" : tagStrForPrice.delete(0, 1).toString());
            batchNode.putTag(TAG_KEY_STR_COUNT, tagStrForCount.length() < 1 ? "" : tagStrForCount.delete(0, 1).toString());
        }
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    private boolean mEnableShowPriceInfo;
    public boolean isEnableShowPriceInfo() {
        return mEnableShowPriceInfo;
    }
}
