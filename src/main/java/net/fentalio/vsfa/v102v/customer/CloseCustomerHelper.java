/*
 * Starts a close-store request for one customer, but refuses with a toast when a request is
 * already pending or the store is already closed. JML-flagged builds check the status in
 * MS206_DisableCustomerApplyEntity and then open CloseCustomerActivity with the customer's ID,
 * name and code as extras. All other builds check the BAIXIANG01 status and then open
 * CloseCustomerReasonDialog.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v031v.worktemplate.MS206_DisableCustomerApplyEntity;
import net.fentalio.vsfa.v102v.customer.jml.close.CloseCustomerActivity;

public class CloseCustomerHelper {
    /**
     * The dialog shows one checkbox per entry of this lessee key list.
     */
    private static List<KeyValueEntity> getReasonList() {
        return SCM04_LesseeKey.getKeyValueList("C224");
    }

    public static void start(final Activity activity, final String customerId, final String customerName, final String customerCode) {
        // Either flag takes the activity path, which ends with its own return, so the dialog code
        // below never runs for these builds.
        if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLM){
            //已经申请过闭店正在待审核或已经闭店时不能再次申请
            String closeStatu = MS206_DisableCustomerApplyEntity.DAO.getCloseStatu(customerId);
            // Only "01" and "03" block the request; any other value, null included, goes on to
            // open the activity.
            if (("01").equals(closeStatu)){
                ToastEx.makeTextAndShowShort("已经申请过闭店正在待审核，无法再申请!");
                return ;
            }else if (("03").equals(closeStatu)){
                ToastEx.makeTextAndShowShort("该店已经闭店，无法再申请!");
                return ;
            }
            Intent intent = new Intent(activity,CloseCustomerActivity.class);
            intent.putExtra("申请闭店的客户ID", customerId);
            intent.putExtra("申请闭店的客户名称", customerName);
            intent.putExtra("申请闭店的客户编码", customerCode);
            activity.startActivity(intent);
            return ;
        }
        String customerCloseStatu = BAIXIANG01_CustomerClose_Entity.CustomerDao.getBaiXiangCloseStatu(customerId);

        // Status "0" or "1" counts as an existing application; any other value opens the reason
        // dialog.
        if ("0".equals(customerCloseStatu)||"1".equals(customerCloseStatu)){
            ToastEx.makeTextAndShowShort(activity.getString(R.string.info_RepeatApplication));
            return;
        }
        // The constructor builds and shows the dialog by itself, and no reason is preselected.
        CloseCustomerReasonDialog closeCustomerReasonDialog = new CloseCustomerReasonDialog(activity,customerId,getReasonList(),null);
    }
}
