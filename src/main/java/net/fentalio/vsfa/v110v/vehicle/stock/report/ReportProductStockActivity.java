/*
 * Supplies the customer stock report title and the server action name for creating a stock report
 * to the shared report-count activity base.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import net.fentalio.vsfa.R;

public class ReportProductStockActivity extends BaseReportProductCountActivity {
    @Override
    protected int getTitleName() {
        return R.string.label_CustomerStockReport;
    }

    @Override
    @NonNull
    protected String getWebApiActionName() {
        return "StockMgt.ReportStock.CreateReportStock";
    }
}
