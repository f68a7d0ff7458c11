/*
 * Lets the user edit a list filter made of a date range and a set of sale status keys, then hands
 * the edited filter back to the caller as the activity result. initData loads the incoming options
 * into a JMLXLSB_ListFilterOptions and seeds the working status selection, and initView wires the
 * date controls, the status grid and the reset and save buttons. Date pickers and quick-select
 * buttons only change the text views, and status taps only change mSelectedStatusKeys. Saving
 * validates the two dates, copies the views and the selection into the options, and returns their
 * values with RESULT_OK. Status key "00" stands for all statuses while editing and is stored as an
 * empty list.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutStatus;

public class JMLXLSB_ListFilterActivity extends VSfaBaseActivity2{
    public static final String EXTRA_KEY_STR_OBJ_JSON = "EXTRA_KEY_STR_OBJ_JSON";
    /**
     * Created lazily by getFilterOptions, filled from the intent in initData and overwritten by
     * onSaveData just before the result is sent.
     */
    private JMLXLSB_ListFilterOptions mFilterOptions;
    /**
     * Quick-select group; it is cleared whenever a date is picked by hand, so a quick choice is
     * never shown next to custom dates.
     */
    private RadioGroup rgDate;
    /**
     * Working status selection. Grid taps keep "00" from sharing the list with other keys, and the
     * list is only empty after a reset or once onSaveData has run.
     */
    private final List<String> mSelectedStatusKeys = new ArrayList<>();

    /**
     * Returns true when the pair must be rejected. That is when either date is blank, either fails
     * to parse as yyyy-MM-dd, the end is before the start, or the end is after the VSfaInnerClock
     * time. Equal start and end pass.
     */
    protected boolean checkSelectedDateIsInValid(final String startDateTime, final String endDateTime) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startDateTime) || TextUtils.isEmptyOrOnlyWhiteSpace(endDateTime)) {
            ToastEx.makeTextAndShowLong(R.string.label_StartTimeOrEndTimeIsEmpty);
            return true;
        }
        try {
            final Calendar calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDateTime);
            // A null parse result rejects the pair without showing a toast.
            if(calendarStart == null){return true;}
            final Calendar calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDateTime);
            if(calendarEnd == null){return true;}
            if (calendarEnd.before(calendarStart)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return true;
            }
            if (calendarEnd.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return true;
            }
            return false;
        } catch (Exception ex) {
            LogEx.e(JMLXLSB_ListFilterActivity.this.getClass().getName(), ex);
            return true;
        }
    }

    /**
     * Status keys offered in the grid; the values are unused, and display names come from
     * MS214_SalePutStatus when each cell is bound. A null or empty list hides the whole status
     * section.
     */
    protected ArrayList<KeyValueEntity> getCouldSelectedStatusList() {
        ArrayList<KeyValueEntity> result = new ArrayList<>();
        result.add(new KeyValueEntity("00",""));
        result.add(new KeyValueEntity("01",""));
        result.add(new KeyValueEntity("02",""));
        result.add(new KeyValueEntity("03",""));
        result.add(new KeyValueEntity("04",""));
        return result;
    }

    protected JMLXLSB_ListFilterOptions getFilterOptions() {
        if (mFilterOptions == null) {
            mFilterOptions = new JMLXLSB_ListFilterOptions();
        }
        return mFilterOptions;
    }

    @Override
    protected void initData() {
        getFilterOptions().setValues((ContentValues) getIntent().getParcelableExtra(EXTRA_KEY_STR_OBJ_JSON));
        mSelectedStatusKeys.clear();
        mSelectedStatusKeys.addAll(getFilterOptions().getStateKeys());
        // With no stored keys the grid shows "00" checked, which undoes onSaveData storing "all"
        // as an empty list.
        if (mSelectedStatusKeys.isEmpty()) {
            mSelectedStatusKeys.add("00");
        }
    }

    @Override
    protected void initView() {
        initView_TitleBar();

        initView_StartAndEndDate();

        initView_Status();

        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAll();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    private void initView_StartAndEndDate() {
        rgDate = (RadioGroup) getView(R.id.rgDate);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each quick button sets the end to today and the start that many days earlier,
                // through selectDateTime.
                if (checkedId == R.id.btn_quick_select_date1) {
                    selectDateTime(-3);
                } else if (checkedId == R.id.btn_quick_select_date2) {
                    selectDateTime(-7);
                } else if (checkedId == R.id.btn_quick_select_date3) {
                    selectDateTime(-30);
                }
            }
        });

        getTextView(R.id.btn_start_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("StartDateTime")));
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(final Calendar dateTime, final String dateTimeObjectDisplayValue) {
                        // An unchanged pick is ignored. When both dates are present and the pair
                        // is invalid, the toast is shown and the picker reopens through
                        // performClick, leaving the text as it was. Otherwise the quick choice is
                        // cleared and the new start is shown.
                        final String oldStartDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
                        final String newStartDateTime = dateTimeObjectDisplayValue;
                        final String endDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
                        if(oldStartDateTime.equals(newStartDateTime)){return;}
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(newStartDateTime) && !TextUtils.isEmptyOrOnlyWhiteSpace(endDateTime) && checkSelectedDateIsInValid(newStartDateTime, endDateTime)) {
                            v.performClick();
                            return;
                        }
                        // clearCheck reports id -1 to the group listener, which matches no branch,
                        // so it does not overwrite the dates.
                        rgDate.clearCheck();
                        getTextView(R.id.btn_start_time).setText(newStartDateTime);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(getTextView(R.id.btn_start_time).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        getTextView(R.id.btn_end_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("EndDateTime")));
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(final Calendar dateTime, final String dateTimeObjectDisplayValue) {
                        // Same rules as the start picker, with the new value checked as the end
                        // date.
                        final String startDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
                        final String oldEndDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
                        final String newEndDateTime = dateTimeObjectDisplayValue;
                        if(oldEndDateTime.equals(newEndDateTime)){return;}
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(startDateTime) && !TextUtils.isEmptyOrOnlyWhiteSpace(newEndDateTime) && checkSelectedDateIsInValid(startDateTime, newEndDateTime)) {
                            v.performClick();
                            return;
                        }
                        rgDate.clearCheck();
                        getTextView(R.id.btn_end_time).setText(newEndDateTime);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(getTextView(R.id.btn_end_time).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        // getDateRange gives start minus end in days, so a pair saved from a quick button (start
        // three days before end) gives -3 and re-checks that button. The button's listener then
        // recomputes both dates from today. Any stored pair exactly 3, 7 or 30 days apart is
        // re-anchored the same way. Other values, including Integer.MIN_VALUE for missing dates,
        // show the stored dates unchanged.
        switch (getFilterOptions().getDateRange()) {
            case -3:
                rgDate.check(R.id.btn_quick_select_date1);
                break;
            case -7:
                rgDate.check(R.id.btn_quick_select_date2);
                break;
            case -30:
                rgDate.check(R.id.btn_quick_select_date3);
                break;
            default:
                getTextView(R.id.btn_start_time).setText(getFilterOptions().getStartDateTime());
                getTextView(R.id.btn_end_time).setText(getFilterOptions().getEndDateTime());
                break;
        }
    }

    private void initView_Status() {
        final ArrayList<KeyValueEntity> list = getCouldSelectedStatusList();
        if(list != null && !list.isEmpty()) {
            final GridView gridView = (GridView) getView(R.id.gridView);
            gridView.setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.jml_xlsb_list_filter_status, list) {
                @Override
                public void convertView(@NonNull final ViewHolder holder, @NonNull final KeyValueEntity entity) {
                    holder.getCheckedTextView(R.id.txvName).setText(MS214_SalePutStatus.getStatusDisplayName(entity.getKey()));
                    // Checked state is read from mSelectedStatusKeys on every bind, which is why
                    // click handling only mutates the list and then refreshes the adapter.
                    holder.getCheckedTextView(R.id.txvName).setChecked(mSelectedStatusKeys.contains(entity.getKey()));
                }
            });
            gridView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final KeyValueEntity entity) {
                    // Tapping "00" replaces the selection. Any other key drops "00" and toggles
                    // itself, and removing the last key falls back to "00". Example: from {"00"},
                    // tapping "02" gives {"02"}; tapping "02" again empties the list, which
                    // becomes {"00"}.
                    if("00".equals(entity.getKey())){
                        mSelectedStatusKeys.clear();
                        mSelectedStatusKeys.add("00");
                    }else{
                        mSelectedStatusKeys.remove("00");
                        if(mSelectedStatusKeys.contains(entity.getKey())){
                            mSelectedStatusKeys.remove(entity.getKey());
                            if(mSelectedStatusKeys.isEmpty()){
                                mSelectedStatusKeys.add("00");
                            }
                        }else{
                            mSelectedStatusKeys.add(entity.getKey());
                        }
                    }
                    ((BaseAdapterEx) parent.getAdapter()).refresh();
                }
            });
        }else{
            // The grid is left without an adapter here, and resetStatus checks for that.
            getView(R.id.items_separator_line).setVisibility(View.GONE);
            getView(R.id.txvLabel).setVisibility(View.GONE);
            getView(R.id.gridView).setVisibility(View.GONE);
        }
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Leaving this way never calls setResult, so the caller gets RESULT_CANCELED and
                // keeps its old filter.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_Filter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_list_filter);
    }

    /**
     * Both dates are required, because blank dates fail validation. After a reset, for example,
     * saving shows the empty-date toast until dates are chosen.
     */
    private void onSaveClick() {
        final String startDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        final String endDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (checkSelectedDateIsInValid(startDateTime, endDateTime)) {
            return;
        }

        onSaveData();
        Intent intent = new Intent();
        // The values go back under the same extra key that initData reads, so the caller can pass
        // the result straight into the next launch.
        intent.putExtra(EXTRA_KEY_STR_OBJ_JSON, getFilterOptions().getValues());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void onSaveData() {
        getFilterOptions().setStartDateTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getFilterOptions().setEndDateTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        // "00" is saved as an empty key list, and this also empties the working list.
        if(mSelectedStatusKeys.contains("00")) {
            mSelectedStatusKeys.clear();
        }
        getFilterOptions().setStateKeys(mSelectedStatusKeys);
    }

    protected void resetAll() {
        resetStartAndEndDate();
        resetStatus();
    }

    private void resetStartAndEndDate() {
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
    }

    private void resetStatus() {
        final GridView gridView = (GridView) getView(R.id.gridView);
        // A screen that offers no statuses (its grid hidden, with no adapter) keeps the ones it
        // was given.
        if (gridView.getAdapter() == null) {
            return;
        }
        // The selection is emptied rather than set to "00", so no cell shows checked until a tap.
        // Saving from here stores an empty list, the same as "all".
        mSelectedStatusKeys.clear();
        ((BaseAdapterEx) gridView.getAdapter()).refresh();
    }

    private void selectDateTime(final int dateRange) {
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        // The end date must be formatted before add, because add changes the same Calendar. With
        // -7 the end is today and the start is seven days earlier.
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
        now.add(Calendar.DAY_OF_YEAR, dateRange);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
    }
}
