/*
 * Binds a two-level tree list of vehicle loading details. Level-0 rows show a product with its
 * stock status, stock counts, a delete button and a use-type picker. Level-1 rows show one
 * use-type entry with editable actual load counts for the small unit and, if present, the big
 * pack. The tree is built from mDetailList at construction and in refresh(). Count edits are
 * written straight into the tagged entities. Use-type adds and deletes are reported to the
 * listener first, then applied to the node tree, then redrawn with the base refresh so the edited
 * tree is kept.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class LoadingAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Source entities for the tree; may be null. The tree is regenerated from this list on
     * construction and on each call to refresh().
     */
    private final List<VehicleProductDetailEntity> mDetailList;
    /**
     * Keyed by product ID followed by the stock status code, so product P1 with status 01 is
     * stored under "P101".
     */
    private Map<String, ProductEntity> mProductIdAndEntityMap;
    /**
     * When null, every add and delete action stops early and the tree is left unchanged.
     */
    private OnDeleteUseTypeDetailListener mOnDeleteUseTypeDetailListener;
    /**
     * Upper limit passed to each AmountView so a load count cannot be stepped above 99999.
     */
    private static final int MAX_COUNT = 99999;
    public LoadingAdapter(Context context, @Nullable List<VehicleProductDetailEntity> detailList, @NonNull Map<String,ProductEntity> productIdAndEntityMap) {
        super(context, new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>());
        mProductIdAndEntityMap = productIdAndEntityMap;
        mDetailList = detailList;

        // Builds the initial top-level nodes from the detail list.
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));

    }

    /**
     * Wraps a newly cloned use-type entity in a level-1 node. The node ID is the use-type key,
     * which lets the picker find the node later with getChild and removeChild by key. Its level of
     * 1 selects the use-type row layout.
     */
    @NonNull
    private NLevelRecyclerTreeView.NLevelTreeNode convertEntityList2TreeNodeList_getChildNode(@NonNull VehicleProductDetailEntity entity) {
        String nodeID = entity.getUseTypeKey();
        NLevelRecyclerTreeView.NLevelTreeNode node_effective = new NLevelRecyclerTreeView.NLevelTreeNode();
        node_effective.setTag(entity);
        node_effective.setID(nodeID);
        node_effective.setName(entity.getProductName());
        node_effective.setLevel(1);
        node_effective.setIsExpanded(true);
        return node_effective;
    }

    /**
     * Picks the binder from the layout ID returned by getItemViewLayoutResourceId; any other
     * layout throws.
     */
    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode itemNode, int viewType) {
        switch (viewType) {
            case R.layout.vehicle_loading_item:
                convertView_Info(holder, itemNode);
                break;
            case R.layout.vehicle_loading_item_usetype_load:
                convertView_UseType(holder, itemNode);
                break;
            default:
                throw new RuntimeException();
        }
    }


    /**
     * Maps tree depth to row layout: 0 gives the product row and 1 gives the use-type row. A
     * deeper level throws, and a null node returns -1, which no convertView case accepts.
     */
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode itemNode) {
        if (itemNode == null) return -1;
        switch (itemNode.getLevel()) {
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_load;
            default:
                throw new RuntimeException();
        }
    }


    /**
     * Binds a product row and its handlers. The node's children are its use-type entries, and
     * every handler here changes that child list.
     */
    public void convertView_Info(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode node) {
        final VehicleProductDetailEntity item = (VehicleProductDetailEntity) node.getTag();
        VehicleProductDetailEntity vehicleProductDetailEntityNunStock = item.getBigPackEntity();
        // Both lookups use the item's own stock status. The big-pack entry is only looked up when
        // the item has a big-pack entity.
        ProductEntity productEntityCase = mProductIdAndEntityMap.get(item.getProductID() + item.getStockSatus());
        ProductEntity productEntityNumStock = vehicleProductDetailEntityNunStock == null ? null : mProductIdAndEntityMap.get(item.getBigPackEntity().getProductID() + item.getStockSatus());
        TextView textView = holder.getTextView(R.id.tvProductStatus);
        textView.setVisibility(View.VISIBLE);
        // Maps status codes 01 to 04 to a label and a matching background drawable level from 1 to
        // 4. Any other value hides the label.
        switch (TextUtils.valueOfNoNull(item.getStockSatus())) {
            case "01"://正常
                textView.getBackground().setLevel(1);
                textView.setText("正常");
                break;
            case "02"://破损
                textView.getBackground().setLevel(2);
                textView.setText("破损");
                break;
            case "03"://临期
                textView.getBackground().setLevel(3);
                textView.setText("临期");
                break;
            case "04"://过期
                textView.getBackground().setLevel(4);
                textView.setText("过期");
                break;
            default:
                textView.setVisibility(View.GONE);
                break;
        }
        holder.getTextView(R.id.txvProductName).setText(item.getProductName());
        // The use-type picker is only reachable when the lessee setting says use types are shown
        // on loading requests.
        holder.getView(R.id.ivModify).setVisibility(
                CM01_LesseeCM.is装车申请是否需要显示UseType() ?
                        View.VISIBLE : View.GONE);

        holder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {

            // Builds the picker list, marking a use type as checked when a child node with that
            // key already exists.
            private List<UseTypeEntity> getHadUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode node){

                List<String> hadUseTypes = new ArrayList<>(node.getChilds().size());
                for (NLevelRecyclerTreeView.NLevelTreeNode child : node.getChilds()){
                    hadUseTypes.add(String.valueOf(child.getID()));
                }

                List<UseTypeEntity> list = new ArrayList<UseTypeEntity>();
                for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet()) {
                    UseTypeEntity entity = new UseTypeEntity();
                    entity.setChecked(hadUseTypes.contains(entry.getKey()));
                    entity.setUseType(entry.getValue());
                    entity.setUseTypeKey(entry.getKey());

                    list.add(entity);
                }

                return list;
            }

            //获取订单使用类型
            private Map<String, String> getUseTypeKeyAndNameMap() {
                // LinkedHashMap keeps the order of getUseTypeKeyList4Loading, so the popup lists
                // use types in that order.
                Map<String, String> map = new LinkedHashMap<>();
                for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Loading()) {
                    map.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
                }
                return map;
            }

            @Override
            public void onClick(View v) {
                // Casts mContext to Activity, so the adapter must be created with an Activity
                // context.
                final VehicleOrderUseTypePopupWindow popupWindow =
                        new VehicleOrderUseTypePopupWindow(v, ((Activity) mContext), getHadUseTypeList(node));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                        // The popup closes on the first toggle, so each opening applies exactly
                        // one add or delete.
                        popupWindow.close();
                        if (mOnDeleteUseTypeDetailListener == null) return;
                        final String useTypeKey = (String)buttonView.getTag();
                        if(isChecked){
                            // A JSON round trip gives the new entry its own copy of the item's
                            // fields. Its requested and actual counts, and those of its big pack,
                            // start at "0".
                            VehicleProductDetailEntity itemClone = JsonUtils.fromJson(JsonUtils.toJson(item),VehicleProductDetailEntity.class);
                            itemClone.setUseTypeKey(useTypeKey);
                            itemClone.setCount("0");
                            itemClone.setFactLoadCount("0");
                            if(itemClone.getBigPackEntity() != null){
                                itemClone.getBigPackEntity().setUseTypeKey(useTypeKey);
                                itemClone.getBigPackEntity().setCount("0");
                                itemClone.getBigPackEntity().setFactLoadCount("0");
                            }
                            mOnDeleteUseTypeDetailListener.onUseTypeAdd(itemClone);
                            // The new node is added to the tree directly, and the base refresh
                            // redraws it. Calling the overridden refresh() here would rebuild the
                            // tree from mDetailList.
                            node.addChild(convertEntityList2TreeNodeList_getChildNode(itemClone));
                            LoadingAdapter.super.refresh();
                        }else{
                            // The child's entity is read before removeChild, because afterwards
                            // the key no longer finds it.
                            mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) node.getChild(useTypeKey).getTag());
                            node.removeChild(useTypeKey);
                            // Removing the last use type also drops the product row.
                            if(node.getChilds().size() == 0){
                                getOriginaItems().remove(node);
                            }
                            LoadingAdapter.super.refresh();
                        }

                    }
                });
            }
        });

        // Big-pack text comes before case text. For example, 2 box and 5 bottle gives "2box
        // 5bottle".
        final StringBuilder sbCount = new StringBuilder();
        final StringBuilder sbVehicleCount = new StringBuilder();
        if (productEntityNumStock != null) {
            sbCount.append(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(productEntityNumStock.getCount()))
                    .append(productEntityNumStock.getProductUnit()).append(" ");
            sbVehicleCount.append(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(productEntityNumStock.getVehicleCount()))
                    .append(productEntityNumStock.getProductUnit()).append(" ");
        }
        if (productEntityCase != null) {
            sbCount.append(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(productEntityCase.getCount()))
                    .append(productEntityCase.getProductUnit());
            sbVehicleCount.append(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(productEntityCase.getVehicleCount()))
                    .append(productEntityCase.getProductUnit());
        }
        holder.getTextView(R.id.txvStockCount).setText(mContext.getString(R.string.label_sell_stock_count, sbCount));
        holder.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s", mContext.getString(R.string.label_VehicelStock), sbVehicleCount));
        // After confirmation, reports every child entry as deleted and then removes the whole
        // product row.
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null,
                        R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mOnDeleteUseTypeDetailListener == null) return;
                                for (NLevelRecyclerTreeView.NLevelTreeNode childNode : node.getChilds())
                                    mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) childNode.getTag());
                                getOriginaItems().remove(node);
                                LoadingAdapter.super.refresh();
                            }
                        });
            }
        });

        holder.getCheckBox(R.id.ckbUserHadChecked).setVisibility(View.VISIBLE);
        // The old listener is cleared before setChecked. Otherwise a recycled view would write the
        // new item's state into the item it showed before.
        holder.getCheckBox(R.id.ckbUserHadChecked).setOnCheckedChangeListener(null);
        holder.getCheckBox(R.id.ckbUserHadChecked).setChecked(item.isUserHadChecked);
        holder.getCheckBox(R.id.ckbUserHadChecked).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.isUserHadChecked = isChecked;
            }
        });
    }

    /**
     * Binds a use-type row. Each count field writes directly into the tagged entity or its big
     * pack, not into the tree.
     */
    private void convertView_UseType(BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode node) {
        final VehicleProductDetailEntity item = (VehicleProductDetailEntity) node.getTag();
        final VehicleProductDetailEntity itemBig = item.getBigPackEntity();
        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        ((View)holder.getView(R.id.tvUseType).getParent()).setVisibility(
                CM01_LesseeCM.is装车申请是否需要显示UseType() ?
                        View.VISIBLE : View.GONE);
        // The label is styled by the use-type key. Tapping it asks for confirmation and then
        // deletes this entry.
        C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), item.getUseTypeKey());
        holder.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion order is: notify the listener, detach the node, drop
                                // the parent if it has no children left, then redraw with the base
                                // refresh.
                                if (mOnDeleteUseTypeDetailListener == null) return;
                                mOnDeleteUseTypeDetailListener.onUseTypeDelete(item);
                                node.getParentNode().removeChild(node);
                                if (node.getParentNode().getChilds().size() == 0) {
                                    //如果没有子项了则删除总个
                                    getOriginaItems().remove(node.getParentNode());
                                }
                                LoadingAdapter.super.refresh();
                            }
                        }).show();
            }
        });
        // Products without a big pack hide the big-pack counter entirely.
        if (itemBig == null) {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvBigApplyCount).setText(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(itemBig.getCount()));
            holder.getTextView(R.id.txvBigProductUnit).setText(itemBig.getProductUnit());
            // On first bind a missing actual load count defaults to the requested count, so the
            // counter starts at the requested amount. Its change listener is cleared before
            // setText so that setting the value does not write back into the entity.
            if (itemBig.getFactLoadCount() == null) itemBig.setFactLoadCount(itemBig.getCount());
            ((AmountView) holder.getView(R.id.edtBigCount)).setOnAmountChangeListener(null);
            ((AmountView) holder.getView(R.id.edtBigCount)).setGoods_storage(MAX_COUNT);
            ((AmountView) holder.getView(R.id.edtBigCount)).setText(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(itemBig.getFactLoadCount()));
            ((AmountView) holder.getView(R.id.edtBigCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                @Override
                public void onAmountChange(View view, int amount) {
                    // Each change in the counter is stored immediately as the big pack's actual
                    // load count.
                    itemBig.setFactLoadCount(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(amount));
                }
            });
        }
        // The small-unit requested count is shown read-only next to its editable actual count.
        holder.getTextView(R.id.txvSmallApplyCount).setText(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(item.getCount()));
        holder.getTextView(R.id.txvSmallProductUnit).setText(item.getProductUnit());
        // Uses the same first-bind default as the big pack: a missing actual count starts at the
        // requested count.
        if (item.getFactLoadCount() == null) item.setFactLoadCount(item.getCount());
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(null);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setGoods_storage(MAX_COUNT);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setText(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(item.getFactLoadCount()));
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                // Each change in the counter is stored immediately as the item's actual load
                // count.
                item.setFactLoadCount(net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(amount));
            }
        });
    }


    /**
     * Rebuilds every node from mDetailList, which discards tree edits the list does not reflect.
     * The handlers above call the base refresh instead.
     */
    @Override
    public void refresh() {
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }

    /**
     * Must be set before adds or deletes have any effect, because every handler returns early
     * while it is null.
     */
    public void setOnDeleteUseTypeDetailListener(OnDeleteUseTypeDetailListener onDeleteUseTypeDetailListener) {
        mOnDeleteUseTypeDetailListener = onDeleteUseTypeDetailListener;
    }

    /**
     * Called before the tree changes. onUseTypeAdd receives the cloned entry with zero counts, and
     * onUseTypeDelete receives the entity being removed.
     */
    public interface OnDeleteUseTypeDetailListener {
        void onUseTypeAdd(@NonNull VehicleProductDetailEntity entity);
        void onUseTypeDelete(@NonNull VehicleProductDetailEntity entity);
    }
}
