/*
 * Shared base for the purchase and stock-in add screens, typed to PurchaseAndStockInAddModel; its
 * async model initialisation does nothing.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.os.Bundle;

import net.fentalio.vsfa.VSfaBaseFragment3;

public abstract class PurchaseAndStockInAddBaseFragment extends VSfaBaseFragment3<PurchaseAndStockInAddModel> {

    @Override
    protected void initModelAsync(Bundle savedInstanceState) {
    }
}
