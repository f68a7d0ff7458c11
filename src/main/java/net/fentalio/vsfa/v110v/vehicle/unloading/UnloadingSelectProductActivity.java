/*
 * Product picker for unloading that reuses the base selection screen and adapter but changes what
 * each row shows. The header label is replaced, the price views are hidden, and the big-unit text
 * shows the vehicle stock instead. The source and selected product lists reach the screen through
 * static fields set just before launch rather than through intent extras.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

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

public class UnloadingSelectProductActivity extends BaseSelectProductActivity {

    /**
     * The lists are stored in static fields, shared by every instance, and must be set before the
     * activity is created; the listener receives the result when the picker closes.
     */
    public static void startActivityForResult(BaseActivity activity, ArrayList<ProductEntity> skuProductEntityListOnline, ArrayList<ProductEntity> selectedProductEntityList,AvoidOnActivityResultListener listener) {
        sSkuProductEntityListOnline = skuProductEntityListOnline;
        sSelectedProductEntityList = selectedProductEntityList;
        activity.startActivityForResult(new Intent(activity, UnloadingSelectProductActivity.class), listener);
    }

    @Override
    protected BaseSelectProductAdapter initView_getAdapter(List<ProductEntity> skuProductList) {
        return new BaseSelectProductAdapter(mContext,skuProductList) {

            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ProductEntity itemEntity) {
                // The base class fills the row first, and the lines below then override individual
                // views.
                super.convertView(holder, itemEntity);
                holder.getTextView(R.id.txvShoujia).setText(TextUtils.getString(R.string.z2224));
                holder.getTextView(R.id.tv_big_unitprice).setVisibility(View.GONE);
                holder.getTextView(R.id.tv_big_unit).setText(convertView_getVehicleStockInfo(itemEntity));  //车辆库存
                holder.getTextView(R.id.tv_big_unit).setTextColor(Color.BLACK);  //车辆库存
                holder.getTextView(R.id.tv_small_unitprice).setVisibility(View.GONE);
                holder.getTextView(R.id.tv_small_unit).setVisibility(View.GONE);
            }

            // Builds stock text such as "2box  24bottle": the big-pack count and unit, two spaces,
            // then the product's own count and unit. Counts fall back to 0 if they cannot be
            // converted.
            private CharSequence convertView_getVehicleStockInfo(ProductEntity itemEntity) {
                String bigPackStock = "";
                if(itemEntity.getBigPackProductEntity() != null) {
                    bigPackStock = Utils.obj2int(itemEntity.getBigPackProductEntity().getCount(), 0) + TextUtils.valueOfNoNull(itemEntity.getBigPackProductEntity().getProductUnit()) + "  ";
                }
                // Without a non-blank TID the small-unit part is dropped, so the text is only the
                // big-pack part, or empty when there is no big pack either.
                String stockInfo = bigPackStock;
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(itemEntity.getTID())) {
                    stockInfo = bigPackStock + Utils.obj2int(itemEntity.getCount(), 0) + TextUtils.valueOfNoNull(itemEntity.getProductUnit());
                }
                String emptyStr = "";
                return (!TextUtils.isEmptyOrOnlyWhiteSpace(stockInfo)) ? stockInfo : emptyStr;
            }
        };
    }

}
