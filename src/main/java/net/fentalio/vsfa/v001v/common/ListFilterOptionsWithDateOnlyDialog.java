/*
 * Shows a full-screen filter dialog for choosing a date range, with three quick options (3, 7 or
 * 30 days back) and two date labels that each open a yyyy-MM-dd picker. The constructor fixes the
 * starting range and mDayOfDiff, onCreate builds the views, and the quick options write the range
 * straight into the options object while hand-picked dates live only in the labels. Save runs
 * verifyDateIsValid, copies both labels into the options, hands them to the listener and
 * dismisses. Cancel, or a tap on the empty area, only cancels. The labels are what Save reads, so
 * anything that changes them decides what gets saved.
 */
package net.fentalio.vsfa.v001v.common;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;

public class ListFilterOptionsWithDateOnlyDialog extends BaseFullScreenDialog {
    /**
     * Either the object returned by clone() on the caller's options or a new one; the quick
     * options and Save edit this object, and getSearchOptions hands it out.
     */
    private final ListFilterOptionsWithDateOnly mSearchOptions;
    /**
     * Span in days the dialog opens with; it is only used to pick which quick option starts
     * checked.
     */
    private final int mDayOfDiff;
    /**
     * May be null, in which case Save just dismisses.
     */
    private final OnEnsureSearchListener mOnEnsureSearchListener;

    public ListFilterOptionsWithDateOnlyDialog(BaseActivity activity, @Nullable ListFilterOptionsWithDateOnly searchOptions, OnEnsureSearchListener onEnsureSearchListener) {
        super(activity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // With no options, or with options missing either end, the range is set to 3 days back
        // through selectDateTime(-3), and the first quick option will start checked.
        if(searchOptions == null) {
            mSearchOptions = new ListFilterOptionsWithDateOnly();
            mDayOfDiff = 3;
            mSearchOptions.selectDateTime(-mDayOfDiff);//默认查看三天内的
        }else{
            mSearchOptions = searchOptions.clone();
            if(mSearchOptions.getBeginTimeCalendar() == null || mSearchOptions.getEndTimeCalendar() == null){
                mDayOfDiff = 3;//未指定，默认查看三天内的
                mSearchOptions.selectDateTime(-mDayOfDiff);
            }else {
                // The span is the number of calendar days between the two dates, across years. For example, begin day 100 and end day
                // 107 give 7, which checks the second quick option. Only 3, 7 and 30 map to a
                // button; any other span leaves none checked.
                mDayOfDiff = daysBetween(mSearchOptions.getBeginTimeCalendar(), mSearchOptions.getEndTimeCalendar());//指定了就直接使用指定的天数
            }
        }

        mOnEnsureSearchListener = onEnsureSearchListener;
    }

    public @NonNull ListFilterOptionsWithDateOnly getSearchOptions() {
        return mSearchOptions;
    }

    /**
     * Counts whole days from begin to end by taking the day-of-year difference and adding the
     * length of each year from begin's year up to, but not including, end's year. For example, day
     * 364 of a 365-day year to day 2 of the next year gives 2 - 364 + 365 = 3. Calling
     * getActualMaximum on a copy set to each year counts leap years as 366 days. If end's year is
     * not after begin's, the loop does not run and only the day-of-year difference is returned.
     */
    private static int daysBetween(Calendar begin, Calendar end) {
        int days = end.get(Calendar.DAY_OF_YEAR) - begin.get(Calendar.DAY_OF_YEAR);
        for (int year = begin.get(Calendar.YEAR); year < end.get(Calendar.YEAR); year++) {
            // Cloning lets the year be moved without changing begin itself.
            Calendar c = (Calendar) begin.clone();
            c.set(Calendar.YEAR, year);
            days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return days;
    }

    /**
     * Called from onCreate once the dialog exists. The empty area outside the panel and Cancel
     * both cancel, so nothing picked is passed on.
     */
    private void initView() {
        setContentView(R.layout.list_filter_options_with_date_only_dialog);

        getView(android.R.id.empty).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                ListFilterOptionsWithDateOnlyDialog.this.cancel();
            }
        });

        initView_StartAndEndDate();

        findViewById(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                ListFilterOptionsWithDateOnlyDialog.this.cancel();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onResetClick();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSaveClick();
            }
        });
    }

    /**
     * Kept as a field because the picker callbacks and Reset clear its check.
     */
    private RadioGroup rgDate;
    private void initView_StartAndEndDate(){
        rgDate = getView(R.id.rgDate);


        // This check is made before the listener is attached, so the initial selection does not
        // rewrite the range.
        if(mDayOfDiff == 3){
            rgDate.check(R.id.btn_quick_select_date1);
        }else if(mDayOfDiff == 7){
            rgDate.check(R.id.btn_quick_select_date2);
        }else  if(mDayOfDiff == 30){
            rgDate.check(R.id.btn_quick_select_date3);
        }
        // Picking a quick option rewrites the range in the options and refreshes both labels.
        // clearCheck() also fires this with -1, which leaves the labels as they are, so a date
        // picked by hand stays until Save or Reset.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == -1) return;
                if(checkedId == R.id.btn_quick_select_date1) {
                    getSearchOptions().selectDateTime(-3);
                } else if(checkedId == R.id.btn_quick_select_date2){
                    getSearchOptions().selectDateTime(-7);
                }else if(checkedId == R.id.btn_quick_select_date3) {
                    getSearchOptions().selectDateTime(-30);

                }
                getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
                getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());

            }
        });


        // The labels start from the options object. From here on they, not the options, hold the
        // range until Save.
        getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(final View btnView) {
                // A confirmed new date unchecks the quick option, shows the date and runs the
                // checks. A failing check only shows a toast; the date stays in the label for Save
                // to reject.
                DateTimePickerDialog picker = new DateTimePickerDialog(mContext , "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        //日期控件发生变化时，清除日期快捷选项
                        rgDate.clearCheck();
                        getTextView(R.id.btn_start_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String currentValue) {

                    }
                });
                // The picker opens on whatever the label holds, which is empty after Reset.
                picker.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                picker.setPickerType(DateTimePicker.PickerType.Date);
                picker.show();
                picker.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                picker.setConfirmBackground(R.drawable.bg_vehicle_loading_print,ResourceUtils.getColor(R.color.text_color_white));
            }
        });


        getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(final View btnView) {
                // Same flow as the start date, applied to the end label.
                DateTimePickerDialog picker = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        //日期控件发生变化时，清除日期快捷选项
                        rgDate.clearCheck();
                        getTextView(R.id.btn_end_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String currentValue) {

                    }
                });
                picker.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                picker.setPickerType(DateTimePicker.PickerType.Date);
                picker.show();
                picker.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                picker.setConfirmBackground(R.drawable.bg_vehicle_loading_print,ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView needs the created dialog in order to find its views.
        initView();
    }
    /**
     * Reset only clears the labels and the radio selection; the options object is untouched until
     * Save.
     */
    private void onResetClick() {
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
    }
    /**
     * Reads the range from the labels, not from the options, so a hand-picked date or a Reset is
     * what gets saved. After Reset both labels are empty, which passes the check and stores empty
     * strings as both times.
     */
    private void onSaveClick() {

        if(!verifyDateIsValid()){
            return;
        }

        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));

        // The listener gets the same object that getSearchOptions returns.
        if(mOnEnsureSearchListener != null) mOnEnsureSearchListener.onEnsureSearch(getSearchOptions());

        ListFilterOptionsWithDateOnlyDialog.this.dismiss();
    }

    /**
     * Validates the two labels and shows a toast for the first problem found. Both empty passes
     * and one empty fails. Each date must parse as yyyy-MM-dd, and the end must be neither before
     * the start nor after the current time from VSfaInnerClock. Returns true only when the range
     * may be saved.
     */
    private boolean verifyDateIsValid() {
        String startTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());

        //都为空，无需验证直接返回，表示已经验证成功
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startTime) && TextUtils.isEmptyOrOnlyWhiteSpace(endTime)){
            return true;
        }

        if(TextUtils.isEmptyOrOnlyWhiteSpace(startTime)){
            ToastEx.show(TextUtils.getString(R.string.p1576));//开始时间不可以为空
            return false;
        }

        if(TextUtils.isEmptyOrOnlyWhiteSpace(endTime)){
            ToastEx.show(TextUtils.getString(R.string.p1589));//结束时间不可以为空
            return false;
        }

        // Any exception thrown while parsing or comparing is shown with its message, logged, and
        // counted as invalid.
        try {
            Calendar calendar1 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startTime);//验证开始时间必须是一个有效时间
            if(calendar1 == null) {
                ToastEx.show(TextUtils.getString(R.string.p1229));//开始时间无效
                return false;
            }
            Calendar calendar2 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTime);//验证结束时间必须是一个有效时间
            if(calendar2 == null) {
                ToastEx.show(TextUtils.getString(R.string.p1454));//结束时间无效
                return false;
            }
            if(calendar2.before(calendar1)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);//结束时间不可以在开始时间之前
                return false;
            }
            if(calendar2.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);//结束时间不可以在今天之后
                return false;
            }
        } catch (Exception ex){
            ToastEx.show(TextUtils.getString(R.string.p1333) + ex.getMessage());
            LogEx.e(this.getClass().getName(), ex);
            return false;
        }
        return true;
    }

    /**
     * Receives the options after a successful Save.
     */
    public interface OnEnsureSearchListener {
        void onEnsureSearch(@NonNull ListFilterOptionsWithDateOnly searchOptions);
    }
}
