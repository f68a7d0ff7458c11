/*
 * Shows a load request as a two-level tree: each level-0 node is a product row with a stock-status
 * badge and stock and vehicle-stock totals, and each level-1 child is one use type of that product
 * with its price and editable big-pack and small-pack load counts. The tree is built from the
 * detail list in the constructor and again on every public refresh(). Adding or removing use types
 * edits the tree nodes in place, reports the change through OnDeleteUseTypeDetailListener, and
 * redraws through the base refresh so the edited tree is kept. No add or delete changes the tree
 * until a listener is set.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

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

public class ApplyLoadingBillAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter
{
    /**
     * The caller's list, held by reference; every public refresh() rebuilds the whole tree from
     * it, so only what this list holds at that moment survives a refresh.
     */
    private final List<VehicleProductDetailEntity> mDetailList;
    /**
     * Receives each use-type add and delete; while it is null, the add, remove and delete actions
     * return before touching the tree.
     */
    private OnDeleteUseTypeDetailListener mOnDeleteUseTypeDetailListener;
    /**
     * Keyed by product ID concatenated with stock status, e.g. product "P1" with status "02" is
     * looked up as "P102"; a missing key leaves that product's part of the stock and price text
     * empty.
     */
    private Map<String,ProductEntity> mProductIdAndEntityMap;
    /**
     * Upper limit given to every count editor through setGoods_storage.
     */
    private static final int MAX_COUNT = 99999;
    public ApplyLoadingBillAdapter(Context context, @Nullable List<VehicleProductDetailEntity> detailList,@NonNull Map<String,ProductEntity> productIdAndEntityMap )
    {
        // The base first receives an empty list; the real nodes are installed once the map and
        // detail list are stored.
        super(context, new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>());
        mProductIdAndEntityMap=productIdAndEntityMap;
        mDetailList = detailList;
        super.setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
    }

    /**
     * Builds a level-1 node for one use type; its ID is the use-type key, which getChild and
     * removeChild later look it up by, and level 1 makes getItemViewLayoutResourceId pick the
     * use-type row layout.
     */
    @NonNull
    private NLevelRecyclerTreeView.NLevelTreeNode convertEntityList2TreeNodeList_getChildNode(@NonNull VehicleProductDetailEntity detail)
    {
        String useTypeKey = detail.getUseTypeKey();
        NLevelRecyclerTreeView.NLevelTreeNode newChildNode = new NLevelRecyclerTreeView.NLevelTreeNode();
        newChildNode.setTag(detail);
        newChildNode.setID(useTypeKey);
        newChildNode.setName(detail.getProductName());
        newChildNode.setLevel(1);
        newChildNode.setIsExpanded(true);
        return newChildNode;
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode superTreeNode, int viewType)
    {
        switch (viewType)
        {
            // The view type is always a layout ID produced by getItemViewLayoutResourceId, so any other value
            // is rejected.
            case R.layout.vehicle_loading_item:
                convertView_Info(holder, superTreeNode);
                break;
            case R.layout.vehicle_loading_item_usetype_apply:
                convertView_UseType(holder, superTreeNode);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Binds a level-0 product row: status badge, name, use-type picker, stock and vehicle-stock
     * text, and whole-product delete.
     */
    public void convertView_Info(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode superTreeNode)
    {

        final VehicleProductDetailEntity item = (VehicleProductDetailEntity) superTreeNode.getTag();
        VehicleProductDetailEntity itemBig = item.getBigPackEntity();
        ProductEntity productEntity = mProductIdAndEntityMap.get(item.getProductID()+item.getStockSatus());

        //有大件申请数量要读取大件
        ProductEntity bigPackProductEntity=null;
        if(itemBig!=null){
            // The big-pack product is looked up with the small item's stock status, so both
            // lookups share the same status suffix.
            bigPackProductEntity=mProductIdAndEntityMap.get(item.getBigPackEntity().getProductID()+ item.getStockSatus());
        }


        TextView txvProductStatus = holder.getTextView(R.id.tvProductStatus);
        txvProductStatus.setVisibility(View.VISIBLE);
        // Each known status code sets its own background level, 1 to 4, and label; any other code
        // hides the badge, which also resets it on a recycled view.
        switch (TextUtils.valueOfNoNull(item.getStockSatus()))
        {
            case "01":
                txvProductStatus.getBackground().setLevel(1);
                txvProductStatus.setText("正常");
                break;
            case "02":
                txvProductStatus.getBackground().setLevel(2);
                txvProductStatus.setText("破损");
                break;
            case "03":
                txvProductStatus.getBackground().setLevel(3);
                txvProductStatus.setText("临期");
                break;
            case "04":
                txvProductStatus.getBackground().setLevel(4);
                txvProductStatus.setText("过期");
                break;
            default:
                txvProductStatus.setVisibility(View.GONE);
                break;
        }
        holder.getTextView(R.id.txvProductName).setText(item.getProductName());
        // The picker icon is shown only when the lessee setting asks for use types, but the click
        // listener is attached either way.
        holder.getView(R.id.ivModify).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType()?View.VISIBLE:View.GONE);
        holder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a popup listing every configured use type, with those the product already
                // has pre-checked.
                final VehicleOrderUseTypePopupWindow popupWindow = new VehicleOrderUseTypePopupWindow(v, (Activity) mContext, getHadUseTypeList(superTreeNode));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener()
                {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked)
                    {
                        // The popup closes on every toggle, so each opening adds or removes at
                        // most one use type.
                        popupWindow.close();
                        if(mOnDeleteUseTypeDetailListener == null)return;
                        //没有的新增
                        String currentUseTypeKey=(String)buttonView.getTag();
                        if(isChecked)
                        {
                            // A JSON round trip gives a separate copy, so the new use type's
                            // counts and big-pack entity can be reset to zero without altering the
                            // copied item.
                            VehicleProductDetailEntity newDetail = JsonUtils.fromJson(JsonUtils.toJson(item), VehicleProductDetailEntity.class);
                            newDetail.setUseTypeKey(currentUseTypeKey);
                            newDetail.setCount("0");
                            newDetail.setFactLoadCount("0");
                            if(newDetail.getBigPackEntity()!=null){
                                newDetail.getBigPackEntity().setUseTypeKey(currentUseTypeKey);
                                newDetail.getBigPackEntity().setCount("0");
                                newDetail.getBigPackEntity().setFactLoadCount("0");
                            }
                            mOnDeleteUseTypeDetailListener.onUseTypeAdd(newDetail);
                            // The node is appended to this parent in place; the base refresh is
                            // used instead of this class's refresh, which would rebuild from
                            // mDetailList and discard this edit unless that list already holds it.
                            superTreeNode.addChild(convertEntityList2TreeNodeList_getChildNode(newDetail));
                            ApplyLoadingBillAdapter.super.refresh();
                        }
                        //已经有的删除
                        else
                        {
                            // Unchecking implies the node exists, because checked state came from
                            // this parent's children; the key finds it by node ID.
                            final NLevelRecyclerTreeView.NLevelTreeNode childNode = superTreeNode.getChild(currentUseTypeKey);
                            mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity)childNode.getTag());
                            superTreeNode.removeChild(currentUseTypeKey);
                            // A product with no use types left is removed from the top level too,
                            // so no empty product row remains.
                            if(superTreeNode.getChilds().size() == 0)
                            {
                                getOriginaItems().remove(superTreeNode);
                            }
                            ApplyLoadingBillAdapter.super.refresh();
                        }
                    }
                });
            }

            // Marks each configured use type as checked when a child node with the same key
            // exists; the order follows the configured list.
            private List<UseTypeEntity> getHadUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode superTreeNode)
            {
                List<String> hadUseTypeKeyList = new ArrayList<>(superTreeNode.getChilds().size());
                for(NLevelRecyclerTreeView.NLevelTreeNode childNode : superTreeNode.getChilds())
                {
                    hadUseTypeKeyList.add(String.valueOf(childNode.getID()));
                }
                List<UseTypeEntity> result = new ArrayList<>();
                for(Map.Entry<String, String> useTypeKeyAndNameEntry : getUseTypeKeyAndNameMap().entrySet())
                {
                    String useTypeKey = useTypeKeyAndNameEntry.getKey();
                    UseTypeEntity useTypeEntity = new UseTypeEntity();
                    useTypeEntity.setChecked(hadUseTypeKeyList.contains(useTypeKey));
                    useTypeEntity.setUseType(useTypeKeyAndNameEntry.getValue());
                    useTypeEntity.setUseTypeKey(useTypeKey);
                    result.add(useTypeEntity);
                }
                return result;
            }

            private Map<String, String> getUseTypeKeyAndNameMap()
            {
                // LinkedHashMap keeps the configured key order, so the popup lists use types in
                // that order; a duplicate key appears once.
                List<String> useTypeList = CM01_LesseeCM.getUseTypeKeyList4Loading();
                Map<String, String> result = new LinkedHashMap<>();
                for(String useTypeKey : useTypeList)
                {
                    result.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
                }
                return result;
            }
        });

        StringBuilder bigPackSmallPackText = new StringBuilder();
        StringBuilder bigPackSmallVehicleStockText = new StringBuilder();
        // The big-pack part comes first and ends with a space separator; e.g. counts 2 and 12 with
        // units A and B give "2A 12B" in both stock lines, or just "12B" when there is no big
        // pack.
        if(bigPackProductEntity!=null){
            bigPackSmallPackText.append(NumberUtils.getInt(
                    bigPackProductEntity.getCount()));
            bigPackSmallPackText.append(
                    bigPackProductEntity.getProductUnit());
            //占位
            bigPackSmallPackText.append(" ");

            //车销库存
            bigPackSmallVehicleStockText.append(NumberUtils.getInt(bigPackProductEntity.getVehicleCount()));
            bigPackSmallVehicleStockText.append(bigPackProductEntity.getProductUnit());
            bigPackSmallVehicleStockText.append(" ");
        }
        if(productEntity!=null){
            bigPackSmallPackText.append(NumberUtils.getInt(productEntity.getCount()));
            bigPackSmallPackText.append(productEntity.getProductUnit());

            //车销库存
            bigPackSmallVehicleStockText.append(NumberUtils.getInt(productEntity.getVehicleCount()));
            bigPackSmallVehicleStockText.append(productEntity.getProductUnit());
        }
        // The stock text is inserted into a format string resource, while the vehicle stock text
        // is appended after its label.
        holder.getTextView(R.id.txvStockCount).setText(mContext.getString(R.string.label_sell_stock_count,bigPackSmallPackText));

        holder.getTextView(R.id.txvVehicleStockCount).setText(String.format("%s%s",mContext.getString(R.string.label_VehicelStock),bigPackSmallVehicleStockText));
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After confirmation, every use type of the product is reported deleted before the
                // product node itself is removed.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(mOnDeleteUseTypeDetailListener == null)return;
                        for(NLevelRecyclerTreeView.NLevelTreeNode child : superTreeNode.getChilds())
                        {
                            mOnDeleteUseTypeDetailListener.onUseTypeDelete((VehicleProductDetailEntity)child.getTag());
                        }
                        getOriginaItems().remove(superTreeNode);
                        ApplyLoadingBillAdapter.super.refresh();
                    }
                });
            }
        });
    }

    /**
     * Binds a level-1 use-type row: style and delete for the use type, unit prices, and count
     * editors for big and small packs that write straight into the detail entities.
     */
    private void convertView_UseType(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode)
    {
        final VehicleProductDetailEntity item = (VehicleProductDetailEntity) treeNode.getTag();
        final VehicleProductDetailEntity itemBig = item.getBigPackEntity();
        ProductEntity productEntity = mProductIdAndEntityMap.get(item.getProductID()+item.getStockSatus());
        //有大件申请数量要读取大件
        ProductEntity bigPackProductEntity=null;
        if(itemBig!=null){
            bigPackProductEntity=mProductIdAndEntityMap.get(item.getBigPackEntity().getProductID()+ item.getStockSatus());
        }

        final NLevelRecyclerTreeView.NLevelTreeNode superTreeNode = treeNode;
        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);

        ((View)holder.getView(R.id.tvUseType).getParent()).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType()?View.VISIBLE:View.GONE);

        // The use-type label is styled from its key; tapping it asks to delete just this use type.
        C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), item.getUseTypeKey());
        holder.getTextView(R.id.tvUseType).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(mOnDeleteUseTypeDetailListener == null)return;
                                mOnDeleteUseTypeDetailListener.onUseTypeDelete(item);
                                superTreeNode.getParentNode().removeChild(superTreeNode);
                                // If that was the last use type, the parent product row is removed
                                // as well.
                                if(superTreeNode.getParentNode().getChilds().size() == 0)
                                {
                                    getOriginaItems().remove(superTreeNode.getParentNode());
                                }
                                ApplyLoadingBillAdapter.super.refresh();
                            }
                        }).show();
            }
        });

        // Prices appear only for use types that carry a valid price; otherwise the text is cleared
        // so a recycled row does not keep another item's price.
        if(C042.isHadValidPrice(item.getUseTypeKey()))
        {
            StringBuilder sellPriceText=new StringBuilder();
            sellPriceText.append("单价：");
            if(bigPackProductEntity!=null){
                sellPriceText.append(
                        NumberUtils.getPrice(bigPackProductEntity.getNewPrice()));
                sellPriceText.append("/");
                sellPriceText.append(bigPackProductEntity.getProductUnit());
                // A wide space separates the big-pack price from the small-pack price.
                sellPriceText.append("　");
            }
            if(productEntity!=null){
                sellPriceText.append(
                        NumberUtils.getPrice(productEntity.getNewPrice()));
                sellPriceText.append("/");
                sellPriceText.append(
                        productEntity.getProductUnit());
            }

            holder.getTextView(R.id.txvProductPrice).setText(sellPriceText.toString());
        }
        else
        {
            holder.getTextView(R.id.txvProductPrice).setText(null);
        }

        // INVISIBLE rather than GONE keeps the big-pack area's space, so the small-pack editor
        // stays in the same place on every row.
        if(itemBig==null){
            holder.getView(R.id.layoutBigProduct).setVisibility(View.INVISIBLE);
        }
        else {
            // The old listener is removed before the stored count is loaded, so a change event
            // raised by the load cannot reach a listener bound to an earlier item on this recycled
            // view; the new listener then writes edits into itemBig's fact load count.
            holder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_big_unit).setText(itemBig.getProductUnit());
            ((AmountView)holder.getView(R.id.amountview_productNum)).setOnAmountChangeListener(null);
            ((AmountView)holder.getView(R.id.amountview_productNum)).setGoods_storage(MAX_COUNT);
            ((AmountView)holder.getView(R.id.amountview_productNum)).setText(NumberUtils.getInt(itemBig.getFactLoadCount()));
            ((AmountView)holder.getView(R.id.amountview_productNum)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                @Override
                public void onAmountChange(View view, int amount) {
                    // Edits are stored only in the entity; nothing is notified and no refresh
                    // follows.
                    itemBig.setFactLoadCount(NumberUtils.getInt(amount));
                }
            });
        }

        // The small-pack editor uses the same order: clear the listener, set the limit and count,
        // then bind a listener that writes into item's fact load count.
        holder.getTextView(R.id.tv_small_unit).setText(item.getProductUnit());
        ((AmountView)holder.getView(R.id.amountview_productNum2)).setOnAmountChangeListener(null);
        ((AmountView)holder.getView(R.id.amountview_productNum2)).setGoods_storage(MAX_COUNT);
        ((AmountView)holder.getView(R.id.amountview_productNum2)).setText(NumberUtils.getInt(item.getFactLoadCount()));
        ((AmountView)holder.getView(R.id.amountview_productNum2)).setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                item.setFactLoadCount(NumberUtils.getInt(amount));
            }
        });
    }

    /**
     * Maps tree level to row layout, 0 to the product row and 1 to the use-type row; a null node
     * yields -1 and any deeper level throws.
     */
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode)
    {
        if(treeNode == null)return -1;
        switch (treeNode.getLevel())
        {
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_apply;
            default:
                throw new RuntimeException();
        }
    }


    /**
     * Rebuilds the tree from mDetailList, dropping in-place node edits that list does not reflect;
     * the handlers in this class call the base refresh instead so their edits are kept.
     */
    @Override
    public void refresh()
    {
        //数据增删后重新生成树
        super.setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }

    /**
     * Must be set for the add, remove and delete actions to do anything.
     */
    public void setOnDeleteUseTypeDetailListener(OnDeleteUseTypeDetailListener onDeleteUseTypeDetailListener)
    {
        mOnDeleteUseTypeDetailListener = onDeleteUseTypeDetailListener;
    }

    /**
     * Told about each use-type detail removed or added; onUseTypeAdd receives the fresh copy with
     * its counts zeroed.
     */
    public interface OnDeleteUseTypeDetailListener
    {
        void onUseTypeDelete(@NonNull VehicleProductDetailEntity item);
        void onUseTypeAdd(@NonNull VehicleProductDetailEntity item);
    }
}
