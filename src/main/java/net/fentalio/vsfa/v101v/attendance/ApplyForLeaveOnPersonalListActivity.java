/*
 * Shows the logged-in person's leave records from the local database and lets the user open a
 * record or start a new request. A pull-down refresh syncs the "Attendance" table group behind a
 * dialog and then reloads the list from the database. The same refresh runs when the editor
 * returns RESULT_OK, and on resume at most once per minute. The protected hooks getAttendanceList
 * and setTitle decide what is loaded and how the header reads.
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
 * 个人请假申请列表
 */

public class ApplyForLeaveOnPersonalListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    protected Button btnLeft;
    /**
     * Assigned in onCreate before setTitle runs, because setTitle writes this button's text.
     */
    protected Button btnRight;

    /**
     * Its items are swapped through setOriginalItems on each refresh rather than by creating a new
     * adapter.
     */
    protected InnerAdapter adapter;
    /**
     * Null until onCreate builds it, which is why onActivityResult checks it before starting a
     * refresh.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;

    /**
     * Reads the database again on every call, so each refresh shows whatever the last sync stored.
     */
    protected List<MS17_VacationRecordEntity> getAttendanceList() {
        return new MS17_VacationRecordEntity.DAO(this).getPersonList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a RESULT_OK from either the new-request launch (0)
        // or the edit launch (1) triggers a refresh; a cancelled editor does not.
        if (resultCode == RESULT_OK) {
            if (mSmartSwipeRefresh != null) mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            Intent intent = new Intent(this, ApplyForLeaveOnPersonalActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendace_signin_list);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(R.id.btnRight);
        // Clicks go through OnNoRepeatClickListener, which forwards them to this activity's
        // onClick.
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        // Must follow the btnRight assignment above.
        setTitle();
        ListView listView = (ListView) findViewById(R.id.lv_attenceList);
        // The first contents come straight from the database, before any sync has run.
        adapter = new InnerAdapter(this, getAttendanceList());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(listView, false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                    @Override
                    public void onLoadMore(SmartSwipeRefresh ssr) {
                        // There is no paging, so a load-more request ends at once.
                        ssr.finished(true);
                    }

                    @Override
                    public void onRefresh(final SmartSwipeRefresh ssr) {
                        // The success and failure callbacks both reload the local list and differ
                        // only in their toast, so the list is still refreshed from the database
                        // when the sync fails.
                        SyncTableGroupManager.startSyncWithDialog(mContext, "Attendance",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
                                        showList(ssr);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastEx.show(TextUtils.getString(R.string.p1340));
                                        showList(ssr);
                                    }
                                });

                    }

                    // Replaces the adapter data and ends the refresh; setNoMoreData(true) stops
                    // further load-more attempts.
                    private void showList(SmartSwipeRefresh ssr) {
                        adapter.setOriginalItems(getAttendanceList());
                        adapter.refresh();
                        ssr.finished(true);
                        ssr.setNoMoreData(true);
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer()
                .as(SlidingConsumer.class)
                .setDrawerExpandable(true);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object itemObj = adapterView.getAdapter().getItem(i);
        // The cast relies on the adapter holding only MS17_VacationRecordEntity rows, as
        // getAttendanceList supplies.
        MS17_VacationRecordEntity item = (MS17_VacationRecordEntity) itemObj;
        Intent intent = new Intent(this, ApplyForLeaveOnPersonalActivity.class);
        // The editor gets the record key and its type name. Request code 1 only tells this launch
        // apart from a new request.
        intent.putExtra("TID", item.getTID());
        intent.putExtra("VacationType", item.getVacationTypeName());
        startActivityForResult(intent, 1);
    }

    /*
        resume时刷新一下列表，60秒内最多刷新一次
     */
    @Override
    protected void onResumeNow() {
        // The throttle key combines mContext's class name with a fixed label, and the window is 60
        // * 1 * 1000 = 60000 ms. Two resumes 30 s apart therefore start only one refresh.
        ThrottleHelper.invoke(mContext.getClass().getSimpleName(), "mSmartSwipeRefresh.startRefresh", 60 * 1 * 1000, new Runnable() {
            @Override
            public void run() {
                mSmartSwipeRefresh.startRefresh();
            }
        });
    }

    protected void setTitle() {
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_personlist);
        btnRight.setText(R.string.label_personalabsence);
    }

    /**
     * Binds one leave record to each row of the shared business-leave row layout.
     */
    private class InnerAdapter extends BaseAdapterEx3<MS17_VacationRecordEntity> {

        public InnerAdapter(Context context, List<MS17_VacationRecordEntity> originalItems) {
            super(context, R.layout.activity_apply_for_leave_on_business_list_item, originalItems);
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull MS17_VacationRecordEntity entity) {
            // Turns the stored apply date-time into a date-only display pattern.
            viewHolder.getTextView(R.id.txvDate).setText(
                    VSfaInnerClock.getNewPatternFromDBDateTime(entity.getApplyDateTime(), "yyyy\u5e74MM\u6708dd\u65e5"));
            // The login entity's flag chooses the row layout: either type plus approval status, or
            // type alone.
            if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
                viewHolder.getTextView(R.id.txvType).setText(entity.getVacationTypeName());
                // Approval codes "0", "1" and "2" map to fixed labels. Any other code is shown
                // through the z1124 format string with the raw code filled in.
                switch (entity.getApprovalStatus()) {
                    case "0":
                        viewHolder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.label_to_audit));
                        break;
                    case "1":
                        viewHolder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.text_label_Checked));
                        break;
                    case "2":
                        viewHolder.getTextView(R.id.txvStatus).setText(TextUtils.getString(R.string.text_label_UnChecked));
                        break;
                    default:
                        viewHolder.getTextView(R.id.txvStatus).setText(String.format(TextUtils.getString(R.string.z1124), entity.getApprovalStatus()));
                        break;
                }
            } else {
                // Without the flag, the type text is right-aligned and the status view is removed
                // from the layout with GONE.
                viewHolder.getTextView(R.id.txvType).setText(entity.getVacationTypeName());
                viewHolder.getTextView(R.id.txvType).setGravity(Gravity.RIGHT);
                viewHolder.getTextView(R.id.txvStatus).setVisibility(View.GONE);
            }
        }
    }
}
