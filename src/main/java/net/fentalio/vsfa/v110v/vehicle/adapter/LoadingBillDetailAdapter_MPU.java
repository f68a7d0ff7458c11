/*
 * Shows multi-unit loading bill details as a three-level tree. A level 0 row shows the product, a
 * level 1 row summarizes one big-pack product, and level 2 nodes hold one entity per unit. Level 2
 * nodes map to layout ID -1, and convertView skips them. Their data is read instead through the
 * level 1 node's children to list price, planned and actual counts per unit. When the lessee
 * enables it, the level 0 row offers a button that opens a read-only batch screen, filled from a
 * map this adapter exposes. The result comes back to the starting activity.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseAddOrEditActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillAddOrEditBatchActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillAddOrEditBatchItem;

public class LoadingBillDetailAdapter_MPU extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter
{
    private static final String TAG = "LoadingBillDetailAdapter";
    /**
     * Same list object the caller supplied. refresh rebuilds the tree from it.
     */
    private final List<VehicleProductDetailEntity_MPU> mDetailList;
    /**
     * Held as the activity so the batch screen can be started for a result. The same object is
     * also the adapter's context.
     */
    private final VSfaBaseActivity mStarter;

    public LoadingBillDetailAdapter_MPU(VSfaBaseActivity context, @Nullable List<VehicleProductDetailEntity_MPU> detailList)
    {
        super(context, new ArrayList<>());
        mStarter = context;
        mDetailList = detailList;
        setOriginalItems(VehicleProductDetailEntity_MPU.convertEntityList2TreeNodeList(detailList));
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int layoutResID)
    {
        if (layoutResID == R.layout.vehicle_loading_item)
        {
            convertView_Info(holder, item);
        }
        else if (layoutResID == R.layout.vehicle_loading_item_usetype_apply)
        {
            convertView_UseType(holder, item);
        }
        else if (layoutResID == -1)//ignored
        {
        }
        else
        {
            // Only an ID other than the two layouts and -1 gets here, which means
            // getItemViewLayoutResourceId and this method no longer match.
            throw new RuntimeException();
        }
    }

    private void convertView_Info(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node)
    {
        // The serial number is the 1-based position of the node among the original items. A
        // missing node gives 0, and a null list gives empty text.
        holder.getTextView(R.id.txvSN).setText(getOriginaItems()==null?null: TextUtils.valueOfNoNull(getOriginaItems().indexOf(node)+1));

        VehicleProductDetailEntity_MPU entity = (VehicleProductDetailEntity_MPU) node.getTag();
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), entity.getStockSatus());//库存状态
        holder.getTextView(R.id.txvProductName).setText(entity.getProductName());

        // The add-batch button gets its label, visibility and click handler only when the lessee
        // option is on.
        if(CM01_LesseeCM.isEnableLoadingApplyBillAddBatchInfo()){
            holder.getTextView(R.id.btnAdd).setText(TextUtils.getString(R.string.z2143));//添加批次
            holder.getView(R.id.btnAdd).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
            {
                @Override
                public void onClickEx(View v)
                {
                    String productBigCodeIdString = String.valueOf(node.getID());
                    // Drops the last two characters of the node ID to get the product code ID. For
                    // example, an ID of 4501 gives "45". The ID string must have at least two
                    // characters.
                    String productCodeIdString = productBigCodeIdString.substring(0,productBigCodeIdString.length()-2); //productBigCodeId-01
                    onAddBatchClick(productCodeIdString);
                }
            });
        }
        holder.getView(R.id.ivModify).setVisibility(View.GONE);
        holder.getTextView(R.id.txvStockCount).setVisibility(View.GONE);
        holder.getTextView(R.id.txvVehicleStockCount).setVisibility(View.GONE);
        holder.getView(R.id.ivDelete).setVisibility(View.GONE);
    }

    /**
     * level 1;目前一个商品（大包装）对应多个商品（规格）;
     * */
    private void convertView_UseType(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        // The level 1 entity decides whether a price is shown; the per-unit figures come from its
        // level 2 children.
        VehicleProductDetailEntity_MPU entity = (VehicleProductDetailEntity_MPU) item.getTag();

        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        // Price text goes to the right when the use-type label sits beside it and to the left when
        // the label is hidden.
        if(CM01_LesseeCM.is装车申请是否需要显示UseType()){
            holder.getView(R.id.tvUseType).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType()?View.VISIBLE:View.GONE);
            UseType.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), entity.getUseTypeKey());
            holder.getTextView(R.id.txvProductPrice).setGravity(Gravity.RIGHT);//单价显示在右侧
        }else{
            holder.getView(R.id.tvUseType).setVisibility(View.GONE);
            holder.getTextView(R.id.txvProductPrice).setGravity(Gravity.LEFT);//单价显示在左侧
        }

        if(entity.isHadValidPriceAndNotGiftType()) {
            StringBuilder sb = new StringBuilder();
            sb.append("单价：");
            // One "price元/unit " part per child, in child order, with a trailing space. Example:
            // children priced 24 per 箱 and 2 per 瓶 give "单价：24元/箱 2元/瓶 ", using the getPrice
            // formatting.
            for(NLevelRecyclerTreeView.NLevelTreeNode child:item.getChilds())
            {
                VehicleProductDetailEntity_MPU childEntity = (VehicleProductDetailEntity_MPU) child.getTag();
                sb.append(NumberUtils.getPrice(childEntity.getLoadUnloadVehiclePrice()));
                sb.append("元/");
                sb.append(childEntity.getProductUnit());
                sb.append(" ");
            }
            holder.getTextView(R.id.txvProductPrice).setText(sb.toString());
        }else{
            holder.getTextView(R.id.txvProductPrice).setText(null);
        }
        View view = holder.getView(R.id.linear_small_count);//小包部分显示
        view.setVisibility(View.VISIBLE);

        // The editable amount inputs are hidden; counts appear only as text.
        view = holder.getView(R.id.amountview_productNum);
        view.setVisibility(View.GONE);
        view = holder.getView(R.id.amountview_productNum2);
        view.setVisibility(View.GONE);

        holder.getTextView(R.id.tv_big_unit).setText(String.format(TextUtils.getString(R.string.z1148), convertView_UseType_getPlanedCount(item)));//计划数量
        holder.getTextView(R.id.tv_small_unit).setText(String.format(TextUtils.getString(R.string.z1080), convertView_UseType_getActualCount(item)));//实际装车数量
    }

    private Object convertView_UseType_getActualCount(NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        StringBuilder sb = new StringBuilder();
        // Lists each child's actual count and unit, separated by spaces. Children with 2 箱 and 5 瓶
        // give "2箱 5瓶 ". A node without children gives an empty string.
        for(NLevelRecyclerTreeView.NLevelTreeNode child:item.getChilds())
        {
            VehicleProductDetailEntity_MPU childEntity = (VehicleProductDetailEntity_MPU) child.getTag();
            sb.append(NumberUtils.getInt(childEntity.getActualCount()));
            sb.append(childEntity.getProductUnit());
            sb.append(" ");
        }
        return sb.toString();
    }

    private String convertView_UseType_getPlanedCount(NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        // Built like the actual count but from each child's planned count.
        StringBuilder sb = new StringBuilder();
        for(NLevelRecyclerTreeView.NLevelTreeNode child:item.getChilds())
        {
            VehicleProductDetailEntity_MPU childEntity = (VehicleProductDetailEntity_MPU) child.getTag();
            sb.append(NumberUtils.getInt(childEntity.getCount()));
            sb.append(childEntity.getProductUnit());
            sb.append(" ");
        }
        return sb.toString();
    }

    @LayoutRes
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode)
    {
        int level = treeNode.getLevel();
        switch (level)
        {
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_apply;
            // Level 2 nodes get -1 so convertView draws nothing for them; their data appears
            // inside the level 1 row.
            case 2:
                return -1;//ignored
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void refresh()
    {
        // The tree is rebuilt from the current list before the base refresh so that it uses the
        // new nodes.
        setOriginalItems(VehicleProductDetailEntity_MPU.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }

    /**
     * Batch lists keyed by the final product ID that onAddBatchClick looks up. It is public so the
     * owning screen can fill it.
     */
    public final HashMap<String, ArrayList<LoadingApplyBillAddOrEditBatchItem>> mLargestProductIDAndBatchItemListMap = new HashMap<>();

    private void onAddBatchClick(String productCodeIdString)
    {
        // Maps the code ID taken from the node into the product ID used both as the extra and as
        // the map key.
        String finalProductIdString = LoadingBaseAddOrEditActivity_MPU.SelectedInfoModel.getFinalProductID(productCodeIdString);
        Intent intent = new Intent(mContext, LoadingApplyBillAddOrEditBatchActivity.class);
        intent.putExtra("ReadOnlyMode",true);
        intent.putExtra("ProductId",finalProductIdString);
        // HashMap.get returns null when no batch list is stored for this product, so the screen
        // then gets no list.
        intent.putExtra("ResultList", mLargestProductIDAndBatchItemListMap.get(finalProductIdString));
        // The result is delivered to the starting activity's onActivityResult with request code
        // 77901.
        mStarter.startActivityForResult(intent, 77901);
    }
}
