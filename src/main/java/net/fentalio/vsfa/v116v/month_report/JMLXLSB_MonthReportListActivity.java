/*
 * Supplies the base month-report list with its data: the selected year's records from DAO_XLSB,
 * each mapped to a view model with a month name, a ￥-prefixed total and a needs-confirm flag, and
 * opens the detail screen for a tapped row by its TID.
 */
package net.fentalio.vsfa.v116v.month_report;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class JMLXLSB_MonthReportListActivity extends BaseMonthReportListActivity {
    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyEntity> getListEntityFromDBByYear(int mSelectedYear) {
        return new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext).getListByYear(mSelectedYear);
    }

    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyViewModel> getListViewModelFromDB(int mSelectedYear) {
        List<MS285_PaymentMonthlyViewModel> result = new ArrayList<>();
        for (MS285_PaymentMonthlyEntity entity : getListEntityFromDBByYear(mSelectedYear)) {
            MS285_PaymentMonthlyViewModel viewModel = new MS285_PaymentMonthlyViewModel();
            viewModel.setID(entity.getTID());
            // Removes the year text built from z1001 and mCurrentYear from MonthName before adding
            // the bill suffix, leaving just the month part.
            viewModel.setName(String.format("%s 账单", entity.getMonthName().replace(String.format(TextUtils.getString(R.string.z1001), mCurrentYear), "")));
            viewModel.setAmount(String.format("￥%s", NumberFormatUtils.getPrice(entity.getTotalCoin())));
            // ConfirmStatus 1 marks a row as needing confirmation, the same status
            // isHadUnConfirmItem counts.
            viewModel.setNeedConfirm(Utils.obj2int(entity.getConfirmStatus(), 0) == 1);
            result.add(viewModel);
        }
        return result;
    }

    @Override
    protected void startDetailActivity(MS285_PaymentMonthlyViewModel item) {
        JMLXLSB_MonthReportDetailActivity.startActivity(mContext, item.getID());
    }
}
