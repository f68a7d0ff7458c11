/*
 * Builds the entries for an income overview list. initModelAsync requests
 * "JML.SalePut.IncomeMonth" for the logged-in person and keeps the returned month data. It then
 * appends entries in a fixed order: yesterday first, then the current month, then one entry per
 * row of MS300_PaymentMonthlyEntity.DAO.getTotalIncomeList(). Amounts are formatted with getPrice
 * when the entries are built. Nothing is written to or read from instance state.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MoneyReportModel implements IBaseModel{
    /**
     * Never replaced. initModelAsync appends without clearing, so each call adds another full set
     * of entries.
     */
    private final List<ListItemViewModel> mListItemViewModelList = new ArrayList<>();
    private IncomeMonthData mCurrentMonthInfo;

    public IncomeMonthData getCurrentMonthInfo(){
        return this.mCurrentMonthInfo;
    }

    @NonNull
    public List<ListItemViewModel> getListItemViewModelList() {
        return mListItemViewModelList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle extras)throws Exception {
        ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.SalePut.IncomeMonth")
                .addRequestParams("PersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .request(ApiResponse.class);
        // A null response returns before any entry is added, leaving the list empty and
        // mCurrentMonthInfo null.
        if(response == null)return;
        mCurrentMonthInfo = response.Data;
        // The yesterday entry gets no ID, so it stays null.
        ListItemViewModel itemViewModel = new ListItemViewModel();
        itemViewModel.Icon = R.drawable.ic_yesterday;
        itemViewModel.Title = "昨天";
        itemViewModel.Summary = "";
        itemViewModel.Amount = NumberFormatUtils.getPrice(response.Data.Yesterday);
        this.mListItemViewModelList.add(itemViewModel);

        itemViewModel = new ListItemViewModel();
        // Produces a label such as "2017年04月", the same form that MoneyReportDayListModel reduces
        // to the code "201704".
        itemViewModel.ID = VSfaInnerClock.getCurrentDateTime("yyyy年MM月");
        itemViewModel.Icon = R.drawable.ic_month;
        itemViewModel.Title = "本月";
        itemViewModel.Summary = "";
        itemViewModel.Amount = NumberFormatUtils.getPrice(this.mCurrentMonthInfo.MonthTotal);
        this.mListItemViewModelList.add(itemViewModel);

        // Each stored row uses its key as both ID and title, and its value as the formatted
        // amount.
        for (KeyValueEntity kv : MS300_PaymentMonthlyEntity.DAO.getTotalIncomeList()) {
            itemViewModel = new ListItemViewModel();
            itemViewModel.ID = kv.getKey();
            itemViewModel.Icon = R.drawable.ic_month;
            itemViewModel.Title = kv.getKey();
            itemViewModel.Summary = "";
            itemViewModel.Amount = NumberFormatUtils.getPrice(kv.getValue());
            this.mListItemViewModelList.add(itemViewModel);
        }
    }
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    /**
     * ID is null for the yesterday entry and a month label for the others.
     */
    public static class ListItemViewModel{
        public String ID;
        public int Icon;
        public CharSequence Title;
        public CharSequence Summary;
        public CharSequence Amount;
    }

    /**
     * Amounts come as strings. Only MonthTotal and Yesterday are read in this model.
     */
    public static class IncomeMonthData{
        public String MonthTotal;
        public String YiFa;
        public String JiFeng;
        public String WeiFa;
        public String Yesterday;
    }

    public static class ApiResponse extends AsyncBaseEntity<IncomeMonthData>{}
}
