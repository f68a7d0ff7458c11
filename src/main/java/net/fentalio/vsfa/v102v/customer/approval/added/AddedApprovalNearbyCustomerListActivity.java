/*
 * Shows the customers near a fixed point that the caller supplies, not a location the user picks,
 * and opens any tapped customer in read-only detail. start rejects bad coordinates and packs the
 * customer name, longitude and latitude into the intent. The overridden showLocationPicker reads
 * those extras back and hands them straight to onLocateSuccess. The title, adapter and category
 * key are set to suit this approval flow.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAbsActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;

public class AddedApprovalNearbyCustomerListActivity extends CustomerListNearbyAbsActivity {
    private static final String EXTRA_KEY_STR_LNG = "LNG";
    private static final String EXTRA_KEY_STR_LAT = "LAT";
    private static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";

    public static void start(AvoidOnActivityResultStarter activityResultStarter, String paramStrCustomerName, String paramStrLNG, String paramStrLAT) {
        // Both coordinates must convert to a number above zero. For example, a longitude of "0" or
        // "-73.9" shows a toast and returns without starting the activity.
        if(Utils.obj2double(paramStrLNG)<=0d || Utils.obj2double(paramStrLAT)<=0d) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1449));
            return;
        }
        Intent intent = new Intent(activityResultStarter.getContext(), AddedApprovalNearbyCustomerListActivity.class);
        intent.putExtra(EXTRA_KEY_STR_CUSTOMER_NAME, paramStrCustomerName);
        intent.putExtra(EXTRA_KEY_STR_LNG, paramStrLNG);
        intent.putExtra(EXTRA_KEY_STR_LAT, paramStrLAT);
        // The request code is 0, so the result comes back through the given starter.
        activityResultStarter.startActivityForResult(intent, 0);
    }

    @Override
    protected void initData() {
        super.initData();
        // This runs after super.initData so that this category key replaces whatever the base
        // class set.
        mCustormerCategoryKey = "02";
    }

    @Override
    protected void initView_TitleBar() {
        super.initView_TitleBar();
        // The add button is hidden. The search button's right margin is then set to zero, keeping
        // its left, top and bottom margins.
        getView(R.id.imgBtnAdd).setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getImageButton(R.id.imgBtnSearch).getLayoutParams();
        marginLayoutParams.setMargins(marginLayoutParams.leftMargin,marginLayoutParams.topMargin, 0, marginLayoutParams.bottomMargin);
        getImageButton(R.id.imgBtnSearch).setLayoutParams(marginLayoutParams);
    }

    @Override
    protected void showLocationPicker() {
        // No picker is shown. The coordinate strings stored by start are parsed again and used as
        // if a location had just been found, and start has already refused values of zero or
        // below.
        onLocateSuccess(new LocationEx(Utils.obj2double(getIntent().getStringExtra(EXTRA_KEY_STR_LNG)),
                Utils.obj2double(getIntent().getStringExtra(EXTRA_KEY_STR_LAT))));
    }

    @Override
    public String getTitleName() {
        // Plain string concatenation is used, so a missing name extra produces the title
        // "null附近的客户".
        return getIntent().getStringExtra(EXTRA_KEY_STR_CUSTOMER_NAME) + "附近的客户";
    }

    @Override
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        // The adapter is created on first use over mAdapterList and the same instance is returned
        // afterwards.
        if (mInnerAdapter == null) {
            mInnerAdapter = new CustomerListNearbyAdapter(AddedApprovalNearbyCustomerListActivity.this, mAdapterList);
        }
        return mInnerAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row item is cast to CustomerEntity and its TID opens the detail screen in read-only
        // mode.
        CustomerEntity item = (CustomerEntity)parent.getAdapter().getItem(position);
        CustomerDetailOpenHelper.startAsReadOnlyMode(mContext,item.getTID());
    }
}
