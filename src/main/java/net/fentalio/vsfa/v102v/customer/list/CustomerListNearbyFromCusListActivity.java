/*
 * Shows the nearby-customer list and opens a customer's detail screen when a row is tapped. The
 * adapter is built once over the base class's mAdapterList. The tapped CustomerEntity is logged as
 * JSON, and CustomerDetailOpenHelper is then started with its TID.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListNearbyFromCusListActivity extends CustomerListNearbyAbsActivity {
    @Override
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        // The adapter is created on the first call and reused after that, so every caller gets the
        // same instance bound to mAdapterList.
        if (mInnerAdapter == null){
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entity is taken from the clicked view's own adapter at the given position rather
        // than from the backing list directly.
        CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
        openDetail(customerEntity);
    }

    private void openDetail(final CustomerEntity customerEntity){
        String customerSelectedJson = JsonUtils.toJson(customerEntity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", customerSelectedJson);
        // Only the TID goes to the detail screen; the JSON built above is used for the debug log
        // alone.
        CustomerDetailOpenHelper.startForResult(mContext,  customerEntity.getTID());
    }

    @Override
    public String getTitleName() {
        return "附近客户";
    }
}
