/*
 * Shows a saved fee-pay application read-only, reusing the same layout as the entry screen. Once
 * the model is ready it fills the fee flag, product info, photo grid and remark, and shows the
 * delete button only if the model allows it. A broadcast receiver registered during view setup
 * refreshes the grid when the customer-image download service broadcasts, and onDestroy
 * unregisters it. Deleting asks for confirmation, calls the model's delete and finishes with
 * RESULT_OK.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.app.Activity;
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
 布局： work_fee_pay_jxpj.xml
 */
public class FeePayDetailActivity extends VSfaBaseActivity3<FeePayDetailModel> {
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";

    private PhotoPanelAdapter mAdapterPicList;

    @Override
    public int getLayoutResId() {return R.layout.work_fee_pay_jxpj;}

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2046));
        // Hidden until onModelReady asks the model whether deletion is allowed.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getTextView(R.id.btnRight).setText(R.string.label_delete);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
            }
        });

        initView_PicList();

        // The remark box displays the saved remark and cannot be edited here.
        ViewUtils.makeEditTextReadOnly(getTextView(R.id.edtRemark));
    }

    @Override
    public void onModelReady() {
        if(getDataModel() == null){
            return;
        }
        getTextView(R.id.btnRight).setVisibility(getDataModel().isCanDelete() ? View.VISIBLE : View.GONE);
        getTextView(R.id.txvFeeFlag).setText(getDataModel().getFeeFlag());
        getTextView(R.id.txvProductName).setText(getDataModel().getPayProductInfo());
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, getDataModel().getTakedPhotoList(), false));
        getTextView(R.id.edtRemark).setText(getDataModel().getRemark());
    }

    private void initView_PicList(){
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // Taps that arrive before the model is loaded are ignored.
                if (getDataModel() == null) {return;}
                ShowBigPicActivity.showImage(mContext, getDataModel().getTakedPhotoList(), position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity entity) {
                        return entity.getOriginalPath();
                    }
                });
            }
        });

        // Refreshes the grid when the download service broadcasts, so images fetched after opening
        // appear without reopening the screen.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapterPicList != null){
                    mAdapterPicList.refresh();
                }
            }
        });
    }

    private void onDeleteClick() {
        if (!isFinishing() && getDataModel() != null) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.label_delete)
                    .setCancelable(true)
                    .setMessage(TextUtils.getString(R.string.f1041))
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialogInterface, int i) {
                            // After the model's delete, RESULT_OK tells the caller to reload
                            // before this screen closes.
                            getDataModel().delete();
                            ToastEx.show(TextUtils.getString(R.string.p1118));
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver no longer refreshes a destroyed
        // screen's adapter.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }
}
