/*
 * Reuses the add-agreement screen to edit one stored fee agreement. The agreement id arrives as an
 * intent extra. Each overridden data getter loads the agreement's detail rows, exchange rows,
 * assets and extension record by that id, instead of starting from an empty form. The agreement
 * entity itself is loaded once and kept in a field. Saving deletes that stored agreement and then
 * runs the parent's save. The duplicate-item checks pass the same id to the DAO as an extra
 * argument. A receiver for customer-image sync is registered in restoreView and removed in
 * onDestroy.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS266_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class FeeEditActivity extends FeeAddActivity {
    public static final String INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID = "MS_FEE_ID";

    @Override
    protected boolean checkIsOk(){
        // Editing is refused while a sync download task is running. The user gets a message box,
        // and the parent's checks are not run at all.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    @Override
    protected JML164_FeeAgreementDtlExtEntity getJML164_FeeAgreementDtlExtEntity() {
        return new JML164_FeeAgreementDtlExtEntity.DAO(this).getItemByMs174Id(getMS174_FeeAgreementTid());
    }

    @Override
    protected void showSignatureImage() {
        //nothing to show when editing
    }

    /**
     * Holds the agreement loaded by id. It stays null until the first getter call. If a lookup
     * returns null, the next call queries again.
     */
    private MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
    @Override
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if(mMS174_FeeAgreementEntity != null) {return mMS174_FeeAgreementEntity;}
        return mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
    }

    /**
     * The id of the agreement being edited. It is null if the screen was started without this
     * extra, and then every DAO lookup below receives null.
     */
    protected  String getMS174_FeeAgreementTid(){
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID);
    }

    @Override
    protected List<MS184_AssetEntity> getMS184_AssetEntityList() {
        return new MS184_AssetEntity.DAO(this).getItems(getMS174_FeeAgreementTid(),false);
    }

    @Nullable
    @Override
    protected List<TS266_FeeAgreementDtlEntity> getTS266_FeeAgreementDtlEntityList() {
        return new TS266_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    @Override
    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        return new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    @Override
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        return new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    @Override
    @NonNull
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(
                getCustomerId(),
                getDBDate(R.id.txvFeeStartDate),
                getDBDate(R.id.txvFeeEndDate),
                getSelectedFeeFlagKey(),
                getMS174_FeeAgreementTid());
    }

    @Override
    protected boolean isHadTheSameItemInValidDate(String customerId, String feeStartDate , String feeEndDate, String selectedFeeFlag , String currentItemId) {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJMLYP(customerId, feeStartDate, feeEndDate, selectedFeeFlag, currentItemId, getMS174_FeeAgreementTid());
    }

    @Override
    protected void onSave() {
        // The delete must come before the parent's save. It removes the entity held in the cached
        // field, which is the record as loaded when the screen opened.
        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
        super.onSave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after the parent's onCreate has finished, so the title and the receiver are
        // set up on a fully created screen.
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration made in restoreView, and it happens
        // before the parent tears down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void restoreView() {
        super.restoreView();

        // The title comes from a format string resource with the customer name inserted.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142),getCustomerName()));
        // Each call to restoreView registers a new receiver. On a sync broadcast it calls
        // showSignatureImage, which this class overrides with an empty body.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSignatureImage();
            }
        });
    }
}
