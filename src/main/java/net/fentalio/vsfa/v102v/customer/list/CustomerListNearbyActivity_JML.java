/*
 * Nearby-customer list whose taps open the customer detail screen. It shows
 * CustomerListNearbyAdapter over the base class's mAdapterList.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.view.View;
import android.widget.AdapterView;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListNearbyActivity_JML extends CustomerListNearbyAbsActivity {
    @Override
    public BaseAdapterEx3<?> getAdapter() {
        // The adapter is created on the first call, and every later call returns the same
        // instance.
        if (mInnerAdapter == null) {
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected customer is logged as JSON, and then its TID is passed to the detail
        // screen.
        CustomerEntity entity = ((CustomerEntity) parent.getAdapter().getItem(position));
        String json = JsonUtils.toJson(entity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", json);
        CustomerDetailOpenHelper.startForResult(mContext, entity.getTID());
    }

    @Override
    public String getTitleName() {
        return "附近客户";
    }
}
