/*
 * Lets a user pick a nearby customer during a route visit and hands it to the work-step screen. As
 * in the daily-work picker, a tap is blocked while another customer's visit is open. A customer
 * the user does not own must pass an asynchronous take-over before startVisit runs in its
 * callback. That take-over is tied to the route id returned for the current work template's TID.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.view.View;
import android.widget.AdapterView;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerTakeOverOrShareModel;

public class CustomerNearbyListFromRouteVisitActivity extends CustomerNearbyListAbsActivity {
    private CustomerEntity mSelectcustomerEntity;

    @Override
    public BaseAdapterEx3 getAdapter() {
        if (mInnerAdapter == null)
            mInnerAdapter = new CustomerNearbyListAdapter(this, mAdapterList);
        return mInnerAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        mSelectcustomerEntity = (CustomerEntity)parent.getAdapter().getItem(position);
        WorkStepState workStepState = getLastWorkStepState();
        if (workStepState!=null&&!TextUtils.isEmpty(workStepState.getLastVisitCustomerID()) && !mSelectcustomerEntity.getTID().equals(workStepState.getLastVisitCustomerID())) {
            AlertDialogActivity.showOkMessageBox(this, R.string.info_ExistUnFinishedVisitTitle, getString(R.string.info_ExistUnFinishedWorkMsg,workStepState.getLastVisitCustomerName()));
            return;
        }
        if (!"1".equals(mSelectcustomerEntity.getIsMyCustomer())) {
            // Customers that are not the user's own and lack the take-over flag are refused with a
            // toast.
            if (!"1".equals(mSelectcustomerEntity.getIsAbleToTakeOver())) {
                ToastEx.makeTextAndShowLong("不满足抢店条件不能拜访");
            } else {
                CustomerTakeOverOrShareModel.invokeAsync(mContext, mSelectcustomerEntity.getTID(), null, RouteSelectedManager.getTodaySelectedRouteId(mMS137_WorkTemplateEntity.getTID()), false,
                        new Runnable() {
                            @Override
                            public void run() {
                                startVisit();
                            }
                        });
            }
        } else {
            startVisit();
        }
    }

    private void startVisit() {
        // Records the customer as visited before moving on, storing its full entity as JSON under
        // its TID.
        new WorkStepVisitedDownLoadCustomerState().setHadVisitedDownCustomer(mSelectcustomerEntity.getTID(), JsonUtils.toJson(mSelectcustomerEntity));
        // Forwards the original extras, the template TID and the entity to the work-step screen,
        // then closes this list.
        WorkStepManagerActivity.start(CustomerNearbyListFromRouteVisitActivity.this, getIntent().getExtras(), mMS137_WorkTemplateEntity_TID, mSelectcustomerEntity);
        finish();
    }

    @Override
    public String getTitleName() {
        return "附近门店";
    }
}
