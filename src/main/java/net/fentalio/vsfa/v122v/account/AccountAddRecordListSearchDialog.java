/*
 * Full-screen filter dialog for the account-add record list. It edits a private copy of the
 * caller's search options (date range, person name and review status) and passes that copy to the
 * listener only when Save passes date validation. Views are built in initView from onCreate and
 * are pre-filled from the copied options. The dates can be set either by three quick-range radio
 * buttons or by a date picker, and a picked date clears the quick-range choice. Cancel, the empty
 * area and back all discard edits, because the caller's own options object is never written.
 */
package net.fentalio.vsfa.v122v.account;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Calendar;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseFullScreenDialog;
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

public class AccountAddRecordListSearchDialog extends BaseFullScreenDialog {
    /**
     * Optional. When it is null, Save still closes the dialog but reports nothing.
     */
    private OnEnsureSearchListener mOnEnsureSearchListener;
    /**
     * Working copy cloned in the constructor and written only by onSaveClick.
     */
    private AccountAddRecordListSearchOptions mSearchOptions;
    private RadioGroup mStatusRadioGroup;
    /**
     * Quick-range radio group. It is cleared whenever a date is chosen in the picker, so no quick
     * option stays checked for a custom range.
     */
    private RadioGroup rgDate;

    public interface OnEnsureSearchListener {
        void onEnsureSearch(AccountAddRecordListSearchOptions searchOptions);
    }

    public AccountAddRecordListSearchDialog(BaseActivity context, AccountAddRecordListSearchOptions searchOptions) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cloning keeps edits out of the caller's object until Save. Every field is a String or an
        // int, so the shallow clone shares nothing mutable.
        mSearchOptions = searchOptions.clone();
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    /**
     * Returns this so the listener can be chained after construction.
     */
    public AccountAddRecordListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener = onEnsureSearchListener;
        return this;
    }

    public AccountAddRecordListSearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    private void initView() {
        this.setContentView(R.layout.activity_account_add_list_search_dialog);
        // The view with the platform's empty id acts as a dismiss area. Tapping it cancels the
        // same way as the Cancel button.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AccountAddRecordListSearchDialog.this.cancel();
            }
        });
        initView_StartAndEndDate();
        getTextView(R.id.edtPersonName).setText(getSearchOptions().getPersonName());

        // Maps the stored status onto a radio button. Any value without its own button, including
        // "00", selects btn0.
        switch (TextUtils.valueOfNoNull(getSearchOptions().getStatus())) {
            case AccountAddRecordStatus.STATUS_01_NEW:
                getRadioButton(R.id.btn1).setChecked(true);
                break;
            case AccountAddRecordStatus.STATUS_02_PASS1:
                getRadioButton(R.id.btn2).setChecked(true);
                break;
            case AccountAddRecordStatus.STATUS_03_PASS2:
                getRadioButton(R.id.btn3).setChecked(true);
                break;
            case AccountAddRecordStatus.STATUS_04_NO_PASS:
                getRadioButton(R.id.btn4).setChecked(true);
                break;
            default:
                getRadioButton(R.id.btn0).setChecked(true);
                break;
        }
        // The tags carry the status code that onSaveClick reads back from the checked button. btn0
        // gets no tag here.
        getRadioButton(R.id.btn1).setTag(AccountAddRecordStatus.STATUS_01_NEW);
        getRadioButton(R.id.btn2).setTag(AccountAddRecordStatus.STATUS_02_PASS1);
        getRadioButton(R.id.btn3).setTag(AccountAddRecordStatus.STATUS_03_PASS2);
        getRadioButton(R.id.btn4).setTag(AccountAddRecordStatus.STATUS_04_NO_PASS);
        // Captions come from the same codes through AccountAddRecordStatusName, so each label
        // matches its stored tag.
        getRadioButton(R.id.btn1).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn1).getTag())));
        getRadioButton(R.id.btn2).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn2).getTag())));
        getRadioButton(R.id.btn3).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn3).getTag())));
        getRadioButton(R.id.btn4).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn4).getTag())));
        mStatusRadioGroup = getView(R.id.radioGroup);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AccountAddRecordListSearchDialog.this.cancel();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AccountAddRecordListSearchDialog.this.onResetClick();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AccountAddRecordListSearchDialog.this.onSaveClick();
            }
        });
    }

    private void initView_StartAndEndDate() {

        rgDate = getView(R.id.rgDate);
        // Picking a quick range overwrites both date fields. clearCheck also fires this listener
        // with -1, which matches no branch, so clearing never changes the dates.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three ranges end today. The values -3, -7 and -30 set the start that many
                // days back.
                if (checkedId == R.id.btn_quick_select_date1) {
                    selectDateTime(-3);
                } else if (checkedId == R.id.btn_quick_select_date2) {
                    selectDateTime(-7);
                } else if (checkedId == R.id.btn_quick_select_date3) {
                    selectDateTime(-30);
                }
            }
        });

        getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {

            // A start date picked by hand unchecks the quick range and is validated at once. The
            // returned flag is ignored here, so an invalid range only shows a toast until Save
            // rejects it.
            private OnValueChangedListener<String> mOnValueChangedListener = new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    rgDate.clearCheck();
                    getTextView(R.id.btn_start_time).setText(newValue);
                    verifyDateIsValid();
                }

                @Override
                public void onValueNoChanged(String currentValue) {
                }
            };

            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown, in the same yyyy-MM-dd pattern
                // that validation parses.
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", mOnValueChangedListener);
                dialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red,
                        ResourceUtils.getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print,
                        ResourceUtils.getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {

            // Same flow as the start-date picker, applied to the end-date field.
            private OnValueChangedListener<String> mOnValueChangedListener = new OnValueChangedListener<String>() {

                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    rgDate.clearCheck();
                    getTextView(R.id.btn_end_time).setText(newValue);
                    verifyDateIsValid();
                }

                @Override
                public void onValueNoChanged(String currentValue) {
                }
            };

            @Override
            public void onClick(View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", mOnValueChangedListener);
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
        // Views are created and filled only at this point, so nothing that touches them can run
        // before the dialog is created.
        initView();
    }


    /**
     * Resets the form without touching the saved options. Dates and name are blanked, and status
     * returns to btn1, the same "01" code the options class uses by default. Blank dates pass
     * validation, so a reset form can be saved as a search with no date bounds.
     */
    private void onResetClick() {
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtPersonName).setText(null);
        mStatusRadioGroup.clearCheck();

        mStatusRadioGroup.check(R.id.btn1);
    }

    /**
     * Copies the form into the working options only after validation passes. On failure the dialog
     * stays open.
     */
    private void onSaveClick() {
        if (!verifyDateIsValid()) {
            return;
        }
        //可以不填写

        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        getSearchOptions().setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        // A checked id of -1 means no status button is checked, and that stores a null status.
        // Otherwise the checked button's tag is used.
        getSearchOptions().setStatus(mStatusRadioGroup.getCheckedRadioButtonId() != -1 ? TextUtils.valueOfNoNull (getView(mStatusRadioGroup.getCheckedRadioButtonId()).getTag()) : null);

        if (getOnEnsureSearchListener() != null) {
            getOnEnsureSearchListener().onEnsureSearch(getSearchOptions());
        }
        // The cancel paths call cancel while this path calls dismiss, so a cancel listener, if one
        // is set, fires only when edits are discarded.
        dismiss();
    }

    /**
     * Fills the end field with today and the start field with today shifted by date days. For -7
     * the start is seven days before today, so the range spans eight calendar days counting both
     * ends. One Calendar is reused, so the end date must be formatted before add() moves it.
     */
    private void selectDateTime(int date) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        calendar.add(Calendar.DAY_OF_YEAR, date);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
    }

    /**
     * Returns true when both dates are blank, or when both parse as yyyy-MM-dd with begin not
     * after end and end not after the current clock. Each false result shows a toast naming the
     * check that failed. Equal begin and end dates pass because before() is strict.
     */
    private boolean verifyDateIsValid() {
        String beginTimeString = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTimeString = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if ((TextUtils.isEmptyOrOnlyWhiteSpace(beginTimeString)) && (TextUtils.isEmptyOrOnlyWhiteSpace(endTimeString))) {
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(beginTimeString)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(endTimeString)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        }
        // A parse failure, whether reported as null or as an exception, ends in false. An
        // exception's message is appended to the toast and logged.
        try {
            Calendar beginTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", beginTimeString);
            if (beginTime == null) {
                ToastEx.show(TextUtils.getString(R.string.p1229));
                return false;
            }
            Calendar endTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTimeString);
            if (endTime == null) {
                ToastEx.show(TextUtils.getString(R.string.p1454));
                return false;
            }
            if (endTime.before(beginTime)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            } else if (endTime.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }
            return true;
        } catch (Exception ex) {
            ToastEx.show(TextUtils.getString(R.string.p1333) + ex.getMessage());
            LogEx.e(getClass().getName(), ex);
            return false;
        }
    }
}
