/*
 * Lets the user attach a receipt QR-code image to each payment-account type and uploads it.
 * initData must run before initView, because the adapter binds mPayAccountList and reads
 * mC208KeyAndEntityMap. Tapping a row's image records its C208 key in mLastClickC208Key and opens
 * the photo picker. onActivityResult then uses that key to create or update the CM24 entity, queue
 * its image and data uploads, and refresh the list. The key is kept through onSaveInstanceState
 * because the activity can be recreated while the picker is open.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM24_PersonPayTypeEntity;
import net.fentalio.vsfa.v004v.camera.PickOrTakePhotoHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class Setting4ReceiptQrCodeActivity extends VSfaBaseActivity {
    /**
     * One key/value row per C208 code; the adapter shows rows in this list's order.
     */
    private List<KeyValueEntity> mPayAccountList;
    /**
     * Keyed by C208 key; a missing key means no pay-type entity exists yet for that row, so the
     * row shows the add-image placeholder.
     */
    private Map<String,CM24_PersonPayTypeEntity> mC208KeyAndEntityMap;
    private BaseAdapterEx3<KeyValueEntity> mAdapter;
    private File mFileCropedImage;
    /**
     * Key of the row whose image was last tapped; it is the only link between the tap and the
     * picker result that arrives later in onActivityResult.
     */
    private String mLastClickC208Key;

    private void initData() {
        // Keeps only non-deleted, enabled, editable C208 codes in the current language whose
        // ShowType is null or 1. Order is cast to INTEGER so that "10" sorts after "2" rather than
        // before it as text would.
        mPayAccountList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                "SELECT LK.[KEY],\n" +
                "       LK.Value\n" +
                "FROM SCM04_LesseeKey AS LK\n" +
                "where LK.IsDelete = 0\n" +
                "  AND LK.IsEnabled = 1\n" +
                "  AND LK.IsEdit = 1\n" +
                "  AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n" +
                "  AND LK.CodeCategory = 'C208'\n" +
                "  AND LK.LanguageKey = ?1\n" +
                "ORDER BY\n"+
                "\tCAST(LK.[Order] AS INTEGER) ASC",
                new String[]{VSfaConfig.getLanguageCode()}));
        // Loaded once here; afterwards it changes only on a successful pick or is reloaded in the
        // error path.
        mC208KeyAndEntityMap = new CM24_PersonPayTypeEntity.DAO(mContext).getC208KeyAndImageTypeEntityMap();
    }

    private void initView() {
        this.setContentView(R.layout.setting4receipt_qr_code);
        initView_TitleBar();
        initView_ListView();

    }

    private void initView_ListView() {
        // Each broadcast from the image-download service refreshes the adapter so that rows bind
        // again; the receiver is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) mAdapter.refresh();
            }
        });
        getListView(R.id.listView).setAdapter(mAdapter = new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.setting4receipt_qr_code_item, mPayAccountList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                holder.getTextView(R.id.name).setText(item.getValue());
                // A row gets the placeholder when there is no entity or its URLText is blank;
                // otherwise the stored relative path is handed to setImage.
                CM24_PersonPayTypeEntity entity = mC208KeyAndEntityMap.get(item.getKey());
                if(entity == null){
                    holder.getImageView(R.id.image).setImageResource(R.drawable.ic_add_image);
                }else{
                    String URLText = entity.getURLText();
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(URLText)){
                        holder.getImageView(R.id.image).setImageResource(R.drawable.ic_add_image);
                    }else {
                        SyncServiceDwonCustomerImage.setImage(VSfaApplication.getInstance(),holder.getImageView(R.id.image) ,URLText);
                    }
                }
                // The listener is set again on every bind because list views are reused; it
                // captures the entity as of this bind, so its current URLText is offered as the
                // existing image.
                holder.getImageView(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stored before the picker opens so the later result can be matched to
                        // this row.
                        mLastClickC208Key = item.getKey();
                        PickOrTakePhotoHelper.showPickOrTakePhotoOptions(mActivity, entity == null ? null : entity.getURLText());
                    }
                });
            }
        });
    }

    private void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_receipt_qr_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PickOrTakePhotoHelper.onActivityResult(mActivity, requestCode, resultCode, data, new Runnable1<File>() {
            @Override
            public void run(File file) {
                // With no remembered key there is no row to save against, so the picked file is
                // ignored and only a warning is logged.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mLastClickC208Key)){
                    LogEx.w(mContext.getClass().getSimpleName(),"onActivityResult","mLastClickC208Key居然为空!");
                    return;
                }
                try {
                    DBHelper.runInTransaction(db ->{
                        CM24_PersonPayTypeEntity entity = mC208KeyAndEntityMap.get(mLastClickC208Key);
                        // First image for this key: a new entity with a random TID, not deleted,
                        // owned by the logged-in person, and URLType "1". The path is stored
                        // relative to the image folder; for example, with folder "/sdcard/img",
                        // "/sdcard/img/qr/a.jpg" becomes "/qr/a.jpg".
                        if(entity == null){
                            entity = new CM24_PersonPayTypeEntity();
                            entity.setTID(RandomUtils.getRrandomUUID());
                            entity.setIsDelete("0");
                            entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                            entity.setC208Key(mLastClickC208Key);
                            entity.setURLType(String.valueOf(1));
                            entity.setURLText(file.getAbsolutePath().replace(VSfaConfig.getImageSDFolderPath(), ""));
                            // The entity is put in the map before it is saved; if the transaction
                            // throws, the catch block reloads the map from the database, which
                            // drops this entry.
                            mC208KeyAndEntityMap.put(mLastClickC208Key,entity);
                        }else{
                            entity.setURLText(file.getAbsolutePath().replace(VSfaConfig.getImageSDFolderPath(), ""));
                        }
                        // One uuid ties the image-upload task and the data-upload task together.
                        String uuid = RandomUtils.getRrandomUUID();
                        new CM24_PersonPayTypeEntity.DAO(VSfaApplication.getInstance()).save(entity);
                        SyncTaskManager.createUploadImage(uuid, entity.getURLText());
                        SyncService.startUploadImageService(mActivity,"ReceiptQrCodeImage",uuid);
                        SyncTaskManager.createUploadData(uuid, "CM24_PersonPayType",entity.getTID());
                        SyncService.startUploadDataService(mActivity, "ReceiptQrCode",uuid);
                        ToastEx.show(net.fentalio.framework.utils.TextUtils.getString(R.string.p1298));
                        return null;
                    });
                } catch (Exception e) {
                    // After a failure the map is rebuilt from the database so the list does not
                    // show an image that was never saved.
                    ToastEx.makeTextAndShowShort("出现未知异常:" + e.getMessage());
                    mC208KeyAndEntityMap = new CM24_PersonPayTypeEntity.DAO(mContext).getC208KeyAndImageTypeEntityMap();
                    LogEx.e(mActivity.getClass().getSimpleName(), "出现未知异常", e);
                }
                // Runs on both success and failure, so the row shows whatever the map now holds.
                if (mAdapter != null) mAdapter.refresh();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read with the same key string that onSaveInstanceState writes, so a pick that finishes
        // after recreation still finds its row.
        mLastClickC208Key = savedInstanceState.getString("mLastClickC208Key");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mLastClickC208Key",mLastClickC208Key);
    }
}
