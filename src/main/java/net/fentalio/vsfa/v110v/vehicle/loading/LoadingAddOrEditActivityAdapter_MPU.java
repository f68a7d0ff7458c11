/*
 * Shows the items picked for vehicle loading as a three-level expandable tree and writes the
 * entered load quantities back into the shared SelectedInfoModel. Each top node is a
 * SKU-plus-status key, its children are the use types chosen for it, and their children are the
 * product units of that SKU. Each level binds its row through convertView_Info,
 * convertView_UseType or convertView_Unit. The model is the source of truth: refresh() rebuilds
 * the whole tree from it, while edits made in place change the model first, adjust the matching
 * node, and then call the base refresh to redraw without rebuilding.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class LoadingAddOrEditActivityAdapter_MPU extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter2 {
    /**
     * Shared with the owning activity; it holds the selected SKU-status keys, the use types for
     * each key and the detail entity per unit, and every edit in this adapter is written into it.
     */
    protected final LoadingBaseAddOrEditActivity_MPU.SelectedInfoModel mSelectedInfoModel;
    /**
     * When true, a unit row whose actual load count is still null is filled with its applied count
     * the first time it is bound.
     */
    protected final boolean isEnableAutoFillCountAsStockCount;
    /**
     * Loaded once in the constructor and used for every SKU name, product type and price lookup,
     * so products added later are not seen by this adapter.
     */
    protected final Map<String, ProductSKUEntity> mAllSkuAndEntityMapWithNoLimit;

    public LoadingAddOrEditActivityAdapter_MPU(Context context,
                                               LoadingBaseAddOrEditActivity_MPU.SelectedInfoModel selectedInfoModel,
                                               boolean isEnableAutoFillCountAsStockCount) {
        super(context, new ArrayList<>());
        mSelectedInfoModel = selectedInfoModel;
        this.isEnableAutoFillCountAsStockCount = isEnableAutoFillCountAsStockCount;
        mAllSkuAndEntityMapWithNoLimit = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoLimit();
    }

    /**
     * Returns null for an empty selection rather than an empty list. Duplicate keys in the
     * selected list reuse the node made for their first occurrence, so only new use types get
     * merged in.
     */
    private List<NLevelTreeNode> convertList2TreeNodeList() {
        if (mSelectedInfoModel.mSelectedSKUStatusList == null || mSelectedInfoModel.mSelectedSKUStatusList.isEmpty())
            return null;
        final Map<String, NLevelTreeNode> skuNodeMap = new HashMap<>();
        final List<NLevelTreeNode> treeViewList = new ArrayList<>(mSelectedInfoModel.mSelectedSKUStatusList.size());
        NLevelTreeNode skuStockStatusNode;
        ProductSKUEntity skuEntity;
        for (String skuStatus : mSelectedInfoModel.mSelectedSKUStatusList) {
            skuStockStatusNode = skuNodeMap.get(skuStatus);
            if (skuStockStatusNode == null) {
                skuStockStatusNode = new NLevelTreeNode2() {

                    @Override
                    public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
                        convertView_Info(holder, node);
                    }

                    @Override
                    public int getViewLayoutResourceId() {
                        return R.layout.vehicle_loading_item;
                    }
                };
                skuStockStatusNode.setID(skuStatus);
                skuStockStatusNode.setLevel(0);
                skuStockStatusNode.setIsExpanded(true);
                // The last two characters of the key are the stock status and the rest is the SKU,
                // so "P100XY" gives SKU "P100". Keys shorter than two characters would throw here.
                String sku = skuStatus.substring(0, skuStatus.length() - 2);
                skuEntity = mAllSkuAndEntityMapWithNoLimit.get(sku);
                // A SKU missing from the product map is logged and skipped along with all of its
                // use types. It is not cached in skuNodeMap, so a repeated key tries the lookup
                // again.
                if (skuEntity == null) {
                    LogEx.w(this.getClass().getSimpleName(), "convertList2TreeNodeList", "居然获取不到该SKU对应的产品信息!", "SKU=", sku, "skuStatus=", skuStatus, "mAllSkuAndEntityMapWithNoLimit.Size=", mAllSkuAndEntityMapWithNoLimit.size());
                    continue;
                }
                skuStockStatusNode.setName4Comparator(skuEntity.getSKUName());

                treeViewList.add(skuStockStatusNode);
                skuNodeMap.put(skuStatus, skuStockStatusNode);
            }
            for (String useType : mSelectedInfoModel.getUseTypeList(skuStatus)) {
                // Prevents a duplicate use-type child when the same key appears more than once in
                // the selection.
                if (skuStockStatusNode.getChild(useType) != null) continue;
                NLevelTreeNode useTypeNode = convertList2TreeNodeList_getChildUseTypeNode(skuStatus, useType);
                skuStockStatusNode.addChild(useTypeNode);
            }
        }
        return treeViewList;
    }

    @NonNull
    private NLevelTreeNode convertList2TreeNodeList_getChildUseTypeNode(String skuStatus, String useType) {
        final NLevelTreeNode useTypeNode = new NLevelTreeNode2() {
            @Override
            public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
                convertView_UseType(holder, node);
            }

            @Override
            public int getViewLayoutResourceId() {
                return R.layout.vehicle_loading_item_usetype_load_mpu;
            }
        };
        useTypeNode.setID(useType);
        useTypeNode.setLevel(1);
        useTypeNode.setIsExpanded(true);
        // The unit list depends only on the SKU, so every use type under one key gets an identical
        // list of unit nodes, each carrying its own ProductUnitEntity.
        List<NLevelTreeNode> productUnitsNode = convertList2TreeNodeList_getChildProductUnitNode(skuStatus);
        useTypeNode.addChilds(productUnitsNode);
        return useTypeNode;
    }

    private List<NLevelTreeNode> convertList2TreeNodeList_getChildProductUnitNode(String skuStatus) {
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        List<NLevelTreeNode> list = new ArrayList<>();
        //1、找到所有单位
        ProductUnitEntity.Dao dao_unit = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> productUnits = dao_unit.getUnitList(sku);
        //2、创建产品UNIT节点，并添加到useType节点下
        for (ProductUnitEntity unit : productUnits) {
            final String productUnitID = unit.getProductID();
            NLevelTreeNode productUnitNode = new NLevelTreeNode2() {
                @Override
                public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
                    convertView_Unit(holder, node);
                }

                @Override
                public int getViewLayoutResourceId() {
                    return R.layout.vehicle_loading_item_usetype_load_mpu_unit;
                }
            };
            // The unit entity is stored as the tag because convertView_Unit needs it, together
            // with the two ancestor IDs, to find the detail entity in the model.
            productUnitNode.setTag(unit);
            productUnitNode.setID(productUnitID);
            productUnitNode.setName(unit.getProductName());
            productUnitNode.setLevel(2);
            productUnitNode.setIsExpanded(true);

            list.add(productUnitNode);
        }
        return list;
    }

    protected void convertView_Unit(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode node) {
        // A unit row relies on the tree shape: its grandparent ID is the SKU-status key and its
        // parent ID is the use type.
        String skuStatus = node.getParentNode().getParentNode().getID().toString();
        String useType = node.getParentNode().getID().toString();
        ProductUnitEntity unitEntity = (ProductUnitEntity) node.getTag();
        final VehicleProductDetailEntity_MPU detail = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(skuStatus, useType, unitEntity);
        //小计
        holder.getTextView(R.id.txvSmallApplyCount).setText(NumberUtils.getInt(detail.getCount()));
        holder.getTextView(R.id.txvSmallProductUnit).setText(unitEntity.getUnit());
        // Only a null count is filled, so a value the user has already entered, including zero, is
        // never overwritten on rebind.
        if (this.isEnableAutoFillCountAsStockCount
                && detail.getFactLoadCount() == null) {
            detail.setFactLoadCount(detail.getCount());
        }
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(null);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setGoods_storage(99999);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setText(NumberUtils.getInt(detail.getFactLoadCount()));
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                // Every change in the amount control goes straight into the detail entity in the
                // model, which makes it the value that gets saved.
                detail.setFactLoadCount(NumberUtils.getInt(amount));
            }
        });
    }

    protected void convertView_UseType(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode node) {
        String skuStatus = node.getParentNode().getID().toString();
        String useType = node.getID().toString();
        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        ((View) holder.getView(R.id.tvUseType).getParent()).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), useType);
        holder.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last remaining use type of a SKU cannot be removed this way; the whole SKU
                // has to be deleted with its delete icon.
                if (mSelectedInfoModel.getUseTypeList(skuStatus).size() == 1) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1472));
                    return;
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The node is removed only when the model accepts the removal,
                                // which keeps the tree and the model in step.
                                if (!mSelectedInfoModel.removeUseType(skuStatus, useType)) {
                                    ToastEx.showLong(TextUtils.getString(R.string.p1368));
                                } else {
                                    node.getParentNode().removeChild(node);
                                }
                                // Calls the base refresh on purpose: the overridden refresh would
                                // rebuild every node from the model instead of redrawing the tree
                                // as it was just changed.
                                LoadingAddOrEditActivityAdapter_MPU.super.refresh();
                            }
                        }).show();
            }
        });
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        ProductSKUEntity productEntity = mAllSkuAndEntityMapWithNoLimit.get(sku);
        // The price text is cleared explicitly because row views are reused and would otherwise
        // keep an earlier product's price.
        if (productEntity == null || !C042.isHadValidPriceAndNotGiftType(useType, productEntity.getProductTypeKey())) {
            holder.getTextView(R.id.txvProductPrice).setText(null);
        } else {
            // 标准价 - 单位维度元/单位
            StringBuilder strPrice = new StringBuilder();
            strPrice.append("单价：");
            ProductUnitEntity.Dao dao_unit = new ProductUnitEntity.Dao();
            List<ProductUnitEntity> productUnits = dao_unit.getUnitList(sku);
            // Each unit of the SKU adds one "price元/unit" piece, with no separator between the
            // pieces.
            for (ProductUnitEntity unit : productUnits) {
                strPrice.append(NumberUtils.getPrice(unit.getStandardPrice())).append("元/").append(unit.getUnit());
            }
            holder.getTextView(R.id.txvProductPrice).setText(strPrice.toString());
        }
    }

    protected void convertView_Info(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
        // The serial number is the node's position among the top-level nodes plus one. A node
        // missing from that list gets indexOf -1 and shows 0.
        holder.getTextView(R.id.txvSN).setText(getOriginaItems() == null ? null : TextUtils.valueOfNoNull(getOriginaItems().indexOf(node) + 1));
        String skuStatus = String.valueOf(node.getID());
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        String status = skuStatus.substring(sku.length());
        TextView tvProductStatus = holder.getTextView(R.id.tvProductStatus);
        StockStatusEnum.initTextView(tvProductStatus, status);
        ProductSKUEntity entity = mAllSkuAndEntityMapWithNoLimit.get(sku);
        (holder.getTextView(R.id.txvProductName)).setText(entity == null ? sku : entity.getSKUName());
        (holder.getView(R.id.ivModify)).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        (holder.getView(R.id.ivModify)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup lists every use type allowed for loading and pre-checks the ones this
                // SKU node already has as children.
                new VehicleOrderUseTypePopupWindow(v, (Activity) mContext, getHadUseTypeList(node))
                        .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                                String useTypeKey = (String) buttonView.getTag();

                                // A checked use type is added to the model and as a new subtree.
                                // An unchecked one is removed from the tree only when the model
                                // agrees; otherwise a toast is shown. Both paths redraw with the
                                // base refresh.
                                if (isChecked) {
                                    mSelectedInfoModel.addUseType(skuStatus, useTypeKey);
                                    node.addChild(convertList2TreeNodeList_getChildUseTypeNode(skuStatus, useTypeKey));
                                    LoadingAddOrEditActivityAdapter_MPU.super.refresh();
                                } else {
                                    if (mSelectedInfoModel.removeUseType(skuStatus, useTypeKey)) {
                                        node.removeChild(useTypeKey);
                                    } else {
                                        ToastEx.showLong(TextUtils.getString(R.string.p1368));
                                    }
                                    LoadingAddOrEditActivityAdapter_MPU.super.refresh();
                                }
                            }
                        });
            }

            /*
             * 全部用途，有效用途
             * */
            private Map<String, String> getUseTypeKeyAndNameMap() {
                // A LinkedHashMap keeps the popup in the same order as the configured use-type key
                // list.
                Map<String, String> data = new LinkedHashMap<>();
                for (String key : CM01_LesseeCM.getUseTypeKeyList4Loading()) {
                    data.put(key, C042.getUseTypeLongName(key));
                }
                return data;
            }

            private List<UseTypeEntity> getHadUseTypeList(NLevelTreeNode node) {
                // 已选用途
                List<String> hadUseTypes = new ArrayList<>(node.getChilds().size());
                for (NLevelTreeNode n : node.getChilds()) {
                    hadUseTypes.add(String.valueOf(n.getID()));
                }

                List<UseTypeEntity> list = new ArrayList<>();
                for (Map.Entry<String, String> item : getUseTypeKeyAndNameMap().entrySet()) {
                    UseTypeEntity entity = new UseTypeEntity();
                    entity.setChecked((hadUseTypes.contains(item.getKey())));
                    entity.setUseType(item.getValue());
                    entity.setUseTypeKey(item.getKey());
                    list.add(entity);
                }
                return list;
            }
        });

        StringBuilder strStockCount = new StringBuilder();
        StringBuilder strStockVehicleCount = new StringBuilder();
        ProductUnitEntity.Dao dao_unit = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> productUnits = dao_unit.getUnitList(sku);
        for (ProductUnitEntity unit : productUnits) {
            // Stock figures are looked up per unit with a key made of the SKU-status key followed
            // by the unit's product ID.
            String unitKey = skuStatus + unit.getProductID();
            strStockCount.append(NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getCount(unitKey)));
            strStockCount.append(unit.getUnit());
            strStockVehicleCount.append(NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getVehicleCount(unitKey)));
            strStockVehicleCount.append(unit.getUnit());
        }
        (holder.getTextView(R.id.txvStockCount)).setText(mContext.getString(R.string.label_sell_stock_count, strStockCount));
        holder.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s", mContext.getString(R.string.label_VehicelStock), strStockVehicleCount));

        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Tries to remove every use type of this SKU. If any removal fails, the
                        // tree is rebuilt from the model so that it matches whatever was actually
                        // removed. Only a complete success drops the key from the selection and
                        // the node from the top-level list.
                        boolean delFailure = false;
                        for (NLevelTreeNode useTypeNode : node.getChilds()) {
                            if (!mSelectedInfoModel.removeUseType(skuStatus, TextUtils.valueOfNoNull(useTypeNode.getID()))) {
                                delFailure = true;
                            }
                        }
                        if (delFailure) {
                            ToastEx.showLong(TextUtils.getString(R.string.p1367));
                            setOriginalItems(convertList2TreeNodeList());
                        } else {
                            mSelectedInfoModel.mSelectedSKUStatusList.remove(skuStatus);
                            getOriginaItems().remove(node);
                        }
                        LoadingAddOrEditActivityAdapter_MPU.super.refresh();
                    }
                });
            }
        });
    }

    /**
     * Use this after changing the model from outside, so the tree is rebuilt from the current
     * selection before it is redrawn.
     */
    @Override
    public void refresh() {
        setOriginalItems(convertList2TreeNodeList());
        super.refresh();
    }
}
