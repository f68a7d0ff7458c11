/*
 * Shows the locally stored orders in a filterable list, narrowed by customer-name text, order
 * status and an inclusive date range. onCreate first starts a download-only sync whose success
 * callback reloads the adapter, and only then wires up the views. onResumeNow reloads all orders
 * from OrderDao and reapplies the current filters. The click handlers, dropdowns and text watcher
 * update the shared filter fields (a status id and yyyy-MM-dd start and end strings) and then call
 * startSearch, which checks the range before passing the same four values to InnerAdapter.filter.
 * When one of four build flags is set, tapping a row opens the detail screen with the order and an
 * editability flag that a failed sync clears.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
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
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;

public final class OrderListActivity_JML_XLSB extends VSfaBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,TextWatcher
{
    /**
     * DAO bound to this activity; it supplies the full order list each time the adapter is
     * reloaded, both in onResumeNow and after the sync.
     */
    private final MS30_Order.OrderDao mOrderDao = new MS30_Order.OrderDao(this);
    private TextView tv_time_start;
    private TextView tv_time_end;
    private InnerAdapter mAdapter;
    private AutoCompleteTextView ed_shopname_searched;

    private TextView tv_type;
    private TextView tv_time_range;
    private ListView mListView;
    /**
     * Both dropdown lists are built lazily by their getters and cached here after the first call.
     */
    private List<KeyValueEntity> mTimeRange;
    private List<KeyValueEntity> mOrderStatusList;
    /**
     * Key of the chosen status entry; null, which is the key of the all-statuses entry, turns
     * status filtering off in performFiltering.
     */
    private String mSelectedOrderStatusId;
    /**
     * Range bounds as yyyy-MM-dd strings, or null for no bound; setTimeRangeStart and
     * setTimeRangeEnd keep them in step with the two labels.
     */
    private String mSelectedTimeRangeStart,mSelectedTimeRangeEnd;
    private static final int WHAT_MSG_END = 0x66;

    /**
     * Builds the status dropdown entries once and caches them: a first entry with a null key for
     * all statuses, then one entry per pair of the C025 dictionary, in that map's iteration order.
     */
    private List<KeyValueEntity> getOrderStatusList() {
        if (mOrderStatusList == null) {
            mOrderStatusList = new ArrayList<>();
            mOrderStatusList.add(new KeyValueEntity(null, TextUtils.getString(R.string.label_allProductStatus)));
            final Map<String, String> dictionary = SCM03_SystemKey.getKeyValues("C025");
            for (Map.Entry<String, String> entry : dictionary.entrySet()) {
                mOrderStatusList.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
            }
        }
        return mOrderStatusList;
    }
    /**
     * Keys are day counts back from today that the time dropdown turns into a range, and -1 clears
     * both bounds; key 7 gives end today and start seven days earlier, and key 0 gives today
     * alone. Entry 0 is the default label that onCreate shows, which matches the null bounds the
     * fields start with.
     */
    private List<KeyValueEntity> getTimeRange() {
        if (mTimeRange == null) {
            mTimeRange = new ArrayList<>();
            mTimeRange.add(new KeyValueEntity("-1", TextUtils.getString(R.string.h1417)));
            mTimeRange.add(new KeyValueEntity("0", TextUtils.getString(R.string.h1412)));
            mTimeRange.add(new KeyValueEntity("1", TextUtils.getString(R.string.h1407)));
            mTimeRange.add(new KeyValueEntity("2", TextUtils.getString(R.string.h1411)));
            mTimeRange.add(new KeyValueEntity("7", TextUtils.getString(R.string.h1406)));
            mTimeRange.add(new KeyValueEntity("30", TextUtils.getString(R.string.h1408)));
        }
        return mTimeRange;
    }



    @Override
    public void onClick(View view)
    {
        // Every click listener on this screen routes here, most of them wrapped in
        // OnNoRepeatClickListener.
        int id = view.getId();
        if (id == R.id.btnLeft)
        {
            onBackPressed();
        }
        else if (id == R.id.btnRight)
        {if(BuildConfig.IS_DEV_FOR_JMLMP|| BuildConfig.IS_DEV_FOR_JMLMP_JXS||BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS)
            OrderAddActivity_JML_XLSB.start(this);
        }
        else if (id == R.id.tv_time_start)
        {
            // The picker opens at the current start bound. Picking a date marks the range as
            // custom, stores the date (which also fills an empty end bound) and re-filters.
            final DateTimePicker2 dateTimePicker = new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener()
            {
                @Override
                public void onDateTimePicked(Calendar calendar, String calendarString)
                {
                    // Swaps the preset label for fixed custom-range text, since the range no
                    // longer matches a preset.
                    tv_time_range.setText("自定义时间");
                    setTimeRangeStart(calendarString);
                    startSearch();
                }
            });
            dateTimePicker.setCalendarStringPattern("yyyy-MM-dd");
            dateTimePicker.setCalendarStringValue(mSelectedTimeRangeStart);
            dateTimePicker.setPickerType(DateTimePicker2.DateTimePickerType.Date);
            dateTimePicker.show();
        }
        else if (id == R.id.tv_time_end)
        {
            // Mirror of the start picker: it opens at the current end bound, and storing the pick
            // also fills an empty start bound.
            final DateTimePicker2 dateTimePicker = new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener()
            {

                @Override
                public void onDateTimePicked(Calendar calendar, String calendarString)
                {
                    tv_time_range.setText("自定义时间");
                    setTimeRangeEnd(calendarString);
                    startSearch();
                }
            });
            dateTimePicker.setCalendarStringPattern("yyyy-MM-dd");
            dateTimePicker.setCalendarStringValue(mSelectedTimeRangeEnd);
            dateTimePicker.setPickerType(DateTimePicker2.DateTimePickerType.Date);
            dateTimePicker.show();
        }
        else if (id == R.id.tv_time_searched)
        {
            // The dropdown is anchored to the range label and writes the chosen entry's text into
            // it.
            DropDownListPopupWindow.show(tv_time_range, getTimeRange(), new DropDownListPopupWindow.DropDownListPopupWindowListener()
            {
                @Override
                public void onDropDownItemSelected(View view, KeyValueEntity keyValue)
                {
                    ((TextView)view).setText(keyValue.getValue());
                    // A key that is not a number also falls back to -1 and so clears the range.
                    final int selectedMaxDaysEx = Utils.obj2int(keyValue.getKey(), -1);
                    if(selectedMaxDaysEx != -1)
                    {
                        final Calendar calendar = VSfaInnerClock.getCurrentCalendar();
                        // End is set first. If start was null, setTimeRangeEnd copies today into
                        // it, and the setTimeRangeStart call below then overwrites it with the
                        // earlier date. With key 2, end is today and start is two days before;
                        // with key 0, both are today.
                        setTimeRangeEnd(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
                        // Moves the same calendar backwards, so the end string has to be formatted
                        // before this line.
                        calendar.add(Calendar.DATE, selectedMaxDaysEx * -1);
                        setTimeRangeStart(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
                    }
                    else
                    {
                        // Clearing both bounds puts both labels back to their placeholder texts.
                        setTimeRangeStart(null);
                        setTimeRangeEnd(null);
                    }
                    startSearch();
                }
            });

        }
        else if (id == R.id.tv_visittype_searched)
        {
            DropDownListPopupWindow.show(tv_type, this.getOrderStatusList(), new DropDownListPopupWindow.DropDownListPopupWindowListener()
            {
                @Override
                public void onDropDownItemSelected(View view, KeyValueEntity keyValue)
                {
                    ((TextView)view).setText(keyValue.getValue());
                    // A null key from the all-statuses entry switches status filtering off.
                    mSelectedOrderStatusId = keyValue.getKey();
                    startSearch();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the layout and the adapter exist. The success callback checks mAdapter for
        // null, and the failure callback only shows a toast and sets isEnableClick to false.
        updateNewOrderInfo();
        setContentView(R.layout.jml_xlsb_order_list);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_manager_Order);
        Button title_right_btn = (Button)findViewById(R.id.btnRight);
        title_right_btn.setText(R.string.label_add_new);
        title_right_btn.setOnClickListener(new OnNoRepeatClickListener(this));
        mAdapter = new InnerAdapter(this, R.layout.jml_xlsb_order_list_item);
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onInvalidated()
            {
                onChanged();
            }

            @Override
            public void onChanged()
            {
            }
        });
        mListView = (ListView)findViewById(R.id.lv_review_visit);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        ed_shopname_searched = (AutoCompleteTextView)findViewById(R.id.ed_shopname_searched);
        ed_shopname_searched.addTextChangedListener(this);
        findViewById(R.id.im_search).setOnClickListener(new OnNoRepeatClickListener(this));
        tv_time_start = (TextView) findViewById(R.id.tv_time_start);
        tv_time_start.setText(R.string.label_start_time);
        tv_time_start.setOnClickListener(new OnNoRepeatClickListener(this));
        tv_time_end = (TextView) findViewById(R.id.tv_time_end);
        tv_time_end.setText(R.string.label_time_range_end);
        tv_time_end.setOnClickListener(new OnNoRepeatClickListener(this));
        tv_time_range = (TextView)findViewById(R.id.tv_time_searched);
        // Initial labels come from entry 0 of each list, which matches the null filter fields.
        tv_time_range.setText(getTimeRange().get(0).getValue());
        tv_time_range.setOnClickListener(new OnNoRepeatClickListener(this));
        tv_type = (TextView)findViewById(R.id.tv_visittype_searched);
        tv_type.setText(getOrderStatusList().get(0).getValue());
        tv_type.setOnClickListener(new OnNoRepeatClickListener(this));
    }

    /**
     * Passed to the detail screen as its modify flag. The sync failure callback sets it to false,
     * and nothing in this class sets it back to true.
     */
    private boolean isEnableClick = true;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter holds MS30_Order items, so this is the filtered order shown at the tapped
        // position.
        MS30_Order itemData =  (MS30_Order)parent.getAdapter().getItem(position);
        if(BuildConfig.IS_DEV_FOR_JMLMP|| BuildConfig.IS_DEV_FOR_JMLMP_JXS||BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS)
        {
            Intent intent = new Intent(this, OrderDetailActivity_JML_XLSB.class);
            // Sending the entity as an extra requires MS30_Order to be Serializable or Parcelable.
            intent.putExtra("用于Intent传递的ORDER_ENTITY",itemData);
            intent.putExtra("用于Intent传递的ORDER_ISENABLEMODIFY",isEnableClick);
            startActivity(intent);
        }
    }

    @Override
    protected void onResumeNow()
    {
        // Reloads from the database on every call, so orders saved elsewhere appear, then
        // reapplies the current name, status and range before refreshing.
        mAdapter.setOriginalItems(mOrderDao.getListOrder());
        mAdapter.filter(ed_shopname_searched.getText().toString(),mSelectedOrderStatusId,mSelectedTimeRangeStart,mSelectedTimeRangeEnd);
        mAdapter.refresh();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Re-filters on every keystroke in the name box.
        startSearch();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Sets the end bound and its label; null puts the placeholder back. A non-null end with no
     * start also becomes the start, so picking only an end date gives a one-day range.
     */
    private void setTimeRangeEnd(String calendarString)
    {
        mSelectedTimeRangeEnd = calendarString;
        if(mSelectedTimeRangeEnd == null){
            tv_time_end.setText(R.string.label_time_range_end);
        }else {
            tv_time_end.setText(mSelectedTimeRangeEnd);
            if(mSelectedTimeRangeStart == null){
                mSelectedTimeRangeStart = mSelectedTimeRangeEnd;
                tv_time_start.setText(mSelectedTimeRangeEnd);
            }
        }
    }
    /**
     * Sets the start bound and its label; null puts the placeholder back. A non-null start with no
     * end also becomes the end, giving a one-day range.
     */
    private void setTimeRangeStart(String calendarString)
    {
        mSelectedTimeRangeStart = calendarString;
        if(mSelectedTimeRangeStart == null){
            tv_time_start.setText(R.string.label_start_time);
        }else {
            tv_time_start.setText(mSelectedTimeRangeStart);
            if(mSelectedTimeRangeEnd == null){
                mSelectedTimeRangeEnd = mSelectedTimeRangeStart;
                tv_time_end.setText(mSelectedTimeRangeStart);
            }
        }
    }
    /**
     * Checks the range before filtering. If both bounds are set and the end falls before the
     * start, it shows a toast and leaves the current list as it is. A parse failure is logged and
     * also skips filtering. The do-while(false) only scopes the check; it is the early returns
     * that skip the filter call.
     */
    public void startSearch()
    {
        do
        {
            if (mSelectedTimeRangeStart != null && mSelectedTimeRangeEnd != null)
            {
                try
                {
                    final Calendar calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeStart);
                    final Calendar calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeEnd);
                    if (calendarEnd != null && calendarStart != null && calendarEnd.before(calendarStart))
                    {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1023));
                        return;
                    }
                }
                catch (ParseException ex)
                {
                    LogEx.e(OrderListActivity_JML_XLSB.class.getName(), ex);
                    return;
                }
            }
        } while (false);


        // The argument order (name, status, start, end) must match the order in which
        // performFiltering reads otherConstraint.
        mAdapter.filter(ed_shopname_searched.getText().toString(),mSelectedOrderStatusId,mSelectedTimeRangeStart,mSelectedTimeRangeEnd);
    }

    private void updateNewOrderInfo()
    {
        // Runs the OnlyDownOrder sync group with a dialog; the first runnable handles success and
        // the second handles failure.
        SyncTableGroupManager.startSyncWithDialog(mContext, "OnlyDownOrder", new Runnable()
        {
            @Override
            public void run()
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_UpdatedCompletely));
                if (mAdapter != null)
                {
                    // Reloads the orders the sync has just downloaded and redraws the list.
                    mAdapter.setOriginalItems(mOrderDao.getListOrder());
                    mAdapter.refresh();
                }
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1340));
                isEnableClick = false;
            }
        });
    }

    /**
     * Binds each order to a row and filters the original items by the four constraints that filter
     * passes in.
     */
    private static final class InnerAdapter extends BaseAdapterEx3<MS30_Order>
    {
        public InnerAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public CharSequence convertResultToStringEx(MS30_Order item)
        {
            return item.getCustomerName();
        }

        @Override
        public void convertView(ViewHolder viewHolder, MS30_Order item)
        {
            viewHolder.getTextView(R.id.tv_visitshop_name).setText(item.getCustomerName());
            // The total is formatted by NumberUtils.getPrice and inserted into the z1150 format
            // string.
            viewHolder.getTextView(R.id.tv_orderid).setText(String.format(TextUtils.getString(R.string.z1150), NumberUtils.getPrice(item.getTotalSum())));
            viewHolder.getTextView(R.id.tv_lastvisittime).setText(item.getFormatedOrderDateTime("yyyy年MM月dd日 HH:mm:ss"));
            TextView tv_visittype = (TextView) viewHolder.getView(R.id.tv_visittype);
            // Sets drawable level 1 on the status badge background before showing the status text.
            tv_visittype.getBackground().setLevel(1);
            tv_visittype.setText(item.getOrderStatusValue());

        }

        /**
         * Reads the constraints by position, so callers must pass exactly the name, status id,
         * start and end, in that order.
         */
        @Override
        protected List<MS30_Order> performFiltering(List<MS30_Order> listItems, CharSequence prefix, Object... otherConstraint)
        {
            int constraintIndex = 0;
            final String strShopnameSearched = (String) otherConstraint[constraintIndex++];
            final String strVisitTypeSearched = (String) otherConstraint[constraintIndex++];
            final String strTimeRangeStartSearched = (String) otherConstraint[constraintIndex++];
            final String strTimeRangeEndSearched = (String) otherConstraint[constraintIndex++];

            // A blank or whitespace-only name means no name filter; each of the other three
            // filters is active whenever its value is non-null.
            boolean hasShopnameSearched = !TextUtils.isEmptyOrOnlyWhiteSpace(strShopnameSearched);
            boolean hasVisitTypeSearched = strVisitTypeSearched != null;
            boolean hasTimeRangeStartSearched = strTimeRangeStartSearched != null;
            boolean hasTimeRangeEndSearched = strTimeRangeEndSearched != null;

            // With no active filter, the input list is returned as is, which skips parsing the
            // date of every order.
            if (!hasShopnameSearched && !hasVisitTypeSearched && !hasTimeRangeStartSearched && !hasTimeRangeStartSearched && !hasTimeRangeEndSearched)
            {
                return listItems;
            }

            // A bound that fails to parse stays null after its stack trace is printed.
            Calendar calendarStart = null;
            if (hasTimeRangeStartSearched)
            {
                try
                {
                    calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", strTimeRangeStartSearched);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            Calendar calendarEnd = null;
            if (hasTimeRangeEndSearched)
            {
                try
                {
                    calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", strTimeRangeEndSearched);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }

            List<MS30_Order> result = new ArrayList<>();
            for (MS30_Order item : listItems)
            {
                // The do-while(false) lets each failed test break out before result.add, which
                // drops that order.
                do
                {
                    if (hasShopnameSearched)
                    {
                        // A case-sensitive substring match on the customer name.
                        if (!item.getCustomerName().contains(strShopnameSearched))
                        {
                            break;
                        }
                    }

                    if (hasVisitTypeSearched)
                    {
                        if (!item.getOrderStatusKey().equals(strVisitTypeSearched))
                        {
                            break;
                        }
                    }

                    Calendar calendarVisitTime;
                    try
                    {
                        // Reached for every order once any filter is active. An order whose date
                        // cannot be parsed is dropped, even when only name or status filtering
                        // applies.
                        calendarVisitTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", item.getOrderDate());
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                        break;
                    }

                    // Both bounds are inclusive at day level: with start and end set to the same
                    // day, an order dated that day is neither before nor after it and is kept.
                    if (hasTimeRangeStartSearched && calendarVisitTime.before(calendarStart))
                    {
                        break;
                    }
                    if (hasTimeRangeEndSearched && calendarVisitTime.after(calendarEnd))
                    {
                        break;
                    }

                    result.add(item);
                } while (false);
            }

            return result;
        }
    }
}
