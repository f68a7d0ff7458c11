/*
 * Product picker variant that hides the filter bar, reports stock info as present, and draws rows
 * with the exchange-product adapter, keeping the rest of the parent activity's behaviour.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;

import net.fentalio.vsfa.R;

public class SelectProductActivity_VOL_ExchangeProduct extends SelectProductActivity {

    @Override
    protected void initView_FilterOptionsBar() {
        super.initView_FilterOptionsBar();
        getView(R.id.layoutFilter).setVisibility(View.GONE);
    }

    @Override
    protected SelectProductAdapter initView_getSelectProductAdapter() {
        return new SelectProductAdapter_VOL_ExchangeProduct(this, mProductEntities, isShowPromotion());
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return true;
    }

}
