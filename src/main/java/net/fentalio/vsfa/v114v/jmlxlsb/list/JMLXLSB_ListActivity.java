/*
 * Lists sales-report records from the local database and keeps them in step with the server.
 * onCreate wires the title-bar buttons, the filter and report rows, the list and the
 * pull-to-refresh, then calls updateNewOrderInfo. That method runs a download sync and, only when
 * it succeeds, reloads the adapter through the current filter options and redraws the status flag,
 * the filter summary and the grand total. Screens launched for a result come back through
 * onActivityResult, which stores new filter values first when the filter screen returns, then
 * repeats the same sync-and-reload path.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.add.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.huizong.JMLXLSB_HuiZongActivity;
import net.fentalio.vsfa.v116v.month_report.JMLXLSB_MonthReportListActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;

//进门率（销量上报）
public class JMLXLSB_ListActivity extends VSfaBaseActivity {
    /**
     * These codes tell the returning screens apart in onActivityResult. Only REQUEST_CODE_FILTER
     * gets extra handling; any other RESULT_OK return just reloads.
     */
    protected static final int REQUEST_CODE_ADD = 7790;
    protected static final int REQUEST_CODE_EDIT = 7791;
    protected static final int REQUEST_CODE_FILTER = 7792;
    /**
     * Assigned in onCreate before the first refresh. The sync callback still checks it for null.
     */
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read it through getFilterOptions, which creates it on first use.
     */
    private JMLXLSB_ListFilterOptions mFilterOptions;

    /**
     * Created on first use with setDateRange(-7), then kept for the life of this activity
     * instance. Only the filter screen result replaces its values.
     */
    protected JMLXLSB_ListFilterOptions getFilterOptions() {
        if (mFilterOptions == null) {
            mFilterOptions = new JMLXLSB_ListFilterOptions();
            mFilterOptions.setDateRange(-7);
        }
        return mFilterOptions;
    }

    // 抽取此方法，以便子类可以重写
    protected List<MS214_SalePutEntity> getListItemsByFilterOptions(JMLXLSB_ListFilterOptions jmlXlsbListFilterOptions) {
        // Called after every successful sync, so the list always comes from the local table with
        // the current options applied.
        return new MS214_SalePutEntity.DAO(mContext).getList(jmlXlsbListFilterOptions);
    }

    // 抽取此方法，以便子类重写
    protected boolean isHadUnConfirmPaymentMonthlyItem(){
        // Decides whether txvState is shown after each reload.
        return MS285_PaymentMonthlyEntity.DAO_XLSB.isHadUnConfirmItem();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed return leaves the list, the total and the filters as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_FILTER) {
                //noinspection ConstantConditions
                getFilterOptions().setValues((ContentValues) data.getParcelableExtra("EXTRA_KEY_STR_OBJ_JSON"));
            }
            updateNewOrderInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById or getView call below.
        setContentView(R.layout.jml_xlsb_list);

        //标题栏
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLXLSB_ListActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);

        Button btnRightAdd = (Button) findViewById(R.id.BtnRRight1);
        btnRightAdd.setText(R.string.label_add_new);
        btnRightAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A RESULT_OK return from the add screen triggers a sync and reload through
                // onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class), REQUEST_CODE_ADD);
            }
        });

        Button btnRightReport = (Button) findViewById(R.id.BtnRRight2);
        btnRightReport.setText("汇总");
        btnRightReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLXLSB_HuiZongActivity.startForResult(mActivity, 0);

            }
        });
        getView(R.id.layoutReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, JMLXLSB_MonthReportListActivity.class));
            }
        });

        getView(R.id.layoutSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JMLXLSB_ListFilterActivity.class);
                // Sends the current values so the filter screen opens with them already filled in.
                intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", getFilterOptions().getValues());
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });

        //列表
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with no items. Rows appear only after the first sync succeeds.
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity model) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_ListItemDetailActivity.class);
                // The detail screen gets the record's TID under the key "主表ID". It is started with
                // REQUEST_CODE_EDIT, so an OK result refreshes this list.
                intent.putExtra("主表ID", model.getTID());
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

        // The first load goes through the same sync path as a manual pull.
        updateNewOrderInfo();
    }

    /**
     * Turns on the refresh spinner, then starts the "OnlyDownOrder" sync group with a dialog. The
     * callback always turns the spinner off, but redraws the screen only on success. After a
     * failure the old rows and total stay on screen. The null checks keep the callback from
     * failing if the views are not yet set.
     */
    private void updateNewOrderInfo() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        SyncTableGroupManager.startSyncWithDialog(this, "OnlyDownOrder", new OnSyncTaskFinishedListener() {
            @Override
            public void onTaskFinished(boolean success) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (success && mAdapter != null) {
                    // setOriginalItems replaces the item set, and refresh makes the list show the
                    // new rows.
                    mAdapter.setOriginalItems(getListItemsByFilterOptions(getFilterOptions()));
                    mAdapter.refresh();
                    getTextView(R.id.txvState).setVisibility(isHadUnConfirmPaymentMonthlyItem() ? View.VISIBLE : View.GONE);

                    // Keeps the search row's text in step with the options that were just used for
                    // the query.
                    getTextView(R.id.txvSearchOptions).setText(getFilterOptions().getDisplayString());

                    //计算总计
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    // With no items, the total stays at BigDecimal.ZERO.
                    if (mAdapter.getOriginaItems() != null) {
                        for (MS214_SalePutEntity model : mAdapter.getOriginaItems()) {
                            totalAmount = totalAmount.add(Utils.obj2BigDecimal(model.getSumCoin(), 0.0));
                        }
                    }
                    // The total is drawn in red through an HTML font tag, in the same style as the
                    // amount on each row.
                    getTextView(R.id.txvTotalAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(totalAmount)), HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

            }
        });
    }


    /**
     * Binds each record to jml_xlsb_list_item. It is public and static so it can be built with any
     * Context, with or without a starting list.
     */
    public static class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {

        public InnerAdapter(Context context) {
            this(context, null);
        }

        public InnerAdapter(Context context, @Nullable List<MS214_SalePutEntity> list) {
            super(context, R.layout.jml_xlsb_list_item, list);
        }

        @Override
        public CharSequence convertResultToStringEx(MS214_SalePutEntity model) {
            // Gives the base adapter the raw put date as the item's string form.
            return model.getPutDate();
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS214_SalePutEntity model) {
            // Reformats the database date-time value to the yyyy-MM-dd pattern.
            holder.getTextView(R.id.txvTitle).setText(VSfaInnerClock.getNewPatternFromDBDateTime(model.getPutDate(), "yyyy-MM-dd"));
            // Maps the status key to a label and a background level. "01" is awaiting review at
            // level 3, "02" is approved at level 1, and "03" (rejected) and "04" (cancelled) both
            // use level 2.
            switch (TextUtils.valueOfNoNull(model.getStatusKey())) {
                case "01":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(3);
                    holder.getTextView(R.id.txvType).setText("待审核");
                    break;
                case "02":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(1);
                    holder.getTextView(R.id.txvType).setText("审核通过");
                    break;
                case "03":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("审核不通过");
                    break;
                case "04":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("已取消");
                    break;
                default:
                    // Any other key gets level 4, and its raw value is put into the z1123 format
                    // string.
                    holder.getTextView(R.id.txvType).getBackground().setLevel(4);
                    holder.getTextView(R.id.txvType).setText(String.format(TextUtils.getString(R.string.z1123), model.getStatusKey()));
            }
            // Uses the same red HTML style as the grand total, but passes getSumCoin straight to
            // getPrice without the BigDecimal conversion.
            holder.getTextView(R.id.txvAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(model.getSumCoin())), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }
}
