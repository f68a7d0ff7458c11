/*
 * Full-screen dialog for editing a copy of the order-list search options: dates, order number,
 * person and customer names, warehouse and status. onCreate fills the views from the copy.
 * Quick-range radio buttons or date pickers fill the start and end fields, and verifyDateIsValid
 * checks them after each picker change and again before saving. On save, the view texts and tags
 * are written into the copy, which goes to the OnEnsureSearchListener before the dialog is
 * dismissed; cancel and reset change only the views. The warehouse view keeps the id in its tag
 * and the name in its text.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;

public class VehicleOrderV5ListSearchDialog extends BaseFullScreenDialog {
    private RadioGroup mStatusRadioGroup;
    /**
     * Chooses which warehouse list the picker offers; set once in the constructor.
     */
    private final boolean   mIsContainVehicleWarehouse;
    /**
     * A clone of the caller's options. It holds only strings and ints, so the shallow copy keeps
     * edits made here off the caller's object until save hands it back.
     */
    private final VehicleOrderV5ListSearchOptions mSearchOptions;
    private OnEnsureSearchListener mOnEnsureSearchListener;
    private RadioGroup rgDate;
    /**
     * Id of the quick-range button checked last. It is written in the date group listener, where
     * isCustomDateRange is set to false; a hand-picked date sets isCustomDateRange to true.
     */
    private int quickSelectDateRange;
    private boolean isCustomDateRange;

    public VehicleOrderV5ListSearchDialog(BaseActivity context, VehicleOrderV5ListSearchOptions searchOptions,boolean isContainVehicleWarehouse) {
        super(context);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.mSearchOptions = searchOptions.clone();
        this.mIsContainVehicleWarehouse=isContainVehicleWarehouse;
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    public VehicleOrderV5ListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener = onEnsureSearchListener;
        return this;
    }

    public VehicleOrderV5ListSearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    /**
     * Fills every view from the cloned options and wires the click handlers; it runs from
     * onCreate, so the views are set up only once the dialog is created.
     */
    private void initView() {
        this.setContentView(R.layout.activity_vehicle_order_v5_list_search_dialog);
        // Tapping the view with id android.R.id.empty cancels the dialog, the same as the cancel
        // button.
        this.getView(android.R.id.empty).setOnClickListener(v->this.cancel());

        this.initView_StartAndEndDate();
        this.getTextView(R.id.edtBillNumber).setText(this.getSearchOptions().getNumber());
        this.getTextView(R.id.edtPersonName).setText(this.getSearchOptions().getPersonName());
        this.getTextView(R.id.edtCustomerName).setText(this.getSearchOptions().getCustomerName());
        // The warehouse id is kept in this view's tag and is read back from there on save and when
        // the warehouse picker opens.
        this.getTextView(R.id.txvWarehouseName).setTag(getSearchOptions().getWarehouseId());
        this.getTextView(R.id.txvWarehouseName).setText(this.getSearchOptions().getWarehouseName());
        this.getTextView(R.id.txvWarehouseName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWarehouseNameClick();
            }
        });
        // Any status other than "07" or "01" checks btn0, because default shares the "0" branch;
        // the status saved later comes from the checked button's tag, not from this mapping.
        switch (TextUtils.valueOfNoNull(getSearchOptions().getStatus())){
            default:
            case "0":
                this.getRadioButton(R.id.btn0).setChecked(true);break;
            case "07":
                this.getRadioButton(R.id.btn1).setChecked(true);break;
            case "01":
                this.getRadioButton(R.id.btn2).setChecked(true);break;
        }
        // onResetClick and onSaveClick read this field; they can run only through the buttons
        // wired below, and by then this field is assigned.
        mStatusRadioGroup = (RadioGroup)this.getView(R.id.radioGroup);

        this.findViewById(R.id.btnCancel).setOnClickListener(v -> cancel());
        this.findViewById(R.id.btnReset).setOnClickListener(v -> onResetClick());
        this.findViewById(R.id.btnSave).setOnClickListener(v -> onSaveClick());
    }

    /**
     * Only one way of setting the range is in effect at a time: the quick buttons write both date
     * fields, and a hand-picked date unchecks the group.
     */
    private void initView_StartAndEndDate() {
        this.rgDate = (RadioGroup)this.getView(R.id.rgDate);
        // Checking a quick button sets the end to today and the start to 3, 7 or 30 days earlier.
        // clearCheck calls this listener with -1, which matches no branch, so nothing is written
        // then.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.btn_quick_select_date1) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date1;
                    selectDateTime(-3);
                } else if (checkedId == R.id.btn_quick_select_date2) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date2;
                    selectDateTime(-7);
                } else if (checkedId == R.id.btn_quick_select_date3) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date3;
                    selectDateTime(-30);
                }
            }
        });
        // The start field shows the stored text as it is; no quick button is checked when the
        // dialog opens, even if the range matches one.
        this.getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        this.getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the field's current text. A confirmed new value replaces
                // that text and is checked at once; an unchanged value does nothing.
                @SuppressWarnings("UnnecessaryLocalVariable")
                final DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // The range is now custom, so no quick button stays checked.
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);
                        // Validation here only shows a toast: the picked text stays even when it
                        // is invalid, and onSaveClick checks it again.
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String theSameValue) {

                    }
                });
                dialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
        // The end field works the same way as the start field and writes the end date.
        this.getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());
        this.getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressWarnings("UnnecessaryLocalVariable")
                final DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_end_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String theSameValue) {

                    }
                });
                dialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initView();
    }

    /**
     * Changes only the views; the options object changes only if save follows. Empty date fields
     * pass validation, so saving straight after a reset stores empty start and end dates.
     */
    private void onResetClick() {
        this.rgDate.clearCheck();
        this.getTextView(R.id.btn_start_time).setText("");
        this.getTextView(R.id.btn_end_time).setText("");
        this.getEditText(R.id.edtBillNumber).setText(null);
        this.getEditText(R.id.edtPersonName).setText(null);
        this.getEditText(R.id.edtCustomerName).setText(null);
        this.getTextView(R.id.txvWarehouseName).setText(null);
        this.getTextView(R.id.txvWarehouseName).setTag(null);
        this.mStatusRadioGroup.clearCheck();
        this.mStatusRadioGroup.check(R.id.btn1);
    }

    /**
     * If the date check fails, the dialog stays open and nothing is written. Otherwise every view
     * is copied into the cloned options, the listener receives that clone, and the dialog is
     * dismissed.
     */
    private void onSaveClick() {
        if (!verifyDateIsValid()) {
            return;
        }
        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        getSearchOptions().setNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtBillNumber).getText()));
        getSearchOptions().setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        getSearchOptions().setCustomerName(TextUtils.valueOfNoNull(getTextView(R.id.edtCustomerName).getText()));
        // The id comes from the tag; after a reset or an empty warehouse choice the tag is null
        // and goes through valueOfNoNull like the other fields.
        getSearchOptions().setWarehouseId(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        getSearchOptions().setWarehouseName(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getText()));
        // A checked id of -1 means no status button is checked, which gives a null status;
        // otherwise the checked button's tag becomes the status.
        getSearchOptions().setStatus(mStatusRadioGroup.getCheckedRadioButtonId() != -1? TextUtils.valueOfNoNull(getView(mStatusRadioGroup.getCheckedRadioButtonId()).getTag()) : null);
        if (getOnEnsureSearchListener() != null) {
            getOnEnsureSearchListener().onEnsureSearch(getSearchOptions());
        }
        dismiss();
    }

    interface OnEnsureSearchListener {
        void onEnsureSearch(VehicleOrderV5ListSearchOptions searchOptions);
    }

    /**
     * Loads warehouses through the local DAO, with or without vehicle warehouses according to the
     * constructor flag. It preselects the entry whose TID matches the current tag, compared
     * ignoring case. A choice writes its name to the text and its TID to the tag, and a null
     * choice clears both.
     */
    private void onWarehouseNameClick(){
        List<WareHouseEntity> list=mIsContainVehicleWarehouse?new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameList():
                new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameWithoutVehicleList();
        WareHouseEntity select = new WareHouseEntity();
        select.setTID(TextUtils.valueOfNoNull(this.getTextView(R.id.txvWarehouseName).getTag()));
        MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), list, select, WareHouseEntity::getWarehouseName, (a, b) -> a.getTID().equalsIgnoreCase(b.getTID()), o -> {
            this.getTextView(R.id.txvWarehouseName).setText(o == null ? null : o.getWarehouseName());
            this.getTextView(R.id.txvWarehouseName).setTag(o != null ? o.getTID() : null);
        });
    }
    /**
     * Sets the end to today and the start to today plus value days, both as yyyy-MM-dd; with value
     * -7 the start is seven days before the end. The end is formatted before add shifts the shared
     * Calendar.
     */
    private void selectDateTime(int value) {
        Calendar c = VSfaInnerClock.getCurrentCalendar();
        this.getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
        c.add(Calendar.DAY_OF_YEAR, value);
        this.getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
    }
    /**
     * Both fields empty is valid, meaning no date filter. One empty field, text that cannot be
     * parsed, an end before the start, or an end after the current clock each show a toast and
     * return false.
     */
    private boolean verifyDateIsValid() {
        String startTimeText = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTimeText = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startTimeText) && TextUtils.isEmptyOrOnlyWhiteSpace(endTimeText)) {
            return true;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(startTimeText)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(endTimeText)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        } else {
            try {
                @SuppressWarnings("UnnecessaryLocalVariable")
                Calendar startTime;
                startTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startTimeText);
                if (startTime == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1229));
                    return false;
                }
                @SuppressWarnings("UnnecessaryLocalVariable")
                Calendar endTime;
                endTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTimeText);
                if (endTime == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1454));
                    return false;
                }
                if (endTime.before(startTime)) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                    return false;
                }
                if (endTime.after(VSfaInnerClock.getCurrentCalendar())) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                    return false;
                }
            } catch (Exception ex) {
                // Any exception while parsing or comparing is shown with its message, logged, and
                // treated as invalid.
                ToastEx.show(TextUtils.getString(R.string.p1333) + ex.getMessage());
                LogEx.e(getClass().getName(), ex);
                return false;
            }
            return true;
        }
    }
}
