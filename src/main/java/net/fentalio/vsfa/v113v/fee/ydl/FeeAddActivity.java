/*
 * A dialog-driven flow that adds fee agreements for one customer. It loads the customer's fee
 * items and lets the user pick several in a multi-choice dialog. Each picked item is then checked:
 * its start day must not lie in the future, and both execution days must be set. A missing
 * execution day is asked for through a date picker, after which the check runs again. Once the
 * user confirms, one agreement and one detail row are built per item, saved locally and queued for
 * upload under one record id. A BaseFragment starter is notified at the end. The selection list is
 * the state all these steps share.
 */
package net.fentalio.vsfa.v113v.fee.ydl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

/**
 * Not an Android Activity but a plain object holding the context, the starter, the customer and
 * the selection for one run of the flow.
 */
public class FeeAddActivity
{
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    private static final String TAG = "FeeAddActivity";
    private final Context mContext;
    private final AvoidOnActivityResultStarter mStarter;
    private final String mCustomerID;
    private final String mCustomerName;

    /**
     * A fresh instance per call means each run starts with an empty selection and no cached fee
     * item list.
     */
    public static void startAddActivity(AvoidOnActivityResultStarter starter,
                                        @NonNull String customerID, @NonNull String customerName)
    {
        new FeeAddActivity(starter, customerID, customerName).start();
    }

    /**
     * Filled from the multi-choice dialog, then changed by the date picker, which swaps an entry
     * for an updated clone. Both the check and the list building walk it in its current order.
     */
    @NonNull
    protected final List<MS175_FeeItemEntity> mSelectedFeeItemList = new ArrayList<>();
    protected String getCustomerId()
    {
        return mCustomerID;
    }
    public FeeAddActivity(@NonNull AvoidOnActivityResultStarter starter,
                          @NonNull String customerId, @NonNull String customerName)
    {
        // The context comes from the starter, so dialogs and DAOs are tied to whatever screen
        // launched the flow.
        mContext = starter.getContext();
        mStarter = starter;
        mCustomerID = customerId;
        mCustomerName = customerName;
    }
    /**
     * Stays null until getFeeItemList first runs, then holds the cached query result.
     */
    @Nullable
    protected List<MS175_FeeItemEntity> mFeeItemEntityList ;
    @NonNull
    protected List<MS175_FeeItemEntity> getFeeItemList()
    {
        // The query runs at most once per instance. start() calls this twice, so the dialog shows
        // exactly the list that was tested for emptiness.
        if(mFeeItemEntityList == null)
        {
            mFeeItemEntityList = new MS175_FeeItemEntity.DAO(mContext).getListByCustomerId4YDL(getCustomerId());
        }
        return mFeeItemEntityList;
    }

    /**
     * Runs only after onSaveClick's check has passed and the user has confirmed. A single recordId
     * is passed to both upload-queue calls and to the upload service, which ties the header rows
     * and detail rows together.
     */
    private void onSave()
    {
        try
        {
            String recordId = RandomUtils.getRrandomUUID();

            List<MS174_FeeAgreementEntity> fee = new ArrayList<>();
            List<TS68_FeeAgreementDtlEntity> feeDtl = new ArrayList<TS68_FeeAgreementDtlEntity>();

            // The two lists are filled in step: n selected items give n agreements and n details,
            // and each detail points at its own agreement's TID.
            onSave_getList(fee, feeDtl);

            MS174_FeeAgreementEntity.DAO fee_dao = new MS174_FeeAgreementEntity.DAO(mContext);
            // Each table is saved locally before its rows are queued for upload. An exception at
            // any step skips the toast and the fragment callback and shows the error box instead.
            fee_dao.save(fee);
            SyncTaskManager.createUploadData(recordId, "MS174_FeeAgreement", "TID", fee);
            TS68_FeeAgreementDtlEntity.DAO feeDtl_dao = new TS68_FeeAgreementDtlEntity.DAO(mContext);
            feeDtl_dao.save(feeDtl);
            SyncTaskManager.createUploadData(recordId, "TS68_FeeAgreementDtl", "TID", feeDtl);
            SyncService.startUploadDataService(mContext, "FeeAgreement", recordId);

            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));

            // Only a BaseFragment starter is told about the save. Its onActivityResult is called
            // with request code 0 and RESULT_OK, as if a child screen had returned.
            if (mStarter instanceof BaseFragment)
            {
                ((BaseFragment) mStarter).onActivityResult(0, Activity.RESULT_OK, null);
            }
        } catch (Exception ex)
        {
            LogEx.e(TAG, "onSave", ex);
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }

    /**
     * If the check finds a missing execution date, it opens a picker, and the picker calls back
     * here once a date is chosen. The confirm dialog therefore appears only after every selected
     * item passes.
     */
    private void onSaveClick()
    {
        if (onSave_checkIsHadError())
        {
            return ;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                .setTitle(R.string.info_ensure_save)
                .setCancelable(true)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, (dialog, which)
                        -> onSave())
                .create());
    }
    /**
     * Returns true when the save must stop, and stops at the first item with a problem. For an
     * item with neither execution day set, the first pass asks for START. After that pick the
     * check runs again and asks for END, and a third pass lets the item through.
     */
    private boolean onSave_checkIsHadError()
    {
        for(MS175_FeeItemEntity item : mSelectedFeeItemList)
        {
            try
            {
                Calendar nowCalendar = VSfaInnerClock.getCurrentCalendar();
                // The stored start day must match this pattern exactly. A parse failure shows a
                // toast and blocks the save.
                Calendar feeStartCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getFeeItemStartDay());
                // A negative result means the current time is still before the item's start. The
                // message names the item and its start date in yyyy-MM-dd form.
                if(nowCalendar.compareTo(feeStartCalendar)<0)
                {
                    MessageUtils.showOkMessageBox(mContext, item.getFeeItemName() + TextUtils.getString(R.string.info_fee_inactive), TextUtils.getString(R.string.info_fee_active_date_tip, DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", feeStartCalendar)));
                    return true;
                }
            }
            catch (ParseException ex)
            {
                ToastEx.show(ex.getMessage());
                return true;
            }
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeEndDay()))
            {
                continue;
            }
            // The start day is always requested before the end day, so one picker opens per pass.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getFeeExeStartDay()))
            {
                showDatePicker(item, "START");
            }
            else if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getFeeExeEndDay()))
            {
                showDatePicker(item, "END");
            }
            else
            {
                throw new RuntimeException();
            }
            // The flow continues asynchronously from the picker, so the current check reports
            // failure to halt this attempt.
            return true;
        }
        return false;
    }
    /**
     * Both output lists must be empty on entry, because entries are only appended.
     */
    private void onSave_getList(List<MS174_FeeAgreementEntity> fee, List<TS68_FeeAgreementDtlEntity> feeDtl)
    {
        for(MS175_FeeItemEntity item : mSelectedFeeItemList)
        {
            MS174_FeeAgreementEntity e = onSave_getMS174_FeeAgreementEntity();
            fee.add(e);
            // The item's execution days become the agreement's start and end dates.
            e.setStartDate(item.getFeeExeStartDay());
            e.setEndDate(item.getFeeExeEndDay());

            TS68_FeeAgreementDtlEntity detail = new TS68_FeeAgreementDtlEntity();

            detail.setTID(RandomUtils.getRrandomUUID());
            detail.setIsDelete("0");
            detail.setFeeAgreementID(e.getTID());
            detail.setFeeItemID(item.getTID());
            // The detail count is taken from the item's minimum count, and the amount is fixed at
            // "0". The remaining detail fields are left null.
            detail.setCount(item.getMinCount());
            detail.setPlaceInfo(null);
            detail.setRemark(null);
            detail.setAmount(String.valueOf(0));
            detail.setUnitScore(null);
            detail.setTargetSocre(null);
            detail.setIsUnqualified(null);
            detail.setSingleAmount(null);

            feeDtl.add(detail);
        }
    }
    /**
     * Builds a new agreement header with a fresh TID. The last logged-in account and person are
     * stored as both owner and maker, the maker time and sign date are set to the inner clock's
     * current time, and the customer comes from this flow. Every other field is explicitly null.
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity()
    {
        final MS174_FeeAgreementEntity result
                = new MS174_FeeAgreementEntity();

        result.setTID(RandomUtils.getRrandomUUID());
        result.setIsDelete("0");
        result.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        result.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        result.setCustomerID(getCustomerId());
        // This is the same status code that the second-level audit list filters on and that its
        // detail screen requires before auditing.
        result.setFeeStatus("03");
        result.setFeeNumber(VSfaConfig.getSerialNumber());
        result.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        result.setFirstExChangeDate(null);
        result.setPayType(null);
        result.setPayPeriod(null);
        result.setFeeExChangeCount(null);
        result.setCusBossSignature(null);
        result.setAmount(null);
        result.setSingleAmount(null);
        result.setActivityName(null);
        result.setRemark(null);
        result.setTargetSocre(null);
        result.setFeeLevelID(null);
        result.setFeePaymentConfigID(null);
        result.setFactEndDate(null);
        result.setFactTargetSocre(null);

        return result;
    }

    /**
     * A two-step prompt: a non-cancelable message naming the item and which date is needed, then
     * the date picker. Choosing cancel in the message ends the flow without saving.
     */
    private void showDatePicker(MS175_FeeItemEntity item, String type)
    {
        new AlertDialog.Builder(mContext)
                .setTitle(TextUtils.getString(R.string.info_choose))
                .setMessage(TextUtils.getString(R.string.info_fee_excute_date, item.getFeeItemName(), TextUtils.getString("END".equals(type) ? R.string.label_end : R.string.label_start_colon)))
                .setCancelable(false)
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.c1008), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                        {
                            @Override
                            public void onDateTimePicked(Calendar calendar, String resultString)
                            {
                                // The item is copied rather than edited in place. Removing the old
                                // entry and adding the copy moves the item to the end of the
                                // selection, and the saved agreements follow that new order.
                                MS175_FeeItemEntity newItem  = item.clone();
                                if("END".equals(type))
                                {
                                    newItem.setFeeExeEndDay(resultString);
                                }
                                else
                                {
                                    newItem.setFeeExeStartDay(resultString);
                                }

                                mSelectedFeeItemList.remove(item);
                                mSelectedFeeItemList.add(newItem);

                                // Running the check again either asks for the next missing date or
                                // reaches the confirm dialog.
                                onSaveClick();
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                                .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                    }
                })
                .show()
        ;
    }

    /**
     * Builds HTML for Html.fromHtml. The bold item name comes first, followed by optional lines.
     * Each line starts with a break and a four-space indent, with a grey label and a dark value.
     */
    private String getFeeItemDisplayInfo(MS175_FeeItemEntity item)
    {
        StringBuilder info = new StringBuilder();
        info.append("<b>");
        info.append(String.format("<font color=\"#323232\">%s</font>", item.getFeeItemName()));
        info.append("</b>");

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getMinCount()))
        {
            info.append("<br/>");
            info.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_min_count_limit)));
            info.append(String.format("<font color=\"#323232\">%s</font>", NumberUtils.getInt(item.getMinCount())));
        }

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeItemStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeItemEndDay()))
        {
            info.append("<br/>");
            info.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_limit_time)));
            // The regex drops the time tail, turning a "yyyy-MM-dd HH:mm:ss SSS" value into plain
            // "yyyy-MM-dd". The range is shown only when both ends are present.
            info.append(TextUtils.getString(R.string.info_time_range,
                    item.getFeeItemStartDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d",""),
                    item.getFeeItemEndDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d","")));
        }

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeEndDay()))
        {
            info.append("<br/>");
            info.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_active_time)));
            info.append(TextUtils.getString(R.string.info_time_range,
                    item.getFeeExeStartDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d",""),
                    item.getFeeExeEndDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d","")));
        }

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getMaxIntervalMonth()))
        {
            info.append("<br/>");
            // The label comes from the I18N resources under this key, falling back to string
            // h1283, with a colon appended.
            info.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", VSfaI18N.getResText("FeeItemMaxIntervalMonthLabel", TextUtils.getString(R.string.h1283))+":"));
            info.append(String.format("<font color=\"#323232\">%s</font>", TextUtils.getString(R.string.info_n_month, item.getMaxIntervalMonth())));
        }

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getRemark()))
        {
            info.append("<br/>");
            // The remark line has an empty label, so only the indent precedes the remark text.
            info.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", ""));
            info.append(String.format("<font color=\"#323232\">%s</font>", item.getRemark()));
        }
        return info.toString();
    }

    private void start()
    {
        // With no fee items, only a toast is shown and no dialog opens.
        if(getFeeItemList().isEmpty())
        {
            ToastEx.show(TextUtils.getString(R.string.p1384));
            return;
        }

        // The current selection list is passed in with the choices. The equality listener below
        // matches items by TID rather than by object identity.
        MessageUtils.showMultiChoiceListDialog(mContext, "选择费用形式", getFeeItemList(), mSelectedFeeItemList,
                new MessageUtils.OnItemDisplayListener<MS175_FeeItemEntity>()
                {
                    @Override
                    public CharSequence onItemDisplay(@NonNull MS175_FeeItemEntity item)
                    {
                        return Html.fromHtml(getFeeItemDisplayInfo(item));
                    }
                },
                new MessageUtils.OnItemEqualsListener<MS175_FeeItemEntity>()
                {
                    @Override
                    public boolean equals(@NonNull MS175_FeeItemEntity item1, @NonNull MS175_FeeItemEntity item2)
                    {
                        // Android's TextUtils.equals treats two null TIDs as equal.
                        return android.text.TextUtils.equals(item1.getTID(), item2.getTID());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<MS175_FeeItemEntity>()
                {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<MS175_FeeItemEntity> selectedItems)
                    {
                        // The selection is replaced, not merged. A null or empty result leaves it
                        // empty, and the save flow is then not started.
                        mSelectedFeeItemList.clear();
                        if(null != selectedItems)
                        {
                            mSelectedFeeItemList.addAll(selectedItems);
                        }
                        if(mSelectedFeeItemList.size()>0)
                        {
                            onSaveClick();
                        }
                    }
                });
    }
}
