/*
 * Shows a paged list of leave records fetched from the server, 20 per request, with a load-more
 * row for further pages. loadData either restarts from page 1 and replaces the list, or appends
 * the next page. The activity's list object is what the adapter displays and what item clicks
 * index into. Resuming the screen always triggers a full reload. Tapping a row or the right button
 * opens PersonalAbsenceActivity, and tapping a row also passes the chosen record.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

/**
 * 人员考勤记录列表
 */
public class VacationRecordListActivity extends VSfaBaseActivity implements android.view.View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Names the server interface that AsyncGetInterface calls for the record pages.
     */
    private static final String ACTION_URL = "Report.Manager.VacationRecord";
    /**
     * The 1-based page number sent with the next request; it only advances after a successful
     * response.
     */
    private int mPageIndex = 1;
    private int mPageSize = 20;
    private LinearLayout ll_load_more;
    private List<VacationRecord> mVacationRecords = new ArrayList<VacationRecord>();
    private VacationRecordListAdapter mVacationRecordListAdapter;
    private ListView lv_attenceList;
    /**
     * The server's total record count; onScroll compares it with the list's item count to decide
     * whether more pages remain.
     */
    private int TotalSize;
    private AlertDialog netErrorDialog;
    private boolean mIsLoadingMore;

    /**
     * Builds the request from mPageIndex at call time and handles the reply asynchronously.
     * Because the index only increments on success, a failed page is requested again on the next
     * attempt.
     */
    public void loadData(final boolean isLoadMore) {
        // a full reload replaces the list, so it starts again from the first page
        if (!isLoadMore) {
            mPageIndex = 1;
        } else {
            // only one load-more request may be outstanding at a time
            if (mIsLoadingMore) {
                return;
            }
            mIsLoadingMore = true;
        }
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse> responseListener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse response) throws Exception {
                // The flag is cleared before any error check, so a failed or rejected page does
                // not block later load-more taps.
                if (isLoadMore) {
                    mIsLoadingMore = false;
                }
                if (response == null) {
                    showNetErrorDialog();
                    return;
                }
                if (response.ResultCode != 0) {
                    ToastEx.makeTextAndShowShort(response.Message);
                    return;
                }

                // The page just received is counted here. For example, after a full reload of page
                // 1, mPageIndex becomes 2, so the next load-more asks for page 2.
                mPageIndex++;
                TotalSize = response.Data.Total;
                List<VacationRecord> data = response.Data.List;

                // A missing List in Data is treated as an empty page, so the adapter never
                // receives null.
                if (data == null) {
                    data = new ArrayList<VacationRecord>();
                }
                if (isLoadMore) {
                    mVacationRecords.addAll(data);
                    lv_attenceList.smoothScrollToPosition(mVacationRecordListAdapter.getCount());
                    // mPageIndex has already been incremented here. After page 2 arrives it is 3,
                    // so this selects position (3-1)*20-1 = 39, the last row of the newly added
                    // page.
                    lv_attenceList.setSelection(((mPageIndex - 1) * mPageSize - 1));
                    ll_load_more.setVisibility(View.GONE);
                } else {
                    // A full reload swaps in the server's list object, so the field and the
                    // adapter must both be pointed at it. Otherwise item clicks would read a
                    // different list from the one on screen.
                    mVacationRecords = data;
                }
                mVacationRecordListAdapter.setOriginalItems(mVacationRecords);
                mVacationRecordListAdapter.refresh();
            }
        };

        new AsyncGetInterface<InterfaceResponse>(mContext, ACTION_URL,
                responseListener, InterfaceResponse.class)
                .addRequestParams("PageSize", mPageSize)
                .addRequestParams("PageIndex", mPageIndex)
                .setIsShowDialog(false)
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft: {
                onBackPressed();
                break;
            }
            case R.id.btnRight:
                Intent intent = new Intent(this, PersonalAbsenceActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_load_more:
                loadData(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.vacation_record_list_activity);

        findViewById(R.id.btnLeft).setOnClickListener(this);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_personlist);
        Button button = (Button) findViewById(R.id.btnRight);
        button.setText(R.string.title_personalAbsence);
        button.setOnClickListener(this);

        lv_attenceList = (ListView) findViewById(R.id.lv_attenceList);
        mVacationRecordListAdapter = new VacationRecordListAdapter(this, mVacationRecords);
        lv_attenceList.setAdapter(mVacationRecordListAdapter);
        ll_load_more = (LinearLayout) findViewById(R.id.ll_load_more);
        ll_load_more.setOnClickListener(this);
        // With no rows, the load-more row doubles as the empty view, so tapping it requests the
        // next page.
        lv_attenceList.setEmptyView(ll_load_more);
        lv_attenceList.setOnItemClickListener(this);
        lv_attenceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the load-more row only when the list has been scrolled off the top, the
                // last item is visible and fewer items are loaded than the server's total. For
                // example, with first visible item 12, 8 visible rows, 20 loaded and a total of
                // 45, it is shown.
                if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount == totalItemCount && TotalSize != totalItemCount) {
                    ll_load_more.setVisibility(View.VISIBLE);
                } else {
                    ll_load_more.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index straight into mVacationRecords, which matches the adapter's rows only
        // while both refer to the same list.
        VacationRecord record = mVacationRecords.get(position);
        Intent intent = new Intent(this, PersonalAbsenceActivity.class);
        // The whole record travels as a Parcelable, while TID and VacationType are also sent as
        // separate string extras.
        intent.putExtra("data", record);
        intent.putExtra("TID", record.getTID());
        intent.putExtra("VacationType", record.getVacationType());
        startActivity(intent);
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        // Each resume restarts from page 1, so records changed in PersonalAbsenceActivity show up
        // on return.
        loadData(false);
    }

    private class VacationRecordListAdapter extends BaseAdapterEx2<VacationRecord> {

        public VacationRecordListAdapter(Context context, List<VacationRecord> vacationRecords) {
            super(context, R.layout.vacation_record_list_item, vacationRecords);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, VacationRecord itemData) {
            TextView tv_attendance_time = (TextView) convertView.findViewById(R.id.tv_attendance_time);
            try {
                tv_attendance_time.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm",
                        DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", itemData.getApplyDateTime())));
            } catch (ParseException e) {
                tv_attendance_time.setText(null);
                e.printStackTrace();
            }
            ((TextView) convertView.findViewById(R.id.tvApplyStatus)).setText(itemData.getApprovalStatus());
            ((TextView) convertView.findViewById(R.id.tv_attendance_status)).setText(itemData.getVacationType());

            return convertView;
        }


    }

    /**
     * The response envelope for this interface: its Data payload is a ResponseParams with the
     * total count and one page of records.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {

        static class ResponseParams {
            public int PageMax;
            public int Total;
            public List<VacationRecord> List;
        }
    }

    /**
     * The dialog is built once and reused, and it cannot be cancelled by tapping outside. Its
     * retry button always does a full reload from page 1, even after a load-more failure.
     */
    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadData(false);
                        }
                    }).setNegativeButton(R.string.label_cancel, null).create();
        }
        netErrorDialog.show();
    }
}
