/*
 * Edit screen that reuses the FeePayAddActivity form, with FeePayEditModel supplied through
 * getOverrideDataModelClass. After the parent's onModelReady, it copies the existing application's
 * photos and remark into the form, or shows an error box when that record can't be found. An
 * image-sync receiver refreshes the grid and is unregistered in onDestroy. onSave hands off to the
 * model's background save unless the activity is already finishing or destroyed.
 */
package net.fentalio.vsfa.v113v.fee.lh;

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
    protected void initView_PicList() {
        // Registered before the parent builds the grid; the receiver refreshes only after the
        // adapter exists.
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
        // The model loaded, but the lookup by MS311 id returned no application.
        if (requireOverrideDataModel().getMS311_FeePlayApplyEntity() == null) {
            LogEx.w(getClass().getSimpleName(), "无法修改兑现因为无法获取其兑现记录", "Ms174Id=", requireOverrideDataModel().getMs174Id(), "MS311Id=", requireOverrideDataModel().getMS311Id());
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1067), TextUtils.getString(R.string.h1186), true);
        } else {
            // Appends to the form's inherited photo list and assumes the parent has already
            // created mAdapterPicList, which is refreshed next.
            this.mTakedPhotoList.addAll(requireOverrideDataModel().getTakedPhotoList());
            mAdapterPicList.refresh();
            getTextView(R.id.edtRemark).setText(requireOverrideDataModel().getApplyRemark());
        }
    }

    @Override
    protected void onSave() {
        final boolean isFinishing = isFinishing();
        // isDestroyed is only available from API 17; on older devices the activity is treated as
        // not destroyed.
        final boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : false;
        // A skipped save is only logged, with no message shown to the user.
        if(isFinishing || isDestroyed){
            LogEx.w(getClass().getSimpleName(), "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", isFinishing, "destroyed=",isDestroyed);
        }else {
            requireOverrideDataModel().save(FeePayEditActivity.this);
        }
    }

    @NonNull
    @Override
    public FeePayEditModel requireOverrideDataModel() {
        // The cast relies on the model being the class returned by getOverrideDataModelClass.
        return (FeePayEditModel)requireDataModel();
    }
}
