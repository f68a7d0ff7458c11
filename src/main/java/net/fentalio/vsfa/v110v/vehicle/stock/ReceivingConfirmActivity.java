/*
 * Configures the shared count-submission screen for receiving confirmation, giving its title
 * resource and sending submissions to the Delivery.DeliveredConfirm.CreateDelivered action.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.NonNull;

import net.fentalio.vsfa.R;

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
