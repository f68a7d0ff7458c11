/*
 * Shows a list of daily vehicle summaries, each with its date, receivable, paid and balance
 * amounts, for one of three periods chosen by a radio group: today, this month or last month. Each
 * period's rows are fetched from the server call VehicleCall.VSFAData.TabulatedData with a Term
 * code and cached in their own list. Switching periods reuses a cached list or fetches it when
 * empty, and pull-to-refresh refetches the selected period; lastSelectTermKey ties these paths
 * together. Tapping a row opens the detail screen for that date, except when a customer visit or
 * un-uploaded data blocks it for the current periods.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;

public class SummarizingListActivity extends VSfaBaseActivity {
    /**
     * These codes are sent as the Term request parameter and also label the switch cases in
     * refreshOnline, so they must stay compile-time constants.
     */
    private static final String KEY_LASTMONTH = "03";  //上月
    private static final String KEY_THISMONTH = "02";  //本月
    private static final String KEY_TODAY = "01";    //当前
    /**
     * Starts at today to match the first load in onCreate and the adapter built on todayList. Each
     * request keeps the term it was sent with, and its response is stored under that term.
     */
    private String lastSelectTermKey = KEY_TODAY; //当前
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * One cache per period. An empty list is read as not loaded, so a period whose server reply
     * had no rows is fetched again each time it is selected.
     */
    private List<SummarizingInfoData> todayList = new LinkedList<>();
    private List<SummarizingInfoData> thisMonthList = new LinkedList<>();
    private List<SummarizingInfoData> lastMonthList = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_summarizing_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_VehicleSummarizingList);
        // The adapter starts on todayList, matching the default term and the first request sent at
        // the end of onCreate.
        mAdapter = new InnerAdapter(this,todayList);
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // Shows a toast with the row count whenever the adapter reports a change;
                // invalidation reuses the same message.
                ToastEx.show(String.format(getString(R.string.label_Info_loaded_data), NumberUtils.getInt(mAdapter.getCount())));
            }

            @Override
            public void onInvalidated()
            {
                onChanged();
            }
        });
        final ListView listView = (ListView) findViewById(R.id.lv_vehicle_summarizing);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Both checks skip last month: rows from that period open even during a visit or
                // with data still waiting to upload, while today's and this month's rows are
                // blocked. The visit check runs first, so its toast wins when both apply.
                if(VSfaConfig.isHadVisitingCustomer() && !lastSelectTermKey.equals(KEY_LASTMONTH))
                {
                    ToastEx.show(getString(R.string.label_Info_delivery_summarizing_msg));
                    return;
                }
                if (VSfaConfig.hasUnUploadedDataTask() && !lastSelectTermKey.equals(KEY_LASTMONTH)){
                    // The dialog offers only a button that opens the sync task screen; the row's
                    // detail screen is not opened.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.label_Upload_loacl_data_msg)
                            .setNegativeButton(R.string.label_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    startActivity(new Intent(mActivity, SyncTaskManagerActivity.class));
                                }
                            }).create();
                    alertDialog.show();
                    return;
                }
                SummarizingInfoData data = (SummarizingInfoData)parent.getAdapter().getItem(position);
                // The multi-unit product mode setting picks which detail screen opens; both
                // receive the row's OptDateTime under the key DateTime.
                Intent intent = new Intent(mContext, (CM01_LesseeCM.isEnableMultiProductUnitsMode())
                        ? SummarizingDetailsActivity_MPU.class
                        : SummarizingDetailsActivity.class);
                intent.putExtra("DateTime", data.OptDateTime);
                startActivity(intent);
            }
        });
        mSwipeRefreshLayout = getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);/*设置加载的进度条的大小*/
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Without a network the spinner is stopped at once and no request is sent; otherwise
            // refreshOnline stops it when the reply arrives.
            if (!NetUtils.checkNetworkIsAvailable(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            refreshOnline();
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);

        ((RadioGroup) findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each branch stores the new term before calling refreshOnline, because that
                // method reads lastSelectTermKey to choose the Term it sends.
                if (checkedId == R.id.rbtn_Ready)
                {
                    lastSelectTermKey = KEY_TODAY;//当前
                    if(todayList.isEmpty())
                    {
                        refreshOnline();
                    }
                    else
                    {
                        mAdapter.setOriginalItems(todayList);
                    }
                }
                else if (checkedId == R.id.rbtn_Already)
                {
                    lastSelectTermKey = KEY_THISMONTH;
                    if(thisMonthList.isEmpty())
                    {
                        refreshOnline();
                    }
                    else
                    {
                        mAdapter.setOriginalItems(thisMonthList);
                    }
                }
                else if (checkedId == R.id.rbtn_Cancellation) //上月
                {
                    lastSelectTermKey = KEY_LASTMONTH;
                    if(lastMonthList.isEmpty())
                    {
                        refreshOnline();
                    }
                    else
                    {
                        mAdapter.setOriginalItems(lastMonthList);
                    }
                }
            }
        });
        // Initial load for today, the default term.
        refreshOnline();
    }

    private static class InnerAdapter extends BaseAdapterEx3<SummarizingInfoData>{

        public InnerAdapter(Context context, List<SummarizingInfoData> data)
        {
            super(context, R.layout.vehicle_summarizing_item, data);
        }

        @Override
        public void convertView(ViewHolder holder, SummarizingInfoData data)
        {
            holder.getTextView(R.id.tvDate).setText(mContext.getString(R.string.label_date, TextUtils.valueOfNoNull(data.OptDateTime)));
            // The sign of CurrentArrears picks the label: -12.5 shows the arrears text, while 0 or
            // any positive amount shows the surplus text.
            double money = Utils.obj2double(data.CurrentArrears, 0);
            String price;
            if(money < 0){
                price = mContext.getString(R.string.label_arrearages, NumberUtils.getPrice(money));
            } else {
                price = mContext.getString(R.string.label_surplus, NumberUtils.getPrice(money));
            }
            holder.getTextView(R.id.tvJieyu).setText(TextUtils.valueOfNoNull(price));
            holder.getTextView(R.id.tvYingShou).setText(mContext.getString(R.string.label_yingshou, NumberUtils.getPrice(TextUtils.valueOfNoNull(data.ReceivableMoney))));
            // The V5 setting only swaps the label text for the paid amount; the value shown is the
            // same.
            holder.getTextView(R.id.tvShiShou).setText(mContext.getString(CM01_LesseeCM.isEnableV5()?R.string.label_shishou_v5:R.string.label_shishou, NumberUtils.getPrice(TextUtils.valueOfNoNull(data.PaidMoney))));
        }

        @Override
        public void setOriginalItems(List<SummarizingInfoData> data) {
            // Follows each source swap with refresh, so callers in this activity only need
            // setOriginalItems.
            super.setOriginalItems(data);
            this.refresh();
        }
    }

    private InnerAdapter mAdapter;

    protected void refreshOnline()
    {
        if(mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // The term is copied now, so a reply that arrives after the user switches tabs still goes
        // to the right cache. The adapter is only pointed at that cache if the term is still
        // selected. For example, a request for 02 answered after the user picked 03 fills
        // thisMonthList but leaves the last-month rows on screen.
        final String termKey = lastSelectTermKey;
        new AsyncGetInterface<>(this, "VehicleCall.VSFAData.TabulatedData", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SummarizingInfoPanel>()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(SummarizingInfoPanel result) throws Exception
            {
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // A null result is treated as a network failure and handled by the retry dialog,
                // leaving all caches as they were.
                if(result == null){
                    showNetErrorDialog();
                    return;
                }
                // On a server error only the message is shown; the cached lists and the adapter
                // stay unchanged.
                if(result.isResultHadError()){
                    MessageUtils.showErrorMessageBox(mActivity,"",result.Message, false);
                } else {
                    // The rows come as JSON text in result.Data.TabulatedQuery and are parsed into
                    // SummarizingInfoData objects.
                    List<SummarizingInfoData> list = JsonUtils.fromJson(result.Data.TabulatedQuery,new TypeToken<ArrayList<SummarizingInfoData>>(){}.getType());
                    switch (termKey){
                        case KEY_TODAY:
                            // Clearing and refilling in place keeps each cache field pointing at
                            // the same list object.
                            todayList.clear();
                            todayList.addAll(list);
                            if (termKey.equals(lastSelectTermKey)) mAdapter.setOriginalItems(todayList);
                            break;
                        case KEY_THISMONTH:
                            thisMonthList.clear();
                            thisMonthList.addAll(list);
                            if (termKey.equals(lastSelectTermKey)) mAdapter.setOriginalItems(thisMonthList);
                            break;
                        case KEY_LASTMONTH:
                            lastMonthList.clear();
                            lastMonthList.addAll(list);
                            if (termKey.equals(lastSelectTermKey)) mAdapter.setOriginalItems(lastMonthList);
                            break;
                    }
                }
            }
        }, SummarizingInfoPanel.class)
                .addRequestParams("Term", termKey)
                .execute();
    }

    /**
     * Reply wrapper for the tabulated-data call; refreshOnline reads the row JSON from
     * result.Data.TabulatedQuery.
     */
    public static class SummarizingInfoPanel extends AsyncBaseEntity<SummarizingInfoPanel> {
        public String TabulatedQuery;

    }

    public static class SummarizingInfoData {
        public String OptDateTime;
        public double ReceivableMoney;//应收
        public double PaidMoney;//实收
        public double CurrentArrears;//结余，负数为欠款
    }

    /**
     * Cannot be dismissed by back or an outside touch. Retry calls refreshOnline again, which uses
     * the term selected at that moment, and cancel closes the activity.
     */
    private void showNetErrorDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        refreshOnline();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }
}
