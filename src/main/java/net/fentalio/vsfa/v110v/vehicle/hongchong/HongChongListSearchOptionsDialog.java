/*
 * Lets the user edit a begin date, an end date and a customer name-or-number filter for a
 * HongChong list search, and hands the result back through OnEnsureSearchListener. The constructor
 * takes a working copy of the options, and onCreate fills the views from it. The two date buttons
 * open pickers that write the chosen date straight into the button text. Save validates those
 * texts, copies all three view values into the copy and delivers it; until then the views, not
 * mSearchOptions, hold the edits.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;

public class HongChongListSearchOptionsDialog extends BaseDialog {
    private final HongChongListSearchOptions mSearchOptions;
    private final OnEnsureSearchListener mOnEnsureSearchListener;

    interface OnEnsureSearchListener {
        void onEnsureSearch(HongChongListSearchOptions dateTimeRangeOptions);
    }

    public HongChongListSearchOptionsDialog(@NonNull Context context, @Nullable HongChongListSearchOptions searchOptions, @NonNull OnEnsureSearchListener onEnsureSearchListener) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cloning keeps edits away from the caller's object, so cancelling leaves the caller's
        // options untouched; a null argument starts from a default HongChongListSearchOptions.
        mSearchOptions = searchOptions == null ? new HongChongListSearchOptions() : searchOptions.clone();
        mOnEnsureSearchListener = onEnsureSearchListener;

    }

    /**
     * Both date buttons work the same way: the button text is the only store of the chosen date.
     * It is seeded from the options, overwritten by the picker and read back by verifyDateIsValid
     * and onSaveClick.
     */
    private void initView_StartAndEndDate() {
        getTextView(R.id.btn_start_time).setText(mSearchOptions.getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(v -> {
            // This yyyy-MM-dd pattern is the same one verifyDateIsValid uses to parse the button
            // text, so keep the two in step or picked dates will fail validation.
            DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd",
                    new OnValueChangedListener<String>() {
                        @Override
                        public void onValueChanged(String oldValue, String newValue) {
                            getTextView(R.id.btn_start_time).setText(newValue);
                        }

                        @Override
                        public void onValueNoChanged(String value) {

                        }
                    });
            // The picker opens on whatever the button currently shows: the option's begin time at
            // first, and the last picked date after that.
            datePickerDialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
            datePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
            datePickerDialog.show();
            datePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
            datePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
        });

        getTextView(R.id.btn_end_time).setText(mSearchOptions.getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(v -> {
            DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd",
                    new OnValueChangedListener<String>() {
                        @Override
                        public void onValueChanged(String oldValue, String newValue) {
                            getTextView(R.id.btn_end_time).setText(newValue);
                        }

                        @Override
                        public void onValueNoChanged(String value) {

                        }
                    });
            datePickerDialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
            datePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
            datePickerDialog.show();
            datePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
            datePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_hongchong_list_search_dialog);
        findViewById(R.id.btnCancel).setOnClickListener(v -> cancel());
        findViewById(R.id.btnSave).setOnClickListener(v -> onSaveClick());
        initView_StartAndEndDate();
        getTextView(R.id.edtName).setText(mSearchOptions.getCustomerNameOrNumber());

    }

    /**
     * Writes the three view texts into mSearchOptions only after validation passes. On failure a
     * toast has already been shown and the dialog stays open for correction.
     */
    private void onSaveClick() {
        if(!verifyDateIsValid()) {
            return;
        }
        mSearchOptions.setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        mSearchOptions.setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        mSearchOptions.setCustomerNameOrNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtName).getText()));
        // The dialog is dismissed before the listener runs, and the listener receives
        // mSearchOptions with all three fields already set.
        dismiss();
        mOnEnsureSearchListener.onEnsureSearch(mSearchOptions);
    }

    /**
     * Checks run in a fixed order, and the first failure shows its own message and returns false:
     * empty begin, empty end, unparsable begin, unparsable end, end earlier than begin, and end
     * later than VSfaInnerClock's current calendar.
     */
    private boolean verifyDateIsValid() {
        String startDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startDate)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        } else if(TextUtils.isEmptyOrOnlyWhiteSpace(endDate)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        } else {
            try {
                java.util.Calendar vStartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDate);
                if(vStartDate == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1229));
                    return false;
                }
                java.util.Calendar vEndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDate);
                if(vEndDate == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1454));
                    return false;
                }
                // before() is strict, so a range whose begin and end are the same day passes,
                // while an end one day before the begin is rejected.
                if(vEndDate.before(vStartDate)) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                    return false;
                }
                // Only the end date is checked against the clock; the begin date is bounded
                // indirectly by the end-before-begin check above.
                if(vEndDate.after(VSfaInnerClock.getCurrentCalendar())) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                    return false;
                }
            } catch (Exception e) {
                // Any exception from parsing shows the p1333 message with the exception text
                // appended and is logged under this class's name. It is treated as invalid input
                // instead of escaping the click handler.
                ToastEx.show(TextUtils.getString(R.string.p1333)+e.getMessage());
                LogEx.e(this.getClass().getName(), e);
                return false;
            }
        }
        return true;
    }
}
