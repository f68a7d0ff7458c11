/*
 * Lists daily work records loaded from the local DAO and narrows them by a keyword typed in the
 * search box and by an optional date range. The range is set either by picking start and end dates
 * in date dialogs or by choosing a preset day count from a drop-down. Every change goes through
 * setTimeRangeStart or setTimeRangeEnd and then startSearch, which checks the range and hands the
 * keyword, start and end to the adapter's filter. mSelectedTimeRangeStart and
 * mSelectedTimeRangeEnd are the shared state, held as "yyyy-MM-dd" strings or null. Tapping a row
 * opens DailyWorkDetailActivity for that record.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.content.Context;
import android.content.Intent;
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
import java.util.Date;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;

public final class DailyWorkListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    private ListView mListView;
    private InnerAdapter mAdapter;
    /**
     * Preset ranges built lazily by getTimeRange; this stays null until first requested.
     */
    private List<KeyValueEntity> mTimeRange;
    private Button tv_time_start;
    private Button tv_time_end;
    private Button tv_time_range;
    /**
     * Null means no start bound; filtering applies a range only when both this and the end are
     * non-null.
     */
    private String mSelectedTimeRangeStart;//已经选中的时间范围值-开始日期
    private String mSelectedTimeRangeEnd;//已经选中的时间范围值-结束日期
    private AutoCompleteTextView ed_shopname_searched;//按照终端名称模糊查询的输入框

    /**
     * Runs on every edit of the search box, so each keystroke re-filters with the current date
     * range.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        startSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Binds category, customer and collect time for each row, and filters the full list by keyword
     * and date range.
     */
    private static final class InnerAdapter extends BaseAdapterEx3<DailyWorkDetailEntity> {

        public InnerAdapter(Context context, int resource, List<DailyWorkDetailEntity> objects) {
            super(context, resource, objects);
        }

        @Override
        public void convertView(ViewHolder holder, DailyWorkDetailEntity objItem) {
            holder.getTextView(R.id.tv_routine_name).setText(objItem.getCategoryName());
            holder.getTextView(R.id.txvCustomerName).setText(objItem.getCustomerName());
            holder.getTextView(R.id.tv_routine_time).setText(objItem.getCollectTime());
        }

        /**
         * The tag values are read by position as keyword, start date and end date, the order
         * startSearch passes them to filter; constraint is not consulted.
         */
        @Override
        protected List<DailyWorkDetailEntity> performFiltering(List<DailyWorkDetailEntity> objects, CharSequence constraint, Object... tag) {
            String strKeyword = (String) tag[0];
            String strStartDataTime = (String) tag[1];
            String strEndDataTime = (String) tag[2];

            final boolean bKeywordIsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strKeyword);
            // The range is applied only when both bounds are non-blank, so one bound on its own
            // filters nothing.
            final boolean bIsTimeRangeHasValue = !TextUtils.isEmptyOrOnlyWhiteSpace(strStartDataTime) && !TextUtils.isEmptyOrOnlyWhiteSpace(strEndDataTime);

            Date dataStartDate = null;
            Date dataEndDate = null;
            try {
                dataStartDate = DateTimeUtils.parse("yyyy-MM-dd", strStartDataTime);
                dataEndDate = DateTimeUtils.parse("yyyy-MM-dd", strEndDataTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            List<DailyWorkDetailEntity> resultEntityList = new ArrayList<>();
            for (DailyWorkDetailEntity entity : objects) {
                if (!bKeywordIsEmpty) {
                    // The keyword is matched case-sensitively against the category name and
                    // customer name joined without a separator, with nulls turned into empty text,
                    // so a keyword can match across the join.
                    final String searchKey = TextUtils.valueOfNoNull(entity.getCategoryName()) + TextUtils.valueOfNoNull(entity.getCustomerName());
                    if (!searchKey.contains(strKeyword)) {
                        continue;
                    }
                }
                if (bIsTimeRangeHasValue) {
                    final Date entityDate = entity.getCollectTimeDate();
                    //当entity时间不在时间范围内
                    if (entityDate.before(dataStartDate) || entityDate.after(dataEndDate)) {
                        continue;
                    }
                }
                resultEntityList.add(entity);
            }

            return resultEntityList;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_dailywork_list);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_review_dailywork);
        // The whole list is read once here; later searches only filter this in-memory list.
        mAdapter = new InnerAdapter(this, R.layout.review_dailywork_list_item,
                new DailyWorkDetailEntity.DailyWorkDetailEntityDao(this).getDailyWorkList());
        mListView = (ListView) findViewById(R.id.lv_review_dailywork);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        ed_shopname_searched = (AutoCompleteTextView) findViewById(R.id.ed_shopname_searched);
        ed_shopname_searched.addTextChangedListener(this);

        tv_time_start = (Button) findViewById(R.id.tv_time_start);//开始时间
        tv_time_start.setText(R.string.label_start_time);
        tv_time_start.setOnClickListener(new OnNoRepeatClickListener(this));

        tv_time_end = (Button) findViewById(R.id.tv_time_end);//结束时间
        tv_time_end.setText(R.string.label_time_range_end);
        tv_time_end.setOnClickListener(new OnNoRepeatClickListener(this));

        tv_time_range = (Button) findViewById(R.id.tv_time_searched);
        // The drop-down starts on the first preset, whose key -1 means no range, which matches the
        // null start and end fields.
        tv_time_range.setText(getTimeRange().get(0).getValue());
        tv_time_range.setOnClickListener(new OnNoRepeatClickListener(this));
    }

    /**
     * Keys are day counts back from today, read by the drop-down handler, and -1 stands for no
     * range; the list is created once and reused.
     */
    private final List<KeyValueEntity> getTimeRange() {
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
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_time_start) {//如果点击“开始时间”
            DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {//如果日期选择改变
                    // A manual pick replaces the preset label, because the range no longer matches
                    // a preset.
                    tv_time_range.setText(TextUtils.getString(R.string.z2198));
                    setTimeRangeStart(newValue);
                    startSearch();
                }

                @Override
                public void onValueNoChanged(String value) {
                }
            });
            // The dialog opens on the currently chosen start date, which is null before any pick.
            dateTimePickerDialog.setCurrentValue(mSelectedTimeRangeStart);
            dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
            dateTimePickerDialog.show();
        } else if (v.getId() == R.id.tv_time_end) {//如果点击“结束时间”
            DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {//如果日期选择改变
                    tv_time_range.setText(TextUtils.getString(R.string.z2198));
                    setTimeRangeEnd(newValue);
                    startSearch();
                }

                @Override
                public void onValueNoChanged(String value) {
                }
            });
            dateTimePickerDialog.setCurrentValue(mSelectedTimeRangeEnd);
            dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
            dateTimePickerDialog.show();
        } else if (v.getId() == R.id.tv_time_searched) {//如果点击“下拉列表”
            DropDownListPopupWindow.show(tv_time_range, getTimeRange(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                @Override
                public void onDropDownItemSelected(View view, KeyValueEntity entity) {
                    ((TextView) view).setText(entity.getValue());
                    // Example: key "7" sets the end to today and the start to seven days earlier;
                    // key "0" makes both today; key -1 clears both bounds.
                    int time = Utils.obj2int(entity.getKey(), -1);
                    if (time != -1) {
                        Calendar endCalendar = VSfaInnerClock.getCurrentCalendar();
                        // The end is formatted before the calendar is shifted, because add changes
                        // endCalendar in place and would otherwise move the end date too.
                        setTimeRangeEnd(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", endCalendar));
                        endCalendar.add(Calendar.DAY_OF_MONTH, time * -1);
                        setTimeRangeStart(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", endCalendar));
                    } else {
                        setTimeRangeStart(null);
                        setTimeRangeEnd(null);
                    }
                    startSearch();
                }
            });
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entity is taken from the adapter by position, so it comes from the filtered list on
        // screen.
        DailyWorkDetailEntity item = (DailyWorkDetailEntity) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, DailyWorkDetailActivity.class);
        intent.putExtra("DailyWorkID", item.getDailyWorkID());
        // Example: category "Visit" with customer "Shop" gives the title "Visit(Shop)"; with no
        // customer the title is just "Visit".
        String customerName = TextUtils.isEmpty(item.getCustomerName()) ? "" : "(" + item.getCustomerName() + ")";
        intent.putExtra("txvTitle", item.getCategoryName() + customerName);
        startActivity(intent);
    }

    /**
     * Sets the end bound and its button label, and null restores the placeholder label. When an
     * end is set while no start exists, the start copies it, giving a one-day range so that
     * filtering takes effect.
     */
    private void setTimeRangeEnd(String newValue) {
        mSelectedTimeRangeEnd = newValue;
        if (mSelectedTimeRangeEnd == null) {
            tv_time_end.setText(R.string.label_time_range_end);
        } else {
            tv_time_end.setText(mSelectedTimeRangeEnd);
            if (mSelectedTimeRangeStart == null) {
                mSelectedTimeRangeStart = mSelectedTimeRangeEnd;
                tv_time_start.setText(mSelectedTimeRangeEnd);
            }
        }
    }

    /**
     * Mirrors setTimeRangeEnd: a start set while no end exists also becomes the end.
     */
    private void setTimeRangeStart(String newValue) {
        mSelectedTimeRangeStart = newValue;
        if (mSelectedTimeRangeStart == null) {
            tv_time_start.setText(R.string.label_start_time);
        } else {
            tv_time_start.setText(mSelectedTimeRangeStart);
            if (mSelectedTimeRangeEnd == null) {
                mSelectedTimeRangeEnd = mSelectedTimeRangeStart;
                tv_time_end.setText(mSelectedTimeRangeStart);
            }
        }
    }

    /**
     * Re-runs the adapter filter with the current keyword and range. If both bounds are set and
     * the end falls before the start, a toast is shown and the list keeps its previous filtering;
     * a parse failure is logged and also leaves the list as it was.
     */
    private void startSearch()  {
        if (mSelectedTimeRangeStart != null && mSelectedTimeRangeEnd != null) {
            try {
                final Calendar startDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeStart);
                final Calendar endDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeEnd);
                //如果“结束日期”在“开始日期”之前
                if (endDate != null && startDate != null && endDate.before(startDate)) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1023));
                    return;
                }
            } catch (ParseException e) {
                LogEx.e(DailyWorkListActivity.class.getName(), e);
                return;
            }
        }
        // The keyword is trimmed, so surrounding spaces never affect matching.
        mAdapter.filter(ed_shopname_searched.getText().toString().trim()
                , mSelectedTimeRangeStart
                , mSelectedTimeRangeEnd
        );
    }
}
