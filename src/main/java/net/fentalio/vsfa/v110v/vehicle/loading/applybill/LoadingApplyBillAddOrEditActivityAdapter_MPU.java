/*
 * Renders the unit and use-type rows of the loading apply-bill product tree on top of the base
 * loading adapter. On each unit row it also shows a label and a price: the standard price when the
 * selected detail entry has a valid price and is not a gift, and zero otherwise. On each use-type
 * row it hides the product price.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Context;
import android.view.View;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingAddOrEditActivityAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseAddOrEditActivity_MPU;

public class LoadingApplyBillAddOrEditActivityAdapter_MPU extends LoadingAddOrEditActivityAdapter_MPU {
    public LoadingApplyBillAddOrEditActivityAdapter_MPU(Context context, LoadingBaseAddOrEditActivity_MPU.SelectedInfoModel selectedInfoModel, boolean isEnableAutoFillCountAsStockCount) {
        super(context, selectedInfoModel, isEnableAutoFillCountAsStockCount);
    }

    @Override
    protected void convertView_Unit(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode unitNode) {
        // The base rendering runs first, and the lines below then overwrite the label and count
        // text views it may have filled.
        super.convertView_Unit(viewHolder, unitNode);
        // The tree nests unit nodes under use-type nodes, and use-type nodes under SKU nodes. Two
        // getParentNode calls reach the SKU-level ID, and one call reaches the use type.
        String skuCode = unitNode.getParentNode().getParentNode().getID().toString();
        String useType = unitNode.getParentNode().getID().toString();
        ProductUnitEntity productUnit = (ProductUnitEntity) unitNode.getTag();
        VehicleProductDetailEntity_MPU vehicleProductDetail = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(skuCode, useType, productUnit);
        viewHolder.getTextView(R.id.txvSmallApplyCountLabel)
                .setText(TextUtils.getString(R.string.z2040));
        // The warehouse stock interface's standard price is preferred. If it comes back empty or
        // only whitespace, the unit's own standard price is used. Gift or priceless entries always
        // show a price of 0.
        if(vehicleProductDetail.isHadValidPriceAndNotGiftType()) {
            String standardPrice = InterfaceGetWarehouseStock.getInstance().getStandardPrice(skuCode, productUnit.getProductID());
            if(TextUtils.isEmptyOrOnlyWhiteSpace(standardPrice)){
                standardPrice = productUnit.getStandardPrice();
            }
            viewHolder.getTextView(R.id.txvSmallApplyCount)
                    .setText(String.format(TextUtils.getString(R.string.z1020), NumberUtils.getPrice(standardPrice)));
        }else{
            viewHolder.getTextView(R.id.txvSmallApplyCount)
                    .setText(String.format(TextUtils.getString(R.string.z1020), NumberUtils.getPrice(0)));
        }
    }

    @Override
    protected void convertView_UseType(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode useTypeNode) {
        super.convertView_UseType(viewHolder, useTypeNode);
        // INVISIBLE rather than GONE keeps the price view's space in the row layout, so the row
        // keeps the same shape as in the base adapter.
        viewHolder.getTextView(R.id.txvProductPrice)
                .setVisibility(View.INVISIBLE);
    }
}
