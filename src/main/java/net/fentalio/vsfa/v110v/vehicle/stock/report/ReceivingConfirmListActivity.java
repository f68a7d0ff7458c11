/*
 * Adapts the inherited stock report list to receiving confirmations. It sets its own title, opens
 * ReceivingConfirmActivity from the add action, and sets the report type once the data model is
 * ready.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Intent;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * 到货确认列表页面
 */
public class ReceivingConfirmListActivity extends ReportProductStockListActivity {
	@Override
	public void initDefaultView() {
		super.initDefaultView();
		getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2117));
	}

	@Override
	protected void onAddClick() {
		startActivityForResult(new Intent(mContext, ReceivingConfirmActivity.class), 0);
	}
	@Override
	public void onModelReady(){
        getDataModel().getCurrentSearchOptions().setRptType("02"); // 2 is 到货确认
		// The report type is set before the refresh starts, so the refresh runs with it.
		mSmartSwipeRefresh.startRefresh();
	}
}
