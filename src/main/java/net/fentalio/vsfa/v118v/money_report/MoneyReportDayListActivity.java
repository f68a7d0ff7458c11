/*
 * Lists one month's income day by day. startActivity passes a month label, and the model fetches
 * the month summary and its day records. onModelReady fills four header amounts and gives the day
 * list to the adapter that initDefaultView created. Tapping a day opens
 * MoneyReportDayDetailActivity with that day's DayDate. Each amount, in the header and in every
 * row, uses the secondary text colour when its text matches a formatted zero and red otherwise.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;

public class MoneyReportDayListActivity extends VSfaBaseActivity3<MoneyReportDayListModel> {

    /**
     * yearMonth is the month label, such as "2017年04月". It is shown as the title, and the model
     * strips it to digits for the request.
     */
    public static void startActivity(BaseActivity activity, String yearMonth) {
        Intent intent = new Intent(activity, MoneyReportDayListActivity.class);
        intent.putExtra(MoneyReportDayListModel.EXTRA_KEY_STR_ID, yearMonth);
        activity.startActivity(intent);
    }

    /**
     * Created in initDefaultView. onModelReady dereferences it, so it must already be set by then.
     */
    private BaseAdapterEx3<MoneyReportDayListModel.DayRecords> mAdapter;

    /**
     * Compares the displayed text with getPrice(0) instead of parsing a number. It must therefore
     * run after setText, and only text identical to a formatted zero counts as zero.
     */
    private void changeColorWhenZero(TextView txvTotalAmount) {
        boolean isZero = NumberFormatUtils.getPrice(0).equalsIgnoreCase(txvTotalAmount.getText().toString());
        txvTotalAmount.setTextColor(ResourceUtils.getColor(isZero?R.color.secondary_text:R.color.text_color_red));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_money_report_day_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts with null items. onModelReady supplies the day records later.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<MoneyReportDayListModel.DayRecords>(mContext,R.layout.activity_money_report_day_list_item,null) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull MoneyReportDayListModel.DayRecords dayRecords) {
                holder.getTextView(android.R.id.title).setText(dayRecords.DayStr);
                holder.getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(dayRecords.Total));
                holder.getTextView(R.id.txvJiFenAmount).setText(NumberFormatUtils.getPrice(dayRecords.JiFeng));
                holder.getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(dayRecords.YiFa));
                holder.getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(dayRecords.WeiFa));

                // Colours are set for every bound row from that row's own text, so no row keeps a
                // colour from earlier data.
                changeColorWhenZero(holder.getTextView(R.id.txvTotalAmount));
                changeColorWhenZero(holder.getTextView(R.id.txvJiFenAmount));
                changeColorWhenZero(holder.getTextView(R.id.txvCashAmount));
                changeColorWhenZero(holder.getTextView(R.id.txvFenChengAmount));
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<MoneyReportDayListModel.DayRecords>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MoneyReportDayListModel.DayRecords dayRecords) {
                // DayDate is passed on as the yyyy-MM-dd string that the detail model validates.
                MoneyReportDayDetailActivity.startActivity(mContext,dayRecords.DayDate);
            }
        });
    }

    @Override
    public void onModelReady() {
        // Reads MonthTotal, JiFeng, YiFa and WeiFa from the model's response data.
        getTextView(R.id.txvTitle).setText(getDataModel().getMonthName());
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(getDataModel().getApiResponseData().MonthTotal));
        getTextView(R.id.txvJiFenAmount).setText(NumberFormatUtils.getPrice(getDataModel().getApiResponseData().JiFeng));
        getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(getDataModel().getApiResponseData().YiFa));
        getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(getDataModel().getApiResponseData().WeiFa));

        // Runs after the four setText calls above, because the check reads the displayed text.
        changeColorWhenZero(getTextView(R.id.txvTotalAmount));
        changeColorWhenZero(getTextView(R.id.txvJiFenAmount));
        changeColorWhenZero(getTextView(R.id.txvCashAmount));
        changeColorWhenZero(getTextView(R.id.txvFenChengAmount));

        // This may pass null when the day records decode to null. refresh is called after the new
        // items are set.
        mAdapter.setOriginalItems(getDataModel().getApiResponseDayRecords());
        mAdapter.refresh();
    }
}
