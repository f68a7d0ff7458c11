/*
 * Base for the edit pages; initModelAsync is empty because the activity supplies the model through
 * setDataModel.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.os.Bundle;

import net.fentalio.vsfa.VSfaBaseFragment3;

public abstract class PurchaseAndStockInEditBaseFragment extends VSfaBaseFragment3<PurchaseAndStockInEditModel> {
    @Override
    protected void initModelAsync(Bundle savedInstanceState) {
    }
}
