/*
 * Shows a saved fee payout read-only, in the same layout as the entry screen: the remark cannot be
 * edited and the photo grid is bound to the model's photo list. The delete button is hidden until
 * onModelReady shows it if the model allows deletion. The grid adapter is created only in
 * onModelReady, so click and broadcast handlers check for null first. A receiver registered in
 * initView_PicList refreshes the grid on SyncServiceDwonCustomerImage broadcasts and is
 * unregistered in onDestroy. Deleting asks for confirmation, calls the model's delete, returns
 * RESULT_OK and finishes.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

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

@SuppressWarnings("ConstantConditions")
public class FeePayDetailActivity extends VSfaBaseActivity3<FeePayDetailModel> {
    /**
     * <p>合同ID(必须)</p>
     */
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    /**
     * Null until onModelReady binds the grid; the broadcast receiver checks this before
     * refreshing.
     */
    private PhotoPanelAdapter mAdapterPicList;
    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_pay_jmlmp;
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
        // Hidden by default so nothing can be deleted before the model says it may be.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getTextView(R.id.btnRight).setText(R.string.label_delete);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClick();
            }
        });
        this.initView_PicList();
        ViewUtils.makeEditTextReadOnly(getTextView(R.id.edtRemark));
    }

    private void initView_PicList() {
        ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity item) {
                // Clicks that arrive before the model is loaded are ignored.
                if(FeePayDetailActivity.this.getDataModel() == null){return;}
                ShowBigPicActivity.showImage(FeePayDetailActivity.this.mContext,
                        FeePayDetailActivity.this.getDataModel().getTakedPhotoList(), position,
                        new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity entity) {
                        return entity.getOriginalPath();
                    }
                });
            }
        });
        // Refreshes the grid when the image sync broadcasts, presumably so downloaded photos are
        // redrawn. Before onModelReady the adapter is null and the broadcast is ignored.
        SyncServiceDwonCustomerImage.registerReceiver(FeePayDetailActivity.this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(FeePayDetailActivity.this.mAdapterPicList!=null){
                    FeePayDetailActivity.this.mAdapterPicList.refresh();
                }
            }
        });
    }

    private void onDeleteClick(){
        // Skips when closing or before the model has loaded, since delete needs the model.
        if(this.isFinishing() || this.getDataModel() == null){
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_delete)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel,null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which_negative) {
                        // The model's delete runs on the UI thread here, followed by a toast,
                        // RESULT_OK for the caller, and closing the screen.
                        FeePayDetailActivity.this.getDataModel().delete();
                        ToastEx.show(TextUtils.getString(R.string.p1118));
                        FeePayDetailActivity.this.setResult(Activity.RESULT_OK);
                        FeePayDetailActivity.this.finish();
                    }
                })
                .create().show();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in initView_PicList before the activity is torn
        // down.
        SyncServiceDwonCustomerImage.unregisterReceiver(FeePayDetailActivity.this);
        super.onDestroy();
    }

    @Override
    public void onModelReady() {
        if (this.getDataModel() == null) {
            return;
        }
        // Delete visibility follows isCanDelete, and the grid adapter is created here over the
        // model's photo list with the add button disabled.
        getTextView(R.id.btnRight).setVisibility(this.getDataModel().isCanDelete() ? View.VISIBLE : View.GONE);
        getTextView(R.id.txvFeeFlag).setText(this.getDataModel().getFeeFlag());
        getTextView(R.id.txvProductName).setText(this.getDataModel().getPayProductInfo());
        ((GridView)getView(R.id.gridView1)).setAdapter(this.mAdapterPicList = new PhotoPanelAdapter(mContext,
                this.getDataModel().getTakedPhotoList(),false));
        getTextView(R.id.edtRemark).setText(this.getDataModel().getRemark());
    }
}
