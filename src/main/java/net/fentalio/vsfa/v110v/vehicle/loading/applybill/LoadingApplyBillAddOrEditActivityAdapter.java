/*
 * A two-level tree adapter for the loading application list. Level 0 rows are products. Level 1
 * rows are a product's use-type entries, each with editable fact-load counts for the small unit
 * and, when present, the big pack. Stock, vehicle stock and prices are looked up in a map keyed by
 * product ID followed by stock status. Adding or removing a use type, deleting a product, and
 * deleting one use-type row all call the listener first, so the owner's detail list changes, then
 * edit the tree nodes and refresh the base view. refresh rebuilds the whole tree from that shared
 * list.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class LoadingApplyBillAddOrEditActivityAdapter extends NLevelTreeNodeAdapter {
    /**
     * Upper bound given to both amount views on every use-type row.
     */
    private static final int MAX_COUNT = 99999;

    /**
     * The owner's list, held without copying. refresh converts it into tree nodes again, so adds
     * and deletes must reach it through the listener.
     */
    private final List<VehicleProductDetailEntity> mDetailList;
    /**
     * Keys are product ID plus stock status as one string. For example, ID "P1" with status 1
     * gives "P11". A big pack is looked up with its own ID but the small item's status.
     */
    private Map<String, ProductEntity> mProductIdAndEntityMap;

    public LoadingApplyBillAddOrEditActivityAdapter(Context context, @Nullable List<VehicleProductDetailEntity> detailList
            , @NonNull Map<String, ProductEntity> productIdAndEntityMapOnline) {
        // Starts from an empty list and then installs the tree nodes converted from detailList.
        super(context, new ArrayList<>());
        mProductIdAndEntityMap = productIdAndEntityMapOnline;
        mDetailList = detailList;
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(detailList));
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode node, @LayoutRes int layoutResId) {
        // The layout comes from getItemViewLayoutResourceId, so only these two occur; anything
        // else throws.
        switch (layoutResId) {
            case R.layout.vehicle_loading_item: convertView_Info(holder, node); break;
            case R.layout.vehicle_loading_item_usetype_apply : convertView_UseType(holder, node); break;
            default: throw new RuntimeException();
        }
    }

    @Override
    public void refresh() {
        // Rebuilds from mDetailList before the base refresh. The click handlers below call
        // super.refresh instead, so the node edits they just made are kept without a rebuild.
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }

    public void convertView_Info(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
        // The serial number is the node's 1-based position among the original items. A node not
        // found gives indexOf -1, which shows as 0.
        holder.getTextView(R.id.txvSN).setText(getOriginaItems() == null ? null : TextUtils.valueOfNoNull(getOriginaItems().indexOf(node) + 1));
        VehicleProductDetailEntity saleOrderProductEntity = ((VehicleProductDetailEntity) node.getTag());

        VehicleProductDetailEntity itemBig = saleOrderProductEntity.getBigPackEntity();
        ProductEntity productEntity = mProductIdAndEntityMap.get(saleOrderProductEntity.getProductID() + saleOrderProductEntity.getStockSatus());
        ProductEntity productBig = null;
        if (itemBig != null) {
            productBig = mProductIdAndEntityMap.get(saleOrderProductEntity.getBigPackEntity().getProductID() + saleOrderProductEntity.getStockSatus());
        }

        StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), saleOrderProductEntity.getStockSatus());
        holder.getTextView(R.id.txvProductName).setText(saleOrderProductEntity.getProductName());
        // The edit button is shown only when the lessee flag is on; the click handler is attached
        // either way.
        holder.getView(R.id.ivModify).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            // Builds the popup's checklist with one entry per configured use-type key, checked
            // when the node already has a child with that key as its ID. Child IDs are compared as
            // strings.
            private List<UseTypeEntity> getHadUseTypeList(NLevelTreeNode node) {
                List<String> hadUseTypeList = new ArrayList<>(node.getChilds().size());
                for (NLevelTreeNode child : node.getChilds()) {
                    hadUseTypeList.add(String.valueOf(child.getID()));
                }

                List<UseTypeEntity> list = new ArrayList<>();
                for (Map.Entry<String, String> stringEntry : getUseTypeKeyAndNameMap().entrySet()) {
                    UseTypeEntity entity = new UseTypeEntity();
                    entity.setChecked(hadUseTypeList.contains(stringEntry.getKey()));
                    entity.setUseType(stringEntry.getValue());
                    entity.setUseTypeKey(stringEntry.getKey());
                    list.add(entity);
                }
                return list;
            }

            // LinkedHashMap keeps the configured key order, so the popup lists use types in that
            // order.
            private Map<String, String> getUseTypeKeyAndNameMap() {
                Map<String, String> map = new LinkedHashMap<>();
                for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Loading()) {
                    map.put(useTypeKey, UseType.getUseTypeLongName(useTypeKey));
                }
                return map;
            }

            @Override
            public void onClick(View v) {
                VehicleOrderUseTypePopupWindow canUseTypePopupWindow = new VehicleOrderUseTypePopupWindow(v, (Activity) mContext, getHadUseTypeList(node));
                canUseTypePopupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                        // Without a listener the toggle is ignored, and both the tree and the
                        // owner's list stay unchanged.
                        if (mOnDeleteUseTypeDetailListener == null) return;
                        String useTypeKey = (String) buttonView.getTag();
                        if (isChecked) {
                            // The JSON round trip gives a separate copy that shares no state with
                            // the product's entity. Its counts are then reset to zero for the new
                            // use type.
                            VehicleProductDetailEntity copyEntity = JsonUtils.fromJson(JsonUtils.toJson(saleOrderProductEntity), VehicleProductDetailEntity.class);
                            copyEntity.setUseTypeKey(useTypeKey);
                            copyEntity.setCount("0");
                            copyEntity.setFactLoadCount("0");

                            if (copyEntity.getBigPackEntity() != null) { //增加使用类型时如果有大包装也要设置使用类型
                                copyEntity.getBigPackEntity().setUseTypeKey(useTypeKey);
                                copyEntity.getBigPackEntity().setCount("0");
                                copyEntity.getBigPackEntity().setFactLoadCount("0");
                            }
                            // The owner's list gets the copy first; then the same object is
                            // wrapped as a child node so the tree shows it.
                            mOnDeleteUseTypeDetailListener.onUseTypeAdd(copyEntity);
                            node.addChild(VehicleProductDetailEntity.convertEntityList2TreeNodeList_getChildNode(copyEntity));
                            LoadingApplyBillAddOrEditActivityAdapter.super.refresh();
                        } else {
                            // Finds the child by use-type key and reports its entity before
                            // removing it. If that was the last use type, the product row is also
                            // dropped.
                            mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) node.getChild(useTypeKey).getTag());
                            node.removeChild(useTypeKey);
                            if (node.getChilds().size() == 0) {
                                getOriginaItems().remove(node);
                            }
                            LoadingApplyBillAddOrEditActivityAdapter.super.refresh();
                        }
                    }
                });
            }
        });

        // Builds the big-pack part first, then the small unit. For example, 2 boxes and 5 pieces
        // gives "2box 5piece". A product missing from the map adds nothing.
        StringBuilder stringBuilderStockCount = new StringBuilder();
        StringBuilder stringBuilderVehicleStockCount = new StringBuilder();

        if (productBig != null) {
            stringBuilderStockCount.append(NumberUtils.getInt(productBig.getCount()))
                    .append(productBig.getProductUnit())
                    .append(" ");
            stringBuilderVehicleStockCount.append(NumberUtils.getInt(productBig.getVehicleCount()))
                    .append(productBig.getProductUnit())
                    .append(" ");
        }

        if (productEntity != null) {
            stringBuilderStockCount.append(NumberUtils.getInt(productEntity.getCount()))
                    .append(productEntity.getProductUnit());
            stringBuilderVehicleStockCount.append(NumberUtils.getInt(productEntity.getVehicleCount()))
                    .append(productEntity.getProductUnit());
        }
        holder.getTextView(R.id.txvStockCount).setText(mContext.getString(R.string.label_sell_stock_count, stringBuilderStockCount));
        holder.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s", mContext.getString(R.string.label_VehicelStock), stringBuilderVehicleStockCount));

        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete
                        , R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // Reports every use-type child to the listener, then removes the
                                // product node and redraws.
                                if (mOnDeleteUseTypeDetailListener == null) return;
                                for (NLevelTreeNode nLevelTreeNode : node.getChilds()) {
                                    mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) nLevelTreeNode.getTag());
                                }
                                getOriginaItems().remove(node);
                                LoadingApplyBillAddOrEditActivityAdapter.super.refresh();
                            }
                        });
            }
        });
    }

    /**
     * Binds one use-type row: its label with delete-on-tap, the price line, and the two amount
     * editors. The amount editors write straight into the row's entities.
     */
    private void convertView_UseType(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
        final VehicleProductDetailEntity item = (VehicleProductDetailEntity) node.getTag();
        final VehicleProductDetailEntity itemBig = item.getBigPackEntity();
        ProductEntity productEntity = mProductIdAndEntityMap.get(item.getProductID() + item.getStockSatus());
        // The big pack is looked up with its own product ID and the small item's stock status,
        // matching the key built in convertView_Info.
        ProductEntity productEntityBig = itemBig == null ? null : mProductIdAndEntityMap.get(item.getBigPackEntity().getProductID() + item.getStockSatus());

        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        ((View)holder.getView(R.id.tvUseType).getParent()).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        UseType.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), item.getUseTypeKey());
        holder.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                if (mOnDeleteUseTypeDetailListener == null) return;
                                mOnDeleteUseTypeDetailListener.onUseTypeDelete(item);
                                // Detaches this row from its product. When the product has no
                                // children left, the product node is removed as well.
                                node.getParentNode().removeChild(node);
                                if (node.getParentNode().getChilds().size() == 0) {
                                    getOriginaItems().remove(node.getParentNode());
                                }
                                LoadingApplyBillAddOrEditActivityAdapter.super.refresh();
                            }
                        })
                        .show();
            }
        });

        // The price line is shown only for a valid price that is not a gift type. Otherwise it is
        // cleared, so a reused row does not keep an old price.
        if (item.isHadValidPriceAndNotGiftType()) {
            StringBuilder builder = new StringBuilder();
            builder.append("单价：");
            if (productEntityBig != null) {
                builder.append(NumberUtils.getPrice(productEntityBig.getNewPrice()));
                builder.append("/");
                builder.append(productEntityBig.getProductUnit());
                builder.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            if (productEntity != null) {
                builder.append(NumberUtils.getPrice(productEntity.getNewPrice()));
                builder.append("/");
                builder.append(productEntity.getProductUnit());
            }
            holder.getTextView(R.id.txvProductPrice).setText(builder.toString());
        } else {
            holder.getTextView(R.id.txvProductPrice).setText(null);
        }

        // INVISIBLE rather than GONE keeps the big-pack area's space in the layout.
        if (itemBig == null) {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.INVISIBLE);
        } else {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_big_unit).setText(itemBig.getProductUnit());

            ((AmountView) holder.getView(R.id.amountview_productNum)).setOnAmountChangeListener(null);
            ((AmountView) holder.getView(R.id.amountview_productNum)).setGoods_storage(MAX_COUNT);
            ((AmountView) holder.getView(R.id.amountview_productNum)).setText(NumberUtils.getInt(itemBig.getFactLoadCount()));
            ((AmountView) holder.getView(R.id.amountview_productNum)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                @Override
                public void onAmountChange(View view, int amount) {
                    // The listener was set to null before the value was written, so filling the
                    // view cannot call a listener still bound to the row's previous item. New
                    // amounts go straight into the big-pack entity, with no refresh.
                    itemBig.setFactLoadCount(NumberUtils.getInt(amount));
                }
            });
        }
        // The small-unit editor is always shown, whether or not there is a big pack.
        holder.getTextView(R.id.tv_small_unit).setText(item.getProductUnit());

        ((AmountView) holder.getView(R.id.amountview_productNum2)).setOnAmountChangeListener(null);
        ((AmountView) holder.getView(R.id.amountview_productNum2)).setGoods_storage(MAX_COUNT);
        ((AmountView) holder.getView(R.id.amountview_productNum2)).setText(NumberUtils.getInt(item.getFactLoadCount()));
        ((AmountView) holder.getView(R.id.amountview_productNum2)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                // Writes the small-unit fact-load count directly into the row's entity, using the
                // same null-then-set order as the big-pack editor.
                item.setFactLoadCount(NumberUtils.getInt(amount));
            }
        });
    }

    @LayoutRes
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
        // Depth selects the layout: 0 for products, 1 for use types, and deeper nodes throw.
        int level = node.getLevel();
        switch (level) {
            case 0: return R.layout.vehicle_loading_item;
            case 1: return R.layout.vehicle_loading_item_usetype_apply;
            default: throw new RuntimeException();
        }
    }

    /**
     * Null until setOnDeleteUseTypeDetailListener is called. Every edit handler returns early
     * while it is null.
     */
    private OnDeleteUseTypeDetailListener mOnDeleteUseTypeDetailListener;

    public void setOnDeleteUseTypeDetailListener(OnDeleteUseTypeDetailListener onDeleteUseTypeDetailListener) {
        mOnDeleteUseTypeDetailListener = onDeleteUseTypeDetailListener;
    }

    /**
     * onUseTypeDelete is called before the node leaves the tree. onUseTypeAdd receives the fresh
     * zero-count copy before it is added as a child.
     */
    public interface OnDeleteUseTypeDetailListener{
        void onUseTypeDelete(@NonNull VehicleProductDetailEntity itemSample);
        void onUseTypeAdd(@NonNull VehicleProductDetailEntity itemSample);
    }

}
