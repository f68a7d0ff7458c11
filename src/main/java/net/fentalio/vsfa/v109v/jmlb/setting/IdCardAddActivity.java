/*
 * Lets the logged-in person edit their own name and ID card number, starting from the values in
 * their stored person record. Saving runs in a fixed order. Local input checks come first, then a
 * network check and a server validation request. Only after the server succeeds is the record
 * updated locally, queued for upload, and the screen finished with RESULT_OK carrying the saved
 * name and number. A caller that starts this screen for a result can use the nested listener,
 * which turns that result into a success or failure callback.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v030v.main.MS02_PersonEntity;

public class IdCardAddActivity extends VSfaBaseActivity {

    /**
     * Success needs three things: RESULT_OK, a non-null intent, and an ID card number extra that
     * is not blank. A result that carries a name but an empty number still goes to onFailed.
     */
    public abstract static class OnActivityResultListener implements AvoidOnActivityResultListener{
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            if(data == null || resultCode!=Activity.RESULT_OK){
                onFailed();
            }else {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(data.getStringExtra(EXTRA_KEY_STR_ID_CARD_NUMBER))){
                    onFailed();
                }else{
                    onIdCardAddedSuccess();
                }
            }
        }

        public abstract void onFailed();

        public abstract void onIdCardAddedSuccess();
    }

    /**
     * Both keys are written by onSave into the result intent; the listener reads only the number
     * key.
     */
    public static final String EXTRA_KEY_STR_ID_CARD_NAME = "IdCardName";
    public static final String EXTRA_KEY_STR_ID_CARD_NUMBER = "IdCardNumber";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2222));
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onSaveClick();
            }
        });

        // The record is looked up by the last login's person ID, and onSave repeats the same
        // lookup, so the screen always edits the logged-in person's own record.
        MS02_PersonEntity personEntity = new MS02_PersonEntity.Dao(this).getPersonEntity(VSfaConfig.getLastLoginEntity().getPersonID());
        getTextView(R.id.edtPersonName).setText(personEntity.getPersonName().trim());
        getTextView(R.id.edtIdCardNumber).setText(personEntity.getIDCard().trim());
    }
    private String getIdCardNumber() {
        // Upper-casing before trimming means a typed lower-case letter, e.g. "12345x", is checked,
        // sent and saved as "12345X".
        return TextUtils.valueOfNoNull(getTextView(R.id.edtIdCardNumber).getText()).toUpperCase().trim();
    }

    private String getPersonName() {
        return TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()).trim();
    }

    private void onSave() {
        final String personName = getPersonName();
        final String idCardNumber = getIdCardNumber();

        // The record is read again instead of reusing the one from onCreate; only the name and ID
        // number are overwritten before saving.
        MS02_PersonEntity.Dao dao = new MS02_PersonEntity.Dao(this);
        MS02_PersonEntity personEntity = dao.getPersonEntity(VSfaConfig.getLastLoginEntity().getPersonID());
        personEntity.setPersonName(personName);
        personEntity.setIDCard(idCardNumber);
        dao.save(personEntity);

        // A fresh random task ID tags the upload of this one person row, and the same ID is passed
        // to the upload service started next.
        String taskID = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(taskID, "MS02_Person", personEntity.getTID());
        SyncService.startUploadDataService(mContext, "PersonAccount", taskID);

        // The result starts as a copy of the launching intent, so any extras the caller passed in
        // come back along with the name and number.
        Intent data=new Intent(getIntent());
        data.putExtra(EXTRA_KEY_STR_ID_CARD_NAME,personName);
        data.putExtra(EXTRA_KEY_STR_ID_CARD_NUMBER,idCardNumber);
        setResult(Activity.RESULT_OK,data);
        finish();
    }

    private void onSaveClick() {
        // Returning here on bad input means no network request is made until the name and number
        // pass the local checks.
        if(onSaveClick_checkIsInvalidInput())
        {
            return;
        }

        // onSave runs only from the server's success callback, so nothing is stored locally unless
        // the server accepts the name and number.
        onSaveClick_checkIsOkOnline(new Runnable() {
            @Override
            public void run() {
                onSave();
            }
        });
    }

    /**
     * 检查姓名跟身份证号有效性
     *
     * @return true 表示不通过
     */
    private boolean onSaveClick_checkIsInvalidInput() {
        final String personName = getPersonName();
        final String idCardNumber = getIdCardNumber();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(personName)) {
            ToastEx.show(TextUtils.getString(R.string.p1546));
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(idCardNumber)) {
            ToastEx.show(TextUtils.getString(R.string.s1629));
            return true;
        }
        //验证身份证号是否正确
        if(!CheckUtils.isIDCardNumber(idCardNumber)){
            ToastEx.show(TextUtils.getString(R.string.s1629));
            return true;
        }
        return false;
    }

    private void onSaveClick_checkIsOkOnline(final Runnable onSuccess ) {
        // Without a network the save is dropped with a toast, and onSuccess never runs.
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(this.getClass().getSimpleName(), "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }
        final String personName = getPersonName();
        final String idCardNumber = getIdCardNumber();
        // The server is asked to validate the name and number pair. The response body is not read:
        // any success lets the save go ahead, while an error shows its message and saves nothing.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse4ContractSign>().setActionName("Contract.IdentityManage.PersonValid")
                .addRequestParams("IDCardName",personName)
                .addRequestParams("IDCardNumber",idCardNumber)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        MessageUtils.showOkMessageBox(mContext,"",ex.getMessage());
                    }
                }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse4ContractSign>() {
            @Override
            public void onRequestSuccess(@NonNull ApiResponse4ContractSign data) {
                onSuccess.run();
            }
        })
                .requestAsyncWithDialog(mContext, ApiResponse4ContractSign.class);
    }
}
