/*
 * Checkbox row adapter for the multi-unit picker: tapping the box or the whole row toggles the
 * row's SKU-plus-status key in the shared selection list, which later filtering reads to move
 * selected rows up.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

public class SelectProductAdapter_MPU_Normal extends SelectProductAdapter_MPU_Base {
    public SelectProductAdapter_MPU_Normal(SelectProductActivity_MPU_Base context, List<ProductSKUStockEntity> datas) {
        super(context, datas);
    }

    @Override
    public void convertView_initOtherView(@NonNull ViewHolder holder, @NonNull ProductSKUStockEntity data) {
        CheckBox cbSelectProduct = (CheckBox) holder.getView(R.id.cbChoice);
        String key = data.getSKU() + data.getStockStatus();
        // The checkbox state is rebuilt from the list on each bind, because row views are reused
        // for other products.
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(key));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedProductSkuAndStatusList.contains(key)) {
                    mSelectedProductSkuAndStatusList.remove(key);
                } else {
                    mSelectedProductSkuAndStatusList.add(key);
                }
                // After the toggle the box is set from the list again, so it shows the stored
                // state.
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(key));
            }
        });
        holder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap runs the checkbox's own click, so both paths share one toggle.
                cbSelectProduct.performClick();
            }
        });
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.add_select_product_item_normal;
    }

}
