/*
 * Shows one year of monthly payment summaries as a list. Rows are loaded from the local database
 * and each becomes a view model with a month label, a yuan amount and a needs-confirm flag.
 * Tapping a row opens the detail screen, keyed by that row's month code.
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

public class JMLBSH_MonthReportListActivity extends BaseMonthReportListActivity {

    @Override
    @NonNull
    protected List<MS285_PaymentMonthlyEntity> getListEntityFromDBByYear(int currentYear) {
        return new MS285_PaymentMonthlyEntity.DAO_JiFenCoin(mContext).getListForSHByYear(currentYear);
    }

    @Override
    @NonNull
    protected List<MS285_PaymentMonthlyViewModel> getListViewModelFromDB(int currentYear) {
        List<MS285_PaymentMonthlyViewModel>listViewModel = new ArrayList<>();
        // Builds one view model per entity, in the order the DAO returns them; an empty result
        // gives an empty list.
        for(MS285_PaymentMonthlyEntity entity: getListEntityFromDBByYear(currentYear)){
            MS285_PaymentMonthlyViewModel vm = new MS285_PaymentMonthlyViewModel();
            vm.setID(entity.getMonthCode());
            // The label drops the digits of mCurrentYear from the month code before formatting, so
            // a code of 202403 with mCurrentYear 2024 passes 03 to the template.
            vm.setName(String.format(TextUtils.getString(R.string.z1033),
                    entity.getMonthCode().replace(String.valueOf(mCurrentYear),"")));
            vm.setAmount(String.format("￥%s", NumberFormatUtils.getPrice(entity.getTotalCoin())));
            // The flag is looked up separately for each month code.
            vm.setNeedConfirm(MS285_PaymentMonthlyEntity.DAO_JiFenCoin.isHadUnConfirmItemForSH(entity.getMonthCode()));
            listViewModel.add(vm);
        }
        return listViewModel;
    }

    @Override
    protected void startDetailActivity(MS285_PaymentMonthlyViewModel vm) {
        // The month code stored as the view model's ID is what identifies the month to the detail
        // screen.
        JMLBSH_MonthReportDetailActivity.startActivity(mContext,vm.getID());
    }
}
