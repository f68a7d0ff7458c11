/*
 * Edits an existing fee agreement by reusing the add screen and overriding its data sources, so
 * the agreement, its detail, payment and exchange rows and its photos are all loaded by the id
 * passed in the launch intent. A static launcher will not open the screen while a download task
 * runs, and the same check guards saving. On create, the inherited view is restored, the title
 * shows the customer name, and a receiver redraws the signature when a customer image download
 * broadcast arrives. Saving deletes the stored agreement before the inherited save writes the
 * current one. Photos missing on local storage are queued for download as they are listed.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

/**
 * 费用管理-编辑
 *
 */
public class FeeEditActivity extends FeeAddActivity {
    /**
     * While any sync download is running, a message box is shown and nothing is launched.
     * Otherwise the agreement id travels as the MS_FEE_ID extra, which getMS174_FeeAgreementTid
     * reads back, and the result comes back with request code 0.
     */
    public static void startActivityForResult(BaseActivity activity, String customerId, String customerName, String customerNum, String customerPhone, String customerAddress, String distance, String feeTid) {
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(activity,R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        Intent intent = new Intent(activity, FeeEditActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerNum);
        intent.putExtra("CustomerPhone", customerPhone);
        intent.putExtra("Address", customerAddress);
        intent.putExtra("Distance", distance);
        intent.putExtra("MS_FEE_ID", feeTid);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected boolean checkIsOk() {
        // Checked again at save time, because a download may have started after the screen opened.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this,R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    @Override
    protected String getEditMs174Tid() {
        // The edited id is the launch id, so it is null if the MS_FEE_ID extra was not supplied.
        return getMS174_FeeAgreementTid();
    }

    @Override
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        // Cached after the first successful lookup. A null result from the DAO is not cached, so
        // the lookup repeats on each call.
        if (mMS174_FeeAgreementEntity != null) {
            return mMS174_FeeAgreementEntity;
        }
        MS174_FeeAgreementEntity.DAO dao_174 = new MS174_FeeAgreementEntity.DAO(this);
        mMS174_FeeAgreementEntity = dao_174.getItem(getMS174_FeeAgreementTid());
        return mMS174_FeeAgreementEntity;
    }

    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    @Override
    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        TS68_FeeAgreementDtlEntity.DAO dao_68 = new TS68_FeeAgreementDtlEntity.DAO(this);
        return dao_68.getItems(getMS174_FeeAgreementTid());
    }

    @Override
    protected TS69_FeePaymentDtlEntity getTS69_FeePaymentDtlEntity() {
        TS69_FeePaymentDtlEntity.DAO dao_69 = new TS69_FeePaymentDtlEntity.DAO(this);
        return dao_69.getByMs174Id(getMS174_FeeAgreementTid());
    }

    @Override
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        TS70_FeeExChangeDtlEntity.DAO dao_70 = new TS70_FeeExChangeDtlEntity.DAO(this);
        return dao_70.getItems(getMS174_FeeAgreementTid());
    }

    @Nullable
    @Override
    protected KeyValueEntity isHadTheSameItemInValidDate(String fromDate, String toDate, String itemName, String spec) {
        // The current agreement id is passed along with the date range, item name and spec to the
        // JXPJ duplicate check.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJXPJ(fromDate,toDate, itemName, spec, getMS174_FeeAgreementTid());
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attaching photo grid gets a freshly built list, and building it also starts
        // downloads for missing files.
        if(fragment instanceof PhotoTakerGridViewFragment){
            ((PhotoTakerGridViewFragment)fragment).setTakedPhotoList(restoreData_getTakedPhotoList());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that restoreView registered, before the inherited teardown
        // runs.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        //先删除原来的，再添加现在的
        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
        super.onSave();
    }

    protected List<PhotoPanelEntity> restoreData_getTakedPhotoList() {
        File file;
        List<PhotoPanelEntity> list = new ArrayList<>();
        // Photos are looked up by the agreement id, so an agreement with no stored photos yields
        // an empty list.
        for (TS71_FeeAgreementPicEntity o : new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid())) {
            // Each photo is listed by its local path even when the file does not exist yet; the
            // download started below fills that path later.
            file = VSfaConfig.getImageSDFile(o.getPhotoURL());
            list.add(new PhotoPanelEntity(file.getAbsolutePath()));
            if(!file.exists()){
                SyncServiceDwonCustomerImage.startDownloadImage(mActivity, o.getPhotoURL());
            }
        }
        return list;
    }

    @Override
    protected void restoreView() {
        super.restoreView();
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142),getCustomerName()));

        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSignatureImage();
            }
        });
    }

    @Override
    protected void showSignatureImage() {
        // The assignment records the boss-signature path in mHandwritingImagePath before the path
        // is passed to setImage.
        SyncServiceDwonCustomerImage.setImage(this,getImageView(R.id.imgSignature),mHandwritingImagePath=getMS174_FeeAgreementEntity().getCusBossSignature());
    }

    /**
     * Holds the loaded agreement, filled lazily by getMS174_FeeAgreementEntity.
     */
    private MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
}
