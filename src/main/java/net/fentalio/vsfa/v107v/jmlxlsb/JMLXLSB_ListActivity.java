/*
 * Lists sale-put records read from the local MS214_SalePutEntity DAO and refreshes them by running
 * a download sync task. onCreate wires three entry points: add new, the summary screen, and
 * tapping a row, which opens its detail screen with the record's TID. It also sets up
 * pull-to-refresh and starts the first refresh. updateNewOrderInfo shows a blocking progress
 * dialog and the refresh spinner and starts an async download task. Only the task's success status
 * reloads the adapter from the DAO, while failure, an exception or any result of RESULT_OK from a
 * child screen leads back to hiding or rerunning the same refresh.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class JMLXLSB_ListActivity extends VSfaBaseActivity {
    /**
     * Request codes for add and edit launches; onActivityResult does not compare them, so any
     * returned RESULT_OK triggers a refresh.
     */
    private static final int REQUEST_CODE_ADD = 779;
    protected static final int REQUEST_CODE_EDIT = 7791;

    /**
     * Created at field initialisation with this activity as context, and read only when a sync
     * reports success.
     */
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    /**
     * Assigned in onCreate; the sync callback checks it for null before replacing its items.
     */
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code matters here; requestCode and data are ignored.
        if(resultCode == RESULT_OK){
            updateNewOrderInfo();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jml_xlsb_list);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);

        Button btnRight = (Button)findViewById(R.id.BtnRRight1);
        btnRight.setText(R.string.label_add_new);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class), REQUEST_CODE_ADD);
            }
        });
        Button btnRight2 = (Button)findViewById(R.id.BtnRRight2);
        btnRight2.setText("汇总");
        btnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLXLSB_HuiZongActivity.startForResult(JMLXLSB_ListActivity.this, RESULT_CANCELED);
            }
        });

        ListView listView = (ListView) findViewById(android.R.id.list);
        // The empty view stays visible until the adapter gets items, which happens only after a
        // sync reports success.
        listView.setEmptyView(findViewById(android.R.id.empty));

        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity viewTag) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_ListItemDetailActivity.class);
                // The detail screen gets the record's TID under the key "主表ID" and is launched
                // with REQUEST_CODE_EDIT, so a RESULT_OK return reloads the list.
                intent.putExtra("主表ID", viewTag.getTID());
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateNewOrderInfo();
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);

        // The adapter starts empty, so the list only fills once this first sync reports status
        // "2".
        updateNewOrderInfo();
    }


    protected void updateNewOrderInfo() // 更新单据数据
    {
        // Guarded so the method can run even if the swipe layout has not been found yet.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // A new dialog is made for each call and handed to the hide helper, so each call dismisses
        // its own dialog. It cannot be cancelled, so the user waits until status "2" or "3"
        // arrives or task creation throws.
        final ProgressDialog mProgressDialog;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage("更新数据中...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        try {
            // Starts an asynchronous download task with a random UUID as its ID and
            // "OnlyDownOrder" as its name; UI changes inside the callback are posted through
            // runOnUiThread.
            SyncTaskManager.createDownloadDataTask(this, RandomUtils.getRrandomUUID(), "OnlyDownOrder", SyncTaskProcessModes.ASync, new IProgressListener() {
                @Override
                public void notifyProcess(String currentAction, int currentProgress, int maxProgress, Object... args) {
                    // Progress calls without arguments carry no SyncTaskInfo and are skipped;
                    // otherwise the first argument is cast to SyncTaskInfo.
                    if (args.length <= 0) {
                        return;
                    }
                    SyncTaskInfo syncTaskInfo = (SyncTaskInfo) args[0];
                    // Status "1" keeps waiting and "3" reports failure. "2" reloads the list. Any
                    // other status, including a null one passed through valueOfNoNull, matches no
                    // case and leaves the dialog showing.
                    switch (TextUtils.valueOfNoNull(syncTaskInfo.getStatus())) {
                        case "1":
                            return;
                        case "3":
                            ToastEx.makeTextAndShowLong("更新数据失败!");
                            updateNewOrderInfo_hideWaiting(mProgressDialog);
                            return;
                        case "2":
                            ToastEx.makeTextAndShowLong("更新数据完毕.");
                            if (mAdapter != null) {
                                // The items are replaced from the DAO in the callback itself, and
                                // only the adapter refresh is posted to the UI thread.
                                mAdapter.setOriginalItems(mDAO.getList());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.refresh();
                                    }
                                });
                            }
                            updateNewOrderInfo_hideWaiting(mProgressDialog);
                            return;
                    }
                }
            });
        } catch (Exception e) {
            // If creating the task throws, the waiting UI is hidden at once so the screen is not
            // stuck behind the dialog that cannot be cancelled.
            LogEx.e("JMLXLSBActivity", "createDownloadDataTask.Exception", e);
            ToastEx.makeTextAndShowLong("更新数据异常!");
            updateNewOrderInfo_hideWaiting(mProgressDialog);
        }
    }

    /**
     * Posted to the UI thread so the same helper works from the sync callback and from the catch
     * block.
     */
    private void updateNewOrderInfo_hideWaiting(final ProgressDialog mProgressDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Row adapter over jml_xlsb_list_item; an item's string form is its raw PutDate text.
     */
    private static final class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {
        public InnerAdapter(Context context) {
            super(context, R.layout.jml_xlsb_list_item);
        }

        @NonNull
        @Override
        public CharSequence convertResultToStringEx(@NonNull MS214_SalePutEntity item) {
            return item.getPutDate();
        }

        @Override
        public void convertView(ViewHolder viewHolder, @NonNull MS214_SalePutEntity item) {
            // PutDate is reformatted from the database date-time into the pattern "yyyy年MM月dd日
            // HH:mm:ss".
            viewHolder.getTextView(R.id.txvTitle).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getPutDate(), "yyyy年MM月dd日 HH:mm:ss"));
            // The status key sets both the badge text and the level of the badge's background
            // drawable. "03" and "04" share level 2, and an unknown key gets level 4 and shows the
            // raw key after "未知状态:".
            switch (TextUtils.valueOfNoNull(item.getStatusKey())) {
                case "02"://检查通过
                    viewHolder.getTextView(R.id.txvType).getBackground().setLevel(1);
                    viewHolder.getTextView(R.id.txvType).setText("审核通过");
                    break;
                case "01"://待检查
                    viewHolder.getTextView(R.id.txvType).getBackground().setLevel(3);
                    viewHolder.getTextView(R.id.txvType).setText("待审核");
                    break;
                case "03"://检查失败
                    viewHolder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    viewHolder.getTextView(R.id.txvType).setText("审核不通过");
                    break;
                case "04"://已取消
                    viewHolder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    viewHolder.getTextView(R.id.txvType).setText("已取消");
                    break;
                default:
                    viewHolder.getTextView(R.id.txvType).getBackground().setLevel(4);
                    viewHolder.getTextView(R.id.txvType).setText(String.format("未知状态:%s", item.getStatusKey()));
                    break;
            }
        }
    }
}
