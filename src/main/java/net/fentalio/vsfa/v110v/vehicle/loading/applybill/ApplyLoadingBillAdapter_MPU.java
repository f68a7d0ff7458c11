/*
 * Loading adapter for the apply-bill screen that keeps LoadingAdapter_MPU's binding but changes
 * two things. On unit rows, the apply-count label becomes a unit-price label showing the unit's
 * standard price, or 0 when the parent use type has no valid price. On use-type rows, the product
 * price text is hidden.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Context;
import android.view.View;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.loading.AbsBaseLoadingActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingAdapter_MPU;

public class ApplyLoadingBillAdapter_MPU  extends LoadingAdapter_MPU{


    public ApplyLoadingBillAdapter_MPU(Context context, AbsBaseLoadingActivity_MPU.SelectedInfoModel model) {
        super(context,model);

    }

    /**
     * The use-type key is read from the parent node's ID, so unit nodes sit under a use-type node;
     * a use type without a valid price shows the formatted 0 followed by 元.
     */
    @Override
    protected void convertView_Unit(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode superTreeNode) {
        super.convertView_Unit(holder,superTreeNode);
        holder.getTextView(R.id.txvSmallApplyCountLabel).setText("单价：");
        String useTypeKey = superTreeNode.getParentNode().getID().toString();
        if(C042.isHadValidPrice(useTypeKey)){
            ProductUnitEntity item = (ProductUnitEntity) superTreeNode.getTag();
            holder.getTextView(R.id.txvSmallApplyCount).setText(
                    String.format("%s元",NumberUtils.getPrice(item.getStandardPrice())));
        }
        else
        {
            holder.getTextView(R.id.txvSmallApplyCount).setText(String.format("%s元",NumberUtils.getPrice(0)));
        }
    }

    @Override
    protected void convertView_UseType(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode superTreeNode) {
        super.convertView_UseType(holder,superTreeNode);
        // INVISIBLE hides whatever price the base binding wrote while keeping its space in the
        // layout.
        holder.getTextView(R.id.txvProductPrice).setVisibility(View.INVISIBLE);
    }
}
