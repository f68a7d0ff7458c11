/*
 * Changes the add action inherited from the receiving-confirm list so that it opens
 * ReceivingConfirmActivity with the boolean extra EXTRA_KEY_BOL_IS_JXS_ONLY set to true.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Intent;

/**
 * 进销商到货确认页面
 */
public class ReceivingConfirmList4JXSActivity extends ReceivingConfirmListActivity {
    @Override
    protected void onAddClick() {
        Intent intent = new Intent(mContext, ReceivingConfirmActivity.class);
        intent.putExtra("EXTRA_KEY_BOL_IS_JXS_ONLY", true);
        startActivityForResult(intent, 0);
    }
}
