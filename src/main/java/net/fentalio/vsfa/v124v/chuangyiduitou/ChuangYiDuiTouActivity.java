/*
 * Drives a form screen that cannot be filled in until a customer has been chosen and accepted by a
 * server check. onCreate opens customer selection at once. A successful check stores the customer
 * in the model and sets up dealer choice. Picker dialogs write each choice straight into the
 * shared model as it is made. Typed dates, amount, remark and photos are copied into the model
 * only when Save is pressed, then the model validates, the user confirms, and the model writes to
 * the database before the screen finishes with RESULT_OK.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;

/**
 * All form state lives in the ChuangYiDuiTouModel returned by getDataModel(). Handlers here read
 * or write that model and mirror the chosen text into the matching view.
 */
public class ChuangYiDuiTouActivity extends VSfaBaseActivity3<ChuangYiDuiTouModel> {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_chuangyiduitou;
    }

    /**
     * findFragmentById returns null when no fragment has the given id, so the layout must host a
     * PhotoTakerGridViewFragment at every id passed in here.
     */
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment(@IdRes int photoTakerGridViewFragmentResId) {
        return (PhotoTakerGridViewFragment)getSupportFragmentManager().findFragmentById(photoTakerGridViewFragmentResId);
    }

    /**
     * Wires every field except the dealer row. That row is prepared only after a customer passes
     * the online check, because its contents are reset for each customer.
     */
    @Override
    public void initDefaultView() {
        initDefaultView_TitleBar();
        initDefaultView_Customer();
        initDefaultView_Date();
        initDefaultView_CustomerInfo();
        initDefaultView_DuiTou();
        initDefaultView_Fee();
        initDefaultView_Remark();
    }

    private void initDefaultView_Customer() {
        // Clicking the customer name restarts the full select-then-check flow, so a new customer
        // is checked online before it replaces the current one.
        getView(R.id.txvCustomerName).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectCustomerModeActivity();
            }
        }));
    }

    private void initDefaultView_CustomerInfo() {
        getView(R.id.txvCustomerAddress).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the model's address entries by key and preselects the current choice by
                // key equality, not object identity. An entry that is equal but freshly built
                // still shows as selected.
                MessageUtils.showSingleChoiceListDialog(getContext(), "",
                        getDataModel().getCustomerAddressList(), getDataModel().getSelectedCustomerAddress(),
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getKey();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                // A null selection clears both the model field and the displayed
                                // text, so the model and view stay in step.
                                getDataModel().setSelectedCustomerAddress(selectedItem);
                                getTextView(R.id.txvCustomerAddress).setText(selectedItem == null ? null : selectedItem.getKey());
                            }
                        });
            }
        }));
        getView(R.id.txvCustomerLevel).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same single-choice pattern as the address picker, applied to the customer level
                // list and its own model field.
                MessageUtils.showSingleChoiceListDialog(getContext(), "",
                        getDataModel().getCustomerLevelList(), getDataModel().getSelectedCustomerLevel(),
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getKey();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                getDataModel().setSelectedCustomerLevel(selectedItem);
                                getTextView(R.id.txvCustomerLevel).setText(selectedItem == null ? null : selectedItem.getKey());
                            }
                        });
            }
        }));
    }

    private void initDefaultView_Date() {
        // The start date defaults to today as given by VSfaInnerClock, formatted yyyy-MM-dd to
        // match the picker pattern below.
        getTextView(R.id.txvStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvStartDate).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // The current text seeds the picker. valueOfNoNull keeps a null getText() from
                // reaching setCalendarStringValue.
                showDatePicker(v, TextUtils.valueOfNoNull(((TextView)v).getText()));
            }
            private void showDatePicker(final View v, String defaultDateTime){
                new DateTimePicker2(mActivity, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String result) {
                        ((TextView)v).setText(result);
                        // Picking a start date always overwrites the end date with the derived
                        // default, discarding any end date chosen earlier. The start text is set
                        // first from the result string, so it is not affected by the helper
                        // changing the calendar.
                        getTextView(R.id.txvEndDate).setText(initDefaultView_Date_getDefaultEndDateText(calendar));
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(defaultDateTime)
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                        .show();
            }
        });
        // The end date default is derived from a fresh clock calendar, mirroring the start date
        // default set above.
        getTextView(R.id.txvEndDate).setText(initDefaultView_Date_getDefaultEndDateText(VSfaInnerClock.getCurrentCalendar()));
        getTextView(R.id.txvEndDate).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // Changing the end date only updates its own text. It never moves the start date,
                // and nothing here checks that the end falls after the start.
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String sDateTime) {
                        ((TextView)v).setText(sDateTime);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(((TextView)v).getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                        .show();
            }
        });
    }

    /**
     * Mutates the passed calendar in place: it adds one month and then subtracts one day, giving
     * the last day of a one-month span. A start on the 15th yields the 14th of the next month.
     * Calendar clamps the month step, so day 31 of a month followed by a 30-day month becomes day
     * 30, then day 29.
     */
    private CharSequence initDefaultView_Date_getDefaultEndDateText(Calendar startDateCalendar) {
        startDateCalendar.add(Calendar.MONTH, 1);
        startDateCalendar.add(Calendar.DATE, -1);
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", startDateCalendar);
    }

    private void initDefaultView_Fee() {
    }

    /**
     * Resets dealer state for the current customer on every call. It shows the row, clears the
     * model's dealer and the text, and drops any earlier click handler before deciding again.
     */
    private void initDefaultView_Dealer(){
        getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);
        getDataModel().setSelectedDealer(null);
        getTextView(R.id.txvDealerName).setText(null);
        getView(R.id.layoutSelectDealer).setOnClickListener(null);
        // With exactly one dealer in the model list, it is chosen automatically. The row keeps no
        // click handler and its compound drawables are removed, so the field cannot be changed.
        if(getDataModel().getDealerList().size() == 1){
            getDataModel().setSelectedDealer(getDataModel().getDealerList().get(0));
            // Dealers display getValue(), unlike the other pickers here, which display getKey().
            getTextView(R.id.txvDealerName).setText(getDataModel().getSelectedDealer().getValue());
            getTextView(R.id.txvDealerName).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }else{
            // With zero or several dealers in the model list, the row opens a picker instead. That
            // picker lists CustomerDao.getAllDealerKeyValueEntityList(), not the model's dealer
            // list, and still matches the current choice by key.
            getView(R.id.layoutSelectDealer).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose_dealer),
                            CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList(),
                            getDataModel().getSelectedDealer(),
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    return item1.getKey().equals(item2.getKey());
                                }
                            },
                            new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                                @Override
                                public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                    // The dealer choice goes into the model at once. A null choice
                                    // clears both the model and the shown name.
                                    getDataModel().setSelectedDealer(selectedItem);
                                    getTextView(R.id.txvDealerName).setText(selectedItem == null ? null : selectedItem.getValue());
                                }
                            });
                }
            }));
        }
    }

    private void initDefaultView_Remark() {
    }

    private void initDefaultView_DuiTou() {
        // Picker for the model's DuiTou address list, using the same key display and key equality
        // as the customer pickers. The result is shown in txvInfo1.
        getView(R.id.txvInfo1).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(getContext(), "",
                        getDataModel().getDuiTouAddressList(), getDataModel().getSelectedDuiTouAddress(),
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getKey();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                getDataModel().setSelectedDuiTouAddress(selectedItem);
                                getTextView(R.id.txvInfo1).setText(selectedItem == null ? null : selectedItem.getKey());
                            }
                        });
            }
        }));
        // Picker for the model's DuiTou level list. The result is stored with
        // setSelectedDuiTouLevel and shown in txvInfo2.
        getView(R.id.txvInfo2).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(getContext(), "",
                        getDataModel().getDuiTouLevelList(), getDataModel().getSelectedDuiTouLevel(),
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getKey();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                getDataModel().setSelectedDuiTouLevel(selectedItem);
                                getTextView(R.id.txvInfo2).setText(selectedItem == null ? null : selectedItem.getKey());
                            }
                        });
            }
        }));
    }

    private void initDefaultView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        // The title comes from the launching menu arguments, with label_chuangyiduitoutibao passed
        // as the fallback resource.
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.label_chuangyiduitoutibao));
        // The right title-bar button is relabelled as Save, and its click starts the
        // validate-then-confirm flow in onSaveClick.
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class set-up runs before selection starts. onCreate also runs again when the
        // activity is recreated, so customer selection starts again then too.
        super.onCreate(savedInstanceState);
        startSelectCustomerModeActivity();//创意对头要求必须要先选择客户才能填写表单
    }

    @Override
    public void onModelReady() {
    }

    protected void onSave(){
        // The success runnable reports success, returns RESULT_OK to the caller and closes the
        // screen. The failure callback keeps the screen open and shows the exception message, so
        // the user can retry.
        getDataModel().save2db(new Runnable() {
            @Override
            public void run() {
                ToastEx.show(TextUtils.getString(R.string.info_save_success));
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, new Runnable1<Exception>() {
            @Override
            public void run(Exception p1) {
                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1017),
                        p1.getMessage(), false);
            }
        });
    }

    /**
     * Returns true when saving must stop. View values are copied into the model first, so check()
     * sees what is currently on screen. Any non-blank error text is shown as a long toast.
     */
    protected boolean onSaveAndCheckIsHadError(){
        onSaveAndsaveData2Model();
        String errorText = getDataModel().check();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(errorText)) {
            ToastEx.showLong(errorText);
            return true;
        }
        return false;
    }
    /**
     * Copies only typed or captured values. Customer, dealer, address and level choices were
     * already stored by their picker callbacks.
     */
    private void onSaveAndsaveData2Model(){
        getDataModel().setStartDate(TextUtils.valueOfNoNull(getTextView(R.id.txvStartDate).getText()));
        getDataModel().setEndDate(TextUtils.valueOfNoNull(getTextView(R.id.txvEndDate).getText()));
        // Converts the amount text with Utils.obj2BigDecimal, so the model always holds a
        // BigDecimal rather than raw text.
        getDataModel().setFeeAmount(Utils.obj2BigDecimal(getTextView(R.id.edtAmount).getText()));
        getDataModel().setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        // The four photo fragments map in order to customer environment, customer level, DuiTou
        // and fee photos. Reordering these ids would attach photos to the wrong list.
        getDataModel().setCustomerEnvironmentPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto1).getTakedPhotoList());
        getDataModel().setCustomerLevelPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto2).getTakedPhotoList());
        getDataModel().setDuiTouPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto3).getTakedPhotoList());
        getDataModel().setFeePhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto4).getTakedPhotoList());
    }

    private void onSaveClick(){
        // Short-circuit order matters. Validation, which copies view data into the model, runs
        // only when the activity is still alive and the model exists.
        if(isFinishing() || getDataModel() == null || onSaveAndCheckIsHadError()) {
            return;
        }

        // Confirmation is the last gate. Choosing no or cancelling leaves the copied data in the
        // model but writes nothing to the database.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The database write happens only here, after validation has passed and
                        // the user has confirmed.
                        onSave();
                    }
                })
                .create()
                .show();
    }

    private void startSelectCustomerModeActivity(){
        // Opens the nearby-customer selection screen and handles both outcomes through one
        // listener. A picked customer goes to the online check. A result other than RESULT_OK asks
        // whether to leave the form.
        ChuangYiDuiTouSelectNearbyCustomerActivity.startActivityForResult(mContext, new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                super.onActivityResult(resultCode, data);
                // Any result other than RESULT_OK, such as backing out of the list, leads to the
                // leave question. Picking No reopens selection, so the form is never left without
                // a customer.
                if(resultCode != Activity.RESULT_OK){
                    MessageUtils.showQuestionMessageBox(mContext, R.string.label_chuangyiduitoutibao_exit_tip,
                            net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    startSelectCustomerModeActivity();
                                }
                            }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // RESULT_CANCELED tells the caller that nothing was submitted.
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void onCustomerSelected(@NonNull CustomerEntity customerEntity) {
                // The customer is not stored yet. The model and views change only if the server
                // check succeeds.
                startSelectCustomerModeActivity_checkOnline(customerEntity);
            }
        });
    }

    /**
     * 在线校验所选客户，通过后再设置客户并初始化经销商，失败则重新选择客户
     */
    private void startSelectCustomerModeActivity_checkOnline(@NonNull final CustomerEntity customerEntity){
        // Sends the customer's TID as CustomerID to the named server action while showing a
        // progress dialog. Only success or failure matters, and the returned AsyncBaseEntity is
        // not read.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                .setActionName("JML.FeeAgreement.IdeaFeeCheck")
                .addRequestParams("CustomerID", customerEntity.getTID())
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        // The error message appears both as a toast and in a dialog. Selection
                        // restarts only after the dialog's OK is pressed, so the user cannot reach
                        // the form with an unchecked customer.
                        ToastEx.makeTextAndShowShort(ex.getMessage());
                        MessageUtils.showOkMessageBox(mContext, "", ex.getMessage(), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                startSelectCustomerModeActivity();
                            }
                        });
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>() {
                    @Override
                    public void onRequestSuccess(@NonNull AsyncBaseEntity result) {
                        // On success the customer is stored, its name is shown, and dealer state
                        // is rebuilt, dropping any dealer chosen for a previous customer.
                        getDataModel().setSelectedCustomer(customerEntity);
                        getTextView(R.id.txvCustomerName).setText(customerEntity.getCustomerName());
                        initDefaultView_Dealer();
                    }
                })
                .requestAsyncWithDialog(mContext, AsyncBaseEntity.class, TextUtils.getString(R.string.d1008));
    }
}
