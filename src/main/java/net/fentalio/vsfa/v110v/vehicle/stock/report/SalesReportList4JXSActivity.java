/*
 * Sales report list whose add action opens SalesReportActivity with EXTRA_KEY_BOL_IS_JXS_ONLY set
 * to true.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Intent;

public class SalesReportList4JXSActivity extends SalesReportListActivity
{
    @Override
    protected void onAddClick()
    {
        Intent intent = new Intent(mContext, SalesReportActivity.class);
        intent.putExtra("EXTRA_KEY_BOL_IS_JXS_ONLY", true);
        startActivityForResult(intent, 0);
    }
}
