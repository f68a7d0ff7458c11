/*
 * Full-screen filter dialog for the stock-move list: it works on a private clone of the caller's
 * search options, fills its inputs from that clone in onCreate, and writes the inputs back into
 * the clone only when a save passes date validation. Dates come either from three quick-range
 * radio buttons, which fill both date fields from the inner clock, or from two date pickers, which
 * clear the quick choice. The warehouse field keeps the chosen id in its view tag and the name in
 * its text, so reset, pick and save must handle both together. The listener receives the edited
 * clone, and then the dialog dismisses itself.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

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

public class MoveStockListSearchDialog extends BaseFullScreenDialog {
    /**
     * A clone made in the constructor, so cancelling leaves the caller's options untouched; only
     * onSaveClick writes into it.
     */
    private final MoveStockListSearchOptions mSearchOptions;
    private OnEnsureSearchListener mOnEnsureSearchListener;
    private RadioGroup rgDate;
    private int quickSelectDateRange;
    /**
     * Set false by any quick-range choice and true whenever either date picker confirms a value.
     */
    private boolean isCustomDateRange;

    /**
     * Decides whether the warehouse picker loads the full warehouse list or the list without
     * vehicle warehouses.
     */
    private final boolean mIsContainVehicleWarehouse;

    public MoveStockListSearchDialog(BaseActivity context, MoveStockListSearchOptions searchOptions, boolean isContainVehicleWarehouse) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Because of the clone, edits made in the dialog stay apart from the options the list is
        // currently using until the listener hands them back.
        mSearchOptions = searchOptions.clone();
        mIsContainVehicleWarehouse = isContainVehicleWarehouse;
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    public MoveStockListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener = onEnsureSearchListener;
        return this;
    }

    public MoveStockListSearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    /**
     * Runs from onCreate, so every input is filled from mSearchOptions before the user sees the
     * dialog, and the reset, cancel and save buttons are wired here.
     */
    private void initView() {
        setContentView(R.layout.activity_move_stock_list_search_dialog);

        // The android.R.id.empty view acts as an outside area that cancels the dialog just like
        // the cancel button.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveStockListSearchDialog.this.cancel();
            }
        });

        initView_StartAndEndDate();

        getTextView(R.id.edtBillNumber).setText(getSearchOptions().getNumber());
        getTextView(R.id.edtPersonName).setText(getSearchOptions().getPersonName());
        // The warehouse id rides in the view tag, so save and the picker can read it back without
        // a separate field.
        getTextView(R.id.txvWarehouseName).setTag(getSearchOptions().getWarehouseId());
        getTextView(R.id.txvWarehouseName).setText(getSearchOptions().getWarehouseName());
        getTextView(R.id.txvWarehouseName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveStockListSearchDialog.this.onWarehouseNameClick();
            }
        });
        // Each stored status string maps to one radio button; a value outside these cases leaves
        // no button checked, and a save then stores a null status.
        switch (TextUtils.valueOfNoNull(getSearchOptions().getStatus())) {
            case "":
                getRadioButton(R.id.btn0).setChecked(true);
                break;
            case "1":
                getRadioButton(R.id.btn1).setChecked(true);
                break;
            case "2":
                getRadioButton(R.id.btn2).setChecked(true);
                break;
            case "3":
                getRadioButton(R.id.btn3).setChecked(true);
                break;
        }
        // Assigned here, after the status buttons are checked; onResetClick and onSaveClick both
        // use it, so they depend on initView having run.
        mStatusRadioGroup = (RadioGroup) getView(R.id.radioGroup);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveStockListSearchDialog.this.cancel();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClick();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    /**
     * Wires the date block: a quick-range choice overwrites both date texts, while confirming a
     * picker value unchecks the quick range and validates the pair at once, so a bad range shows a
     * toast before the save.
     */
    private void initView_StartAndEndDate() {
        rgDate = (RadioGroup) getView(R.id.rgDate);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn_quick_select_date1) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date1;
                    // Three days back from today; the other two buttons use seven and thirty.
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

        getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // clearCheck reports no checked id to the listener above, so none of its
                        // branches run and the picked date is not overwritten.
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);

                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                // The picker starts from the date text currently shown in the field.
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_end_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Clears every filter input and the quick range, then checks btn1 for the status; nothing is
     * written to the options until a save, so a reset followed by a cancel changes nothing for the
     * caller.
     */
    private void onResetClick() {
        rgDate.clearCheck();//取消日期快捷选择
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtBillNumber).setText(null);
        getEditText(R.id.edtPersonName).setText(null);
        getTextView(R.id.txvWarehouseName).setText(null);
        getTextView(R.id.txvWarehouseName).setTag(null);
        mStatusRadioGroup.clearCheck();
        mStatusRadioGroup.check(R.id.btn1);//恢复默认状态
    }

    private RadioGroup mStatusRadioGroup;

    /**
     * If validation fails, the save stops and the dialog stays open; otherwise each input is
     * copied into the cloned options, the listener, if set, receives them, and the dialog closes.
     */
    private void onSaveClick() {
        if (!verifyDateIsValid()) {
            return;
        }

        // Blank date texts are stored as well, and verifyDateIsValid accepts two blank dates, so a
        // search with no date range can be saved.
        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        getSearchOptions().setNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtBillNumber).getText()));
        getSearchOptions().setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        getSearchOptions().setWarehouseId(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        getSearchOptions().setWarehouseName(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getText()));
        // The checked button's tag carries the status value; with no button checked, the status
        // becomes null instead of a tag value.
        getSearchOptions().setStatus(mStatusRadioGroup.getCheckedRadioButtonId() != -1 ? TextUtils.valueOfNoNull(getView(mStatusRadioGroup.getCheckedRadioButtonId()).getTag()) : null);
        if (getOnEnsureSearchListener() != null) {
            getOnEnsureSearchListener().onEnsureSearch(getSearchOptions());
        }
        dismiss();
    }

    /**
     * Loads warehouses from the local DAO, picking the list variant by mIsContainVehicleWarehouse.
     * It then shows a single-choice list, where the current choice is found by comparing TIDs,
     * ignoring case, with a placeholder entity built from the view tag.
     */
    private void onWarehouseNameClick() {
        List<WareHouseEntity> wareHouseEntities = mIsContainVehicleWarehouse ?
                new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameList() :
                new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameWithoutVehicleList();
        WareHouseEntity warehouseEntityForCurrentValue = new WareHouseEntity();
        warehouseEntityForCurrentValue.setTID(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), wareHouseEntities, warehouseEntityForCurrentValue,
                WareHouseEntity::getWarehouseName, (item1, item2) -> item1.getTID().equalsIgnoreCase(item2.getTID()),
                (chooseItem) -> {
                    // A null choice clears both the name and the id tag, so the two stay in step.
                    getTextView(R.id.txvWarehouseName).setText(chooseItem == null ? null : chooseItem.getWarehouseName());
                    getTextView(R.id.txvWarehouseName).setTag(chooseItem != null ? chooseItem.getTID() : null);
                });
    }

    /**
     * 选择起止日期
     *
     * @param start_date 起始日期相对今天的偏移天数
     */
    private void selectDateTime(int start_date) {
        Calendar nowCalendar = VSfaInnerClock.getCurrentCalendar();//系统当前时间
        // End is formatted before the calendar is shifted, because add() changes nowCalendar in
        // place; for example, with -7 the end field shows today and the start field shows the day
        // one week earlier.
        String end_date = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", nowCalendar);
        getTextView(R.id.btn_end_time).setText(end_date);
        nowCalendar.add(Calendar.DAY_OF_YEAR, start_date);//系统当前时间前几天
        String start_date1 = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", nowCalendar);
        getTextView(R.id.btn_start_time).setText(start_date1);
    }

    /**
     * Returns true when both dates are blank, meaning no date filter, or when both parse, end is
     * not before start and end is not after the inner clock's current time. Every other case shows
     * a toast naming the problem and returns false.
     */
    private boolean verifyDateIsValid() {
        String startTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startTime)
                && TextUtils.isEmptyOrOnlyWhiteSpace(endTime)) {
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startTime)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(endTime)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        }
        try {
            Calendar beginTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startTime);
            if (beginTimeCalendar == null) {
                ToastEx.show(TextUtils.getString(R.string.p1229));
                return false;
            }

            Calendar cycleEndTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTime);
            if (cycleEndTimeCalendar == null) {
                ToastEx.show(TextUtils.getString(R.string.p1454));
                return false;
            }

            if (cycleEndTimeCalendar.before(beginTimeCalendar)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            }
            // End comes from a yyyy-MM-dd text with no time of day and is compared with the
            // current moment from the inner clock.
            if (cycleEndTimeCalendar.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }
        } catch (Exception ex) {
            ToastEx.show(TextUtils.getString(R.string.p1333) + ex.getMessage());
            LogEx.e(this.getClass().getName(), ex);
            return false;
        }
        return true;
    }


    /**
     * Called with the edited options clone only when a save passes validation; cancelling never
     * calls it.
     */
    interface OnEnsureSearchListener {
        void onEnsureSearch(MoveStockListSearchOptions searchOptions);
    }

}
