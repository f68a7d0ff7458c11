/*
 * Gives BaseReportProductCountActivity the receiving-confirm title and the web API action
 * "Delivery.DeliveredConfirm.CreateDelivered".
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import net.fentalio.vsfa.R;

/**
 * 到货确认页面
 */
public class ReceivingConfirmActivity extends BaseReportProductCountActivity {
	@Override
    protected int getTitleName() {
		return R.string.label_ReceivingConfirm;
	}

    @NonNull
    @Override
    protected String getWebApiActionName() {
        return "Delivery.DeliveredConfirm.CreateDelivered";
    }
}
