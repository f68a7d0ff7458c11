/*
 * Search dialog that collects a person, a vehicle, a date type and an optional date range, then
 * passes them to the list adapter's filter as a SearchOptions and closes. onCreate fills the two
 * spinners from the adapter's extra data and wires up the buttons. onStart shows or hides the
 * audit-date choice according to setEnableAduitDateView. The quick-select radios and the two date
 * pickers both write the start and end text, and verifyDateIsValid turns that text into the
 * mStartCalendar and mEndCalendar fields that the save button reads.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.LinkedList;

import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class VehicleLoadingBillSearchDialog extends BaseDialog {
    /**
     * The same adapter supplies the spinner lists through getExtraData and receives the finished
     * filter.
     */
    private final BaseAdapterEx4<?,VehicleLoadingBillSearchDialog.SearchOptions> mListAdapter;
    private Spinner spnVehiclePerson;
    private Spinner spnVehicles;
    private RadioGroup rgDate;
    private RadioGroup rgDateType;
    LinkedList<String> vehiclePersonSet;
    LinkedList<String> vehicleslSet;
    /**
     * Read only in onStart, so it must be set before the dialog is shown to take effect. It
     * defaults to false, which hides the audit-date button.
     */
    private boolean mEnableAduitDateView;
    /**
     * Written only by verifyDateIsValid, and null when no range is entered.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;

    public static final String PATTERN_DATE = "yyyy-MM-dd";

    public VehicleLoadingBillSearchDialog(Context context,BaseAdapterEx4<?,VehicleLoadingBillSearchDialog.SearchOptions> listAdapter) {
        super(context);
        mListAdapter=listAdapter;
    }

    private void initView_StartAndEndDate() {
        rgDate = (RadioGroup) getView(R.id.rgDate);
        // clearCheck from the date pickers fires this listener with -1, which matches no branch,
        // so a hand-picked date is not overwritten.
        rgDate.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.btn_quick_select_date1) {
                selectDateTime(-3);
            } else if (checkedId == R.id.btn_quick_select_date2) {
                selectDateTime(-7);
            } else if (checkedId == R.id.btn_quick_select_date3) {
                selectDateTime(-30);
            }
        });
        getTextView(R.id.btn_start_time).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, PATTERN_DATE, new OnValueChangedListener<String>() {
                    @Override
                    public void onValueNoChanged(String currentValue) {
                    }

                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // Drops the quick-select choice, because a hand-picked date no longer
                        // matches any preset.
                        rgDate.clearCheck();
                        getTextView(R.id.btn_start_time).setText(newValue);

                        // Checks at once so that an invalid range is reported right after picking.
                        // The result is ignored here, and save checks again.
                        verifyDateIsValid();
                    }
                });
                // Opens the picker on the date now shown, which is empty text when none has been
                // set yet.
                dialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red,
                        ResourceUtils.getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print,
                        ResourceUtils.getColor(R.color.text_color_white));
            }
        });
        getTextView(R.id.btn_end_time).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, PATTERN_DATE, new OnValueChangedListener<String>() {
                    @Override
                    public void onValueNoChanged(String currentValue) {
                    }

                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        getTextView(R.id.btn_end_time).setText(newValue);

                        verifyDateIsValid();
                    }
                });
                dialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red,
                        ResourceUtils.getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print,
                        ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_loading_search_dialog);

        // Expects an Object[] whose index 0 is the person list and index 1 is the vehicle list.
        // Both lists are changed in place.
        Object[] extraData = (Object[]) mListAdapter.getExtraData();
        vehiclePersonSet = (LinkedList<String>) extraData[0];
        // The contains test keeps the catch-all entry from being added twice when the same list
        // comes back. addFirst puts it at index 0, which the reset button relies on.
        if (!vehiclePersonSet.contains("全部")) {
            vehiclePersonSet.addFirst("全部");
        }
        spnVehiclePerson = (android.widget.Spinner) findViewById(R.id.spnVehiclePerson);
        spnVehiclePerson.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_text_view_only, vehiclePersonSet.toArray()));
        vehicleslSet = (LinkedList<String>) extraData[1];
        if (!vehicleslSet.contains("全部")) {
            vehicleslSet.addFirst("全部");
        }
        spnVehicles = (android.widget.Spinner) findViewById(R.id.spnVehicles);
        spnVehicles.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_text_view_only, vehicleslSet.toArray()));

        rgDateType = ((RadioGroup) findViewById(R.id.radioGroup));
        // Copies the chosen date type's label into each view tagged TYPE, both in the quick-select
        // group and beside the two date buttons. Any id other than btn0 or btn1 throws.
        rgDateType.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            String name;
            if (R.id.btn0 == checkedId) {
                name = "申请";
            } else if (R.id.btn1 == checkedId) {
                name = "审核";
            } else {
                throw new RuntimeException();
            }
            ((TextView) rgDate.findViewWithTag("TYPE")).setText(name);
            ((TextView) ((ViewGroup) getTextView(R.id.btn_start_time).getParent()).findViewWithTag("TYPE")).setText(name);
            ((TextView) ((ViewGroup) getTextView(R.id.btn_end_time).getParent()).findViewWithTag("TYPE")).setText(name);
        });

        initView_StartAndEndDate();

        findViewById(R.id.btnCancel).setOnClickListener((view) -> {
            dismiss();
        });
        findViewById(R.id.btnReset).setOnClickListener((view) -> {
            onResetClick();
        });
        findViewById(R.id.btnSave).setOnClickListener((view) -> {
            // Parses the text again so the calendars match what is on screen. An invalid range
            // keeps the dialog open.
            if (!verifyDateIsValid()) {
                return;
            }
            // valueOfNoNull turns a null spinner selection into a string. btn1 maps to the audit
            // date, and anything else, including no choice at all, maps to the apply date.
            mListAdapter.filter(new SearchOptions(
                    TextUtils.valueOfNoNull(spnVehiclePerson.getSelectedItem()),
                    TextUtils.valueOfNoNull(spnVehicles.getSelectedItem()),
                    rgDateType.getCheckedRadioButtonId() == R.id.btn1 ? SearchOptions.KEY_INT_DATE_TYPE_1_ADUIT_DATE : SearchOptions.KEY_INT_DATE_TYPE_0_APPLY_DATE,
                    mStartCalendar,
                    mEndCalendar));
            dismiss();
        });
    }

    private void onResetClick() {
        // Index 0 is the catch-all entry added in onCreate. The date type choice is left as it is.
        spnVehiclePerson.setSelection(0);
        spnVehicles.setSelection(0);
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText(null);
        getTextView(R.id.btn_end_time).setText(null);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without audit dates only btn0 remains, so it is checked, which also fires the label
        // listener.
        if(mEnableAduitDateView){
            findViewById(R.id.btn1).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.btn1).setVisibility(View.GONE);
            rgDateType.check(R.id.btn0);
        }
    }

    /**
     * Uses the spinners created in onCreate, so it must be called only after the dialog has been
     * created. Setting new adapters moves both spinners back to their first item.
     */
    public void refreshData() {
        Object[] extraData = (Object[]) mListAdapter.getExtraData();
        vehiclePersonSet = (LinkedList<String>) extraData[0];
        if (!vehiclePersonSet.contains("全部")) {
            vehiclePersonSet.addFirst("全部");
        }
        vehicleslSet = (LinkedList<String>) extraData[1];
        if (!vehicleslSet.contains("全部")) {
            vehicleslSet.addFirst("全部");
        }
        spnVehicles.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_text_view_only, vehicleslSet.toArray()));
        spnVehiclePerson.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_text_view_only, vehiclePersonSet.toArray()));
    }


    /**
     * Sets the end to today and the start addDays away from it. The shared calendar is formatted
     * for the end before add moves it, so with -7 the start is seven days before the end.
     */
    public void selectDateTime(int addDays) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime(PATTERN_DATE, calendar));
        calendar.add(Calendar.DAY_OF_YEAR, addDays);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime(PATTERN_DATE, calendar));
    }

    public void setEnableAduitDateView(boolean enable){
        mEnableAduitDateView=enable;
    }

    /**
     * Clears both calendars first so that an empty or failed check never leaves an older range
     * behind for save. Both fields empty counts as valid, with no range. Exactly one empty field,
     * an unparsable date, an end before the start, or an end after now fails with a toast.
     */
    private boolean verifyDateIsValid() {
        mStartCalendar=null;
        mEndCalendar=null;
        String startText = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endText = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startText)
                && TextUtils.isEmptyOrOnlyWhiteSpace(endText)){
            return true;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startText)){
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(endText)){
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        }
        try {
            mStartCalendar = DateTimeUtils.parseAsCalendar(PATTERN_DATE, startText);
            mEndCalendar = DateTimeUtils.parseAsCalendar(PATTERN_DATE, endText);

            if (mEndCalendar.before(mStartCalendar)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            }

            // Runs before the end is pushed forward, so it compares the parsed end value and not
            // the stretched one.
            if(mEndCalendar.after(VSfaInnerClock.getCurrentCalendar())){
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }

            // The lists compare date-times, so the end reaches to the last moment of its day.
            mEndCalendar.add(Calendar.DAY_OF_YEAR, 1);
            mEndCalendar.add(Calendar.MILLISECOND, -1);
            return true;
        }catch (Exception ex){
            // A parse failure is shown with its message and logged. Returning false stops save,
            // even if the start calendar was already set.
            ToastEx.show(TextUtils.getString(R.string.p1333)+ ex.getMessage());
            LogEx.e(getClass().getName(), ex);
             return false;
        }
    }

    /**
     * Immutable filter criteria handed to the adapter. StartTime and EndTime are both null when no
     * range was entered; otherwise EndTime is one millisecond before the day after the chosen end.
     */
    public static class SearchOptions {
        /**
         * 按申请时间
         */
        public static final int KEY_INT_DATE_TYPE_0_APPLY_DATE=0;
        /**
         * 按审核时间
         */
        public static final int KEY_INT_DATE_TYPE_1_ADUIT_DATE=1;
        @NonNull
        public final String Person;
        @NonNull
        public final String Vehicle;
        /**
         * Holds one of the two KEY_INT_DATE_TYPE constants above.
         */
        public final int DateType;
        @Nullable
        public final Calendar StartTime;
        @Nullable
        public final Calendar EndTime;

        public SearchOptions(@NonNull String person,@NonNull String vehicle
                ,int dateType,@Nullable Calendar startTime,@Nullable Calendar endTime){
            Person= person;
            Vehicle= vehicle;
            DateType= dateType;
            StartTime= startTime;
            EndTime= endTime;
        }
    }
}
