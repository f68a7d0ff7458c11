/*
 * Collects a free-text remark about one MS214 record and stores it as a new
 * MS299_SalePutAppealEntity row that is queued for upload. The static show sets the record id
 * before the dialog appears, and onSave later reads it back through getMS214Id. The close button
 * and button1 both go through the overridden cancel, which asks for confirmation only when the
 * remark box holds non-blank text. The confirm button checks the remark and asks a second
 * question; only on yes does onSave write the row, queue it, start the upload service and dismiss.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

class JMLXLSBSH_AppealDialog extends BaseDialog
{
    /**
     * Id of the MS214 record being appealed, written into SalePutID by onSave; only show assigns
     * it, so it stays null if the dialog is built and shown directly.
     */
    private String mMS214Id;

    public JMLXLSBSH_AppealDialog(@NonNull Context context)
    {
        super(context);
        // Taps outside the dialog do not close it, so a typed remark is not lost by a stray touch.
        setCanceledOnTouchOutside(false);
    }

    public static void show(Context context, String mSalePutId)
    {
        JMLXLSBSH_AppealDialog dialog = new JMLXLSBSH_AppealDialog(context);
        // Assigned before show, so it is in place by the time the user can press confirm.
        dialog.mMS214Id = mSalePutId;
        dialog.show();
    }

    @Override
    public void cancel()
    {
        // A blank or whitespace-only remark counts as nothing to lose and the dialog closes at
        // once; otherwise the user must confirm first.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark).getText()))
        {
            MessageUtils.showQuestionMessageBox(getContext(), R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener()
            {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    // Calls the base cancel directly, because calling this.cancel would run the
                    // check again and show the question a second time.
                    JMLXLSBSH_AppealDialog.super.cancel();
                }
            });
        }
        else
        {
            super.cancel();
        }
    }

    protected String getMS214Id() {
        return mMS214Id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_list_item_sh_detail_v191230_appeal);
        getView(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
        // button1 is a second close path and gets the same confirm-before-discard check as
        // btnClose.
        getView(android.R.id.button1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
        getView(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final CharSequence remark = getTextView(R.id.edtRemark).getText();
                // A whitespace-only remark is rejected with a toast and nothing is saved.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
                    ToastEx.show(TextUtils.getString(R.string.p1544));
                } else {
                    MessageUtils.showQuestionMessageBox(mContext,
                            R.string.info_ensure_to_confirm_no_pay,
                            net.fentalio.framework.R.string.label_No,
                            null,
                            net.fentalio.framework.R.string.label_Yes,
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    onSave(TextUtils.valueOfNoNull(remark));
                                }
                            });
                }
            }
        });
    }

    private void onSave(String remark) {
        MS299_SalePutAppealEntity appealEntity = new MS299_SalePutAppealEntity();
        // A fresh random UUID is the row key and is also the id used for the upload queue entry
        // and the service call below.
        appealEntity.setTID(RandomUtils.getRrandomUUID());
        appealEntity.setIsDelete("0");
        appealEntity.setSalePutID(getMS214Id());
        appealEntity.setAppealPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        appealEntity.setAppealDate(VSfaInnerClock.getCurrentDateTime4DB());
        appealEntity.setRemark(remark);
        // The row is saved locally first; the upload steps that follow refer to it by TID, so they
        // must come after the save.
        new MS299_SalePutAppealEntity.DAO(mContext).save(appealEntity);
        SyncTaskManager.createUploadData(appealEntity.getTID(), MS299_SalePutAppealEntity.TABLE_NAME, appealEntity.getTID());
        SyncService.startUploadDataService(mContext, "TiChengJi", appealEntity.getTID());
        ToastEx.show(TextUtils.getString(R.string.info_save_success));
        // Uses dismiss rather than cancel, so the unsaved-remark question in cancel is not shown
        // after a successful save.
        dismiss();
    }
}
