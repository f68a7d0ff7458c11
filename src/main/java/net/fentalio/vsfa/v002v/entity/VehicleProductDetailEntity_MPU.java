/*
 * Holds one product row with typed accessors over BaseEntity fields, like
 * VehicleProductDetailEntity but without big-pack pairing or comparator support. It adds a price
 * that falls back to the standard price, plus a composite key. Its static converter builds a
 * three-level NLevelTreeNode tree: a root per SKU plus stock status, one child per use type under
 * each root, and one leaf per entity under that use type, with the leaf ID taken from ProductID.
 * Setting the fact-load count fires a broadcast through a lazily created debounce helper, as in
 * the sibling class.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

@SuppressWarnings("UnusedDeclaration")
public class VehicleProductDetailEntity_MPU extends BaseEntity {
    /**
     * 实配数量变化时（防抖后）发送的本地广播
     */
    public static final String ACTION_FACTLOAD_COUNT_CHANGED = "ACTION_FACTLOAD_COUNT_CHANGED";

    private boolean isResource = false;

    public boolean isResource() {
        return isResource;
    }

    public void setResource(boolean resource) {
        isResource = resource;
    }

    /**
     * 『3级树』 ： 0.SKU+库存状态，   1.使用类型， 2.商品单位（ProductID）
     * @return ：列表为空时返回null
     */
    @Nullable
    public static List<NLevelTreeNode> convertEntityList2TreeNodeList(List<VehicleProductDetailEntity_MPU> listData) {
        // Null or empty input returns null, not an empty list.
        if (listData == null || listData.isEmpty()) return null;

        HashMap<String, NLevelTreeNode> nodeHashMap = new HashMap<>();
        List<NLevelTreeNode> nodeList = new ArrayList<>(listData.size());
        for (VehicleProductDetailEntity_MPU entity : listData) {
            // Unlike the two-level converter, the root ID here is the same SKU plus StockSatus
            // string used as the map key.
            NLevelTreeNode sku_node = nodeHashMap.get(entity.getSKU() + entity.getStockSatus());
            if (sku_node == null)//第一次出现的
            {
                sku_node = new NLevelTreeNode();
                sku_node.setTag(entity);
                sku_node.setID(entity.getSKU()+entity.getStockSatus());
                sku_node.setName(entity.getProductName());
                sku_node.setLevel(0);
                sku_node.setIsExpanded(true);
                nodeList.add(sku_node);
                nodeHashMap.put(entity.getSKU() + entity.getStockSatus(), sku_node);
            }

            NLevelTreeNode useTypeNode = sku_node.getChild(entity.getUseTypeKey());
            // A null from getChild is taken to mean this use type is not yet under the root. The
            // first entity of each use type becomes that node's tag.
            if(useTypeNode == null)//还从来没有出现过这个（也就是非重复的）
            {
                useTypeNode = convertEntityList2TreeNodeList_getChildUseTypeNode(entity);
                sku_node.addChild(useTypeNode);
            }
            //开始进行铺货至productUnitNode
            NLevelTreeNode productUnitNode = convertEntityList2TreeNodeList_getChildProductUnitNode(entity);
            useTypeNode.addChild(productUnitNode);
        }

        return nodeList;
    }

    @NonNull
    private static NLevelTreeNode convertEntityList2TreeNodeList_getChildUseTypeNode(@NonNull VehicleProductDetailEntity_MPU entity) {
        String id = entity.getUseTypeKey();
        NLevelTreeNode useTypeNodeTree = new NLevelTreeNode();
        useTypeNodeTree.setTag(entity);
        useTypeNodeTree.setID(id);
        useTypeNodeTree.setName(entity.getProductName());
        useTypeNodeTree.setLevel(1);
        useTypeNodeTree.setIsExpanded(true);
        return useTypeNodeTree;
    }

    private static NLevelTreeNode convertEntityList2TreeNodeList_getChildProductUnitNode(VehicleProductDetailEntity_MPU entity) {
        String id = entity.getProductID();
        NLevelTreeNode productUnitNodeTree = new NLevelTreeNode();
        // Each leaf's tag is its own entity, so every unit row reaches its own data even when it
        // shares a use-type node with other rows.
        productUnitNodeTree.setTag(entity);
        productUnitNodeTree.setID(id);
        productUnitNodeTree.setName(entity.getProductName());
        productUnitNodeTree.setLevel(2);
        productUnitNodeTree.setIsExpanded(true);
        return productUnitNodeTree;
    }

    public String getActualCount() {
        return getValueNoNull("ActualCount");
    }

    public String getBarcode() {
        return getValueNoNull("Barcode");
    }

    public void setBarcode(String barcode) {
        setValue("Barcode", barcode);
    }

    /**
     * 批次
     */
    public String getBatch() {
        return getValueNoNull("Batch");
    }
    /**
     * 批次
     */
    public void setBatch(String batch) {
        setValue("Batch", batch);
    }
    public String getCount() {
        return getValue("Count");
    }

    /**
     * Transient and created lazily, as in the sibling class; all setFactLoadCount calls on this
     * entity share it.
     */
    transient private DebounceHelper mDebounceHelper;
    public String getFactLoadCount() {
        return getValue("factLoadCount");
    }
    /**
     * Stores the value, then invokes the debounce helper (built with 500 and the broadcast
     * runnable) on every call, changed value or not. The action string equals the sibling class's,
     * so one receiver hears both.
     */
    public void setFactLoadCount(String factLoadCount) {
        setValue("factLoadCount", factLoadCount);
        if(mDebounceHelper==null)
        {
            mDebounceHelper = new DebounceHelper(500, new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_FACTLOAD_COUNT_CHANGED));
                }
            });
        }
        mDebounceHelper.invoke();
    }
    public void setCount(String count) {
        setValue("Count", count);
    }

    public String getIsGood() {
        return getValueNoNull("IsGood");
    }

    public void setIsGood(String isGood) {
        setValue("IsGood", isGood);
    }

    public boolean getIsGoodAsBoolean() {
        return "01".equals(getStockSatus());
    }
    /**
     * 若为空，则取该商品的标准价
     * @return 车销实配价格
     */
    public  String getLoadUnloadVehiclePrice() {
        // The fallback price is computed on each call and not stored, so a blank field repeats the
        // standard-price lookup every time. A stored value is returned as-is.
        String v = getValueNoNull("LoadUnloadVehiclePrice");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v))
        {
            v = NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(getProductID()));
            return v;
        }
        return v;
    }
    public  String getProductBelongKey() {
        return getValueNoNull("ProductBelongKey");
    }

    public String getProductCategoryKey() {
        return getValueNoNull("ProductCategoryKey");
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String productName) {
        setValue("ProductName", productName);
    }

    public String getProductStockCount() {
        return getValue("StockCount");
    }

    public void setProductStockCount(String stockCount) {
        setValue("StockCount", stockCount);
    }

    public String getProductTypeKey() {
        return getValueNoNull("ProductTypeKey");
    }

    public void setProductTypeKey(String productTypeKey) {
        setValue("ProductTypeKey", productTypeKey);
    }

    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String productUnit) {
        setValue("ProductUnit", productUnit);
    }
    public String getSKU() {
        return getValueNoNull("SKU");
    }

    public void setSKU(String value) {
        setValue("SKU", value);
    }

    /**
     * SKU+StockSatus+UseTypeKey+ProductID 组成的键
     */
    public String getSKUStatusUseTypeUPidAsKey(){
        // Plain concatenation with no separators; for example "S1", "01", "02" and "P9" give
        // "S10102P9". By Java string rules, a null ProductID would append the text "null".
        return getSKU()+getStockSatus()+getUseTypeKey()+getProductID();
    }

    public String getSourceType() {
        return getValueNoNull("SourceType");
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec", spec);
    }

    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String stockSatus) {
        setValue("StockSatus", stockSatus);
    }

    public String getUseTypeKey() {
        // Same fallback as the sibling class: blank becomes "02" for ProductTypeKey "02", else
        // "01", recomputed on each call.
        return TextUtils.isEmptyOrOnlyWhiteSpace(getValueNoNull("UseTypeKey")) ? (isGiftProductType()?"02":"01") : getValueNoNull("UseTypeKey");
    }
    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }
    public boolean isGiftProductType() {
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }

    public boolean isGood() {
        return "01".equals(getStockSatus());
    }

    public boolean isHadValidPriceAndNotGiftType() {
        return UseType.isHadValidPriceAndNotGiftType(getUseTypeKey(),getProductTypeKey());
    }
}
