/*
 * Binds a two-level tree of vehicle loading lines to a recycler tree view. Level-0 rows are
 * products and level-1 rows are their use-type entries, each wrapping a VehicleProductDetailEntity
 * as its tag. Users can add or remove use types, delete whole products, tick a product and edit
 * loaded quantities. The quantities are written straight into the entities. Structural edits are
 * reported to the registered OnDeleteUseTypeDetailListener, change the tree nodes in place and
 * then redraw through the base refresh. The overridden refresh instead rebuilds every node from
 * the detail list passed to the constructor.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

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
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Each numbered row is laid out by its tree level: product rows use vehicle_loading_item and
 * use-type rows use vehicle_loading_item_usetype_load.
 */
public class LoadingAddOrEditActivityAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Stock lookup keyed by product ID followed directly by stock status, so the same product in
     * two statuses has two entries.
     */
    private Map<String, ProductEntity> mProductIdAndEntityMap;
    private static final int MAX_COUNT = 99999;//最多仅允许输入5个数字

    /**
     * Callbacks through which the owner keeps its own data in step with use-type rows added or
     * removed here.
     */
    public interface OnDeleteUseTypeDetailListener {
        void onUseTypeAdd(@NonNull VehicleProductDetailEntity entity);
        void onUseTypeDelete(@NonNull VehicleProductDetailEntity entity);
    }

    /**
     * When null, every add or delete action in this adapter returns without changing the tree.
     */
    private OnDeleteUseTypeDetailListener mOnDeleteUseTypeDetailListener;

    /**
     * Source list that refresh() rebuilds the tree from; node edits made by the click handlers do
     * not touch it.
     */
    private final List<VehicleProductDetailEntity> mDetailList;
    /**
     * When true, a fact load count that is still null is filled from the applied count when the
     * row is bound.
     */
    private final boolean isEnableAutoFillCountAsStockCount;

    /**
     * The base is given an empty node list, which setOriginalItems then replaces with nodes built
     * from the entities.
     */
    public LoadingAddOrEditActivityAdapter(Context context, @Nullable List<VehicleProductDetailEntity> entities, @NonNull Map<String, ProductEntity> productIdAndEntityMap, boolean isEnableAutoFillCountAsStockCount) {
        super(context, new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>());
        mProductIdAndEntityMap = productIdAndEntityMap;
        mDetailList = entities;
        this.isEnableAutoFillCountAsStockCount = isEnableAutoFillCountAsStockCount;
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(entities));
    }

    /**
     * Dispatches on the layout chosen by getItemViewLayoutResourceId; any other layout throws.
     */
    @Override
    public void convertView(final ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode item, int itemViewLayoutResourceId) {
        switch (itemViewLayoutResourceId) {
            case R.layout.vehicle_loading_item:
                convertView_Info(holder, item);
                break;
            case R.layout.vehicle_loading_item_usetype_load:
                convertView_UseType(holder, item);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Binds a product row: serial number, status, name, the two stock summaries, the use-type
     * picker, delete and the checked box.
     */
    public void convertView_Info(@NonNull ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode node) {
        // The serial number is the node's index in the original items plus one, so the third entry
        // shows 3.
        holder.getTextView(R.id.txvSN).setText(getOriginaItems() == null ? null : TextUtils.valueOfNoNull(getOriginaItems().indexOf(node)+1));

        VehicleProductDetailEntity item = (VehicleProductDetailEntity) node.getTag();
        VehicleProductDetailEntity vehicleDetailEntityBig = item.getBigPackEntity();
        // Both lookups use the small item's stock status, so the big pack is matched under the
        // same status; either may be null and is then left out of the stock text.
        ProductEntity item_object = mProductIdAndEntityMap.get(item.getProductID() + item.getStockSatus());
        ProductEntity item_object_big = vehicleDetailEntityBig == null ? null : mProductIdAndEntityMap.get(item.getBigPackEntity().getProductID() + item.getStockSatus());
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), item.getStockSatus());
        holder.getTextView(R.id.txvProductName).setText(item.getProductName());
        // The use-type edit icon is shown only when the lessee setting asks for use types on
        // loading requests.
        holder.getView(R.id.ivModify).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            /**
             * 获取当前已使用的useType
             */
            private List<UseTypeEntity> getHadUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode node){
                // Child node IDs are turned into strings so they can be compared with the use-type
                // keys below.
                List<String> chiledUseKey = new ArrayList<>(node.getChilds().size());
                for (NLevelRecyclerTreeView.NLevelTreeNode n : node.getChilds()) {
                    chiledUseKey.add(String.valueOf(n.getID()));
                }

                List<UseTypeEntity> list = new ArrayList<>();
                for (Map.Entry<String,String> s : getUseTypeKeyAndNameMap().entrySet()) {
                    UseTypeEntity entity = new UseTypeEntity();
                    // A use type shows as checked when the product already has a child whose ID
                    // equals its key.
                    entity.setChecked(chiledUseKey.contains(s.getKey()));
                    entity.setUseType(s.getValue());
                    entity.setUseTypeKey(s.getKey());
                    list.add(entity);
                }

                return list;
            }

            private Map<String, String> getUseTypeKeyAndNameMap() {
                // LinkedHashMap keeps the keys in the order getUseTypeKeyList4Loading returns
                // them, so the popup lists them in that order.
                Map<String, String> map = new LinkedHashMap<>();
                for (String key : CM01_LesseeCM.getUseTypeKeyList4Loading()) {
                    map.put(key, C042.getUseTypeLongName(key));
                }

                return map;
            };

            @Override
            public void onClick(View v) {

                // mContext is cast to Activity, so this adapter must be built with an Activity
                // context for the popup to open.
                new VehicleOrderUseTypePopupWindow(v, (Activity) mContext,getHadUseTypeList(node))
                        .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                                if (mOnDeleteUseTypeDetailListener == null)
                                    return;
                                // The key of the toggled use type is read from the button's tag.
                                String usetypeKey = (String) buttonView.getTag();
                                if(isChecked){
                                    //增加子节点
                                    VehicleProductDetailEntity addDetail = JsonUtils.fromJson(JsonUtils.toJson(item),VehicleProductDetailEntity.class);
                                    addDetail.setUseTypeKey(usetypeKey);
                                    // Counts start at "0", so a non-null fact load count means the
                                    // auto-fill rule does not apply to added use types.
                                    addDetail.setCount("0");
                                    addDetail.setFactLoadCount("0");
                                    if(addDetail.getBigPackEntity() != null){
                                        addDetail.getBigPackEntity().setUseTypeKey(usetypeKey);
                                        addDetail.getBigPackEntity().setCount("0");
                                        addDetail.getBigPackEntity().setFactLoadCount("0");
                                    }

                                    mOnDeleteUseTypeDetailListener.onUseTypeAdd(addDetail);
                                    // The owner is told first, then the child node is attached
                                    // here; the base refresh redraws without rebuilding from
                                    // mDetailList, so the in-place node change is what shows.
                                    node.addChild(VehicleProductDetailEntity.convertEntityList2TreeNodeList_getChildNode(addDetail));
                                    LoadingAddOrEditActivityAdapter.super.refresh();
                                }else{
                                    //删除子节点
                                    mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) node.getChild(usetypeKey).getTag());
                                    node.removeChild(usetypeKey);
                                    // Unticking the last use type leaves an empty product, so the
                                    // product row itself is dropped.
                                    if(node.getChilds().size() == 0){
                                        getOriginaItems().remove(node);
                                    }
                                    LoadingAddOrEditActivityAdapter.super.refresh();
                                }

                            }
                        });
            }
        });

        // Big-pack figures come first, then the small unit, so big 3 cases and small 5 bottles
        // read "3cases 5bottles".
        StringBuilder builderProductCount = new StringBuilder();
        StringBuilder builderVihecleProductCount = new StringBuilder();
        if (item_object_big != null) {
            builderProductCount.append(NumberUtils.getInt(item_object_big.getCount()));
            builderProductCount.append(item_object_big.getProductUnit());
            builderProductCount.append(" ");

            builderVihecleProductCount.append(NumberUtils.getInt(item_object_big.getVehicleCount()));
            builderVihecleProductCount.append(item_object_big.getProductUnit());
            builderVihecleProductCount.append(" ");
        }
        if (item_object != null) {
            builderProductCount.append(NumberUtils.getInt(item_object.getCount()));
            builderProductCount.append(item_object.getProductUnit());

            builderVihecleProductCount.append(NumberUtils.getInt(item_object.getVehicleCount()));
            builderVihecleProductCount.append(item_object.getProductUnit());
        }
        // Stock is filled into a string resource, while vehicle stock is its label with the
        // figures appended.
        holder.getTextView(R.id.txvStockCount).setText(mContext.getString(R.string.label_sell_stock_count, builderProductCount));
        holder.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s", mContext.getString(R.string.label_VehicelStock), builderVihecleProductCount));

        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete only happens after the user confirms, and it uses the no-repeat click
                // listener.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if(mOnDeleteUseTypeDetailListener == null){
                            return;
                        }
                        //删除子节点
                        for (NLevelRecyclerTreeView.NLevelTreeNode s: node.getChilds()) {
                            mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity) s.getTag());
                        }
                        getOriginaItems().remove(node);
                        LoadingAddOrEditActivityAdapter.super.refresh();
                    }
                });
            }
        });

        holder.getCheckBox(R.id.ckbUserHadChecked).setVisibility(View.VISIBLE);
        // The listener is cleared before setChecked so that binding a recycled row does not write
        // the new state into the entity of an earlier binding.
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
     * Binds a use-type row: the use-type label with its confirmed delete, then the big-pack and
     * small-unit applied counts with editable fact load counts.
     */
    private void convertView_UseType(ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node) {
        VehicleProductDetailEntity item = (VehicleProductDetailEntity) node.getTag();
        VehicleProductDetailEntity vehicleDetailEntityBig = item.getBigPackEntity();
        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        ((View) holder.getView(R.id.tvUseType).getParent()).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        C042.setTextViewStyleByUseTypeKey(mContext,holder.getTextView(R.id.tvUseType),item.getUseTypeKey());
        holder.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the use-type label asks for confirmation and then deletes that use
                // type.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if(mOnDeleteUseTypeDetailListener == null){
                                    return;
                                }
                                mOnDeleteUseTypeDetailListener.onUseTypeDelete(item);
                                // The detail is reported before its node leaves the parent; if the
                                // parent is then empty, the product row is also removed.
                                node.getParentNode().removeChild(node);
                                if(node.getParentNode().getChilds().size() == 0){
                                    getOriginaItems().remove(node.getParentNode());
                                }
                                LoadingAddOrEditActivityAdapter.super.refresh();
                            }
                        }).show();
            }
        });


        // The big-pack block is hidden when the entity has no big pack.
        if (vehicleDetailEntityBig == null) {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.GONE);
        } else {
            // In both count editors the change listener is detached before MAX_COUNT and the
            // current value are set. A fresh listener is then attached that writes each change
            // back as the entity's fact load count. This keeps a recycled view from pushing values
            // into another row's entity.
            holder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvBigApplyCount).setText(NumberUtils.getInt(vehicleDetailEntityBig.getCount()));
            holder.getTextView(R.id.txvBigProductUnit).setText(vehicleDetailEntityBig.getProductUnit());
            // For example, with auto-fill on, an applied count of 4 and a null fact count, the
            // editor opens at 4. A fact count of "0" is kept as it is.
            if (isEnableAutoFillCountAsStockCount && (vehicleDetailEntityBig.getFactLoadCount() == null)) {
                vehicleDetailEntityBig.setFactLoadCount(vehicleDetailEntityBig.getCount());
            }
            ((AmountView) holder.getView(R.id.edtBigCount)).setOnAmountChangeListener(null);
            ((AmountView) holder.getView(R.id.edtBigCount)).setGoods_storage(MAX_COUNT);
            ((AmountView) holder.getView(R.id.edtBigCount)).setText(NumberUtils.getInt(vehicleDetailEntityBig.getFactLoadCount()));
            // The listener writes to the big-pack entity captured here, not to the item itself.
            final VehicleProductDetailEntity tempBigVihecleProduct = vehicleDetailEntityBig;
            ((AmountView) holder.getView(R.id.edtBigCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                @Override
                public void onAmountChange(View view, int amount) {
                    tempBigVihecleProduct.setFactLoadCount(NumberUtils.getInt(amount));
                }
            });
        }
        holder.getTextView(R.id.txvSmallApplyCount).setText(NumberUtils.getInt(item.getCount()));
        holder.getTextView(R.id.txvSmallProductUnit).setText(item.getProductUnit());
        // The same auto-fill rule as for the big pack, applied to the small-unit count.
        if (isEnableAutoFillCountAsStockCount && (item.getFactLoadCount() == null)) {
            item.setFactLoadCount(item.getCount());
        }
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(null);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setGoods_storage(MAX_COUNT);
        ((AmountView) holder.getView(R.id.edtSmallCount)).setText(NumberUtils.getInt(item.getFactLoadCount()));
        final VehicleProductDetailEntity tempVihecleProduct = item;
        ((AmountView) holder.getView(R.id.edtSmallCount)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                tempVihecleProduct.setFactLoadCount(NumberUtils.getInt(amount));
            }
        });
    }


    /**
     * Only levels 0 and 1 exist in this tree; a deeper node throws.
     */
    @Override
    protected @LayoutRes
    int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
        switch (item.getLevel()){
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_load;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Throws away every in-place node edit and rebuilds the tree from mDetailList. Added or
     * removed use types then show only if the owner updated that list through the listener.
     */
    @Override
    public void refresh(){
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }


    /**
     * Must be set for any add or delete action to take effect.
     */
    public void setOnDeleteUseTypeDetailListener(OnDeleteUseTypeDetailListener listener){
        this.mOnDeleteUseTypeDetailListener = listener;
    }
}
