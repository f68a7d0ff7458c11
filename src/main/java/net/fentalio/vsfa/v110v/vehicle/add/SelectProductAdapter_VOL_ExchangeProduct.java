/*
 * VOL adapter for exchanging products. It always passes 18 to the base constructor as the list
 * view id. After the base fills the stock-count row, it hides both the stock status label and the
 * stock info layout.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;

class SelectProductAdapter_VOL_ExchangeProduct extends SelectProductAdapter_VOL_Base {

    SelectProductAdapter_VOL_ExchangeProduct(SelectProductActivity activity, List<ProductV1Entity> productList, boolean enableMultiProductUnitsMode) {
        super(activity, productList, 18, enableMultiProductUnitsMode);
    }

    @Override
    protected void convertStockCountTypeItem(@NonNull final BaseAdapterEx3.ViewHolder holder, final ProductV1Entity value) {
        // The base binding runs first, so the hiding below overrides whatever it set.
        super.convertStockCountTypeItem(holder,value);
        holder.getView(R.id.tvStockStatus).setVisibility(View.GONE);
        holder.getView(R.id.layoutStockInfo).setVisibility(View.GONE);
    }
}
