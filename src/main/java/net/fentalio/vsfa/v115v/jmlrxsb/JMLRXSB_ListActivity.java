/*
 * Shows a pull-to-refresh list of MS214_SalePutEntity rows, which it fills by running a sync
 * download and then reading the local table through the DAO. onCreate wires the back button, the
 * add button, row clicks and the swipe gesture, then starts the first sync. The same
 * updateNewOrderInfo runs on every swipe and whenever a launched add or detail screen returns
 * RESULT_OK. Of the two sync callbacks, only the first reloads the rows; both show a toast and
 * stop the spinner. InnerAdapter draws each row's date and a colored status badge.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;

public class JMLRXSB_ListActivity extends VSfaBaseActivity {
    /**
     * Both request codes feed onActivityResult, which ignores requestCode, so an OK result from
     * either screen triggers a full resync.
     */
    private static final int REQUEST_CODE_ADD = 779;
    protected static final int REQUEST_CODE_EDIT = 7791;
    @SuppressWarnings({"FieldCanBeLocal"})
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            updateNewOrderInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.jml_rxsb_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);

        Button btn = (Button) findViewById(R.id.BtnRRight1);
        btn.setText(R.string.label_add_new);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), JMLRXSB_AddOrEditActivity.class), REQUEST_CODE_ADD);
            }
        });
        findViewById(R.id.BtnRRight2).setVisibility(View.GONE);

        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter field is assigned inline here so it is non-null before the initial
        // updateNewOrderInfo call at the end of onCreate.
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity rowValue) {
                Intent intent = new Intent(getApplicationContext(), JMLRXSB_ListItemDetailActivity.class);
                // The detail screen gets only the master row's TID under this exact key, so both
                // sides must use the same string.
                intent.putExtra("主表ID", rowValue.getTID());
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateNewOrderInfo();
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);

        // This is the initial load. It runs after the swipe layout is bound, so the spinner shows
        // during the first sync as well.
        updateNewOrderInfo();
    }

    private void updateNewOrderInfo() {
        // The null guards let this method run even if the views were not bound. Without them the
        // first call would fail before the sync starts.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // Runs the "OnlyDownOrder" sync group behind a dialog and calls back with one of two
        // runnables. Only the first replaces the list contents.
        SyncTableGroupManager.startSyncWithDialog(mContext, "OnlyDownOrder", new Runnable() {
            @Override
            public void run() {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1339));
                if (mAdapter != null) {
                    // This replaces all items with the full DAO result rather than merging, so
                    // rows deleted by the sync disappear. refresh then redraws the list.
                    mAdapter.setOriginalItems(mDAO.getList());
                    mAdapter.refresh();
                }
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1338));
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private static final class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {
        public InnerAdapter(Context context) {
            super(context, R.layout.jml_rxsb_list_item);
        }

        @Override
        public CharSequence convertResultToStringEx(MS214_SalePutEntity rowValue) {
            // Returns the stored put date unformatted as the row's string form, unlike the
            // reformatted title text.
            return rowValue.getPutDate();
        }

        @Override
        public void convertView(ViewHolder convertViewAndHolder, MS214_SalePutEntity rowValue) {
            // Reformats the database datetime into a year-month-day hour:minute:second pattern
            // with Chinese unit characters.
            convertViewAndHolder.getTextView(R.id.txvTitle)
                    .setText(VSfaInnerClock.getNewPatternFromDBDateTime(rowValue.getPutDate(), "yyyy年MM月dd日 HH:mm:ss"));
            // Switching on a null String would throw, so the status is passed through
            // valueOfNoNull first.
            String procState = TextUtils.valueOfNoNull(rowValue.getStatusKey());
            // The badge background's drawable level sets its look. "01" (pending review) uses 3
            // and "02" (approved) uses 1. "03" (rejected) and "04" (cancelled) both use 2, and any
            // other code uses 4.
            switch (procState) {
                case "01":
                    convertViewAndHolder.getTextView(R.id.txvType).getBackground().setLevel(3);
                    convertViewAndHolder.getTextView(R.id.txvType).setText("待审核");
                    break;
                case "02":
                    convertViewAndHolder.getTextView(R.id.txvType).getBackground().setLevel(1);
                    convertViewAndHolder.getTextView(R.id.txvType).setText("审核通过");
                    break;
                case "03":
                    convertViewAndHolder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    convertViewAndHolder.getTextView(R.id.txvType).setText("审核不通过");
                    break;
                case "04":
                    convertViewAndHolder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    convertViewAndHolder.getTextView(R.id.txvType).setText("已取消");
                    break;
                default:
                    convertViewAndHolder.getTextView(R.id.txvType).getBackground().setLevel(4);
                    // For an unrecognized code, the raw getStatusKey value is inserted into the
                    // z1123 format string, not the null-guarded procState.
                    convertViewAndHolder.getTextView(R.id.txvType).setText(String.format(TextUtils.getString(R.string.z1123), rowValue.getStatusKey()));
                    break;
            }

        }
    }
}
