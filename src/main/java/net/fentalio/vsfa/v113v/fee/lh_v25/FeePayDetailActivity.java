/*
 * Read-only detail screen for a fee-pay application. initDefaultView wires the back button, a
 * delete button that starts hidden, the photo grid and a read-only remark field. onModelReady runs
 * after the model loads: it shows delete only when isCanDelete is true, binds the photos and fills
 * the remark. Tapping a photo opens a full-size viewer over the model's photo list. A broadcast
 * from the customer-image download service refreshes the grid, and the receiver is unregistered in
 * onDestroy.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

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

/**
 * 描 述：费用发放详情
 */
public class FeePayDetailActivity extends VSfaBaseActivity3<FeePayDetailModel> {
    /**
     * Same key string that FeePayDetailModel reads from its args Bundle.
     */
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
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
        // The button stays hidden until onModelReady checks whether the current user may delete.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getTextView(R.id.btnRight).setText(R.string.label_delete);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClick();
            }
        });
        initView_PicList();
        ViewUtils.makeEditTextReadOnly(getTextView(R.id.edtRemark));
    }

    private void initView_PicList() {
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity itemData) {
                // Clicks can arrive before the model has loaded, so they are ignored until then.
                if (getDataModel() == null) return;
                ShowBigPicActivity.showImage(mContext, getDataModel().getTakedPhotoList(), position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity valueFrom) {
                        return valueFrom.getOriginalPath();
                    }
                });
            }
        });
        // Refreshes the grid when the download service broadcasts. mAdapterPicList is null until
        // onModelReady runs, hence the check.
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
        // Skips the dialog when the screen is closing or the model is not loaded.
        if (isFinishing()) return;
        if (getDataModel() == null) return;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_delete)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int whichButton) {
                                // The model was confirmed non-null before the dialog opened.
                                // delete runs on the click thread and only queues the upload; it
                                // does not wait for it.
                                getDataModel().delete();
                                ToastEx.show(TextUtils.getString(R.string.p1118));

                                // RESULT_OK lets the caller know the list it showed has changed.
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                .create().show();
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in initView_PicList, so no broadcast
        // reaches a destroyed screen.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onModelReady() {
        if (getDataModel() == null) return;
        getTextView(R.id.btnRight).setVisibility(getDataModel().isCanDelete() ? View.VISIBLE : View.GONE);
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, getDataModel().getTakedPhotoList(), false));
        getTextView(R.id.edtRemark).setText(getDataModel().getRemark());
    }
}
