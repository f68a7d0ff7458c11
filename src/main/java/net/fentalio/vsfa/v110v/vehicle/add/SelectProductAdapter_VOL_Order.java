/*
 * VOL adapter for orders. In the multi-select status row, each of the four status checkboxes is
 * shown only when some unit of the SKU has visible stock in that status, as decided by
 * isStockStatusCanVisible in the base. Tapping the row forwards to the first checkbox still shown.
 * Status labels come from OrderVOLStockStatusHelper instead of the base naming.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v104v.work.order.OrderVOLStockStatusHelper;

class SelectProductAdapter_VOL_Order extends SelectProductAdapter_VOL_Base{

    SelectProductAdapter_VOL_Order(SelectProductActivity activity, List<ProductV1Entity> productList, int listViewResId, boolean enableMultiProductUnitsMode) {
        super(activity, productList, listViewResId, enableMultiProductUnitsMode);
    }

    @Override
    protected void convertStockStatusMultiSelectTypeItem(@NonNull final BaseAdapterEx3.ViewHolder holder, final ProductV1Entity value) {
        // Runs the base binding first, then narrows the visibility of each checkbox.
        super.convertStockStatusMultiSelectTypeItem(holder,value);
        String productID = value.getSKU();
        Set<String> unitIdList = ProductUnitEntity.Dao.getUnitIdListBySku(productID);

        final CheckBox btnNormal = holder.getCheckBox(R.id.cbNormal);
        // The status is read from the checkbox tag. INVISIBLE, unlike GONE, keeps the box's space,
        // so the other boxes do not shift position.
        btnNormal.setVisibility(isStockStatusCanVisible(unitIdList,String.valueOf(btnNormal.getTag()))? View.VISIBLE : View.INVISIBLE);

        final CheckBox btnExpiring = holder.getCheckBox(R.id.cbExpiring);
        btnExpiring.setVisibility(isStockStatusCanVisible(unitIdList,String.valueOf(btnExpiring.getTag()))? View.VISIBLE : View.INVISIBLE);

        final CheckBox btnBroken = holder.getCheckBox(R.id.cbBroken);
        btnBroken.setVisibility(isStockStatusCanVisible(unitIdList,String.valueOf(btnBroken.getTag()))? View.VISIBLE : View.INVISIBLE);

        final CheckBox btnOverdue = holder.getCheckBox(R.id.cbOverdue);
        btnOverdue.setVisibility(isStockStatusCanVisible(unitIdList,String.valueOf(btnOverdue.getTag()))? View.VISIBLE : View.INVISIBLE);

        // A row tap clicks the first visible box, trying Normal, then Expiring, then Broken, then
        // Overdue. If none is visible, the tap does nothing.
        holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                if(btnNormal.getVisibility()==View.VISIBLE){
                    btnNormal.performClick();
                }else if(btnExpiring.getVisibility()==View.VISIBLE){
                    btnExpiring.performClick();
                } else if(btnBroken.getVisibility()==View.VISIBLE){
                    btnBroken.performClick();
                } else if(btnOverdue.getVisibility()==View.VISIBLE){
                    btnOverdue.performClick();
                }
            }
        });
    }

    protected CharSequence getStockStatusDisplayName(String stockStatus){
        return OrderVOLStockStatusHelper.getNewStockStatusDisplayName(stockStatus);
    }
}
