/*
 * Fills the shared yearly list with coin bills: rows come from the JiFenCoin DAO for the chosen
 * year, are mapped to view models with name, amount and confirm flag, and a tap opens
 * JMLB_MonthReportDetailActivity with the row's TID.
 */
package net.fentalio.vsfa.v116v.month_report;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class JMLB_MonthReportListActivity extends BaseMonthReportListActivity {

    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyEntity> getListEntityFromDBByYear(int currentYear) {
        return new MS285_PaymentMonthlyEntity.DAO_JiFenCoin(mContext).getListByYear(currentYear);
    }

    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyViewModel> getListViewModelFromDB(int currentYear) {
        List<MS285_PaymentMonthlyViewModel> result = new ArrayList<>();
        for (MS285_PaymentMonthlyEntity entity : getListEntityFromDBByYear(currentYear)) {
            MS285_PaymentMonthlyViewModel viewModel = new MS285_PaymentMonthlyViewModel();
            viewModel.setID(entity.getTID());
            // Removes the year text (z1001 formatted with mCurrentYear) from the month name and
            // appends 账单; mCurrentYear equals currentYear here because requestDataFromDB stores it
            // before loading.
            viewModel.setName(String.format("%s 账单", entity.getMonthName().replace(String.format(TextUtils.getString(R.string.z1001), mCurrentYear), "")));
            viewModel.setAmount(String.format("￥%s", NumberFormatUtils.getPrice(entity.getTotalCoin())));
            // A ConfirmStatus of 1 shows the confirm marker; missing or non-numeric values count
            // as 0 and hide it.
            viewModel.setNeedConfirm(Utils.obj2int(entity.getConfirmStatus(), 0) == 1);
            result.add(viewModel);
        }
        return result;
    }

    @Override
    protected void startDetailActivity(MS285_PaymentMonthlyViewModel viewModel) {
        JMLB_MonthReportDetailActivity.startActivity(mContext, viewModel.getID());
    }
}
