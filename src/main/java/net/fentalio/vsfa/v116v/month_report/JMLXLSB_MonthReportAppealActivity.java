/*
 * Lets the user file an appeal against one monthly bill and, once one exists, shows it read-only.
 * The bill TID comes from the MS285_TID extra, and the bill row is loaded lazily from the XLSB DAO
 * for the header date and amount. Submitting validates amount and remark, asks for confirmation,
 * calls invokeHadReceived and from its callback onSave, which calls invokeAppeal and from that
 * callback saves a new MS287 appeal row, queues it for upload and starts the upload service in one
 * transaction. Back navigation asks before leaving only when no appeal exists and a field holds
 * text.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class JMLXLSB_MonthReportAppealActivity extends VSfaBaseActivity {
    private static final String EXTRA_KEY_STR_MS285_TID = "MS285_TID";
    private static final String TAG = JMLXLSB_MonthReportAppealActivity.class.getSimpleName();

    /**
     * Filled on first use by getMs285Entity and reused afterwards.
     */
    private MS285_PaymentMonthlyEntity mMS285_PaymentMonthlyEntity;

    public static void startActivity(BaseActivity activity, String ms285Tid) {
        Intent intent = new Intent(activity, JMLXLSB_MonthReportAppealActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MS285_TID, ms285Tid);
        activity.startActivity(intent);
    }

    /**
     * Queries once and reuses the row; if no row matches, nothing is cached and the next call
     * queries again.
     */
    private MS285_PaymentMonthlyEntity getMs285Entity() {
        if (mMS285_PaymentMonthlyEntity == null) {
            mMS285_PaymentMonthlyEntity = new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext).getItemByTid(getMs285Tid());
        }
        return mMS285_PaymentMonthlyEntity;
    }

    private String getMs285Tid() {
        // Reads the arguments bundle on every call instead of keeping the TID in a field.
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_MS285_TID);
    }

    private CharSequence getTotalAmount() {
        return NumberFormatUtils.getPrice(getMs285Entity().getTotalCoin());
    }

    private CharSequence getYearAndMonth() {
        return getMs285Entity().getMonthName();
    }

    @Override
    public void onBackPressed() {
        // With an appeal already stored the fields are read-only, so back closes at once.
        if(MS285_PaymentMonthlyEntity.DAO.isHadAppeal(getMs285Tid())){
            super.onBackPressed();
            return;
        }
        // Leaves without asking only when both fields are blank; text in either one brings up the
        // question.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtAmount)) && TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark))) {
            super.onBackPressed();
            return;
        }

        // Only the Yes button has a listener that finishes; No has none, so the screen stays.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_month_report_appeal);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("申诉");
        getTextView(R.id.btnRight).setText("提交申诉");
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Amount is checked before remark, so only the first empty field is reported.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtAmount))) {
                    ToastEx.show(TextUtils.getString(R.string.p1547));
                    return;
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark))) {
                    ToastEx.show(TextUtils.getString(R.string.p1545));
                    return;
                }
                MessageUtils.showQuestionMessageBox(mContext,
                        R.string.info_ensure_to_confirm_appeal,
                        net.fentalio.framework.R.string.label_No, null,
                        net.fentalio.framework.R.string.label_Yes,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The appeal is saved only from invokeHadReceived's callback, and
                                // onSave then calls invokeAppeal, so both web calls come before
                                // any local write.
                                MS285_PaymentMonthlyWebApi.invokeHadReceived(mActivity, getMs285Tid(), new Runnable() {
                                    @Override
                                    public void run() {
                                        onSave();
                                    }
                                });
                            }
                        });
            }
        });
        getTextView(R.id.txvDate).setText(String.format(TextUtils.getString(R.string.z1010), getYearAndMonth()));
        getTextView(R.id.txvAmount).setText(String.format("￥%s", getTotalAmount()));

        // When an appeal already exists for this bill, the submit button is hidden and the stored
        // coin and remark fill the inputs, which are then disabled.
        if(MS285_PaymentMonthlyEntity.DAO.isHadAppeal(getMs285Tid())) {
            getTextView(R.id.btnRight).setVisibility(View.GONE);
            MS287_PaymentMonthlyAppealEntity ms287Entity = new MS287_PaymentMonthlyAppealEntity.DAO(mContext).getItemByMS285Id(getMs285Tid());

            getTextView(R.id.edtAmount).setText(NumberFormatUtils.getPrice(ms287Entity.getCoin()));
            getTextView(R.id.edtAmount).setEnabled(false);
            getTextView(R.id.edtRemark).setText(ms287Entity.getAppealRemark());
            getTextView(R.id.edtRemark).setEnabled(false);
        }
    }

    private void onSave() {
        final String ms285Tid = getMs285Tid();
        // Local writes happen only inside invokeAppeal's callback.
        MS285_PaymentMonthlyWebApi.invokeAppeal(mContext, ms285Tid, new Runnable() {
            @Override
            public void run() {
                try {
                    // The row save, the upload queue entry and the service start are grouped in
                    // one DBHelper transaction; any exception skips the success toast, setResult
                    // and finish and is shown and logged instead.
                    DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Object, Object>() {
                        @Nullable
                        @Override
                        public Object runInTransaction(Object... objects) {
                            MS287_PaymentMonthlyAppealEntity ms287Entity = new MS287_PaymentMonthlyAppealEntity();
                            // A new random UUID on every save, so each submission adds a separate
                            // appeal row instead of updating an earlier one.
                            ms287Entity.setTID(RandomUtils.getRrandomUUID());
                            ms287Entity.setIsDelete("0");
                            ms287Entity.setMS285ID(ms285Tid);
                            ms287Entity.setAppealPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                            ms287Entity.setAppealDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                            // The amount is read from the edit text at save time and passed
                            // through getPrice before storing.
                            ms287Entity.setCoin(NumberFormatUtils.getPrice(getTextView(R.id.edtAmount).getText()));
                            ms287Entity.setAppealRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
                            // New appeals start with AppealStatus 1 and all five audit fields
                            // null.
                            ms287Entity.setAppealStatus("1");
                            ms287Entity.setAuditAccountID(null);
                            ms287Entity.setAuditPersonID(null);
                            ms287Entity.setAuditPersonName(null);
                            ms287Entity.setAuditDate(null);
                            ms287Entity.setAuditRemark(null);
                            new MS287_PaymentMonthlyAppealEntity.DAO(mContext).save(ms287Entity);
                            // Queues the new row for upload under its own TID with the table name
                            // MS287_PaymentMonthlyAppeal, then starts the upload service for the
                            // same TID.
                            SyncTaskManager.createUploadData(ms287Entity.getTID(),
                                    "MS287_PaymentMonthlyAppeal",
                                    ms287Entity.getTID());
                            SyncService.startUploadDataService(mContext,
                                    "Appeal",
                                    ms287Entity.getTID());
                            return null;
                        }
                    });
                    ToastEx.show(TextUtils.getString(R.string.info_commit_success));
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception ex) {
                    ToastEx.show(String.format("保存申诉信息时出现未知异常:%s", ex.getMessage()));
                    LogEx.e(TAG, "ms285Tid=", ms285Tid, ex);
                }
            }
        });
    }
}
