/*
 * Dealer version of the customer list. It loads rows through CustomerDao.getList(true). It shows
 * an add button, only for roles with dealer-add permission, that opens the add-customer screen
 * with "IsJXSMode" set. It filters the adapter with a dealer-specific search dialog.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;

public class DealerListActivity extends CustomerListBaseActivity {

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        return new CustomerEntity.CustomerDao(mContext).getList(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_add_new);
        btnRight.setVisibility(MenuPermissionConfig.isCurrentRoleHadDealerAddPermission() ? View.VISIBLE : View.GONE);
        btnRight.setOnClickListener(v -> {
            // Adding needs the network, so the add screen is not opened while offline and a
            // message is shown instead.
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1440));
                return;
            }
            Intent intent = new Intent(mContext, CustomerDynamicAddActivity.class);
            intent.putExtra("IsJXSMode", true);
            startActivityForResult(intent, 779);
        });
    }

    @Override
    protected void showSearchOptionsDialog() {
        // The search dialog is built once and reused, so its entered state carries over between
        // openings.
        if(mSearchDialog == null) {
            mSearchDialog = new CustomerListSearchDialogV2_Dealer(mContext, keywordList -> {
                // The adapter is read when the keywords arrive; if there is none yet, the filter
                // is skipped.
                final BaseAdapterEx4 adapter = mAdapter;
                if (adapter != null) {
                    adapter.filter(keywordList);
                }
            });
        }
        mSearchDialog.show();
    }
}
