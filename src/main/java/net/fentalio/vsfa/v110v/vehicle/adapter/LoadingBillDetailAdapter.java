/*
 * Shows a vehicle loading bill's product details as a two-level tree. Level 0 rows show the serial
 * number, stock status and product name. Level 1 rows show use type, unit price, and planned and
 * actual loaded counts. getItemViewLayoutResourceId maps each node's level to a layout, and
 * convertView dispatches on that same layout ID. refresh rebuilds the tree from the detail list
 * passed to the constructor before the base refresh runs.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class LoadingBillDetailAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter
{
    private static final String TAG = "LoadingBillDetailAdapter";
    /**
     * Holds the same list object the caller passed in, so refresh picks up any edits made to that
     * list after construction.
     */
    private final List<VehicleProductDetailEntity> mDetailList;

    public LoadingBillDetailAdapter(Context context, @Nullable List<VehicleProductDetailEntity> detailList)
    {
        // The base class gets an empty list here; the actual nodes come from setOriginalItems,
        // built by converting the detail list.
        super(context, new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>());
        mDetailList = detailList;
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(detailList));
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int layoutResID)
    {
        // Only the two layouts returned by getItemViewLayoutResourceId can arrive here, so any
        // other ID throws to signal that the two methods are out of step.
        if (layoutResID == R.layout.vehicle_loading_item)
        {
            convertView_Info(holder, item);
        }
        else if (layoutResID == R.layout.vehicle_loading_item_usetype_apply)
        {
            convertView_UseType(holder, item);
        }
        else
        {
            throw new RuntimeException();
        }
    }

    private void convertView_Info(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        // The serial number is the node's 1-based position among the original items, so the third
        // node shows 3. A node that is not in the list gets indexOf -1 and shows 0, and a null
        // item list leaves the text empty.
        holder.getTextView(R.id.txvSN).setText(getOriginaItems()==null?null: TextUtils.valueOfNoNull(getOriginaItems().indexOf(item)+1));

        VehicleProductDetailEntity entity = (VehicleProductDetailEntity) item.getTag();
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), entity.getStockSatus());//库存状态
        holder.getTextView(R.id.txvProductName).setText(entity.getProductName());

        // This layout is shared with editable screens, so the edit, delete and stock-count views
        // are hidden to make the row read-only.
        holder.getView(R.id.ivModify).setVisibility(View.GONE);
        holder.getTextView(R.id.txvStockCount).setVisibility(View.GONE);
        holder.getTextView(R.id.txvVehicleStockCount).setVisibility(View.GONE);
        holder.getView(R.id.ivDelete).setVisibility(View.GONE);
    }

    private void convertView_UseType(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        VehicleProductDetailEntity entity = (VehicleProductDetailEntity) item.getTag();
        // The big-pack entity is optional. When it is null, price and counts show only the
        // entity's own unit.
        VehicleProductDetailEntity bigPackEntity = entity.getBigPackEntity();

        holder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        View useTypeParent = (View)holder.getView(R.id.tvUseType).getParent();
        // Hides the whole parent row holding tvUseType, not just the label, when the lessee
        // setting turns use type off.
        useTypeParent.setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType()?View.VISIBLE:View.GONE);
        UseType.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), entity.getUseTypeKey());

        // Example: a big pack priced 24 per 箱 over an entity priced 2 per 瓶 builds "单价：24/箱", the
        // unit spacer, then "2/瓶", with each number formatted by NumberUtils.getPrice. Gifts and
        // rows without a valid price get empty text.
        if(entity.isHadValidPriceAndNotGiftType()) {
            StringBuilder sb = new StringBuilder();
            sb.append("单价：");
            if(bigPackEntity!=null) {
                sb.append(NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(bigPackEntity.getProductID())));
                sb.append("/");
                sb.append(bigPackEntity.getProductUnit()).append(CM01_LesseeCM.getUnitSpaceChars());
            }
            sb.append(NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(entity.getProductID())));
            sb.append("/");
            sb.append(entity.getProductUnit());
            holder.getTextView(R.id.txvProductPrice).setText(sb.toString());
        }else{
            holder.getTextView(R.id.txvProductPrice).setText(null);
        }
        View view = holder.getView(R.id.linear_small_count);//小包部分显示
        view.setVisibility(View.VISIBLE);

        // The editable amount inputs are hidden; counts appear only as formatted text.
        view = holder.getView(R.id.amountview_productNum);
        view.setVisibility(View.GONE);
        view = holder.getView(R.id.amountview_productNum2);
        view.setVisibility(View.GONE);

        // The planned count fills the big-unit line and the actual loaded count fills the
        // small-unit line, each through its own format string.
        holder.getTextView(R.id.tv_big_unit).setText(String.format(TextUtils.getString(R.string.z1148), convertView_UseType_getPlanedCount(entity, bigPackEntity)));//计划数量
        holder.getTextView(R.id.tv_small_unit).setText(String.format(TextUtils.getString(R.string.z1080), convertView_UseType_getActualCount(entity, bigPackEntity)));//实际装车数量
    }

    private Object convertView_UseType_getActualCount(VehicleProductDetailEntity entity, VehicleProductDetailEntity bigPackEntity)
    {
        // Prefixes the big-pack count and unit when a big pack exists. Example: big pack 2 箱 and
        // entity 5 瓶 gives "2箱5瓶"; with no big pack it gives "5瓶".
        return (bigPackEntity!=null?(NumberUtils.getInt(bigPackEntity.getActualCount())+bigPackEntity.getProductUnit()):"") + NumberUtils.getInt(entity.getActualCount()) + entity.getProductUnit();
    }

    private String convertView_UseType_getPlanedCount(VehicleProductDetailEntity entity, VehicleProductDetailEntity bigPackEntity)
    {
        // Built the same way as the actual count but from getCount, so 3 箱 over 0 瓶 reads "3箱0瓶".
        return (bigPackEntity!=null?(NumberUtils.getInt(bigPackEntity.getCount())+bigPackEntity.getProductUnit()):"") + NumberUtils.getInt(entity.getCount()) + entity.getProductUnit();
    }

    @LayoutRes
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode)
    {
        // The tree has exactly two levels here; any deeper node throws instead of getting a
        // layout.
        int level = treeNode.getLevel();
        switch (level)
        {
            case 0:
                return R.layout.vehicle_loading_item;
            case 1:
                return R.layout.vehicle_loading_item_usetype_apply;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void refresh()
    {
        // The nodes are rebuilt before the base refresh so that it works on the tree made from the
        // current list contents.
        setOriginalItems(VehicleProductDetailEntity.convertEntityList2TreeNodeList(mDetailList));
        super.refresh();
    }
}
