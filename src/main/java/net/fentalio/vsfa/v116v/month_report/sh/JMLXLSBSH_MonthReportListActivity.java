/*
 * Specialises the shared yearly month-report list for this variant. It loads the year's payment
 * rows through the DAO_XLSB query, turns each row into an item keyed by its month code, and opens
 * the detail screen with that code and the item's amount text.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v116v.month_report.BaseMonthReportListActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyViewModel;

public class JMLXLSBSH_MonthReportListActivity extends BaseMonthReportListActivity {
    @Override
    protected void startDetailActivity(MS285_PaymentMonthlyViewModel model) {
        // getAmount already holds the currency-prefixed text set below, so the detail header shows
        // it unchanged.
        JMLXLSBSH_MonthReportDetailActivity.startActivity(mContext,model.getID(),String.valueOf(model.getAmount()));
    }

    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyViewModel> getListViewModelFromDB(int year) {
        List<MS285_PaymentMonthlyViewModel> list = new ArrayList<>();
        List<MS285_PaymentMonthlyEntity> listDB = getListEntityFromDBByYear(year);
        for(MS285_PaymentMonthlyEntity entityDB : listDB) {
            MS285_PaymentMonthlyViewModel item = new MS285_PaymentMonthlyViewModel();
            item.setID(entityDB.getMonthCode());
            // The label removes the digits of mCurrentYear from the month code, leaving the month
            // part for the z1033 format.
            item.setName(String.format(TextUtils.getString(R.string.z1033)
                    ,entityDB.getMonthCode().replace(String.valueOf(mCurrentYear),"")));
            item.setAmount(String.format("￥%s",NumberFormatUtils.getPrice(entityDB.getTotalCoin())));
            item.setNeedConfirm(false);
            list.add(item);
        }
        return list;
    }

    @NonNull
    @Override
    protected List<MS285_PaymentMonthlyEntity> getListEntityFromDBByYear(int year) {
        return new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext).getListForSHByYear(year);
    }
}
