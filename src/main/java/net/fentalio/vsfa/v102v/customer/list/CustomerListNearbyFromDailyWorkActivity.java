/*
 * Nearby-customer list used to start a visit from daily work. A tap is refused while another
 * customer's visit is still open. A customer that is not the user's own must allow takeover, and
 * the user confirms the visit on that customer's detail screen first. startVisit records the
 * customer as a visited downloaded customer and hands off to the work steps.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 附近客户列表界面，选择客户后开始拜访
 */
public class CustomerListNearbyFromDailyWorkActivity extends CustomerListNearbyAbsActivity {
    /**
     * Set on each tap and read by startVisit, including from the detail screen's result callback,
     * so it must still hold the tapped customer when that result arrives.
     */
    private CustomerEntity mSelectcustomerEntity;
    @Override
    public BaseAdapterEx3<?> getAdapter() {
        if (mInnerAdapter == null) {
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }

    @Override
    /**
     *点击列表
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mSelectcustomerEntity = ((CustomerEntity) parent.getAdapter().getItem(position));
        String json = JsonUtils.toJson(mSelectcustomerEntity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", json);
        WorkStepState iLastVisitCustomer = getLastWorkStepState();
        //点击列表item时，如果当前已经有进行中的客户拜访记录，则只允许点击进行拜访。
        if(iLastVisitCustomer != null && !TextUtils.isEmpty(iLastVisitCustomer.getLastVisitCustomerID())) {
            if(!mSelectcustomerEntity.getTID().equals(iLastVisitCustomer.getLastVisitCustomerID())) {//点击的不是进行中的客户
                AlertDialogActivity.showOkMessageBox(this,
                        R.string.info_ExistUnFinishedVisitTitle,
                        getString(R.string.info_ExistUnFinishedWorkMsg
                                ,iLastVisitCustomer.getLastVisitCustomerName()));
                return;
            }
        }

        // Any value other than "1" counts as no for both flags. A customer that is not the user's
        // own and lacks the takeover flag is refused with a toast.
        if(!"1".equals(mSelectcustomerEntity.getIsMyCustomer())){//不是我的客户
            if(!"1".equals(mSelectcustomerEntity.getIsAbleToTakeOver())){//不可直接下单
                ToastEx.makeTextAndShowLong("当前客户不可下单");
                return;
            }
            // For a takeover customer, the visit starts only when the detail screen returns
            // RESULT_OK with the action ACTION_VISIT_NOW. Any other result leaves this list open.
            CustomerDetailOpenHelper.startForVisit(mContext, mSelectcustomerEntity.getTID(), new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == RESULT_OK && data != null) {
                        if ("ACTION_VISIT_NOW".equals(data.getAction())) {
                            //记录已拜访的下载客户
                            startVisit();
                        }
                    }
                }
            });
            return;
        }
        startVisit();
    }

    /**
     * Stores the customer's TID and JSON, launches the work steps with this screen's extras and
     * the template TID, and then finishes, so back does not return to this list.
     */
    private void startVisit(){
        //记录已拜访的下载客户
        new WorkStepVisitedDownLoadCustomerState().setHadVisitedDownCustomer(mSelectcustomerEntity.getTID(), JsonUtils.toJson(mSelectcustomerEntity));
        WorkStepManagerActivity.start(this,getIntent().getExtras(), mMS137_WorkTemplateEntity_TID,mSelectcustomerEntity);
        finish();
    }

    @Override
    public String getTitleName() {
        return "门店信息";
    }
}
