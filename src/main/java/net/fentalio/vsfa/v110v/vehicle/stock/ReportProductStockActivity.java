/*
 * Configures the shared count-submission screen for customer stock reports, with its title
 * resource and the StockMgt.ReportStock.CreateReportStock action as the submission target.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.NonNull;

import net.fentalio.vsfa.R;

/**
 * 功能描述：报数
 */
public class ReportProductStockActivity extends BaseReportProductCountActivity {
    @Override
    protected int getTitleName() {
        return R.string.label_CustomerStockReport;
    }

    @NonNull
    @Override
    protected String getWebApiActionName() {
        return "StockMgt.ReportStock.CreateReportStock";
    }
}
