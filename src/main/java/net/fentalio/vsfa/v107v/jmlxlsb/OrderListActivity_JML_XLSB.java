/*
 * Shows the locally stored orders as a list that the user narrows by customer name, order status
 * and an order-date range, and starts one background download of orders when the screen is
 * created. The download reports through notifyProcess, which forwards a finishing status to
 * handleMessage via mHandler. There the list is reloaded from mOrderDao on success, or
 * isEnableClick is cleared on failure, and the blocking progress dialog is closed either way.
 * Every filter control funnels into startSearch, which checks the date range and hands the name
 * text, status key and both dates to InnerAdapter's performFiltering. onResume reloads the full
 * order list each time the screen comes back to the front.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 *  订单管理Activity
 */
public final class OrderListActivity_JML_XLSB extends VSfaBaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener , Handler.Callback , IProgressListener , TextWatcher {

    private ListView mListView;
    private InnerAdapter mAdapter;
    private final MS30_Order.OrderDao mOrderDao = new MS30_Order.OrderDao(this);
    /**
     * Key of the chosen status; null stands for the first drop-down entry, whose key is null, and
     * turns the status filter off.
     */
    private String mSelectedOrderStatusId;
    /**
     * Both range bounds are yyyy-MM-dd strings or null; setTimeRangeStart and setTimeRangeEnd keep
     * them in step with the two date labels.
     */
    private String mSelectedTimeRangeStart;
    private String mSelectedTimeRangeEnd;
    /**
     * Both drop-down lists stay null until first requested, then the same instance is reused for
     * the initial labels and every later drop-down.
     */
    private List<KeyValueEntity> mOrderStatusList;
    private List<KeyValueEntity> mTimeRange;
    private AutoCompleteTextView ed_shopname_searched;
    private TextView tv_time_start;
    private TextView tv_time_end;
    private TextView tv_time_range;
    private TextView tv_type;
    /**
     * Passed to the detail screen as its modify flag; it starts true, only a failed download sets
     * it to false, and nothing here sets it back.
     */
    private boolean isEnableClick = true;
    /**
     * Created in onCreate before the download starts, because notifyProcess needs it to post the
     * finish message.
     */
    private Handler mHandler;


    private ProgressDialog mProgressDialog;

    /**
     *  创建并显示更新进度框
     */
    private void createDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage("更新信息中...");
        // Not cancelable, so the dialog stays until handleMessage or the catch in
        // updateNewOrderInfo dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
    }

    /**
     * Built once; the first entry has a null key so that choosing it clears the status filter,
     * followed by one entry per key/value pair that SCM03_SystemKey returns for C025.
     */
    private List<KeyValueEntity> getOrderStatusList() {
        if (mOrderStatusList == null) {
            mOrderStatusList = new ArrayList<>();
            mOrderStatusList.add(new KeyValueEntity(null, "全部状态"));
            for (Map.Entry<String, String> entry : SCM03_SystemKey.getKeyValues("C025").entrySet()) {
                mOrderStatusList.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
            }
        }
        return mOrderStatusList;
    }

    //时间范围
    private List<KeyValueEntity> getTimeRange() {
        // Each key is a number of days back from today, as the drop-down handler in onClick reads
        // it: "7" yields a range from seven days ago to today, "0" yields today only, and "-1"
        // means no date filter.
        if (mTimeRange == null) {
            mTimeRange = new ArrayList<>();
            mTimeRange.add(new KeyValueEntity("-1", "全部时间"));
            mTimeRange.add(new KeyValueEntity("0", "仅今日"));
            mTimeRange.add(new KeyValueEntity("1", "一日内"));
            mTimeRange.add(new KeyValueEntity("2", "两日内"));
            mTimeRange.add(new KeyValueEntity("7", "一周内"));
            mTimeRange.add(new KeyValueEntity("30", "一月内"));
        }
        return mTimeRange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before updateNewOrderInfo runs, since the download's progress callback posts
        // through it; a Handler made here uses the main thread's looper, so handleMessage runs on
        // the UI thread.
        mHandler = new Handler(this);
        //拉取一次新的订单
        updateNewOrderInfo();

        setContentView(R.layout.jml_xlsb_order_list);

        findViewById(R.id.btnLeft).setOnClickListener(this);
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_manager_Order);
        Button btnRight = (Button)findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_add_new);
        btnRight.setOnClickListener(this);

        mAdapter = new InnerAdapter(this,R.layout.jml_xlsb_order_list_item);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        mListView = (ListView)findViewById(R.id.lv_review_visit);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        //query
        ed_shopname_searched = (AutoCompleteTextView)findViewById(R.id.ed_shopname_searched);
        ed_shopname_searched.addTextChangedListener(this);

        findViewById(R.id.im_search).setOnClickListener(this);
        tv_time_start = (TextView)findViewById(R.id.tv_time_start);
        tv_time_start.setText(R.string.label_time_range_start);
        tv_time_start.setOnClickListener(this);

        tv_time_end = (TextView)findViewById(R.id.tv_time_end);
        tv_time_end.setText(R.string.label_time_range_end);
        tv_time_end.setOnClickListener(this);

        tv_time_range = (TextView)findViewById(R.id.tv_time_searched);
        // Both labels start at the first entry of their list, matching the null filter values the
        // fields start with.
        tv_time_range.setText(getTimeRange().get(0).getValue());
        tv_time_range.setOnClickListener(this);
        tv_type = (TextView)findViewById(R.id.tv_visittype_searched);
        tv_type.setText(getOrderStatusList().get(0).getValue());
        tv_type.setOnClickListener(this);
    }

    //拉取订单结束后的处理
    @Override
    public boolean handleMessage(Message msg) {
        // Only end-of-download messages are acted on; status "2" is the success case, and any
        // other value, including the "3" that notifyProcess also forwards, takes the failure
        // branch.
        if (msg.what == WHAT_MSG_END) {
            String ss =  TextUtils.valueOfNoNull(msg.obj);
            if (!"2".equals(ss)) {
                //失败
                ToastEx.makeTextAndShowLong("更新订单失败");
                isEnableClick = false;
            } else {
                //成功
                ToastEx.makeTextAndShowLong("更新完毕");
                if (mAdapter != null) {
                    // Success replaces the adapter's full list with fresh rows read from the
                    // database.
                    mAdapter.setOriginalItems(mOrderDao.getListOrder());
                    mAdapter.refresh();
                }
            }
            mProgressDialog.dismiss();//关闭进度框
        }
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    //拉取一次新的订单
    private void updateNewOrderInfo() {
        // The dialog is shown first so the screen is blocked while the async task runs; if
        // creating the task throws, the catch closes the dialog straight away.
        createDialog();
        try {
            SyncTaskManager.createDownloadDataTask(this
                    , RandomUtils.getRrandomUUID(), "OnlyDownOrder"
                    , SyncTaskProcessModes.ASync, this);
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong("更新失败!");//这里要提示一下，更新失败
            mProgressDialog.dismiss();//关闭进度框
        }
    }

    private static final int WHAT_MSG_END = 102;

    @Override
    public void notifyProcess(String taskName, int count, int total, Object... paramVarArgs) {
        // Calls without an extra argument are ignored; the first extra argument is cast to
        // SyncTaskInfo, so any other type there would throw.
        if(paramVarArgs.length <= 0){
            return;
        }
        SyncTaskInfo syncTaskInfo =(SyncTaskInfo) paramVarArgs[0];
        if("1".equals(syncTaskInfo.getStatus())){
            return;//创建状态
        }
        // Only statuses "2" and "3" end the wait, and any other status is dropped; they are posted
        // to mHandler so the dialog and adapter are touched on the handler's thread.
        if("2".equals(syncTaskInfo.getStatus()) || "3".equals(syncTaskInfo.getStatus())){
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_MSG_END;
            msg.obj = syncTaskInfo.getStatus();
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // The add screen opens only when one of these two build flags is set; otherwise
                // the button does nothing.
                if (BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
                    OrderAddActivity_JML_XLSB.start(this);
                }
                break;
            case R.id.tv_time_start:
                // Picking a start date marks the range as custom and re-filters at once; the
                // picker opens on the current start value, which stays null until some range is
                // chosen.
                new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar value, String fs) {
                        tv_time_range.setText("自定义时间");
                        setTimeRangeStart(fs);
                        startSearch();//查询
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(mSelectedTimeRangeStart).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                break;
            case R.id.tv_time_end:
                // Same flow as the start picker, applied to the end bound.
                new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar value, String fs) {
                        tv_time_range.setText("自定义时间");
                        setTimeRangeEnd(fs);
                        startSearch();//查询
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(mSelectedTimeRangeEnd).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                break;
            case R.id.tv_time_searched:
                DropDownListPopupWindow.show(tv_time_range, getTimeRange(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View v, KeyValueEntity keyValue) {
                        ((TextView)v).setText(keyValue.getValue());
                        // Key parsing falls back to -1, so the "-1" entry or any non-number clears
                        // both dates. For key 7, end becomes today and start becomes today minus
                        // seven days; end is set first, so setTimeRangeEnd briefly copies today
                        // into a null start before setTimeRangeStart overwrites it.
                        int i = Utils.obj2int(keyValue.getKey(), -1);
                        if (i != -1) {
                            Calendar now = VSfaInnerClock.getCurrentCalendar();
                            setTimeRangeEnd(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
                            now.add(Calendar.DATE, i * -1);
                            setTimeRangeStart(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
                        } else {
                            setTimeRangeStart(null);
                            setTimeRangeEnd(null);
                        }
                        startSearch();//查询
                    }
                });
                break;
            case R.id.tv_visittype_searched:
                DropDownListPopupWindow.show(tv_type, getOrderStatusList(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View v, KeyValueEntity keyValue) {
                        ((TextView)v).setText(keyValue.getValue());
                        // Choosing the first entry stores its null key, which switches the status
                        // filter off.
                        mSelectedOrderStatusId = keyValue.getKey();
                        startSearch();//查询
                    }
                });
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MS30_Order entity = ((MS30_Order) parent.getAdapter().getItem(position));
        // The detail screen opens only under these build flags; it receives the clicked order and
        // isEnableClick, which is false after a failed download.
        if (BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            Intent intent = new Intent(this, OrderDetailActivity_JML_XLSB.class);
            intent.putExtra("用于Intent传递的ORDER_ENTITY", entity);
            intent.putExtra("用于Intent传递的ORDER_ISENABLEMODIFY", isEnableClick);
            startActivity(intent);
        }
    }

    //开始查询的调用
    public void startSearch() {
        // The order check runs only when both bounds are set. An end day earlier than the start
        // day shows a toast and leaves the list as it was, and a bound that fails to parse is
        // logged and also stops the search.
        if (mSelectedTimeRangeStart != null && mSelectedTimeRangeEnd != null) {
            try {
                Calendar start = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeStart);
                Calendar end = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeEnd);
                if (end != null && start != null) {
                    if (end.before(start)) {
                        ToastEx.makeTextAndShowLong("“开始时间”不能晚于“结束时间”");
                        return;
                    }
                }
            } catch (ParseException e) {
                LogEx.e(this.getClass().getName(), e);
                return;
            }
        }
        // performFiltering reads its params in this same order: name text, status key, start date,
        // end date.
        mAdapter.filter(ed_shopname_searched.getText().toString(), mSelectedOrderStatusId, mSelectedTimeRangeStart, mSelectedTimeRangeEnd);
    }

    @Override
    protected void onResume() {
        // Reloads from the database on every return to the screen, so orders added or changed in
        // other screens show up, and reapplies the current filters to the new rows.
        mAdapter.setOriginalItems(mOrderDao.getListOrder());
        mAdapter.filter(ed_shopname_searched.getText().toString(), mSelectedOrderStatusId, mSelectedTimeRangeStart, mSelectedTimeRangeEnd);
        mAdapter.refresh();
        super.onResume();
    }

    //当文字变化的时候
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit of the name box re-filters immediately.
        startSearch();//查询
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Setting an end while start is null copies it into start too, so one picked date filters to
     * that single day; clearing resets only this bound's value and label.
     */
    private void setTimeRangeEnd(String value) {
        mSelectedTimeRangeEnd = value;
        if (value == null) {
            tv_time_end.setText(R.string.label_time_range_end);
        } else {
            tv_time_end.setText(value);
            if (mSelectedTimeRangeStart == null) {
                mSelectedTimeRangeStart = value;
                tv_time_start.setText(value);
            }
        }
    }

    /**
     * Mirror of setTimeRangeEnd: a start with no end also becomes the end, giving a one-day range
     * until the other bound is picked.
     */
    private void setTimeRangeStart(String value) {
        mSelectedTimeRangeStart = value;
        if (value == null) {
            tv_time_start.setText(R.string.label_time_range_start);
        } else {
            tv_time_start.setText(value);
            if (mSelectedTimeRangeEnd == null) {
                mSelectedTimeRangeEnd = value;
                tv_time_end.setText(value);
            }
        }
    }


    /**
     * Binds each MS30_Order to a row and filters the full list by the four values that startSearch
     * and onResume pass.
     */
    private static final class InnerAdapter extends BaseAdapterEx3<MS30_Order> {

        public InnerAdapter(Context context, int layout) {
            super(context, layout);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void convertView(ViewHolder holder, MS30_Order data) {
            holder.getTextView(R.id.tv_visitshop_name).setText(data.getCustomerName());
            // The amount goes through NumberUtils.getPrice, and the order time is shown with the
            // pattern yyyy年MM月dd日 HH:mm:ss.
            holder.getTextView(R.id.tv_orderid).setText(String.format("订单金额:%s", NumberUtils.getPrice(data.getTotalSum())));
            holder.getTextView(R.id.tv_lastvisittime).setText(data.getFormatedOrderDateTime("yyyy年MM月dd日"+" HH:mm:ss"));
            TextView statusView = (TextView) holder.getView(R.id.tv_visittype);
            // The status label's background drawable is set to level 1 on every row.
            statusView.getBackground().setLevel(1);
            statusView.setText(data.getOrderStatusValue());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CharSequence convertResultToStringEx(MS30_Order resultValue) {
            // Each order converts to its customer name as its string form.
            return resultValue.getCustomerName();
        }

        @Override
        protected List<MS30_Order> performFiltering(List<MS30_Order> list,CharSequence constraint, Object... params) {
            String string = (String)params[0];
            String status = (String)params[1];
            String starttime = (String)params[2];
            String endtime = (String)params[3];
            boolean hasName = !TextUtils.isEmptyOrOnlyWhiteSpace(string);
            boolean hasStatus = status != null;
            boolean hasStartTime = starttime != null;
            boolean hasEndTime = endtime != null;
            // With no name text, status or dates, the incoming list is returned as it is, without
            // copying.
            if(!hasName && !hasStatus && !hasStartTime && !hasStartTime && !hasEndTime){
                return list;
            }
            Calendar start = null;
            Calendar end = null;
            // A bound that fails to parse only has its stack trace printed and stays null.
            if (hasStartTime) {
                try {
                    start = DateTimeUtils.parseAsCalendar("yyyy-MM-dd",starttime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (hasEndTime) {
                try {
                    end = DateTimeUtils.parseAsCalendar("yyyy-MM-dd",endtime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            List<MS30_Order> newList = new ArrayList<>();
            for (MS30_Order entity : list) {
                // Name matching is a case-sensitive substring test on the customer name, while the
                // status key must be exactly equal.
                if (hasName && !entity.getCustomerName().contains(string)) {
                    continue;
                }
                if (hasStatus && !entity.getOrderStatusKey().equals(status)) {
                    continue;
                }
                Calendar baifang = null;
                try {
                    // An order whose date cannot be parsed as yyyy-MM-dd is dropped whenever any
                    // filter is active, even a name-only or status-only filter.
                    baifang = DateTimeUtils.parseAsCalendar("yyyy-MM-dd",entity.getOrderDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }
                // Both bounds are inclusive: an order dated on the start or end day passes,
                // because only days strictly before start or after end are skipped.
                if (hasStartTime && baifang.before(start)) {
                    continue;
                } else if (hasEndTime && baifang.after(end)) {
                    continue;
                }
                newList.add(entity);
            }
            return newList;
        }
    }


}
