/*
 * Full-screen filter dialog for the purchase and stock-in bill list. It works on a clone of the
 * caller's PurchaseAndStockInBillListSearchOptions. onCreate fills the views from that copy, and
 * the user then changes dates, text fields, radio choices and two pick lists. onSaveClick
 * validates the dates, writes every view back into the copy, passes it to the
 * OnEnsureSearchListener and dismisses. Both pick lists share one lazily fetched response: the
 * first click on either field runs requestOnline, which fills both lists and then replays the
 * click. Views keep selected ids in their tags and display names in their text, and the save step
 * reads both.
 */
package net.fentalio.vsfa.v117v.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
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
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;

public class PurchaseAndStockInBillListSearchDialog extends BaseFullScreenDialog {
    /**
     * Sources for the two pick lists; filled by a successful requestOnline and never cleared, so
     * both selectors reuse the same fetched data.
     */
    private final List<PurchaseAndStockInAddModel.Brand> mBrandList = new ArrayList<>();
    private final List<PurchaseAndStockInAddModel.Warehouse> mWarehouseList = new ArrayList<>();
    /**
     * Gates the base-data request; it only turns true on success, so after a failed request the
     * next click tries again.
     */
    private boolean isHadRequestOnline = false;

    private RadioGroup mInTypeRadioGroup;
    private RadioGroup mStatusRadioGroup;

    /**
     * Private copy of the caller's options; the caller only sees the edits when the listener
     * receives this copy on save.
     */
    private PurchaseAndStockInBillListSearchOptions mSearchOptions;
    private OnEnsureSearchListener mOnEnsureSearchListener;
    public OnEnsureSearchListener getOnEnsureSearchListener()
    {
        return  mOnEnsureSearchListener;
    }
    /**
     * Returns this so the call can be chained after the constructor.
     */
    public PurchaseAndStockInBillListSearchDialog setOnEnsureSearchListener(final OnEnsureSearchListener value)
    {
        mOnEnsureSearchListener = value;
        return this;
    }

    public PurchaseAndStockInBillListSearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    /**
     * Cloning means cancelling leaves the caller's object as it was; a null searchOptions fails
     * here with a NullPointerException.
     */
    public PurchaseAndStockInBillListSearchDialog(BaseActivity activity, PurchaseAndStockInBillListSearchOptions searchOptions) {
        super(activity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSearchOptions = searchOptions.clone();
    }

    /**
     * Builds the views from the search options; it runs from onCreate, so the layout exists before
     * any view lookup, and every control that closes or commits the dialog is wired here.
     */
    private void initView() {
        setContentView(R.layout.activity_purchase_stock_list_search_dialog);

        // Taps on the view with the platform id android.R.id.empty cancel without saving, the same
        // as the Cancel button.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        initView_StartAndEndDate();

        getTextView(R.id.edtBillNumber).setText(getSearchOptions().getNumber());
        getTextView(R.id.edtPersonName).setText(getSearchOptions().getPersonName());

        // The tag carries the selected id and the text its display name; onSaveClick reads them
        // separately, and the pick list uses the tag to mark the current choice.
        getTextView(R.id.txvOrgName).setTag(getSearchOptions().getSupper());
        getTextView(R.id.txvOrgName).setText(getSearchOptions().getSupperName());
        getTextView(R.id.txvOrgName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSupperClick();
            }
        });

        getTextView(R.id.txvWarehouseName).setTag(getSearchOptions().getWarehouse());
        getTextView(R.id.txvWarehouseName).setText(getSearchOptions().getWarehouseName());
        getTextView(R.id.txvWarehouseName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWarehouseNameClick();
            }
        });

        // Only the codes 01 and 02 check a button; any other in-type leaves the group unchecked,
        // which onSaveClick turns into null.
        switch (TextUtils.valueOfNoNull(getSearchOptions().getInType())) {
            case "01":
                getRadioButton(R.id.firstRb).setChecked(true);
                break;
            case "02":
                getRadioButton(R.id.secondRb).setChecked(true);
                break;
        }
        mInTypeRadioGroup = getView(R.id.radioGroup1);
        // Statuses 1, 4 and 2 map to btn2, btn1 and btn3; every other value, including 3, falls to
        // btn0.
        switch (TextUtils.valueOfNoNull(getSearchOptions().getStatus())) {
            case PurchaseAndStockInBillStatus.BILL_STATUS_1_PASS:
                getRadioButton(R.id.btn2).setChecked(true);
                break;
            case PurchaseAndStockInBillStatus.BILL_STATUS_4_NEW:
                getRadioButton(R.id.btn1).setChecked(true);
                break;
            case PurchaseAndStockInBillStatus.BILL_STATUS_2_NO_PASS:
                getRadioButton(R.id.btn3).setChecked(true);
                break;
            default:
                getRadioButton(R.id.btn0).setChecked(true);
                break;
        }
        mStatusRadioGroup = getView(R.id.radioGroup);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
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
     * Quick-range state: rgDate holds the three preset buttons, quickSelectDateRange the id of the
     * last preset chosen, and isCustomDateRange whether the dates were last set by hand through a
     * picker.
     */
    private RadioGroup rgDate;
    private int quickSelectDateRange;
    private boolean isCustomDateRange;

    /**
     * Wires the date row: a preset button overwrites both dates, while either picker clears the
     * preset selection and marks the range as custom.
     */
    private void initView_StartAndEndDate() {
        rgDate = getView(R.id.rgDate);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck also fires this listener with id -1, which matches no branch, so
                // clearing the presets never overwrites the dates; for example,
                // btn_quick_select_date2 sets the end to today and the start to seven days
                // earlier.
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

        // Dates are shown as yyyy-MM-dd text, the same pattern the pickers, selectDateTime and
        // verifyDateIsValid use, so the shown text parses back into the same date.
        getTextView(R.id.btn_start_time).setText(getSearchOptions().getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog startTimePicker = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // A hand-picked date no longer matches a preset, so the preset check is
                        // cleared; verifyDateIsValid runs only to show a warning at once, and its
                        // result is ignored here.
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {

                    }
                });
                // The picker opens on the date currently shown in the field.
                startTimePicker.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                startTimePicker.setPickerType(DateTimePicker.PickerType.Date);
                startTimePicker.show();
                startTimePicker.setCancelBackground(R.drawable.btn_stroke_red,ResourceUtils.getColor(R.color.text_color_light_red));
                startTimePicker.setConfirmBackground(R.drawable.bg_vehicle_loading_print,ResourceUtils.getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(getSearchOptions().getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start picker, but it writes the end date.
                DateTimePickerDialog endTimePicker = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_end_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {

                    }
                });
                endTimePicker.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                endTimePicker.setPickerType(DateTimePicker.PickerType.Date);
                endTimePicker.show();
                endTimePicker.setCancelBackground(R.drawable.btn_stroke_red,ResourceUtils.getColor(R.color.text_color_light_red));
                endTimePicker.setConfirmBackground(R.drawable.bg_vehicle_loading_print,ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Clears the filters in the views only; mSearchOptions keeps its values until Save. Empty
     * dates pass verifyDateIsValid as no range, and status returns to btn1, the button mapped to
     * BILL_STATUS_4_NEW, which is also the default in the options class.
     */
    private void onResetClick() {
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtBillNumber).setText(null);
        getEditText(R.id.edtPersonName).setText(null);
        getTextView(R.id.txvOrgName).setText(null);
        getTextView(R.id.txvOrgName).setTag(null);
        getTextView(R.id.txvWarehouseName).setText(null);
        getTextView(R.id.txvWarehouseName).setTag(null);
        mInTypeRadioGroup.clearCheck();
        mStatusRadioGroup.clearCheck();
        mStatusRadioGroup.check(R.id.btn1);
    }

    /**
     * Commits the form; invalid dates stop it before anything is written or closed, so the user
     * can correct them.
     */
    private void onSaveClick() {
        if (!verifyDateIsValid()) {
            return;
        }
        getSearchOptions().setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        getSearchOptions().setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        getSearchOptions().setNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtBillNumber).getText()));
        getSearchOptions().setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        getSearchOptions().setSupper(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getTag()));
        getSearchOptions().setSupperName(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getText()));
        getSearchOptions().setWarehouse(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getTag()));
        getSearchOptions().setWarehouseName(TextUtils.valueOfNoNull(getTextView(R.id.txvWarehouseName).getText()));
        // The filter code is the checked button's tag; getCheckedRadioButtonId returns -1 when
        // nothing is checked, which maps to null.
        getSearchOptions().setInType(mInTypeRadioGroup.getCheckedRadioButtonId()==-1?null:TextUtils.valueOfNoNull(getView(mInTypeRadioGroup.getCheckedRadioButtonId()).getTag()));
        getSearchOptions().setStatus(mStatusRadioGroup.getCheckedRadioButtonId()==-1?null:TextUtils.valueOfNoNull(getView(mStatusRadioGroup.getCheckedRadioButtonId()).getTag()));

        // The listener receives this dialog's copy; without a listener the choices are dropped
        // when the dialog closes.
        if (getOnEnsureSearchListener()!=null){
            getOnEnsureSearchListener().onEnsureSearch(getSearchOptions());
        }
        dismiss();
    }

    /**
     * Shows the single-choice brand list. On first use the click is deferred: requestOnline loads
     * the lists and then calls this method again, which now passes the flag check and shows the
     * list.
     */
    private void onSupperClick() {
        if (!isHadRequestOnline) {
            requestOnline(new Runnable() {
                @Override
                public void run() {
                    onSupperClick();
                }
            });
            return;
        }
        // The preselected item is a Brand built from the field's tag, and items match by TID
        // ignoring case, so the current choice is marked even though it is a different object.
        MessageUtils.showSingleChoiceListDialog(getContext(),
                TextUtils.getString(R.string.info_choose),
                mBrandList,
                new PurchaseAndStockInAddModel.Brand(getTextView(R.id.txvOrgName).getTag()),
                new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull PurchaseAndStockInAddModel.Brand model) {
                        return model.getSupplierName();
                    }
                },
                new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public boolean equals(@NonNull PurchaseAndStockInAddModel.Brand item1, @NonNull PurchaseAndStockInAddModel.Brand item2) {
                        return item1.getTID().equalsIgnoreCase(item2.getTID());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable PurchaseAndStockInAddModel.Brand item) {
                        // A null selection clears both the text and the tag.
                        PurchaseAndStockInBillListSearchDialog.this.getTextView(R.id.txvOrgName).setText(item == null ? null : item.getSupplierName());
                        PurchaseAndStockInBillListSearchDialog.this.getTextView(R.id.txvOrgName).setTag(item != null ? item.getTID() : null);
                    }
                });
    }

    /**
     * Same deferred-load flow as onSupperClick, but for warehouses.
     */
    private void onWarehouseNameClick() {
        if (!isHadRequestOnline) {
            requestOnline(new Runnable() {
                @Override
                public void run() {
                    onWarehouseNameClick();
                }
            });
            return;
        }
        MessageUtils.showSingleChoiceListDialog(getContext(),
                TextUtils.getString(R.string.info_choose),
                mWarehouseList,
                new PurchaseAndStockInAddModel.Warehouse(getTextView(R.id.txvWarehouseName).getTag()),
                new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull PurchaseAndStockInAddModel.Warehouse model) {
                        return model.getWarehouseName();
                    }
                },
                new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public boolean equals(@NonNull PurchaseAndStockInAddModel.Warehouse item1, @NonNull PurchaseAndStockInAddModel.Warehouse item2) {
                        return item1.getTID().equalsIgnoreCase(item2.getTID());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable PurchaseAndStockInAddModel.Warehouse item) {
                        PurchaseAndStockInBillListSearchDialog.this.getTextView(R.id.txvWarehouseName).setText(item == null ? null : item.getWarehouseName());
                        PurchaseAndStockInBillListSearchDialog.this.getTextView(R.id.txvWarehouseName).setTag(item != null ? item.getTID() : null);
                    }
                });
    }

    /**
     * Fetches the data for both pick lists in one call and runs the deferred click on success. On
     * error only a message box is shown, the runnable is dropped and the flag stays false. A null
     * or empty list in the response is skipped, leaving that selector with no items.
     */
    private void requestOnline(final Runnable runnable) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<PurchaseAndStockInAddModel.ApiResponse>()
                .setActionName("Purchase.PurchaseNote.GetBaseData")
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        MessageUtils.showErrorMessageBox(getContext(), "", e.getMessage(), false);
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<PurchaseAndStockInAddModel.ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull PurchaseAndStockInAddModel.ApiResponse response) {
                        // Set before the runnable runs, so the replayed click skips the request
                        // branch instead of requesting again.
                        isHadRequestOnline = true;
                        if (response.Data.BrandList != null && response.Data.BrandList.size() > 0) {
                            mBrandList.addAll(response.Data.BrandList);
                        }
                        if (response.Data.WarehouseList != null && response.Data.WarehouseList.size() > 0) {
                            mWarehouseList.addAll(response.Data.WarehouseList);
                        }
                        runnable.run();
                    }
                })
                .requestAsyncWithDialog(getContext(), PurchaseAndStockInAddModel.ApiResponse.class);
    }

    /**
     * Writes a range ending today. The end is formatted before calendar.add moves the same
     * Calendar back; reversed, both fields would show the start date. Example: addDays -30 on day
     * 100 of the year gives a start on day 70, and add rolls into the previous year when needed.
     */
    private void selectDateTime(int addDays) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(
                DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd",
                        calendar));
        calendar.add(Calendar.DAY_OF_YEAR, addDays);
        getTextView(R.id.btn_start_time).setText(
                DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd",
                        calendar));
    }

    /**
     * Returns true when both dates are empty (no date filter), or when both parse, the end is not
     * before the start and the end is not after the current time. Each failure shows its own toast
     * and returns false, so a single empty date fails. A thrown parse error is shown with its
     * message and logged.
     */
    private boolean verifyDateIsValid() {
        String startTimeString = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTimeString = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startTimeString) && TextUtils.isEmptyOrOnlyWhiteSpace(endTimeString)) {
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startTimeString)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(endTimeString)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        }
        try {
            Calendar startTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startTimeString);
            if (startTime == null) {
                ToastEx.show(TextUtils.getString(R.string.p1229));
                return false;
            }
            Calendar endTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTimeString);
            if (endTime == null) {
                ToastEx.show(TextUtils.getString(R.string.p1454));
                return false;
            }
            if (endTime.before(startTime)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            }
            // Uses the current calendar from VSfaInnerClock, the same clock the presets use for
            // today.
            if (endTime.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }
            return true;
        } catch (Exception ex) {
            ToastEx.show(TextUtils.getString(R.string.p1333)
                    + ex.getMessage());
            LogEx.e(this.getClass().getName(), ex);
            return false;
        }
    }
    /**
     * Package-private callback; onSaveClick hands it the edited copy of the options once the dates
     * pass validation.
     */
    interface OnEnsureSearchListener
    {
        void onEnsureSearch(PurchaseAndStockInBillListSearchOptions searchOptions);
    }
}
