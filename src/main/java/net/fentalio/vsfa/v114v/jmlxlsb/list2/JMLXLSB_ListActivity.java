/*
 * Shows sale put entries for the current filter, with summed totals above the list. Each refresh
 * first runs the "OnlyDownOrder" sync, and only when that succeeds does it reload rows from the
 * entity DAO using the shared filter options and recompute the count and amount totals. The add,
 * item-detail and filter screens all return through onActivityResult, where RESULT_OK triggers the
 * same refresh. The filter screen receives and returns the options as ContentValues under one
 * extra key. The nested adapter renders each row with a status badge.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list2;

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
import java.util.Collections;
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
import net.fentalio.vsfa.v114v.jmlxlsb.add2.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterOptions;
import net.fentalio.vsfa.v116v.month_report.JMLXLSB_MonthReportListActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;

public class JMLXLSB_ListActivity extends VSfaBaseActivity {
    /**
     * The request codes are consecutive from 7790 so onActivityResult can tell the three launched
     * screens apart; only the filter code needs its own branch.
     */
    protected static final int REQUEST_CODE_ADD = 7790;//新建订单
    protected static final int REQUEST_CODE_EDIT = REQUEST_CODE_ADD + 1;//修改订单
    protected static final int REQUEST_CODE_FILTER = REQUEST_CODE_ADD + 2;//查询
    
    /**
     * Created lazily by getFilterOptions and never reset, so filter changes persist for the life
     * of this activity instance.
     */
    private JMLXLSB_ListFilterOptions mFilterOptions;
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Builds the default filter on first use: date range -7 and one state entry covering both "01"
     * and "02", the same key the filter screen offers. Later calls return that same instance.
     */
    @NonNull
    protected JMLXLSB_ListFilterOptions getFilterOptions() {
        if (mFilterOptions == null) {
            mFilterOptions = new JMLXLSB_ListFilterOptions();
            mFilterOptions.setDateRange(-7);
            mFilterOptions.setStateKeys(Collections.singletonList("01','02"));
        }
        return mFilterOptions;
    }

    /**
     * Protected hook so a subclass can change where rows come from; the refresh callback always
     * loads through it.
     */
    @NonNull
    protected List<MS214_SalePutEntity> getListItemsByFilterOptions(JMLXLSB_ListFilterOptions filterOptions) {
        return new MS214_SalePutEntity.DAO(mContext).getList(filterOptions);
    }

    protected boolean isHadUnConfirmPaymentMonthlyItem() {
        return MS285_PaymentMonthlyEntity.DAO_XLSB.isHadUnConfirmItem();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen leaves the list unchanged and starts no sync.
        if(resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_FILTER:
                // The filter screen returns updated ContentValues under the same key used to send
                // them, and setValues applies them before the refresh below reads the options.
                getFilterOptions().setValues((ContentValues) data.getParcelableExtra("EXTRA_KEY_STR_OBJ_JSON"));
                break;
            default:
                break;
        }
        // Every RESULT_OK, including after add or edit, resyncs and reloads so that new or changed
        // entries appear.
        updateNewOrderInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.jml_xlsb_list_v191230);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_tcck);

        Button btnAdd = (Button)findViewById(R.id.BtnRRight1);
        btnAdd.setText(R.string.label_add_new);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD);
            }
        });
        ((Button)findViewById(R.id.BtnRRight2)).setVisibility(View.GONE);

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
                // The current options go out as ContentValues so the filter screen opens with
                // them.
                intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", getFilterOptions().getValues());
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });
        
        ListView lstList = (ListView)findViewById(android.R.id.list);
        lstList.setEmptyView(findViewById(android.R.id.empty));
        // The adapter is assigned here; the sync callback checks it for null before using it.
        lstList.setAdapter(mAdapter = new InnerAdapter(this));
        lstList.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity itemInfo) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_ListItemDetailActivity.class);
                // The detail screen gets the entity TID under the key "主表ID" and is started for
                // result, so returning with RESULT_OK refreshes the list.
                intent.putExtra("主表ID", itemInfo.getTID());
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateNewOrderInfo();
            }
        });
        
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(lstList, mSwipeRefreshLayout);
        
        // The first load uses the same sync-then-reload path as pull-to-refresh.
        updateNewOrderInfo();
    }

    /**
     * Shows the refresh spinner, runs the sync with a dialog, and hides the spinner in the
     * callback. Only a successful sync reloads rows and totals; after a failure the previous list,
     * labels and totals stay as they were.
     */
    private void updateNewOrderInfo() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        SyncTableGroupManager.startSyncWithDialog(this, "OnlyDownOrder", new OnSyncTaskFinishedListener() {
            @Override
            public void onTaskFinished(boolean isSuccess) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (isSuccess && mAdapter != null) {
                    // Rows are reloaded through the overridable hook with the current filter and
                    // then redrawn.
                    mAdapter.setOriginalItems(getListItemsByFilterOptions(getFilterOptions()));
                    mAdapter.refresh();
                    // The state label shows only while an unconfirmed monthly payment item exists.
                    getTextView(R.id.txvState).setVisibility(isHadUnConfirmPaymentMonthlyItem() ? View.VISIBLE : View.GONE);
                    getTextView(R.id.txvSearchOptions).setText(getFilterOptions().getDisplayString());
                    // Totals are summed as BigDecimal over the adapter's original item list, with
                    // each value converted by obj2BigDecimal using 0 as its fallback. Example:
                    // counts 3 and 5 with sum coins 10.5 and 20 give "8箱" and a red ￥ amount for
                    // 30.5.
                    BigDecimal result_putCount = BigDecimal.ZERO;
                    BigDecimal result_sumCoin = BigDecimal.ZERO;
                    BigDecimal result_factCoin = BigDecimal.ZERO;
                    if (mAdapter.getOriginaItems()!=null) {
                        for (MS214_SalePutEntity item : mAdapter.getOriginaItems()) {
                            result_putCount = result_putCount.add(Utils.obj2BigDecimal(item.getProductCount(), 0d));
                            result_sumCoin = result_sumCoin.add(Utils.obj2BigDecimal(item.getSumCoin(), 0d));
                            result_factCoin = result_factCoin.add(Utils.obj2BigDecimal(item.getFactCoin(), 0d));
                        }
                    }
                    // The count is formatted as an integer and suffixed with the unit 箱.
                    getTextView(R.id.txvCount).setText(NumberFormatUtils.getInt(result_putCount) + "箱");
                    // The sum coin total and the fact coin total are shown in red through an HTML
                    // font tag.
                    getTextView(R.id.txvTotalAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(result_sumCoin)), 0));
                    getTextView(R.id.txvAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(result_factCoin)), 0));
                }
            }
        });
    }

    /**
     * 列表适配器
     */
    public static class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {
        /**
         * Starts with no items; rows arrive later through setOriginalItems.
         */
        public InnerAdapter(Context context) {
            this(context, null);
        }

        /**
         * The row layout is fixed, and the list may be null.
         */
        public InnerAdapter(Context context, @Nullable List<MS214_SalePutEntity> list) {
            super(context, R.layout.jml_xlsb_list_item_v191230,list);
        }

        /**
         * Supplies the put date as the item's string form for the base adapter.
         */
        @Override
        public CharSequence convertResultToStringEx(MS214_SalePutEntity itemInfo) {
            return itemInfo.getPutDate();
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS214_SalePutEntity itemInfo) {
            // The stored put date is reformatted to yyyy-MM-dd.
            holder.getTextView(R.id.txvTitle).setText(VSfaInnerClock.getNewPatternFromDBDateTime(itemInfo.getPutDate(), "yyyy-MM-dd"));
            // The status key picks the badge text and its background drawable level: "03" (审核不通过)
            // and "04" (已取消) share level 2, "02" (审核通过) uses 1, and "01" (待审核) uses 3. Any other
            // key gets level 4 and is formatted into the R.string.z1123 text.
            switch (TextUtils.valueOfNoNull(itemInfo.getStatusKey())){
                case "03":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("审核不通过");
                    break;
                case "02":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(1);
                    holder.getTextView(R.id.txvType).setText("审核通过");
                    break;
                case "01":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(3);
                    holder.getTextView(R.id.txvType).setText("待审核");
                    break;
                case "04":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("已取消");
                    break;
                default:
                    holder.getTextView(R.id.txvType).getBackground().setLevel(4);
                    holder.getTextView(R.id.txvType).setText(String.format(TextUtils.getString(R.string.z1123), itemInfo.getStatusKey()));
                    break;
            }
            holder.getTextView(R.id.txvTotalAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(itemInfo.getSumCoin())), 0));
            holder.getTextView(R.id.txvAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>￥%s</font>", NumberFormatUtils.getPrice(itemInfo.getFactCoin())), 0));
            // The row count is inserted as-is with %s, while the header total goes through
            // NumberFormatUtils.getInt.
            holder.getTextView(R.id.txvCount).setText(String.format("%s箱", itemInfo.getProductCount()));
        }
    }
}
