/*
 * Lets a user pick a nearby customer during daily work, then opens whichever activity the
 * launching intent names and passes the chosen customer along. A tap is refused while a visit to a
 * different customer is still open. A customer that is not the user's own must first be taken over
 * through an asynchronous call whose callback continues to startVisit. The selected customer is
 * kept in a field so that callback can still read it.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Intent;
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
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public class CustomerNearbyListFromDailyWorkActivity extends CustomerNearbyListAbsActivity {

    private CustomerEntity mSelectcustomerEntity;

    @Override
    public BaseAdapterEx3 getAdapter() {
        // Created on first request and then reused, so repeated calls return the same adapter.
        if (mInnerAdapter == null)
            mInnerAdapter = new CustomerNearbyListAdapter(this, mAdapterList);
        return mInnerAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        mSelectcustomerEntity = (CustomerEntity)parent.getAdapter().getItem(position);
        WorkStepState workStepState = getLastWorkStepState();
        // Only a different customer is blocked; picking the same customer as the open visit
        // carries on.
        if (workStepState!=null&&!TextUtils.isEmpty(workStepState.getLastVisitCustomerID()) && !mSelectcustomerEntity.getTID().equals(workStepState.getLastVisitCustomerID())) {
            AlertDialogActivity.showOkMessageBox(this, R.string.info_ExistUnFinishedVisitTitle, getString(R.string.info_ExistUnFinishedWorkMsg,workStepState.getLastVisitCustomerName()));
            return;
        }
        if (!"1".equals(mSelectcustomerEntity.getIsMyCustomer())) {
            // Customers that are not the user's own go through take-over only when flagged "1";
            // others get a toast and nothing starts.
            if ("1".equals(mSelectcustomerEntity.getIsAbleToTakeOver())) {
                CustomerTakeOverOrShareModel.invokeAsync(mContext, mSelectcustomerEntity.getTID(), null, null, false, new Runnable() {
                    @Override
                    public void run() {
                        startVisit();
                    }
                });
            } else {
                ToastEx.makeTextAndShowLong("当前客户不可下单");
            }
        } else {
            startVisit();
        }
    }

    private void startVisit() {
        // The incoming intent is reused, so its extras travel on to the next screen together with
        // the new JSON extra.
        Intent intent = getIntent();
        String selectcustomer_CustomerStartActivity = intent.getStringExtra("选择一个客户之后需要跳转到下一个Activity的Class.getName()");
        try {
            intent.setClass(this, Class.forName(selectcustomer_CustomerStartActivity));
        } catch (ClassNotFoundException e) {
            // A missing or unknown class name in the extra ends in an unchecked exception rather
            // than a handled error.
            throw new RuntimeException(e);
        }
        WorkCustomerEntity workCustomerEntity = new WorkCustomerEntity();
        workCustomerEntity.setCustomerID(mSelectcustomerEntity.getTID());
        workCustomerEntity.setCustomerName(mSelectcustomerEntity.getCustomerName());
        intent.putExtra("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)", JsonUtils.toJson(workCustomerEntity));
        startActivity(intent);
        // Finished so going back skips this picker.
        finish();
    }

    @Override
    public String getTitleName() {
        return "门店信息";
    }
}
