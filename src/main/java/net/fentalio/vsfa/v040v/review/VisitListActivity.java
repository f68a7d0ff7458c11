/*
 * Lists saved visits and narrows them by customer name, visit type and a start/end date range.
 * onCreate loads the full list once from VisitEntity.VisitLastEntityDao into InnerAdapter. Every
 * filter control (the name box, the two date pickers, the preset range drop-down and the type
 * drop-down) updates the selection fields and calls startSearch, which checks the dates and asks
 * the adapter to filter. A toast reports the row count whenever the adapter signals a change, and
 * tapping a row opens VisitDetailActivity for that visit.
 */
package net.fentalio.vsfa.v040v.review;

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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v103v.todayvisit.VisitEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitLastEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitTypeEntity;

/**
 * 拜访列表
 */
public final class VisitListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Preset ranges built lazily by getTimeRange; each key is a number of days back from today,
     * and "-1" means no date limit.
     */
    private List<KeyValueEntity> mTimeRange;

    private List<KeyValueEntity> mVisitTypeEntityList;
    private InnerAdapter mAdapter;
    private AutoCompleteTextView ed_shopname_searched;
    /**
     * Selected bounds as "yyyy-MM-dd" strings, with null meaning no bound on that side. Setting
     * one while the other is null copies the date into both, so a lone pick means a one-day range.
     */
    private String mSelectedTimeRangeStart;
    private String mSelectedTimeRangeEnd;
    private ListView mListView;
    private Button tv_time_start,tv_time_end,tv_time_range;
    private TextView tv_type;
    /**
     * Null means every visit type; otherwise it holds the key of the chosen drop-down entry.
     */
    private String mSelectedVisitTypeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_visit_list);
        {
            findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
            ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_string_visitlist);
        }
        // The database is read only here; each later search runs performFiltering over this list.
        mAdapter = new InnerAdapter(VisitListActivity.this, R.layout.review_visit_item, new VisitEntity.VisitLastEntityDao(this).getVisitList());
        // Each change or invalidation of the adapter shows a toast with its current row count.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ToastEx.show(String.format(getString(R.string.label_Info_loaded_data), NumberUtils.getInt(mAdapter.getCount())));
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        mListView = (ListView) findViewById(R.id.lv_review_visit);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        ed_shopname_searched = (AutoCompleteTextView) findViewById(R.id.ed_shopname_searched);
        ed_shopname_searched.addTextChangedListener(this);
        tv_time_start = (Button) findViewById(R.id.tv_time_start);
        tv_time_start.setText(R.string.label_start_time);
        tv_time_start.setOnClickListener(new OnNoRepeatClickListener(this));
        tv_time_end = (Button) findViewById(R.id.tv_time_end);
        tv_time_end.setText(R.string.label_time_range_end);
        tv_time_end.setOnClickListener(new OnNoRepeatClickListener(this));

        tv_time_range = (Button) findViewById(R.id.tv_time_searched);
        // The first preset (key "-1") and the first type entry (null key) match the empty initial
        // selection, so the labels agree with the unfiltered list.
        tv_time_range.setText(getTimeRange().get(0).getValue());
        tv_time_range.setOnClickListener(new OnNoRepeatClickListener(this));
        tv_type = (TextView) findViewById(R.id.tv_visittype_searched);
        tv_type.setText(getVisitTypeList().get(0).getValue());
        tv_type.setOnClickListener(new OnNoRepeatClickListener(this));
    }

    private List<KeyValueEntity> getTimeRange(){
        if(mTimeRange == null){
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

    private List<KeyValueEntity> getVisitTypeList(){
        if(mVisitTypeEntityList == null){
            mVisitTypeEntityList = new ArrayList<>();
            mVisitTypeEntityList.add(new KeyValueEntity(null, TextUtils.getString(R.string.h1416)));
            // One entry per visit type from VisitTypeEntity.Dao follows the all-types entry, whose
            // null key turns the type filter off.
            for(VisitTypeEntity entity : new VisitTypeEntity.Dao(this).getEntitys()) {
                mVisitTypeEntityList.add(new KeyValueEntity(entity.getVisitTypeKey(), entity.getVisitTypeName()));
            }
        }
        return mVisitTypeEntityList;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnLeft){
            onBackPressed();
        }else if(viewId == R.id.tv_time_start){
            // On confirm, the range button shows z2198 instead of a preset name, the start date is
            // stored (an empty end date is filled with the same day) and the search runs again.
            DateTimePickerDialog dialog = new DateTimePickerDialog(this, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    tv_time_range.setText(TextUtils.getString(R.string.z2198));
                    setTimeRangeStart(newValue);

                    startSearch();
                }

                @Override
                public void onValueNoChanged(String oldValue) {
                }
            });
            // This is null when no start has been chosen yet.
            dialog.setCurrentValue(mSelectedTimeRangeStart);
            dialog.setPickerType(DateTimePicker.PickerType.Date);
            dialog.show();
            dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
            dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
        }else if(viewId == R.id.tv_time_end){
            DateTimePickerDialog dialog = new DateTimePickerDialog(this, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    tv_time_range.setText(TextUtils.getString(R.string.z2198));
                    setTimeRangeEnd(newValue);

                    startSearch();
                }

                @Override
                public void onValueNoChanged(String oldValue) {
                }
            });
            dialog.setCurrentValue(mSelectedTimeRangeEnd);
            dialog.setPickerType(DateTimePicker.PickerType.Date);
            dialog.show();
            dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
            dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
        }else if(viewId == R.id.tv_time_searched){
            DropDownListPopupWindow.show(tv_time_range, getTimeRange(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                @Override
                public void onDropDownItemSelected(View anchorView, KeyValueEntity selectedKeyValueEntity) {
                    ((TextView)anchorView).setText(selectedKeyValueEntity.getValue());
                    // A key that is not an integer falls back to -1 and clears both dates, just as
                    // the first preset does.
                    int timeRange = Utils.obj2int(selectedKeyValueEntity.getKey(), -1);
                    if (timeRange != -1){
                        // The end date is today by VSfaInnerClock, and the start date is the same
                        // calendar moved back timeRange days. For example, key "7" gives seven
                        // days ago through today, and key "0" gives today only.
                        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
                        String endDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
                        // End is set first while start may still be null, which copies today into
                        // start for a moment; the next call then overwrites start with the real
                        // value.
                        setTimeRangeEnd(endDate);

                        calendar.add(Calendar.DATE, timeRange * (-1));
                        setTimeRangeStart(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
                    }else {
                        setTimeRangeStart(null);
                        setTimeRangeEnd(null);
                    }
                    startSearch();
                }
            });
        }else if(viewId == R.id.tv_visittype_searched){
            DropDownListPopupWindow.show(tv_type, getVisitTypeList(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                @Override
                public void onDropDownItemSelected(View anchorView, KeyValueEntity selectedKeyValueEntity) {
                    ((TextView) anchorView).setText(selectedKeyValueEntity.getValue());
                    // A null key from the all-types entry turns the type filter off.
                    mSelectedVisitTypeId = selectedKeyValueEntity.getKey();

                    startSearch();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds VisitLastEntity items, so the cast holds; the id is passed on as the
        // "visitTID" extra that VisitDetailActivity reads.
        VisitLastEntity visitEntity = (VisitLastEntity) parent.getAdapter().getItem(position);

        Intent intent = new Intent(this, VisitDetailActivity.class);
        intent.putExtra("visitTID", visitEntity.getVisitTID());
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit to the name box filters again at once; the other two TextWatcher callbacks do
        // nothing.
        startSearch();
    }

    /**
     * Stores the end date and shows it, or restores the placeholder label on null. A non-null end
     * with no start also becomes the start.
     */
    private void setTimeRangeEnd(String endDate){
        mSelectedTimeRangeEnd = endDate;
        if(endDate == null){
            tv_time_end.setText(R.string.label_time_range_end);
        }else {
            tv_time_end.setText(mSelectedTimeRangeEnd);
            if(mSelectedTimeRangeStart == null){
                mSelectedTimeRangeStart = endDate;
                tv_time_start.setText(endDate);
            }
        }
    }

    /**
     * Mirrors setTimeRangeEnd: a non-null start with no end also becomes the end.
     */
    private void setTimeRangeStart(String startDate){
        mSelectedTimeRangeStart = startDate;
        if(startDate == null){
            tv_time_start.setText(R.string.label_start_time);
        }else {
            tv_time_start.setText(mSelectedTimeRangeStart);
            if(mSelectedTimeRangeEnd == null){
                mSelectedTimeRangeEnd = startDate;
                tv_time_end.setText(startDate);
            }
        }
    }

    private void startSearch(){
        // Order is checked only when both bounds exist. An end before the start shows
        // label_StartTimeAfterEndTime and leaves the current list as it is; a date that cannot be
        // parsed is logged and also skips the filter.
        if(mSelectedTimeRangeStart != null && mSelectedTimeRangeEnd != null){
            try {
                Calendar calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeStart);
                Calendar calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mSelectedTimeRangeEnd);
                if(calendarEnd != null && calendarStart != null && calendarEnd.before(calendarStart)){
                    ToastEx.makeTextAndShowLong(R.string.label_StartTimeAfterEndTime);
                    return;
                }
            } catch (ParseException e) {
                LogEx.e(VisitListActivity.class.getName(), e);
                return ;
            }
        }
        // performFiltering reads these arguments as params[0] to params[3] in this order: name
        // text, type id, start date, end date.
        mAdapter.filter(ed_shopname_searched.getText().toString(), mSelectedVisitTypeId, mSelectedTimeRangeStart, mSelectedTimeRangeEnd);
    }

    /**
     * As a static nested class it keeps no reference to the activity beyond the context it passes
     * to the base adapter.
     */
    private static final class InnerAdapter extends BaseAdapterEx3<VisitLastEntity> {
        public InnerAdapter(Context context, int resId, List<VisitLastEntity> originalData) {
            super(context, resId, originalData);
        }

        @Override
        public void convertView(ViewHolder viewHolder, VisitLastEntity visitEntity) {
            viewHolder.getTextView(R.id.tv_visitshop_name).setText(visitEntity.getCustomerInfoName());
            viewHolder.getTextView(R.id.tv_lastvisittime).setText(
                    visitEntity.getFormatedStartDateTime("yyyy年MM月dd日 HH:mm"));
            viewHolder.getTextView(R.id.tv_visittype).setText(visitEntity.getVisitTypeName());
            TextView visitIsOutLine = (TextView)viewHolder.getView(R.id.tv_visitIsoutLine);
            // The marker shows only for an out-of-line flag of exactly "1". Both branches set
            // visibility because a recycled row view would otherwise keep the previous row's
            // state.
            if("1".equals(visitEntity.getIsOutLine())){
                visitIsOutLine.setVisibility(View.VISIBLE);
            }else {
                visitIsOutLine.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<VisitLastEntity> performFiltering(List<VisitLastEntity> originalData, CharSequence constraint, Object... params) {
            String visitName = (String) params[0];
            String visitType = (String) params[1];
            String startDate = (String) params[2];
            String endDate = (String) params[3];
            // A blank or whitespace-only name does not filter, but a non-blank name is matched as
            // typed, spaces included.
            final boolean hasVisitName = !TextUtils.isEmptyOrOnlyWhiteSpace(visitName);
            final boolean hasVisitType = visitType != null;
            final boolean hasStartDate = startDate != null;
            final boolean hasEndDate = endDate != null;

            // With no criteria at all, the original list is returned unchanged.
            if (!hasVisitName && !hasVisitType && !hasStartDate && !hasStartDate && !hasEndDate) {
                return originalData;
            }

            Calendar minStartDate = null, maxEndDate = null;
            if(hasStartDate){
                try {
                    // The start bound is parsed from a day-only pattern, so it carries no time of
                    // day.
                    minStartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(hasEndDate){
                try {
                    maxEndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDate);
                    // Moving the end bound one day forward keeps visits from the whole end day.
                    // With end date D, a visit on D at 18:00 is not after D+1 at 00:00, so it
                    // stays.
                    maxEndDate.add(Calendar.DATE, 1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            List<VisitLastEntity> result = new ArrayList<>();
            //组合查询：按客户名、拜访类型、开始日期、结束日期依次匹配
            for (VisitLastEntity itemPO : originalData) {
                // Name matching is a case-sensitive substring test on the customer name.
                if (hasVisitName && !itemPO.getCustomerInfoName().contains(visitName)){
                    continue;
                }

                // Type matching compares the item's visit type id with the selected key using
                // equals.
                if(hasVisitType && !itemPO.getVisitTypeID().equals(visitType)){
                    continue;
                }

                try {
                    // Both bounds are compared with the visit's start time, which is parsed with
                    // milliseconds; an item whose time cannot be parsed is left out.
                    if(hasStartDate && DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", itemPO.getStartDateTime()).before(minStartDate)){
                        continue;
                    }

                    if(hasEndDate && DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", itemPO.getStartDateTime()).after(maxEndDate)){
                        continue;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }

                result.add(itemPO);

            }
            return result;
        }
    }
}
