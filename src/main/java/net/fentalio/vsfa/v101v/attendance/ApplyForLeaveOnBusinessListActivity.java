/*
 * Shows a swipe-refreshable list of office and leave records read from the local database. The
 * right button opens the leave application screen blank, and tapping a row opens it for that
 * record, passing its TID and vacation type name. Pull-to-refresh runs a sync of the "Attendance"
 * table group with a dialog, and either completion callback re-reads the list and closes the
 * refresh indicator. An OK result from the application screen starts a refresh, and resuming asks
 * ThrottleHelper to start one under a 60-second window.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;

/**
 * 休假、上下班记录、列表界面
 */
public class ApplyForLeaveOnBusinessListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    protected Button btnLeft;
    protected Button btnRight;
    protected InnerAdapter adapter;
    protected SmartSwipeRefresh mSmartSwipeRefresh;

    /**
     * Each call queries the database anew, so showList picks up any rows the sync has just
     * written.
     */
    protected List<MS18_OfficeRecordEntity> getAttendanceList() {
        return new MS18_OfficeRecordEntity.DAO(this).getOfficeList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes, 0 for a new entry and 1 for an existing one, arrive here. Only an OK
        // result triggers a refresh, and the null check skips it if the refresh view was never
        // built.
        if (resultCode == RESULT_OK && mSmartSwipeRefresh != null) {
            mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            // Request code 0 marks a blank application. onActivityResult does not tell it apart
            // from code 1, used by onItemClick.
            startActivityForResult(new Intent(this, ApplyForLeaveOnBusinessActivity.class), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendace_signin_list);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        // btnRight must be assigned before this call, because setTitle sets its text and would
        // otherwise throw a NullPointerException.
        setTitle();

        ListView listView = (ListView) findViewById(R.id.lv_attenceList);
        // The adapter is first filled synchronously with the rows already stored, before any sync
        // has run.
        adapter = new InnerAdapter(this, getAttendanceList());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(listView, false);
        mSmartSwipeRefresh.setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
            @Override
            public void onRefresh(final SmartSwipeRefresh ssr) {
                // The first runnable shows the updated-completely toast and the second shows a
                // different message. Both call showList, so the list is reloaded and the indicator
                // closed whichever callback the sync invokes.
                SyncTableGroupManager.startSyncWithDialog(mContext, "Attendance", new Runnable() {
                            @Override
                            public void run() {
                                ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
                                showList(ssr);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                ToastEx.show(TextUtils.getString(R.string.p1340));
                                showList(ssr);
                            }
                        }
                );
            }

            @Override
            public void onLoadMore(SmartSwipeRefresh ssr) {
                // Paging is not used, so load-more finishes at once.
                ssr.finished(true);
            }

            private void showList(final SmartSwipeRefresh ssr) {
                adapter.setOriginalItems(getAttendanceList());
                adapter.refresh();
                ssr.finished(true);
                // The whole list is loaded in one query, so load-more is switched off after every
                // refresh.
                ssr.setNoMoreData(true);
            }
        });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row is fetched from the adapter by position i and cast to the entity type that
        // InnerAdapter holds.
        MS18_OfficeRecordEntity entity = (MS18_OfficeRecordEntity) adapterView.getAdapter().getItem(i);
        Intent intent = new Intent(this, ApplyForLeaveOnBusinessActivity.class);
        intent.putExtra("TID", entity.getTID());
        intent.putExtra("VacationType", entity.getVacationTypeName());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onResumeNow() {
        // The throttle key combines the activity's simple class name with a fixed tag. The window
        // is 60 * 1000 = 60000 ms.
        ThrottleHelper.invoke(mContext.getClass().getSimpleName(), "mSmartSwipeRefresh.startRefresh", 60 * 1000, new Runnable() {
            @Override
            public void run() {
                mSmartSwipeRefresh.startRefresh();
            }
        });
    }

    /**
     * Sets the title text and the right button's label. Callers must first assign btnRight.
     */
    protected void setTitle() {
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_offical_list);
        btnRight.setText(R.string.label_officialAbsence);
    }

    private class InnerAdapter extends BaseAdapterEx3<MS18_OfficeRecordEntity> {
        public InnerAdapter(Context context, List<MS18_OfficeRecordEntity> list) {
            super(context, R.layout.activity_apply_for_leave_on_business_list_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS18_OfficeRecordEntity item) {
            // The database date-time is reformatted with a year-month-day pattern that uses
            // Chinese unit characters.
            holder.getTextView(R.id.txvDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getRecordDateTime(), "yyyy年MM月dd日"));
            if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
                holder.getTextView(R.id.txvType).setText(item.getVacationTypeName());
                // Codes "0", "1" and "2" map to the to-audit, checked and unchecked labels. Any
                // other code, for example "3", is inserted as-is into the z1124 format string.
                switch (item.getApprovalStatus()) {
                    case "0":
                        holder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.label_to_audit));
                        break;
                    case "1":
                        holder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.text_label_Checked));
                        break;
                    case "2":
                        holder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.text_label_UnChecked));
                        break;
                    default:
                        holder.getTextView(R.id.txvStatus).setText(String.format(TextUtils.getString(R.string.z1124), item.getApprovalStatus()));
                }
            } else {
                // Without the brand flag, the type text is right-aligned and the status view is
                // removed from the layout with GONE.
                holder.getTextView(R.id.txvType).setText(item.getVacationTypeName());
                holder.getTextView(R.id.txvType).setGravity(Gravity.RIGHT);
                holder.getTextView(R.id.txvStatus).setVisibility(View.GONE);
            }
        }
    }
}
