/*
 * Report list screen whose add action opens ReportProductStockActivity with
 * EXTRA_KEY_BOL_IS_JXS_ONLY set to true.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Intent;

public class ReportProductStockList4JXSActivity extends ReportProductStockListActivity {

    @Override
    protected void onAddClick() {
        Intent intent = new Intent(mContext,ReportProductStockActivity.class);
        intent.putExtra("EXTRA_KEY_BOL_IS_JXS_ONLY",true);
        startActivityForResult(intent,0);
    }
}
