/*
 * Edits an existing fee payment application by reusing the add screen with an edit model swapped
 * in. Once the model is ready, the photo list and remark are filled from the stored record, or an
 * error box is shown if the record is missing. A receiver is registered while the photo list is
 * set up; it refreshes the list on image download broadcasts and is unregistered in onDestroy.
 * Saving is passed to the model, but is skipped once the activity is finishing or destroyed.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel4GrandchildrenOverride;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class FeePayEditActivity extends FeePayAddActivity implements IBaseModel4GrandchildrenOverride<FeePayEditModel> {

    @Override
    public Class<FeePayEditModel> getOverrideDataModelClass() {
        return FeePayEditModel.class;
    }

    @Override
    public void initDefaultView() {
        super.initDefaultView();
    }

    @Override
    protected void initView_PicList()
    {

        // The receiver is registered before super sets up the list, so the null check covers a
        // broadcast that arrives while no adapter exists yet.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapterPicList != null) {
                    mAdapterPicList.refresh();
                }
            }
        });
        super.initView_PicList();
    }
    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }
    @Override
    public void onModelReady() {
        super.onModelReady();
        // A null entity means initModelAsync found no record for the MS311Id, so no photos or
        // remark were loaded and the error box is shown instead of an empty form.
        if(requireOverrideDataModel().getMS311_FeePlayApplyEntity() == null){
            LogEx.w(getClass().getSimpleName(), "无法修改兑现因为无法获取其兑现记录", "Ms174Id=", requireOverrideDataModel().getMs174Id(), "MS311Id=", requireOverrideDataModel().getMS311Id());
            MessageUtils.showErrorMessageBox(FeePayEditActivity.this, TextUtils.getString(R.string.h1067), TextUtils.getString(R.string.h1186), true);
        }else {
            // addAll appends to whatever the list already holds.
            mTakedPhotoList.addAll(requireOverrideDataModel().getTakedPhotoList());
            mAdapterPicList.refresh();
            getTextView(R.id.edtRemark).setText(requireOverrideDataModel().getApplyRemark());
        }
    }
    @Override
    protected void onSave()
    {
        boolean isFinishing = isFinishing();
        boolean isDestroyed = false;
        // isDestroyed exists only from JELLY_BEAN_MR1, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = isDestroyed();
        }
        // As the log text says, a save that reaches this point is most likely a repeated save
        // after closing began, so it is dropped.
        if(isFinishing || isDestroyed)
        {
            LogEx.w(getClass().getSimpleName(), "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", isFinishing, "destroyed=", isDestroyed);
            return;
        }
        requireOverrideDataModel().save(FeePayEditActivity.this);
    }

    @Override
    @NonNull
    public FeePayEditModel requireOverrideDataModel() {
        // The cast relies on the data model being the FeePayEditModel declared by
        // getOverrideDataModelClass.
        return (FeePayEditModel)requireDataModel();
    }
}
