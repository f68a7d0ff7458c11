/*
 * Holds one product row on top of BaseEntity's key/value store, with typed getters and setters
 * over string fields such as SKU, StockSatus, UseTypeKey and ProductID. The static converter
 * groups a list of these entities into a two-level NLevelTreeNode tree: one root per SKU plus
 * stock status, and one child per use type. Where a big-pack pair shares a use type, the pair is
 * merged into one child. Some getters fill blank fields on demand, either with a fixed default or
 * with a database lookup written back into the entity. Setting the fact-load count also fires a
 * local broadcast through a debounce helper.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;

@SuppressWarnings("UnusedDeclaration")
public class VehicleProductDetailEntity extends BaseEntity implements TimestampComparator.ITimestampComparator, NameComparator.INameComparator {
    /**
     * 实配数量变化时（防抖后）发送的本地广播
     */
    public static final String ACTION_FACTLOAD_COUNT_CHANGED = "ACTION_FACTLOAD_COUNT_CHANGED";
    @Override
    public void setName4Comparator(@NonNull String name4Comparator) {
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * Set to the current epoch milliseconds when the entity is constructed. The tree converter
     * copies it onto each root node, and setTimestamp can overwrite it.
     */
    private long mTimestamp = System.currentTimeMillis();

    public boolean isUserHadChecked;

    public CommonSkuListAdapter1.InnerModel BindedViewModel;

    private boolean isResource = false;

    public boolean isResource() {
        return isResource;
    }

    public void setResource(boolean resource) {
        isResource = resource;
    }

    /**
     * Returns null, not an empty list, when the input is null or empty. Roots are keyed by SKU
     * joined with StockSatus, and children by getUseTypeKey. For example, take two entities with
     * SKU "S1" and StockSatus "01": one has a blank UseTypeKey and ProductTypeKey "02", the other
     * has UseTypeKey "01". They give one root under key "S101" with children "02" and "01". Roots
     * keep the order in which their keys first appear in listData.
     */
    @Nullable
    public static List<NLevelTreeNode> convertEntityList2TreeNodeList(List<VehicleProductDetailEntity> listData) {
        if (listData == null || listData.isEmpty()) return null;

        HashMap<String, NLevelTreeNode> nodeHashMap = new HashMap<>();
        List<NLevelTreeNode> nodeList = new ArrayList<>(listData.size());
        for (VehicleProductDetailEntity entity : listData) {
            NLevelTreeNode treeNode = nodeHashMap.get(entity.getSKU() + entity.getStockSatus());
            if (treeNode == null)//第一次出现的
            {
                // The first entity seen for a key becomes the root's tag and supplies its name,
                // timestamp and comparator name. Later entities leave these alone, except the
                // big-pack case below, which replaces the tag.
                treeNode = new NLevelTreeNode();
                treeNode.setTag(entity);
                treeNode.setID(entity.getSKU());
                treeNode.setName(entity.getProductName());
                treeNode.setLevel(0);
                treeNode.setIsExpanded(true);
                treeNode.setTimestamp(entity.getTimestamp());
                treeNode.setName4Comparator(entity.getName4Comparator());
                nodeList.add(treeNode);
                nodeHashMap.put(entity.getSKU()+ entity.getStockSatus(), treeNode);
            }

            // getUseTypeKey never returns blank, because it falls back to "02" or "01", so every
            // entity yields a child ID.
            String childTreeNodeId = entity.getUseTypeKey();
            if(!treeNode.hasChild(childTreeNodeId))//还从来没有出现过这个（也就是非重复的）
            {
                treeNode.addChild(convertEntityList2TreeNodeList_getChildNode(entity));
            }
            else
            {
                // Each child built by this converter carries its entity as tag; a null tag throws
                // a RuntimeException with no message.
                VehicleProductDetailEntity oldEntity = (VehicleProductDetailEntity) treeNode.getChild(childTreeNodeId).getTag();
                if(oldEntity==null)throw new RuntimeException();

                // A duplicate use type under one root is handled like this. If the new entity's
                // big pack is the stored entity (same reference or equal ProductID), the new
                // entity replaces it as tag on both the root and the child, so the pair shows as
                // one row. Otherwise the clash is only logged and the old tag stays.
                if(entity.getBigPackEntity()!=null) {//新entity带有Big
                    if (entity.getBigPackEntity() == oldEntity
                            ||
                            entity.getBigPackEntity().getProductID().equals(oldEntity.getProductID())
                            ) {//是自己的Big，则替换为自己
                        treeNode.setTag(entity);
                        treeNode.getChild(childTreeNodeId).setTag(entity);//将抽屉树的显示Tag更换为新的！
                    } else {
                        LogEx.e("convertEntityList2TreeNodeList", "使用UseType作为子节点的唯一ID，理论上应该唯一，却发送了重复项！", "发现是自己的Big,则将Node的Tag替换为自己即可，结果偏偏不是自己的Big！意外啊！", "SKU", entity.getSKU()
                                , "UseTypeKey", entity.getUseTypeKey(), "newEntity", entity, "OldEntity", treeNode.getChild(childTreeNodeId).getTag());
                    }
                    continue;
                } else if (oldEntity.getBigPackEntity() != null) {
                    if (oldEntity.getBigPackEntity() == entity//是自己的Big，跳过即可
                            ||
                            oldEntity.getBigPackEntity().getProductID().equals(entity.getProductID())
                            )
                    {
                        continue;//直接跳过
                    } else {
                        LogEx.e("convertEntityList2TreeNodeList", "使用UseType作为子节点的唯一ID，理论上应该唯一，却发送了重复项！", "发现是自己是实体2的Big,则将直接跳过即可.，结果偏偏别人的Big不是自己！意外啊！", "SKU", entity.getSKU()
                                , "UseTypeKey", entity.getUseTypeKey(), "newEntity", entity, "OldEntity", treeNode.getChild(childTreeNodeId).getTag());
                        continue;
                    }
                } else {
                    // Neither entity has a big pack. The clash is logged, the first entity stays
                    // as the child's tag, and the later one is not shown.
                    LogEx.e("convertEntityList2TreeNodeList", "使用UseType作为子节点的唯一ID，理论上应该唯一，却发送了重复项！", "SKU", entity.getSKU()
                            , "UseTypeKey", entity.getUseTypeKey(), "newEntity", entity, "OldEntity", treeNode.getChild(childTreeNodeId).getTag());
                }
            }
        }

        return nodeList;
    }
    /**
     * Builds the level-1 node for one entity: its ID is the use-type key, its tag is the entity
     * itself, and it starts expanded.
     */
    @NonNull
    public static NLevelTreeNode convertEntityList2TreeNodeList_getChildNode(@NonNull VehicleProductDetailEntity entity) {
        String id = entity.getUseTypeKey();
        NLevelTreeNode treeNode = new NLevelTreeNode();
        treeNode.setTag(entity);
        treeNode.setID(id);
        treeNode.setName(entity.getProductName());
        treeNode.setLevel(1);
        treeNode.setIsExpanded(true);
        return treeNode;
    }

    public String getActualCount() {
        return getValueNoNull("ActualCount");
    }

    public String getBarcode() {
        return getValueNoNull("Barcode");
    }

    public void setBarcode(String value) {
        setValue("Barcode", value);
    }

    public String getBatch() {
        return getValueNoNull("Batch");
    }

    public void setBatch(String value) {
        setValue("Batch", value);
    }

    private VehicleProductDetailEntity bigPackEntity;

    public VehicleProductDetailEntity getBigPackEntity() {
        return bigPackEntity;
    }

    public void setBigPackEntity(VehicleProductDetailEntity value) {
        bigPackEntity = value;
    }

    /**
     * Count, FactLoadCount, ProductID and StockCount are read through getValue, not getValueNoNull
     * like most getters here, so callers should not assume the same empty-value handling.
     */
    public String getCount() {
        return getValue("Count");
    }

    public void setCount(String value) {
        setValue("Count", value);
    }

    public String getFactLoadCount() {
        return getValue("factLoadCount");
    }

    /**
     * Transient, so Java serialization skips it. It is created on the first setFactLoadCount call
     * and reused after that.
     */
    transient private DebounceHelper mDebounceHelper;

    /**
     * Stores the value first, then invokes the shared DebounceHelper, built with 500 and a
     * runnable that sends ACTION_FACTLOAD_COUNT_CHANGED. Every call invokes it, even with an
     * unchanged value. The Intent has no extras, so receivers must read the counts from the
     * entities themselves.
     */
    public void setFactLoadCount(String value) {
        setValue("factLoadCount", value);
        if (mDebounceHelper == null) {
            mDebounceHelper = new DebounceHelper(500, new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_FACTLOAD_COUNT_CHANGED));
                }
            });
        }
        mDebounceHelper.invoke();
    }

    public String getIsGood() {
        return getValueNoNull("IsGood");
    }

    public void setIsGood(String value) {
        setValue("IsGood", value);
    }

    /**
     * Reads StockSatus, not the IsGood field, and is true only for exactly "01"; isGood returns
     * the same.
     */
    public boolean getIsGoodAsBoolean() {
        return "01".equals(getStockSatus());
    }

    /**
     * Joins name, stock status and use type with no separator; for example "Cola", "01" and "02"
     * give "Cola0102". The converter copies this value onto root nodes.
     */
    @NonNull
    @Override
    public String getName4Comparator() {
        return getProductName() + getStockSatus() + getUseTypeKey();
    }

    @NonNull
    public String getProductBelongKey() {
        // When the stored key is blank, it is looked up from MS06_Product by TID equal to this SKU
        // and cached with setValue. The query therefore runs again only while it keeps returning
        // blank.
        String productBelongKey = getValueNoNull("ProductBelongKey");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)) {
            productBelongKey = DBHelper.getStringByArgs("SELECT ProductBelongKey FROM MS06_Product WHERE TID=?1", new String[]{getSKU()});
            setValue("ProductBelongKey", productBelongKey);
        }
        return TextUtils.valueOfNoNull(productBelongKey);
    }

    public void setProductBelongKey(String value) {
        setValue("ProductBelongKey", value);
    }

    @NonNull
    public String getProductBelongName() {
        String productBelongName = getValueNoNull("ProductBelongName");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongName)) {
            // Calls getProductBelongKey, so a first call may also run that query. The name
            // returned for "C402" and the key is then cached the same way.
            productBelongName = SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",getProductBelongKey());
            setValue("ProductBelongName", productBelongName);
        }
        return TextUtils.valueOfNoNull(productBelongName);
    }

    public void setProductBelongName(String value) {
        setValue("ProductBelongName", value);
    }

    public String getProductCategoryKey() {
        return getValueNoNull("ProductCategoryKey");
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String value) {
        setValue("ProductName", value);
    }

    public String getProductStockCount() {
        return getValue("StockCount");
    }

    public void setProductStockCount(String value) {
        setValue("StockCount", value);
    }

    public String getProductTypeKey() {
        return getValueNoNull("ProductTypeKey");
    }

    public void setProductTypeKey(String value) {
        setValue("ProductTypeKey", value);
    }

    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String value) {
        setValue("ProductUnit", value);
    }

    public String getSKU() {
        return getValueNoNull("SKU");
    }

    public void setSKU(String value) {
        setValue("SKU", value);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public void setSpec(String value) {
        setValue("Spec", value);
    }

    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String value) {
        setValue("StockSatus", value);
    }

    public String getUseTypeKey() {
        // A blank or whitespace UseTypeKey becomes "02" when ProductTypeKey is "02", and "01"
        // otherwise. The stored field is not changed, so the fallback is recomputed on every call.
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
        // Passes the derived use type, so a blank stored UseTypeKey is judged as "01" or "02".
        return UseType.isHadValidPriceAndNotGiftType(getUseTypeKey(), getProductTypeKey());
    }
}
