/*
 * Shows a yearly list of monthly payment reports with back, previous-year and next-year controls.
 * onCreate builds the layout and an empty list adapter, and onResumeNow loads the stored year. All
 * loading goes through requestDataFromDB, which stores the chosen year in mCurrentYear, updates
 * the year header and replaces the adapter's items with what the subclass returns from
 * getListViewModelFromDB. Subclasses supply the database query, the mapping to view models and the
 * detail screen opened on a tap. requestDataFromDB uses mAdapter, so onCreate must have run before
 * any load.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public abstract class BaseMonthReportListActivity extends VSfaBaseActivity {
    /**
     * Set from VSfaInnerClock's calendar when the activity is constructed; each previous or next
     * tap moves it by exactly one through requestDataFromDB, so year Y becomes Y-1 on txvPreDate.
     */
    protected int mCurrentYear = VSfaInnerClock.getCurrentCalendar().get(Calendar.YEAR);

    private BaseAdapterEx3<MS285_PaymentMonthlyViewModel> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_month_report_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2131));

        getView(R.id.txvPreDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the neighbouring year instead of changing the field here;
                // requestDataFromDB stores it, so repeated taps keep stepping one year at a time.
                requestDataFromDB(mCurrentYear - 1);
            }
        });
        getView(R.id.txvNextDate). setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDataFromDB(mCurrentYear + 1);
            }
        });

        // Created with no items; rows arrive later through setOriginalItems in requestDataFromDB,
        // and the state marker is shown only when isNeedConfirm is true.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<MS285_PaymentMonthlyViewModel>(mContext, R.layout.jml_xlsb_month_report_list_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull MS285_PaymentMonthlyViewModel viewModel) {
                holder.getTextView(R.id.txvName).setText(viewModel.getName());
                holder.getView(R.id.txvState).setVisibility(viewModel.isNeedConfirm() ? View.VISIBLE : View.GONE);
                holder.getTextView(R.id.txvAmount).setText(viewModel.getAmount());
            }
        });

        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<MS285_PaymentMonthlyViewModel>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l, MS285_PaymentMonthlyViewModel viewModel) {
                startDetailActivity(viewModel);
            }
        });
    }

    @Override
    protected void onResumeNow() {
        // Reloads the last shown year, not the clock's year, so a year picked with the arrows is
        // kept each time onResumeNow runs.
        requestDataFromDB(mCurrentYear);
    }

    @SuppressLint("DefaultLocale")
    private void requestDataFromDB(int year) {
        mCurrentYear = year;
        getTextView(R.id.txvCurrentDate).setText(String.format(TextUtils.getString(R.string.z1001), year));
        mAdapter.setOriginalItems(getListViewModelFromDB(mCurrentYear));
        mAdapter.refresh();
    }

    @NonNull
    protected abstract List<MS285_PaymentMonthlyViewModel> getListViewModelFromDB(int mCurrentYear);

    /**
     * The base class never calls this itself; subclasses use it inside getListViewModelFromDB.
     */
    @NonNull
    protected abstract List<MS285_PaymentMonthlyEntity> getListEntityFromDBByYear(int mCurrentYear);

    protected abstract void startDetailActivity(MS285_PaymentMonthlyViewModel viewModel);
}
