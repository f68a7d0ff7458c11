/*
 * Collects an amount, a choice between two radio buttons and a remark, then stores them as a new
 * MS298_OtherIncomePutEntity. The Save button runs checkIsHadError first, then a Yes/No
 * confirmation, and only Yes reaches onSave. onSave writes the record locally, queues it for
 * upload, starts the upload service, returns RESULT_OK and closes. Back navigation leaves at once
 * when both text fields are blank, and otherwise asks before discarding.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class MoneyReportOtherIncomeActivity extends VSfaBaseActivity3<MoneyReportModel> {
    public MoneyReportOtherIncomeActivity() {
        super();
    }
    @Override
    public int getLayoutResId() {
        return R.layout.activity_money_report_other_income;
    }

    /**
     * Yields the tag of whichever of btn0 or btn1 is checked, with btn0 tested first; null when
     * neither is checked, which checkIsHadError treats as an error.
     */
    private String getSelectedAmountType(){
        if(getRadioButton(R.id.btn0).isChecked()){
            return String.valueOf(getRadioButton(R.id.btn0).getTag());
        }else if(getRadioButton(R.id.btn1).isChecked()){
            return String.valueOf(getRadioButton(R.id.btn1).getTag());
        }
        return null;
    }

    /**
     * Nothing is loaded from the model; the screen starts empty.
     */
    @Override
    public void onModelReady() {
    }

    @Override
    public void initDefaultView() {
        // Routed through onBackPressed so the left button gets the same discard confirmation as
        // the system back key.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_other_income);
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Only when the amount and the remark are both empty or whitespace is the screen closed
        // without a question.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtPrice).getText()) && TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark).getText())){
            super.onBackPressed();
            return;
        }
        // Cancel only dismisses the dialog; confirming calls finish() directly, so nothing entered
        // is saved.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void onSave() {
        MS298_OtherIncomePutEntity entity = new MS298_OtherIncomePutEntity();
        // A new random UUID per save, so every confirmed save adds a separate record; the same TID
        // is the key of its upload task.
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPutDate(VSfaInnerClock.getCurrentDateTime4DB());
        // "1" only when the checked button's tag equals "Cash"; any other tag stores "0".
        entity.setIsCash("Cash".equals(getSelectedAmountType()) ? "1" : "0");
        entity.setSalePutFeeTypeKey(null);
        // Read after checkIsHadError has rewritten the field with the formatted amount.
        entity.setCoin(NumberFormatUtils.getPrice(getTextView(R.id.edtPrice)));
        entity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));

        new MS298_OtherIncomePutEntity.DAO(mContext).save(entity);

        // The record is saved locally before its upload task is created and the upload service is
        // started for this TID.
        SyncTaskManager.createUploadData(entity.getTID(),"MS298_OtherIncomePut",entity.getTID());
        SyncService.startUploadDataService(this,"TiChengJi",entity.getTID());

        ToastEx.show(R.string.info_save_success);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private boolean checkIsHadError() {
        // Unparsable or empty text becomes 0.0; the formatted value is written back into the
        // field, so the user sees the normalized amount.
        double price = Utils.obj2double(getTextView(R.id.edtPrice),0.0);
        String formatPrice = NumberFormatUtils.getPrice(price);
        getEditText(R.id.edtPrice).setText(formatPrice);
        getEditText(R.id.edtPrice).clearFocus();
        //检查金额
        if (TextUtils.isEmptyOrOnlyWhiteSpace(formatPrice)) {
            ToastEx.show(TextUtils.getString(R.string.p1624));
            return true;
        }
        // A zero amount is rejected even if it formatted to non-empty text.
        if (price==0) {
            ToastEx.show(TextUtils.getString(R.string.p1623));
            return true;
        }
        // Checks run in order, and only the first failure is shown as a toast.
        if( getSelectedAmountType()==null){
            ToastEx.show(TextUtils.getString(R.string.p1592));
            return true;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark))){
            ToastEx.show(TextUtils.getString(R.string.info_mark_canot_null));
            return true;
        }
        return false;
    }

    private void onSaveClick() {
        if (checkIsHadError()) {
            return;
        }

        // Shown only after validation passes; No has no listener and just closes the dialog, Yes
        // runs onSave.
        new AlertDialog.Builder(this).setMessage(R.string.info_ensure_save).setCancelable(true)
                .setNegativeButton(net.fentalio.framework.R.string.label_No, null).setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                onSave();
            }
        }).show();
    }
}
