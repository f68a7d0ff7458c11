/*
 * Lists sale-put records for audit and lets the user filter them, open a record's details, or pass
 * or reject a pending record. Every reload goes through updateNewOrderInfo. It starts an
 * asynchronous download sync task, and when the task reports completion it re-reads the list from
 * the local DAO with the current filter and refreshes the adapter. A reload runs on create, on
 * pull-to-refresh, after any OK result from the filter or detail screen, and through each audit
 * call's callback. Filter data travels to and from the filter screen as JSON under a single extra
 * key.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/* 录销零售兵审核--列表界面 */
public class JMLXLSBSH_ListActivity extends VSfaBaseActivity {
    /**
     * Request code for the detail screen; there is no case for it, but an OK result still reaches
     * the reload after the switch.
     */
    protected static final int REQUEST_CODE_EDIT = 7791;
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private static final int REQUEST_CODE_FILTER = 779;
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    /**
     * Created on demand by getFilterData, replaced whole by the filter screen's JSON result, and
     * passed to mDAO.getList on each reload.
     */
    private JMLXLSBSH_ListFilterActivity.FilterData mFilterData;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Creates a default filter whenever none is held, so the filter screen and the DAO query both
     * receive an object.
     */
    public JMLXLSBSH_ListFilterActivity.FilterData getFilterData() {
        if (mFilterData == null) {
            mFilterData = JMLXLSBSH_ListFilterActivity.FilterData.newInstance();
        }
        return mFilterData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves the filter and the list as they are; any OK result, from
        // either screen, triggers a reload.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_FILTER:
                // The filter screen returns its edited FilterData as JSON under the same key that
                // was used to send it.
                mFilterData = JsonUtils.fromJson(data.getStringExtra("EXTRA_KEY_STR_OBJ_JSON"), JMLXLSBSH_ListFilterActivity.FilterData.class);
                break;
            default: break;
        }
        updateNewOrderInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsbsh_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb_sh);
        getView(R.id.layoutSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JMLXLSBSH_ListFilterActivity.class);
                // The current filter is handed to the filter screen as JSON.
                intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", JsonUtils.toJson(getFilterData()));
                startActivityForResult(intent, REQUEST_CODE_FILTER);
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

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setEmptyView(getView(android.R.id.empty));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity item) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSBSH_ListItemDetailActivity.class);
                // The detail screen receives the record's TID and its status key.
                intent.putExtra("主表ID", item.getTID());
                intent.putExtra("主表ID对应的状态KEY", item.getStatusKey());
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);

        // The initial load takes the same path as pull-to-refresh.
        updateNewOrderInfo();
    }


    protected void updateNewOrderInfo() {
        // The refresh spinner and a blocking dialog are both shown here;
        // updateNewOrderInfo_hideWaiting clears both together on completion, on task failure, or
        // when creating the task throws.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
        // A new dialog is made for each call, and the listener keeps its own reference, so it
        // dismisses the dialog that belongs to its own request.
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage("更新数据中...");
        // Not cancelable, so the user waits until the sync task reports a final status.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        try {
            // Starts an asynchronous download task under a fresh random id; its status arrives
            // through notifyProcess, and view work there is posted with runOnUiThread.
            SyncTaskManager.createDownloadDataTask(this, RandomUtils.getRrandomUUID(), "OnlyDownOrder", SyncTaskProcessModes.ASync, new IProgressListener() {
                @Override
                public void notifyProcess(String actionId, int progress, int total, Object... args) {
                    // A callback without a SyncTaskInfo argument is ignored.
                    if (args.length <= 0) return;
                    SyncTaskInfo info = (SyncTaskInfo) args[0];
                    // Status "2" reloads and clears the waiting UI, "3" reports failure and clears
                    // it, and "1" or any other value keeps waiting; the value passes through
                    // valueOfNoNull because switching on a null String throws.
                    switch (TextUtils.valueOfNoNull(info.getStatus())) {
                        case "1": break;
                        case "2"://完成
                            ToastEx.makeTextAndShowLong("更新数据完毕.");
                            if (mAdapter != null) {
                                // After the download, the rows are re-read from the local database
                                // with the current filter; the items are set here, but the visible
                                // refresh is posted to the UI thread.
                                mAdapter.setOriginalItems(mDAO.getList(getFilterData()));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.refresh();
                                    }
                                });
                            }
                            updateNewOrderInfo_hideWaiting(mProgressDialog);
                            break;//完成
                        case "3"://报错
                            ToastEx.makeTextAndShowLong("更新数据失败!");
                            updateNewOrderInfo_hideWaiting(mProgressDialog);
                            break;//报错
                        default: break;
                    }
                }
            });
        } catch (Exception e) {
            // If the task cannot be created, the user sees an error toast and the waiting UI is
            // cleared, the same as for a failed task.
            LogEx.e("JMLXLSBActivity", "createDownloadDataTask.Exception", e);
            ToastEx.makeTextAndShowLong("更新数据异常!");
            updateNewOrderInfo_hideWaiting(mProgressDialog);
        }
    }

    private void updateNewOrderInfo_hideWaiting(final ProgressDialog progressDialog) {
        // Posted to the UI thread because sync callbacks call this method as well.
        JMLXLSBSH_ListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds one record per row: the put person's name, the status text in a status-specific color,
     * the date in the given pattern, and the sum formatted as a price.
     */
    private final class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {
        public InnerAdapter(Context context) {
            super(context, R.layout.jml_xlsbsh_list_item);
        }

        @Override
        public void convertView(ViewHolder holder, MS214_SalePutEntity item) {
            holder.getTextView(R.id.txvName).setText(item.getPutPersonName());
            holder.getTextView(R.id.txvType).setText(item.getStatusDisplayName());
            holder.getTextView(R.id.txvType).setTextColor(MS214_SalePutEntity.Status.getStatusDisplayTextColor(item.getStatusKey()));
            holder.getTextView(R.id.txvDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getPutDate(), "yyyy年MM月dd日"));
            holder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(item.getSumCoin()));
            // Reject and pass call the same audit API with false or true and pass
            // updateNewOrderInfo as the callback, so the list reloads through the normal path.
            holder.getView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, item.getTID(), false, new Runnable() {
                        @Override
                        public void run() {
                            updateNewOrderInfo();
                        }
                    });
                }
            });
            holder.getView(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, item.getTID(), true, new Runnable() {
                        @Override
                        public void run() {
                            updateNewOrderInfo();
                        }
                    });
                }
            });
            ((View)holder.getView(R.id.btnPass).getParent()).setVisibility("01".equals(item.getStatusKey())?View.VISIBLE:View.GONE);
            // The pass/reject button container and the separator line show only for status "01";
            // they are set on every bind, so a reused row view never keeps buttons from its
            // previous item.
            holder.getView(R.id.line).setVisibility("01".equals(item.getStatusKey())?View.VISIBLE:View.GONE);
        }
    }
}
