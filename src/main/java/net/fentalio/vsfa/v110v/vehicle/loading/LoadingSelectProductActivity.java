/*
 * Product picker used while loading a vehicle. The static entry point stores the full product list
 * and the already-selected list in inherited static fields, then starts the screen. The adapter
 * reuses the base row layout but repurposes its price labels: the big-unit slot shows warehouse
 * stock, and the small-unit slot shows stock already on the vehicle. Each is built from the
 * product and its optional big-pack entity.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.BaseSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.BaseSelectProductAdapter;

public class LoadingSelectProductActivity extends BaseSelectProductActivity
{
    /**
     * The lists travel through static fields rather than intent extras, so they must be set before
     * the activity starts, and a later call replaces them.
     */
    public static void startActivityForResult(BaseActivity activity,
                                                 ArrayList<ProductEntity> skuProductEntityList,
                                                 ArrayList<ProductEntity> selectedProductEntityList,
                                                 AvoidOnActivityResultListener avoidOnActivityResultListener)
    {
        sSkuProductEntityListOnline = skuProductEntityList;
        sSelectedProductEntityList = selectedProductEntityList;
        activity.startActivityForResult(new Intent(activity, LoadingSelectProductActivity.class), avoidOnActivityResultListener);
    }

    @Override
    protected BaseSelectProductAdapter initView_getAdapter(List<ProductEntity> skuProductEntityList)
    {
        return new BaseSelectProductAdapter(mContext,skuProductEntityList){
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ProductEntity model) {
                super.convertView(holder, model);

                // The price caption becomes a stock caption, the big-unit price is hidden, and the
                // big-unit text shows the warehouse stock line.
                holder.getTextView(R.id.txvShoujia).setText(R.string.label_sell_stock_count_only);
                holder.getTextView(R.id.tv_big_unitprice).setVisibility(View.GONE);
                holder.getTextView(R.id.tv_big_unit).setText(convertView_getStockInfo(model));
                holder.getTextView(R.id.tv_big_unit).setTextColor(Color.BLACK);
                CharSequence vehicleStock = convertView_getVehicleStockInfo(model);
                // The vehicle-stock caption is shown only when there is vehicle stock text to go
                // with it.
                holder.getTextView(R.id.tv_small_unitprice).setText(TextUtils.getString(R.string.z2224));
                holder.getTextView(R.id.tv_small_unitprice).setVisibility(!TextUtils.isEmptyOrOnlyWhiteSpace(vehicleStock) ? View.VISIBLE : View.GONE);
                holder.getTextView(R.id.tv_small_unit).setText(vehicleStock);
                holder.getTextView(R.id.tv_small_unit).setTextColor(Color.BLACK);
            }

            // Builds the big-pack part only when a big pack exists, and the base-unit part only
            // when TID is non-blank, with 0 as the fallback passed to obj2int. Zero counts are
            // still shown. Example: big pack 2 "box" and base 5 "bottle" give "2box  5bottle".
            private CharSequence convertView_getStockInfo(ProductEntity model)
            {
                String stock = "";
                if (model.getBigPackProductEntity() != null) {
                    stock = Utils.obj2int(model.getBigPackProductEntity().getCount(), 0) + TextUtils.valueOfNoNull(model.getBigPackProductEntity().getProductUnit()) + "  ";
                }
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(model.getTID())) {
                    stock += Utils.obj2int(model.getCount(), 0) + TextUtils.valueOfNoNull(model.getProductUnit());
                }
                return !TextUtils.isEmptyOrOnlyWhiteSpace(stock) ? stock : "";
            }

            // Same layout as the warehouse stock, but counts of zero or less are left out.
            // Example: big vehicle count 0 and base 3 "bottle" give "3bottle". When both counts
            // are zero the result is "", which hides the caption.
            private CharSequence convertView_getVehicleStockInfo(ProductEntity model) {
                String vehicleStock = "";
                if (model.getBigPackProductEntity() != null) {
                    int bigVehicleCount = Utils.obj2int(model.getBigPackProductEntity().getVehicleCount(), 0);
                    if (bigVehicleCount > 0) {
                        vehicleStock = bigVehicleCount + TextUtils.valueOfNoNull(model.getBigPackProductEntity().getProductUnit()) + "  ";
                    }
                }
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(model.getTID())) {
                    int smallVehicleCount = Utils.obj2int(model.getVehicleCount(), 0);
                    if (smallVehicleCount > 0) {
                        vehicleStock += smallVehicleCount + TextUtils.valueOfNoNull(model.getProductUnit());
                    }
                }
                return !TextUtils.isEmptyOrOnlyWhiteSpace(vehicleStock) ? vehicleStock : "";
            }
        };
    }
}
