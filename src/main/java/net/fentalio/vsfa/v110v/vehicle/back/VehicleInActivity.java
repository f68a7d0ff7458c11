/*
 * Handles returning the vehicle to the depot by reusing the departure screen from
 * VehicleOutActivity and overriding its hooks. checkIsOk gates submission, excute posts the
 * request to the in-confirm action, and onAsyncGetInterfaceCompleted applies the server's answer
 * locally. On success it updates the vehicle table, clears the delivery task ID and queues any
 * captured photos for background upload before closing. The title, widgets and photo type are
 * overridden so the same layout serves the return flow.
 */
package net.fentalio.vsfa.v110v.vehicle.back;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.depart.VehicleOutActivity;

public class VehicleInActivity extends VehicleOutActivity {

    @Override
    protected boolean checkIsOk() {
        if (VSfaConfig.isHadVisitingCustomer()) {
            MessageUtils.showErrorMessageBox(VehicleInActivity.this.mContext, null, getString(R.string.label_info_Deliviry_not_finish),true);
            return false;
        }

        if (!MS09_VehicleEntity.DAO.isOutVehicle()) {
            MessageUtils.showErrorMessageBox(VehicleInActivity.this.mContext, null, getString(R.string.label_info_Not_out),true);
            return false;
        }

        if (VSfaConfig.hasUnUploadedDataTask()){
            AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.label_Info_local_data_exit_message).setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    startActivity(new Intent(mContext, SyncTaskManagerActivity.class));
                    finish();
                }
            }).create();
            dialog.show();
            return false;
        }

        return true;
    }

    @Override
    protected void excute(ReqgetVehcilePlan req) {
        new AsyncGetInterface<>(VehicleInActivity.this, "VehicleCall.VehicleInOrOut.InConfirm", req, this, VehicleOutOrInInfoPanel.class).execute();
    }

    @Override
    protected void initTitle() {
        TextView txvTitle =  findViewById(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.title_BackNow, TextUtils.valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleNumber())));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // 回库时隐藏出车伙伴列表
        ((View) getView(R.id.txvVehicleOutPartnerList).getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onAsyncGetInterfaceCompleted(VehicleOutOrInInfoPanel response) throws Exception {
        // A null response is handled as a network failure: a toast, then a dialog whose cancel
        // button finishes the activity and whose retry button calls Confirm() to submit again.
        if (response == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            MessageUtils.showMessageBox(
                    VehicleInActivity.this.mContext,
                    -1
                    ,-1,
                    R.string.label_Net_error_info_message,
                    R.string.label_cancel,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    R.string.label_again,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            Confirm();
                        }
                    });
        }else if (!response.isResultHadError()) {
            ToastEx.show(getString(R.string.info_commit_success));
            // The update has no WHERE clause, so StatusKey becomes '01' on every MS09_Vehicle row,
            // and the delivery task ID is then reset to an empty string.
            DBHelper.execSQL("UPDATE MS09_Vehicle SET StatusKey = '01'");
            VSfaConfig.setDeliveryTaskID("");
            // Photos are queued only when picPath holds at least one path; a fresh random UUID
            // links the created upload task to the background service call tagged
            // VehicleBackOutPhoto.
            if (picPath != null && picPath.size() > 0) {
                String taskID = RandomUtils.getRrandomUUID();
                SyncTaskManager.createUploadImage(taskID, picPath);
                SyncService.startUploadImageService(mContext, "VehicleBackOutPhoto", taskID);
            }
            finish();
        }else {
            // Server-reported errors show response.Message and keep the screen open, so the user
            // can submit again.
            MessageUtils.showErrorMessageBox(VehicleInActivity.this.mContext, "", response.Message, true);
        }
    }

    @Override
    protected String getPhotoType() {
        return "06";
    }
}
