/*
 * Screen for adding one record. It opens a customer picker at once, then asks for a dealer, and
 * keeps the detail form and save button hidden until the online JML.SendReward.SendRewardCheck for
 * that customer and dealer succeeds. All form state lives in the YouJiangPaiFaAddModel reached
 * through requireDataModel. Item counts and the address are written there as they change, while
 * dates, amount and the two photo lists are copied in only when Save is pressed. Save runs the
 * model's check, asks for confirmation and calls saveOnline, finishing with RESULT_OK on success.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.BaseAdapterEx3;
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
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;

public class YouJiangPaiFaAddActivity extends VSfaBaseActivity3<YouJiangPaiFaAddModel> {
    /**
     * Created in initDefaultView_Items and filled in onModelReady, which dereferences it, so view
     * setup has to run before the model is reported ready.
     */
    private BaseAdapterEx3<KeyValueEntity> mJGItemAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.youjiangpaifa_add;
    }

    /**
     * Looks up a fragment placed in the layout under the given id; the cast throws if that id
     * holds another fragment type, and the result is null if no fragment is attached there.
     */
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment(@IdRes int resId) {
        return (PhotoTakerGridViewFragment) (getSupportFragmentManager().findFragmentById(resId));
    }

    /**
     * The dealer section is not built here; it is set up only once a customer comes back from the
     * picker.
     */
    @Override
    public void initDefaultView() {
        initDefaultView_TitleBar();
        initDefaultView_Customer();
        initDefaultView_Date();
        initDefaultView_AddressInfo();
        initDefaultView_Items();
    }

    private void initDefaultView_AddressInfo() {
        getView(R.id.txvCustomerAddress).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are matched by key, so the current selection is marked even when the model
                // holds a different instance with the same key. An empty title is passed.
                MessageUtils.showSingleChoiceListDialog(getContext(), "", requireDataModel().getCustomerAddressList(), requireDataModel().getSelectedCustomerAddress(),
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                // A null selection clears both the model's address and the shown
                                // text.
                                requireDataModel().setSelectedCustomerAddress(selectedItem);
                                getTextView(R.id.txvCustomerAddress).setText(selectedItem == null ? null : selectedItem.getValue());
                            }
                        });
            }
        }));
    }

    private void initDefaultView_Customer() {
        getView(R.id.txvCustomerName).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectCustomerModeActivity();
            }
        }));
    }

    private void initDefaultView_Date() {
        // The start date defaults to today from VSfaInnerClock, in the same yyyy-MM-dd pattern the
        // pickers use, so the text can be fed back into them.
        getTextView(R.id.txvStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDatePicker(v, TextUtils.valueOfNoNull(((TextView) v).getText()));
            }

            private void showDatePicker(final View v, String dateTime) {
                new DateTimePicker2(mActivity, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar dateTime, String dateTimeStr) {
                        ((TextView) v).setText(dateTimeStr);
                        // Picking a start date resets the end date to the default derived from the
                        // new start, discarding any end date chosen earlier.
                        getTextView(R.id.txvEndDate).setText(initDefaultView_Date_getDefaultEndDateText(dateTime));
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(dateTime).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });
        getTextView(R.id.txvEndDate).setText(initDefaultView_Date_getDefaultEndDateText(VSfaInnerClock.getCurrentCalendar()));
        getTextView(R.id.txvEndDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The end picker opens on the date currently shown and leaves the start date
                // untouched.
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar dateTime, String dateTimeStr) {
                        ((TextView) v).setText(dateTimeStr);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(((TextView) v).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });
    }

    /**
     * Adds one month, then subtracts one day, changing the passed Calendar in place. A start on
     * the 15th gives the 14th of the next month, and a start on the 1st gives the last day of the
     * same month. A start on the 31st before a 30-day month is clamped by MONTH to the 30th, so
     * the result is the 29th.
     */
    private CharSequence initDefaultView_Date_getDefaultEndDateText(Calendar calendar) {
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
    }

    /**
     * Called after each customer pick. With exactly one dealer in the model, that dealer is chosen
     * automatically, the arrow is removed and the online check runs at once. Otherwise the
     * selection is cleared and the row opens a single-choice dialog.
     */
    private void initDefaultView_Dealer() {
        getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);
        if (requireDataModel().getDealerList().size() == 1) {
            requireDataModel().setSelectedDealer(requireDataModel().getDealerList().get(0));
            getTextView(R.id.txvDealerName).setText(requireDataModel().getSelectedDealer().getValue());
            getTextView(R.id.txvDealerName).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            startSelectCustomerModeActivity_checkOnline();
        } else {
            requireDataModel().setSelectedDealer(null);
            getTextView(R.id.txvDealerName).setText(null);
            getTextView(R.id.txvDealerName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            getView(R.id.layoutSelectDealer).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose_dealer),
                            CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList(),
                            requireDataModel().getSelectedDealer(),
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    return item1.getKey().equals(item2.getKey());
                                }
                            },
                            new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                                @Override
                                public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                    requireDataModel().setSelectedDealer(selectedItem);
                                    getTextView(R.id.txvDealerName).setText(selectedItem == null ? null : selectedItem.getValue());
                                    // Every pick re-runs the online check, which hides the form
                                    // again until this customer and dealer pass.
                                    startSelectCustomerModeActivity_checkOnline();
                                }
                            });
                }
            }));
        }
    }

    private void initDefaultView_Items() {
        // The adapter is also kept in mJGItemAdapter so that onModelReady can load the model's
        // item list into it.
        final BaseAdapterEx3<KeyValueEntity> adapter = mJGItemAdapter = new BaseAdapterEx3<KeyValueEntity>(this, R.layout.youjiangpaifa_add_jg_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final KeyValueEntity item) {
                holder.getTextView(R.id.txvName).setText(item.getValue());
                ((EditTextEx) holder.getView(R.id.edtCount)).clearAllTextChangedListener();
                // Set from the model once the old watcher is gone, so a recycled row shows this
                // item's count, not the one typed into the row before, and writes nothing back.
                holder.getEditText(R.id.edtCount).setText(TextUtils.valueOfNoNull(requireDataModel().getJGCountWithKey(item.getKey())));
                // A new watcher is made on each bind and captures this row's item, so typing
                // writes the count under the item now shown.
                holder.getEditText(R.id.edtCount).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Counts are kept in the model by item key, so they survive row recycling
                        // and are read back in convertView.
                        requireDataModel().setJGCountWithKey(item.getKey(), Utils.obj2int(s));
                    }
                });
            }
        };
        getListView(android.R.id.list).setAdapter(adapter);
    }

    private void initDefaultView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.label_youjiangpaifa));
        // The right button is reused as Save; it stays hidden until the online check succeeds.
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));
    }

    /**
     * Replaces the default back action with a confirmation. Only Yes leaves, and it returns
     * RESULT_FIRST_USER, so the caller can tell it apart from RESULT_OK and RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The customer picker opens as soon as the screen is created; the form stays unusable
        // until it returns a customer.
        startSelectCustomerModeActivity();
    }

    @Override
    public void onModelReady() {
        // Loads the item list from the model and redraws; rows then read their counts from the
        // model.
        mJGItemAdapter.setOriginalItems(requireDataModel().getJGCountItemList());
        mJGItemAdapter.refresh();
    }

    /**
     * Runs after the user confirms. Success shows a toast, returns RESULT_OK and closes. Failure
     * shows the exception message and keeps the screen open, so the user can save again.
     */
    private void onSave() {
        requireDataModel().saveOnline(mContext, new Runnable() {
            @Override
            public void run() {
                ToastEx.show(TextUtils.getString(R.string.info_save_success));
                setResult(RESULT_OK);
                finish();
            }
        }, new Runnable1<Exception>() {
            @Override
            public void run(Exception e) {
                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1017), e.getMessage(), false);
            }
        });
    }

    /**
     * Returns true when saving must stop. Form values are copied into the model first, so check
     * sees what is on screen. Any message that is not blank counts as an error and is shown as a
     * long toast.
     */
    private boolean onSaveAndCheckIsHadError() {
        onSaveAndSaveData2Model();
        String errorMsg = requireDataModel().check();
        boolean result = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(errorMsg);
        if (result) {
            ToastEx.showLong(errorMsg);
        }
        return result;
    }

    /**
     * Only dates, amount and photos are copied here; customer, dealer, address and item counts
     * were already written to the model when they were chosen or typed.
     */
    private void onSaveAndSaveData2Model() {
        requireDataModel().setStartDate(TextUtils.valueOfNoNull(getTextView(R.id.txvStartDate).getText()));
        requireDataModel().setEndDate(TextUtils.valueOfNoNull(getTextView(R.id.txvEndDate).getText()));
        requireDataModel().AreaAmount = Utils.obj2int(getEditText(R.id.edtAmount));
        // The first photo grid feeds the TouFang list and the second feeds the XuanChuan list;
        // swapping the ids would swap the photo sets.
        requireDataModel().setTouFangPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto1).getTakedPhotoList());
        requireDataModel().setXuanChuanPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto2).getTakedPhotoList());

    }

    private void onSaveClick() {
        // Ignores taps once the activity is closing, so no save starts on a finishing screen.
        if (isFinishing()) {
            return;
        }
        if (onSaveAndCheckIsHadError()) {
            return;
        }
        // Saving happens only after this confirmation; No dismisses the dialog and changes
        // nothing.
        new AlertDialog.Builder(mActivity).setTitle(R.string.label_save)
                .setCancelable(true).setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                })
                .create().show();
    }

    /**
     * Hides the form and save button, then opens the nearby customer list in select mode. Any
     * result other than RESULT_OK asks whether to leave. No reopens the picker, so the loop
     * repeats until a customer is picked or the user exits with RESULT_CANCELED.
     */
    private void startSelectCustomerModeActivity() {
        getView(R.id.layoutDetail).setVisibility(View.GONE);
        getView(R.id.btnRight).setVisibility(View.GONE);
        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext, new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The base listener's handling runs first, before the exit prompt.
                super.onActivityResult(resultCode, data);
                if (resultCode != RESULT_OK) {
                    MessageUtils.showQuestionMessageBox(mContext, R.string.label_chuangyiduitoutibao_exit_tip, net.fentalio.framework.R.string.label_No,
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    startSelectCustomerModeActivity();
                                }
                            }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void onCustomerSelected(@NonNull CustomerEntity selectedCustomer) {
                // A chosen customer is stored and shown, then triggers dealer setup, which may in
                // turn run the online check.
                requireDataModel().setSelectedCustomer(selectedCustomer);
                getTextView(R.id.txvCustomerName).setText(selectedCustomer.getCustomerName());
                initDefaultView_Dealer();
            }
        });
    }

    /**
     * Gate for the form. It hides the form first and returns with it still hidden when the
     * customer or dealer is missing. Otherwise it calls JML.SendReward.SendRewardCheck with the
     * customer's TID and the dealer's key behind a progress dialog.
     */
    private void startSelectCustomerModeActivity_checkOnline() {
        getView(R.id.layoutDetail).setVisibility(View.GONE);
        getView(R.id.btnRight).setVisibility(View.GONE);
        if (requireDataModel().getSelectedCustomer() == null || requireDataModel().getSelectedDealer() == null) {return;}
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBaseEntity>()
                .setActionName("JML.SendReward.SendRewardCheck")
                .addRequestParams("CustomerID", requireDataModel().getSelectedCustomer().getTID())
                .addRequestParams("DealerID", requireDataModel().getSelectedDealer().getKey())
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        // On failure the message appears both as a toast and in a dialog, and the
                        // form stays hidden, so this customer and dealer cannot be saved.
                        ToastEx.makeTextAndShowShort(ex.getMessage());
                        MessageUtils.showOkMessageBox(mContext, "", ex.getMessage());
                    }
                }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>() {
                    @Override
                    public void onRequestSuccess(@NonNull AsyncBaseEntity result) {
                        // Only a successful check reveals the form and the save button.
                        getView(R.id.layoutDetail).setVisibility(View.VISIBLE);
                        getView(R.id.btnRight).setVisibility(View.VISIBLE);
                    }
                }).requestAsyncWithDialog(mContext, AsyncBaseEntity.class, TextUtils.getString(R.string.d1008));
    }
}
