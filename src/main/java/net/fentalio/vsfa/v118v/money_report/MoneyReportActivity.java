/*
 * Money report screen. Once the model is ready, it shows the current month's four totals, colors
 * each by whether it is zero, and fills a list of report items. Tapping the first item opens the
 * day detail for yesterday, and any other item opens a day list for its ID. Three buttons start
 * the add/edit, list and other-income screens, all for a result with request code 0.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v114v.jmlxlsb.add2.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.list2.JMLXLSB_ListActivity;

public class MoneyReportActivity extends VSfaBaseActivity3<MoneyReportModel>
{
    /**
     * Built in initDefaultView with no items and filled in onModelReady, so initDefaultView must
     * run first.
     */
    private BaseAdapterEx3<MoneyReportModel.ListItemViewModel> mAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_money_report;
    }

    @Override
    public void initDefaultView() {
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<MoneyReportModel.ListItemViewModel>(mContext,R.layout.activity_money_report_item,null)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull MoneyReportModel.ListItemViewModel data) {
                holder.getImageView(android.R.id.icon).setImageResource(data.Icon);
                holder.getTextView(android.R.id.title).setText(data.Title);
                holder.getTextView(android.R.id.summary).setText(data.Summary);
                holder.getTextView(R.id.txvPrice).setText(data.Amount);
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<MoneyReportModel.ListItemViewModel>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MoneyReportModel.ListItemViewModel item) {
                // Position 0 stands for yesterday. One day is subtracted from the app's inner
                // clock and the date is formatted as yyyy-MM-dd. Calendar.add crosses month
                // boundaries, so the first of a month gives the last day of the previous month.
                if(position == 0){
                    Calendar currentTime = VSfaInnerClock.getCurrentCalendar();
                    currentTime.add(Calendar.DAY_OF_MONTH, -1);
                    MoneyReportDayDetailActivity.startActivity(mContext, DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", currentTime));
                }else {
                    // Every other row passes its own ID to the day list screen.
                    MoneyReportDayListActivity.startActivity(mContext, item.ID);
                }
            }
        });

        getButton(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three buttons share request code 0, so a result handler cannot tell them
                // apart by request code.
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class), 0);
            }
        });

        getButton(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_ListActivity.class), 0);
            }
        });

        getButton(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), MoneyReportOtherIncomeActivity.class), 0);
            }
        });
    }

    @Override
    public void onModelReady() {
        // Each figure is formatted with NumberFormatUtils.getPrice first, because
        // changeColorWhenZero compares the displayed text.
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(getDataModel().getCurrentMonthInfo().MonthTotal));
        getTextView(R.id.txvJiFenAmount).setText(NumberFormatUtils.getPrice(getDataModel().getCurrentMonthInfo().JiFeng));
        getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(getDataModel().getCurrentMonthInfo().YiFa));
        getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(getDataModel().getCurrentMonthInfo().WeiFa));
        changeColorWhenZero(getTextView(R.id.txvTotalAmount));
        changeColorWhenZero(getTextView(R.id.txvJiFenAmount));
        changeColorWhenZero(getTextView(R.id.txvCashAmount));
        changeColorWhenZero(getTextView(R.id.txvFenChengAmount));
        // Replaces the list items with the model's list, then refreshes so the rows redraw.
        mAdapter.setOriginalItems(getDataModel().getListItemViewModelList());
        mAdapter.refresh();
    }

    /**
     * The text is gray when it exactly equals the formatted zero and red otherwise. Any value
     * whose formatted text matches getPrice(0) counts as zero, and negative amounts show red.
     */
    private void changeColorWhenZero(TextView textView){
        textView.setTextColor(
                ResourceUtils.getColor(NumberFormatUtils.getPrice(0).equalsIgnoreCase(textView.getText().toString())?
                        R.color.secondary_text : R.color.text_color_red)
        );
    }
}
