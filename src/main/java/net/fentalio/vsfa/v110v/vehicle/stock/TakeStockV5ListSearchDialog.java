/*
 * Full-screen dialog that lets the user edit list search criteria: date range, bill number, person
 * name, warehouse and status. The constructor clones the caller's options, and onCreate fills the
 * views from that copy. The widgets are then edited freely without touching the stored values.
 * Only onSaveClick, after verifyDateIsValid passes, copies the view contents back into the clone,
 * hands it to the OnEnsureSearchListener and dismisses; cancelling discards the edits. The
 * quick-range radio group and the two date pickers both write into the same start and end text
 * views, and picking a date by hand unchecks the quick range.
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

public class TakeStockV5ListSearchDialog extends BaseFullScreenDialog {
    /**
     * Private copy of the caller's options. The dialog writes into it only on save, so a cancelled
     * dialog leaves the caller's object unchanged.
     */
    private final TakeStockV5ListSearchOptions mSearchOptions;
    /**
     * Chooses which warehouse list the picker loads: the full list when true, the list without
     * vehicle warehouses when false.
     */
    private final boolean mIsContainVehicleWarehouse;
    /**
     * True after a date was picked by hand, false after a quick-range button was checked.
     */
    private boolean  isCustomDateRange;
    private RadioGroup rgDate;
    /**
     * Id of the last checked quick-range button. Clearing the group leaves it unchanged, because
     * the -1 callback matches no branch.
     */
    private int quickSelectDateRange;
    private RadioGroup mStatusRadioGroup;

    /**
     * 将搜索条件发出的回调
     */
    interface OnEnsureSearchListener {
        /**
         * Receives the dialog's own edited copy, not the object passed to the constructor.
         */
        void onEnsureSearch(TakeStockV5ListSearchOptions searchOptions);
    }

    private TakeStockV5ListSearchDialog.OnEnsureSearchListener mOnEnsureSearchListener;

    public TakeStockV5ListSearchDialog(BaseActivity activity, TakeStockV5ListSearchOptions searchOptions,boolean isContainVehicleWarehouse) {
        super(activity);
        // The back key and a tap outside the window both cancel, which discards any edits.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSearchOptions = searchOptions.clone();
        mIsContainVehicleWarehouse=isContainVehicleWarehouse;
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    public TakeStockV5ListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener = onEnsureSearchListener;
        return this;
    }

    public TakeStockV5ListSearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    private void initView() {
        setContentView(R.layout.activity_take_stock_v5_list_search_dialog);

        // Tapping the view with id android.R.id.empty cancels the dialog like the Cancel button,
        // without saving anything.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        initView_StartAndEndDate();
        getTextView(R.id.edtBillNumber).setText(getSearchOptions().getNumber());
        getTextView(R.id.edtPersonName).setText(getSearchOptions().getPersonName());
        // The warehouse id is kept in the view's tag and the name in its text. onSaveClick and the
        // warehouse picker both read them back from here.
        getTextView(R.id.txvWarehouseName).setTag(getSearchOptions().getWarehouseId());
        getTextView(R.id.txvWarehouseName).setText(getSearchOptions().getWarehouseName());
        getTextView(R.id.txvWarehouseName).setOnClickListener(new View.OnClickListener() {//仓库名称单击
            @Override
            public void onClick(View v) {
                onWarehouseNameClick();
            }
        });
        // Maps the stored status onto a radio button: empty to btn0, "0" to btn1, "2" to btn2, "3"
        // to btn3. Any other value checks nothing here.
        String selectedStatus = TextUtils.valueOfNoNull(getSearchOptions().getStatus());
        switch (selectedStatus) {
            case "":
                getRadioButton(R.id.btn0).setChecked(true);
                break;
            case "0":
                getRadioButton(R.id.btn1).setChecked(true);
                break;
            case "2":
                getRadioButton(R.id.btn2).setChecked(true);
                break;
            case "3":
                getRadioButton(R.id.btn3).setChecked(true);
                break;
        }
        // Kept in a field because onResetClick and onSaveClick read the checked button from it.
        mStatusRadioGroup = (RadioGroup) getView(R.id.radioGroup);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {//重置
            @Override
            public void onClick(View v) {
                onResetClick();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {//保存
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    private void initView_StartAndEndDate(){
        rgDate = (RadioGroup) getView(R.id.rgDate);
        // Each quick-range button fills both date views relative to today. clearCheck on this
        // group calls back with -1, which matches no branch, so clearing it from a picker or from
        // reset never overwrites the dates.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn_quick_select_date1) {//三天
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date1;
                    selectDateTime(-3);
                } else if (checkedId == R.id.btn_quick_select_date2) {//一周
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date2;
                    selectDateTime(-7);
                } else if (checkedId == R.id.btn_quick_select_date3) {//一个月
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date3;
                    selectDateTime( -30);
                }
            }
        });
        getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is seeded with the current text. Choosing a date unchecks any quick
                // range so the group no longer shows a preset, then validates at once so a bad
                // range gets a toast right away; the chosen text is kept either way.
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }
                });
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
                // Same flow as the start picker, for the end date. Here a bad range only produces
                // a warning; onSaveClick repeats the check and blocks saving.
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
        // The views exist only after setContentView inside initView, so all listeners are wired
        // here rather than in the constructor.
        initView();
    }

    /**
     * 重置按钮点击执行操作
     */
    private void onResetClick(){
        // Resets only the views; the stored options change only if the user then saves. Empty
        // dates pass verifyDateIsValid, so a reset search carries no date range.
        rgDate.clearCheck();//重置日期
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtBillNumber).setText(null);
        getEditText(R.id.edtPersonName).setText(null);
        getTextView(R.id.txvWarehouseName).setText(null);
        getTextView(R.id.txvWarehouseName).setTag(null);
        // Status returns to btn1, the same button initView checks for status "0", which is the
        // default in the options class constructor.
        mStatusRadioGroup.clearCheck();//重置状态选项
        mStatusRadioGroup.check(R.id.btn1);
    }

    /**
     * 保存按钮点击执行,检查并保存查询条件
     */
    private void onSaveClick() {
        // A failed check has already shown its own toast. Returning keeps the dialog open with the
        // user's input intact.
        if (verifyDateIsValid() == false) {
            return;
        }
        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        getSearchOptions().setNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtBillNumber).getText()));
        getSearchOptions().setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        // The id comes from the tag set by initView or by the warehouse picker, not from the
        // displayed name.
        getSearchOptions().setWarehouseId(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        getSearchOptions().setWarehouseName(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getText()));
        // The saved status is the checked button's tag, not its view id. With nothing checked,
        // null is stored.
        getSearchOptions().setStatus( //
                mStatusRadioGroup.getCheckedRadioButtonId() != -1 ? //
                        TextUtils.valueOfNoNull(getView(mStatusRadioGroup.getCheckedRadioButtonId()).getTag()) //
                        : null //
        );

        // The listener is optional and gets the edited copy; the dialog dismisses whether or not
        // one is set.
        if (getOnEnsureSearchListener() != null) {
            getOnEnsureSearchListener().onEnsureSearch(getSearchOptions());
        }
        dismiss();
    }

    /**
     * 仓库名选项单击执行
     */
    private void onWarehouseNameClick(){
        List<WareHouseEntity> tempArray ;
        // The list is reloaded from the DAO on every click.
        if(mIsContainVehicleWarehouse){
            tempArray=new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameList();
        }else {
            tempArray=new WareHouseEntity.WarehouseEntityDao(getContext()).getWareHouseNameWithoutVehicleList();
        }
        // A throwaway entity carrying only the current tag as TID lets the dialog preselect the
        // matching row, with rows compared case-insensitively by TID.
        WareHouseEntity selectedWareHouse=new WareHouseEntity();
        selectedWareHouse.setTID(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), tempArray,
                selectedWareHouse,
                WareHouseEntity::getWarehouseName,
                (o1, o2) -> o1.getTID().equalsIgnoreCase(o2.getTID()),
                onItemSelectListener -> {
                    // A null selection clears both the name and the id.
                    getTextView(R.id.txvWarehouseName).setText(onItemSelectListener == null ? null : onItemSelectListener.getWarehouseName());
                    getTextView(R.id.txvWarehouseName).setTag(onItemSelectListener != null ? onItemSelectListener.getTID() : null);
                });
    }

    /**
     * 按给定天数设置快速选择的日期范围(结束日期为今天)
     */
    private void selectDateTime(int noDateTime){
        // End is set before cal.add because add shifts the same Calendar in place. For -7 the end
        // is today and the start seven days earlier; Calendar.add carries across month and year
        // boundaries.
        Calendar cal = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",cal));
        cal.add(Calendar.DAY_OF_YEAR, noDateTime);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",cal));
    }

    /**
     *检查日期是否有效
     */
    private boolean verifyDateIsValid() {
        String start = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String end = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        // Both empty means no date filter and is valid. Exactly one empty is rejected, with a
        // separate toast for each missing side.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(start) && TextUtils.isEmptyOrOnlyWhiteSpace(end)) {
            return true;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(start)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(end)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        } else {
            try {
                // Either date that fails to parse returns null and is rejected before any
                // comparison.
                Calendar startCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", start);
                if (startCal == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1229));
                    return false;
                }
                Calendar endCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", end);
                if (endCal == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1454));
                    return false;
                }
                // Equal dates pass. Only an end strictly before the start, or after the current
                // clock, is rejected.
                if (endCal.before(startCal)) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                    return false;
                }
                if(endCal.after(VSfaInnerClock.getCurrentCalendar())){
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                    return false;
                }
            } catch (Exception e) {
                // Any exception while parsing or comparing is shown with its message and logged,
                // and the dates count as invalid.
                ToastEx.show(TextUtils.getString(R.string.p1333) + e.getMessage());
                LogEx.e(getClass().getName(), e);
                return false;
            }
        }
        return true;
    }
}
