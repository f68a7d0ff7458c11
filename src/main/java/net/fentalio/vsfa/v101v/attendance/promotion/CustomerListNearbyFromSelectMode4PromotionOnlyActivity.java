/*
 * Shows a nearby-customer picker limited to promotion customers. The static launcher starts it for
 * a result. The adapter hides each row's action/info bar. startDownloadAsync sends the current
 * location, distance, name, category, work template and PromotionOnly = 1 to
 * InterfaceDownCustomer.startDownloadAsync. Its callback switches between the list and the empty
 * view, replaces the adapter rows and re-sorts them by location.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;

/**定位后的终端选择列表/只针对推广类型*/
public class CustomerListNearbyFromSelectMode4PromotionOnlyActivity extends CustomerListNearbyFromSelectModeActivity {
    /**
     * Starts the screen through AvoidOnActivityResultStarter, so the result goes to the given
     * listener and not to the caller's own onActivityResult.
     */
    public static void startActivityForResult(final AvoidOnActivityResultStarter context, OnActivityResultListener listener) {
        Intent intent = new Intent(context.getContext(), CustomerListNearbyFromSelectMode4PromotionOnlyActivity.class);
        context.startActivityForResult(intent, listener);
    }

    @Override
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        // The adapter is built once and then reused, so every getAdapter call returns the same
        // instance bound to mAdapterList.
        if(mInnerAdapter == null){
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList){
                @Override
                public void convertView(@NonNull ViewHolder holder, @NonNull CustomerEntity customerEntity){
                    super.convertView(holder, customerEntity);
                }
                @Override
                protected void convertView_CustomerListItemActionOrInfoBar(ViewHolder holder, CustomerEntity customer) {
                    // Does not call super, so the action/info bar is never filled in; hideAllView
                    // hides all of it, leaving rows without action buttons.
                    CustomerListItemActionOrInfoBar.hideAllView(holder);
                }
            };
        }
        return mInnerAdapter;
    }

    @Override
    protected void startDownloadAsync() {
        InterfaceDownCustomer.DownloadOptions options = new InterfaceDownCustomer.DownloadOptions();
        // Tags the request with this screen's source name; it differs from the value the
        // non-promotion nearby list sends.
        options.From = "CustomerListNearby4PromotionOnly";
        options.Latitude = TextUtils.valueOfNoNull(mLanitude);
        options.Longitude = TextUtils.valueOfNoNull(mLongitude);
        options.DistanceRange = TextUtils.valueOfNoNull(getDefaultDistanceRange());
        options.CustomerName = TextUtils.valueOfNoNull(mCustomerName);
        options.CustomerType = TextUtils.valueOfNoNull(mCustormerCategoryKey);
        options.WorkTemplateID = TextUtils.valueOfNoNull(mMS137_WorkTemplateEntity_TID);
        // Restricts the download to promotion customers; every other option is filled from this
        // activity's current state.
        options.PromotionOnly = 1;
        MS137_WorkTemplateEntity workTemplateEntity = mMS137_WorkTemplateEntity;
        // The third argument is true only when a work template is set and its IsCheXiaoMode() is
        // true; a null template gives false.
        InterfaceDownCustomer.startDownloadAsync(this, options, workTemplateEntity !=null && workTemplateEntity.IsCheXiaoMode(), new Runnable1<List<CustomerEntity>>(){
            @Override
            public void run(List<CustomerEntity> customerEntityList) {
                // A null list and an empty list are handled the same way. The swipe layout stays
                // visible so the user can still pull to refresh while the empty view shows.
                if (customerEntityList == null || customerEntityList.size() == 0) {
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    getView(android.R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    getView(android.R.id.empty).setVisibility(View.GONE);
                }
                // Runs in both branches, so an empty result also replaces the rows shown before;
                // sorting runs only after the new data is in place.
                replaceAllAdapterList(customerEntityList);
                onReceivedValidLocationAndSort();
            }
        });
    }
}
