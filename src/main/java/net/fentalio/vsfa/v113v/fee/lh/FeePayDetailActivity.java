/*
 * Shows a read-only detail screen for one fee payment application. The base activity loads a
 * FeePayDetailModel, and onModelReady then fills the photo grid and remark and decides whether to
 * show the delete button. Tapping a photo opens the full-size viewer on the model's photo list. A
 * receiver for image-sync broadcasts refreshes the grid so that downloaded pictures appear; it is
 * registered in initView_PicList and unregistered in onDestroy. Delete asks for confirmation, has
 * the model flag the record and queue an upload, then finishes with RESULT_OK.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class FeePayDetailActivity extends VSfaBaseActivity3<FeePayDetailModel> {
    /**
     * Has the same value as the key FeePayDetailModel reads from its Bundle in initModelAsync.
     */
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    /**
     * Set only in onModelReady and null before then, which is why the broadcast receiver checks it
     * first.
     */
    private PhotoPanelAdapter mAdapterPicList;

    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_pay_lh;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2046));
        // Hidden by default; onModelReady shows it only when the model allows deletion, so it
        // stays hidden if the model never loads.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getTextView(R.id.btnRight).setText(R.string.label_delete);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
            }
        });
        initView_PicList();
        // The remark is shown but cannot be edited on this screen.
        ViewUtils.makeEditTextReadOnly(getTextView(R.id.edtRemark));
    }

    private void initView_PicList() {
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity clickData) {
                // A tap can arrive before the model has loaded, when there is no photo list to
                // show yet.
                if (getDataModel() == null) return;
                // The grid adapter is built from this same list, so the tapped position points at
                // the same photo in the viewer.
                ShowBigPicActivity.showImage(mContext, getDataModel().getTakedPhotoList(), position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity item) {
                        return item.getOriginalPath();
                    }
                });
            }
        });
        // A sync broadcast can arrive before onModelReady has created the adapter, so the receiver
        // refreshes only when the adapter exists.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapterPicList != null) {
                    mAdapterPicList.refresh();
                }
            }
        });
    }

    private void onDeleteClick() {
        // Required because the confirm handler calls getDataModel().delete() without its own null
        // check.
        if (isFinishing() || getDataModel() == null) return;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_delete)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        getDataModel().delete();
                        ToastEx.show(TextUtils.getString(R.string.p1118));
                        // Tells the calling screen that the record was removed.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create().show();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in initView_PicList.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onModelReady() {
        if (getDataModel() == null) return;
        // Deletion is offered only when the model's isCanDelete rules all hold.
        getTextView(R.id.btnRight).setVisibility(getDataModel().isCanDelete() ? View.VISIBLE : View.GONE);
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, getDataModel().getTakedPhotoList(), false));
        getTextView(R.id.edtRemark).setText(getDataModel().getRemark());
    }

}
