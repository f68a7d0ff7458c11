/*
 * Builds and binds a three-level tree for a vehicle loading request. Each selected SKU-and-status
 * key becomes a top row, each use type chosen for it becomes a middle row, and each product unit
 * of the SKU becomes a leaf row where the actual load count is edited. The SelectedInfoModel
 * passed in holds the selection, and refresh() rebuilds the whole tree from it. The click handlers
 * change the model and the tree together, then call the base refresh so the rows are only redrawn.
 * A key's last two characters are a status code and the rest is the SKU code, so "ABC01" splits
 * into "ABC" and "01". Names, units, stock and prices are read through entity DAOs and
 * InterfaceGetWarehouseStock each time a row is bound.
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
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class LoadingAdapter_MPU extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Passed in by the caller and kept for the adapter's lifetime; every row reads the selected
     * keys, use types and per-unit detail entities from it and writes edits back into it.
     */
    private final AbsBaseLoadingActivity_MPU.SelectedInfoModel mSelectedInfoModel;

    public LoadingAdapter_MPU(Context context, AbsBaseLoadingActivity_MPU.SelectedInfoModel selectedInfoModel) {
        // Starts with an empty node list; rows appear only after refresh() converts the model.
        super(context, new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>());
        mSelectedInfoModel = selectedInfoModel;
    }

    //level=2
    private static List<NLevelRecyclerTreeView.NLevelTreeNode> convertList2TreeNodeList_getChildProductUnitNode(String
            sKUCodeAndStatus) {
        // Drops the two-character status suffix, e.g. "ABC02" gives SKU code "ABC"; a key shorter
        // than two characters makes substring throw.
        String skuCode = sKUCodeAndStatus.substring(0, sKUCodeAndStatus.length() - 2);
        List<ProductUnitEntity> list = new ProductUnitEntity.Dao().getUnitList(skuCode);
        List<NLevelRecyclerTreeView.NLevelTreeNode> result = new ArrayList<>();
        // One leaf per unit, in the order the DAO returns them; the unit entity is kept as the tag
        // so convertView_Unit can read its unit and look up the matching detail entity.
        for (ProductUnitEntity productUnitEntity : list) {
            String unitKey = productUnitEntity.getProductID();
            NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
            nLevelTreeNode.setTag(productUnitEntity);
            nLevelTreeNode.setID(unitKey);//productID
            nLevelTreeNode.setName(productUnitEntity.getProductName());//ProductName
            nLevelTreeNode.setLevel(2);
            nLevelTreeNode.setIsExpanded(true);
            result.add(nLevelTreeNode);
        }
        return result;
    }

    /**
     * Builds a use-type node with a fresh set of unit leaves queried for the SKU; it is used both
     * when the tree is built and when a use type is added from the popup.
     */
    @NonNull
    private static NLevelRecyclerTreeView.NLevelTreeNode convertList2TreeNodeList_getChildUseTypeNode(String
                                                                                                              sKUCodeAndStatus, String useTypeKey) {
        //UseType
        NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
        nLevelTreeNode.setID(useTypeKey);//UseType
        nLevelTreeNode.setLevel(1);
        nLevelTreeNode.setIsExpanded(true);
        nLevelTreeNode.addChilds(convertList2TreeNodeList_getChildProductUnitNode(sKUCodeAndStatus));
        return nLevelTreeNode;
    }

    //level=0
    private List<NLevelRecyclerTreeView.NLevelTreeNode> convertList2TreeNodeList() {
        // Returns null, not an empty list, when nothing is selected; refresh passes that result
        // straight to setOriginalItems.
        List<String> listSKUCodeAndStatus = mSelectedInfoModel.mSelectedSKUStatusList;
        if (listSKUCodeAndStatus == null || listSKUCodeAndStatus.isEmpty()) {
            return null;
        }
        // Keyed by the full SKU-and-status key, so a key listed twice yields one top node and its
        // use types are merged under it.
        HashMap<String/*skuCodeAndStatus*/, NLevelRecyclerTreeView.NLevelTreeNode> tempProductSKUMap = new HashMap<>();
        List<NLevelRecyclerTreeView.NLevelTreeNode> result = new ArrayList<>(listSKUCodeAndStatus.size());
        List<String> catalogOrUseTypeList;
        for (String sKUCodeAndStatus : listSKUCodeAndStatus) {
            NLevelRecyclerTreeView.NLevelTreeNode productSKUTreeNode = tempProductSKUMap.get(sKUCodeAndStatus);
            if (productSKUTreeNode == null) {
                productSKUTreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                productSKUTreeNode.setID(sKUCodeAndStatus);
                productSKUTreeNode.setLevel(0);
                productSKUTreeNode.setIsExpanded(true);
                String skuCode = sKUCodeAndStatus.substring(0, sKUCodeAndStatus.length() - 2);
                NLevelRecyclerTreeView.NLevelTreeNode finalNew_productSKUTreeNode = productSKUTreeNode;
                // The SKU name, or the bare SKU code when the DAO map has no entry for it, is
                // stored through setName4Comparator.
                ProductSKUEntity productSKUEntity = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoLimit().get(skuCode);
                productSKUTreeNode.setName4Comparator(productSKUEntity == null ? skuCode : productSKUEntity.getSKUName());
                result.add(productSKUTreeNode);
                tempProductSKUMap.put(sKUCodeAndStatus, finalNew_productSKUTreeNode);
            }
            NLevelRecyclerTreeView.NLevelTreeNode finalUseTypeTreeNode = productSKUTreeNode;
            // getChild by use type key skips use types already under this node, so a use type that
            // repeats for the same key, from a duplicate key or within one list, is added once.
            catalogOrUseTypeList = mSelectedInfoModel.getUseTypeList(sKUCodeAndStatus);
            for (String useTypeKey : catalogOrUseTypeList) {
                if (finalUseTypeTreeNode.getChild(useTypeKey) == null) {
                    finalUseTypeTreeNode.addChild(convertList2TreeNodeList_getChildUseTypeNode(sKUCodeAndStatus, useTypeKey));
                }
            }
        }
        return result;
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder vh, NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
        // The values matched here are the layout ids that getItemViewLayoutResourceId returns, one per tree
        // level. Anything else throws.
        switch (position) {
            case R.layout.vehicle_loading_item:
                convertView_Info(vh, item);
                break;
            case R.layout.vehicle_loading_item_usetype_load_mpu:
                convertView_UseType(vh, item);
                break;
            case R.layout.vehicle_loading_item_usetype_load_mpu_unit:
                convertView_Unit(vh, item);
                break;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
        // A null item gives -1, and any level above 2 throws, matching the three layouts
        // convertView accepts.
        if (item == null) {
            return -1;
        }
        final int level = item.getLevel();
        switch (level) {
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_load_mpu;
            case 2:
                return R.layout.vehicle_loading_item_usetype_load_mpu_unit;
            default:
                throw new RuntimeException();
        }
    }


    @Override
    public void refresh() {
        // Rebuilds every node from the model so the tree matches the model again; the row handlers
        // call the base refresh instead, which skips this rebuild.
        setOriginalItems(convertList2TreeNodeList());
        super.refresh();
    }

    protected void convertView_Info(@NonNull final BaseAdapterEx3.ViewHolder vh, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode item) {
        // sStatus is whatever follows the SKU code, which is always the last two characters, e.g.
        // "ABC03" gives status "03".
        final String sSKUCodeAndStatus = String.valueOf(item.getID());
        final String sSKUCode = sSKUCodeAndStatus.substring(0, sSKUCodeAndStatus.length() - 2);
        final String sStatus = sSKUCodeAndStatus.substring(sSKUCode.length());
        {
            final TextView textView = vh.getTextView(R.id.tvProductStatus);
            textView.setVisibility(View.VISIBLE);
            // Codes "01" to "04" set the badge background's drawable level to 1 to 4 with a fixed
            // label; any other code hides the badge.
            switch (TextUtils.valueOfNoNull(sStatus)) {
                case "01":
                    textView.getBackground().setLevel(1);
                    textView.setText("正常");
                    break;
                case "02":
                    textView.getBackground().setLevel(2);
                    textView.setText("破损");
                    break;
                case "03":
                    textView.getBackground().setLevel(3);
                    textView.setText("临期");
                    break;
                case "04":
                    textView.getBackground().setLevel(4);
                    textView.setText("过期");
                    break;
                default:
                    textView.setVisibility(View.GONE);
                    break;
            }
        }
        {
            ProductSKUEntity productSKUEntity = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoLimit().get(sSKUCode);
            vh.getTextView(R.id.txvProductName).setText(productSKUEntity == null ? sSKUCode : productSKUEntity.getSKUName());
            // The edit icon is shown only when CM01_LesseeCM.is装车申请是否需要显示UseType() is true; the
            // click listener below is attached either way.
            vh.getView(R.id.ivModify).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
            vh.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {

                // Marks a loading use type as checked when this product node already has a child
                // with that key, so the popup opens showing the current selection.
                private List<UseTypeEntity> getHadUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode parentTreeNode) {
                    List<NLevelRecyclerTreeView.NLevelTreeNode> list = parentTreeNode.getChilds();
                    List<String> hadUseType = new ArrayList<>(list.size());
                    String tempUseType;
                    for (NLevelRecyclerTreeView.NLevelTreeNode node : list) {
                        tempUseType = String.valueOf(node.getID());
                        hadUseType.add(tempUseType);
                    }
                    List<UseTypeEntity> useTypeList = new ArrayList<>();
                    for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet()) {
                        UseTypeEntity useTypeEntity = new UseTypeEntity();
                        useTypeEntity.setChecked(hadUseType.contains(entry.getKey()));
                        useTypeEntity.setUseType(entry.getValue());
                        useTypeEntity.setUseTypeKey(entry.getKey());
                        useTypeList.add(useTypeEntity);
                    }
                    return useTypeList;
                }

                // LinkedHashMap keeps the order of getUseTypeKeyList4Loading, so the popup lists
                // the use types in that order with their long names.
                private Map<String, String> getUseTypeKeyAndNameMap() {
                    Map<String, String> useTypeMap = new LinkedHashMap<>();
                    for (String key : CM01_LesseeCM.getUseTypeKeyList4Loading()) {
                        useTypeMap.put(key, C042.getUseTypeLongName(key));
                    }
                    return useTypeMap;
                }

                @Override
                public void onClick(View v) {
                    // Casts the adapter's context to Activity, so this click only works when the
                    // adapter was built with an Activity context.
                    final VehicleOrderUseTypePopupWindow popupWindow
                            = new VehicleOrderUseTypePopupWindow(v, (Activity) mContext, getHadUseTypeList(item));
                    popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                        @Override
                        public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                            //1.close
                            popupWindow.close();
                            // The toggled button's tag carries the use type key.
                            String useType = (String) buttonView.getTag();

                            // Checking adds the use type to the model first and then adds a new
                            // use-type node with freshly queried unit leaves. Unchecking detaches
                            // the node only when the model accepts the removal; otherwise a toast
                            // is shown and the tree is left unchanged.
                            if (isChecked) {//Add
                                mSelectedInfoModel.addUseType(sSKUCodeAndStatus, useType);
                                item.addChild(convertList2TreeNodeList_getChildUseTypeNode(sSKUCodeAndStatus, useType));
                                // Calls the outer class's base refresh, not this class's refresh,
                                // so the edited tree is redrawn without being rebuilt from the
                                // model.
                                LoadingAdapter_MPU.super.refresh();
                            } else {//Remove
                                if (mSelectedInfoModel.removeUseType(sSKUCodeAndStatus, useType)) {
                                    item.removeChild(useType);
                                } else {
                                    ToastEx.showLong("此使用类型存在单据中只能清空不能删除!");
                                }
                                LoadingAdapter_MPU.super.refresh();
                            }
                        }
                    });
                }
            });

            // Builds two summaries with one count-and-unit pair per unit, joined without
            // separators. E.g. units "box" and "pc" with warehouse counts 2 and 5 give "2box5pc".
            StringBuilder StockCountBuilder = new StringBuilder();
            StringBuilder VehicleStockCountBuilder = new StringBuilder();
            List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(sSKUCode);
            for (ProductUnitEntity productUnitEntity : unitList) {
                // The stock key joins the SKU-and-status key with the unit's product ID, so the
                // same SKU with a different status reads its own counts.
                String productID = sSKUCodeAndStatus + productUnitEntity.getProductID();
                StockCountBuilder.append(NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getCount(productID)));
                StockCountBuilder.append(productUnitEntity.getUnit());

                VehicleStockCountBuilder.append(NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getVehicleCount(productID)));
                VehicleStockCountBuilder.append(productUnitEntity.getUnit());
            }
            // The warehouse text goes through a format string resource; the vehicle text is the
            // label resource followed directly by its summary.
            vh.getTextView(R.id.txvStockCount).setText(mContext.getString(R.string.label_sell_stock_count, StockCountBuilder));
            vh.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s", mContext.getString(R.string.label_VehicelStock), VehicleStockCountBuilder));
        }

        vh.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, every use type of this product is offered to the model for removal.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isFailed = false;
                        // Successful removals are collected and detached after the loop, so the
                        // child list is not changed while it is being iterated.
                        List<NLevelRecyclerTreeView.NLevelTreeNode> removedNodes = new ArrayList<>();
                        for (NLevelRecyclerTreeView.NLevelTreeNode node : item.getChilds()) {
                            if (!mSelectedInfoModel.removeUseType(sSKUCodeAndStatus, TextUtils.valueOfNoNull(node.getID()))) {
                                isFailed = true;
                            } else {
                                removedNodes.add(node);
                            }
                        }
                        for (NLevelRecyclerTreeView.NLevelTreeNode node : removedNodes) {
                            item.removeChild(node);
                        }
                        // If any use type was refused, the product row stays with its remaining
                        // use types and a toast is shown. Only when every removal succeeded is the
                        // key dropped from the model list and the node dropped from the original
                        // items. List.remove drops only the first matching key.
                        if (isFailed) {
                            ToastEx.showLong("此产品存在单据中只能清空不能删除!");
                        } else {
                            mSelectedInfoModel.mSelectedSKUStatusList.remove(sSKUCodeAndStatus);
                            getOriginaItems().remove(item);
                        }
                        LoadingAdapter_MPU.super.refresh();
                    }
                });

            }
        });
    }

    protected void convertView_Unit(BaseAdapterEx3.ViewHolder vh, NLevelRecyclerTreeView.NLevelTreeNode item) {
        // A unit leaf sits two levels below its product node, so the grandparent's ID is the
        // SKU-and-status key and the parent's ID is the use type.
        String sSKUCodeAndStatus = item.getParentNode().getParentNode().getID().toString();
        String parentUseType = item.getParentNode().getID().toString();
        final ProductUnitEntity productUnitEntity = (ProductUnitEntity) (item.getTag());
        // This row shows and edits the detail entity for this key, use type and unit.
        final VehicleProductDetailEntity_MPU selectedVehicleProductDetailEntity = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(sSKUCodeAndStatus, parentUseType, productUnitEntity);
        vh.getTextView(R.id.txvSmallApplyCount).setText(NumberUtils.getInt(selectedVehicleProductDetailEntity.getCount()));
        vh.getTextView(R.id.txvSmallProductUnit).setText(productUnitEntity.getUnit());
        // A missing actual load count defaults to the requested count and is stored in the entity,
        // e.g. requested 6 with nothing recorded shows and keeps 6.
        if (selectedVehicleProductDetailEntity.getFactLoadCount() == null) {
            selectedVehicleProductDetailEntity.setFactLoadCount(selectedVehicleProductDetailEntity.getCount());
        }
        {
            ((AmountView) vh.getView(R.id.edtSmallCount)).setOnAmountChangeListener(null);
            ((AmountView) vh.getView(R.id.edtSmallCount)).setGoods_storage(99999);
            ((AmountView) vh.getView(R.id.edtSmallCount)).setText(NumberUtils.getInt(selectedVehicleProductDetailEntity.getFactLoadCount()));
            ((AmountView) vh.getView(R.id.edtSmallCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                @Override
                public void onAmountChange(View view, int amount) {
                    // Writes each change back into the entity this row was bound to. The listener
                    // was removed before setText so that setting this row's value does not fire
                    // the listener set in an earlier bind.
                    selectedVehicleProductDetailEntity.setFactLoadCount(NumberUtils.getInt(amount));
                }
            });
        }
    }

    protected void convertView_UseType(BaseAdapterEx3.ViewHolder vh, NLevelRecyclerTreeView.NLevelTreeNode useTypeTreeNode) {
        // The use-type node's parent is the product node, whose ID is the SKU-and-status key.
        String sSKUCodeAndStatus = useTypeTreeNode.getParentNode().getID().toString();
        final String useType = useTypeTreeNode.getID().toString();
        vh.getView(R.id.topLine).setVisibility(View.VISIBLE);
        ((View) vh.getView(R.id.tvUseType).getParent()).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        // The label's text and style come from C042 for this use type key.
        C042.setTextViewStyleByUseTypeKey(mContext, vh.getTextView(R.id.tvUseType), useType);
        final NLevelRecyclerTreeView.NLevelTreeNode finalUseTypeTreeNode_deleteTypeEvent = useTypeTreeNode;
        final String finalSSKUCodeAndStatus = sSKUCodeAndStatus;
        vh.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete is refused when the model lists only one use type for this key, so
                // each product keeps at least one.
                if (mSelectedInfoModel.getUseTypeList(finalSSKUCodeAndStatus).size() == 1) {
                    ToastEx.showLong("至少需要保留一个使用类型UseType!");
                    return;
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The node is detached from its parent only if the model accepts
                                // the removal; the base refresh redraws the rows in both cases.
                                if (mSelectedInfoModel.removeUseType(finalSSKUCodeAndStatus, useType)) {
                                    finalUseTypeTreeNode_deleteTypeEvent.getParentNode().removeChild(finalUseTypeTreeNode_deleteTypeEvent);
                                } else {
                                    ToastEx.showLong("此使用类型存在单据中只能清空不能删除!");
                                }
                                LoadingAdapter_MPU.super.refresh();
                            }
                        })
                        .show();
            }
        });

        // Only for use types that C042 reports as having a valid price, the line lists each unit's
        // standard price followed by its unit, concatenated without separators. For any other use
        // type the text is cleared.
        if (C042.isHadValidPrice(useType)) {
            StringBuilder priceInfo = new StringBuilder();
            priceInfo.append("单价：");
            String skuCode = sSKUCodeAndStatus.substring(0, sSKUCodeAndStatus.length() - 2);
            List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(skuCode);
            for (ProductUnitEntity productUnitEntity : unitList) {
                priceInfo.append(NumberUtils.getPrice(productUnitEntity.getStandardPrice())).append("元/").append(productUnitEntity.getUnit());
            }
            vh.getTextView(R.id.txvProductPrice).setText(priceInfo.toString());
        } else {
            vh.getTextView(R.id.txvProductPrice).setText(null);
        }
    }
}
