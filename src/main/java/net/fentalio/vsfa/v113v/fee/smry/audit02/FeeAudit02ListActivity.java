/*
 * Reuses the first-level fee audit list screen with its own status codes. The filter buttons carry
 * codes "03", "05" and "04", the first load filters on "03", and tapping a row opens
 * FeeAudit02ViewActivity.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit02;

import android.content.Intent;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.smry.audit01.FeeAudit01ListActivity;

/***
 * 费用审核02
 */
public class FeeAudit02ListActivity extends FeeAudit01ListActivity
{
    @Override
    protected void initDefaultView_Status()
    {
        getView(R.id.btn0).setTag("03");
        getView(R.id.btn1).setTag("05");
        getView(R.id.btn2).setTag("04");
    }

    @Override
    public void onModelReady()
    {
        // The filter is set before the refresh starts, so the very first load is already limited
        // to "03".
        getDataModel().getDefaultSearchOptions().setStatus("03");
        mSmartSwipeRefresh.startRefresh();
    }

    @Override
    protected void openAuditViewActivity()
    {
        mContext.startActivityForResult(new Intent(mContext, FeeAudit02ViewActivity.class), 0);
    }
}
