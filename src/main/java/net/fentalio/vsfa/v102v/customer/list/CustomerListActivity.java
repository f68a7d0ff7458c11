/*
 * Customer list screen for regular visits: supplies the full customer list from the customer DAO,
 * picks the adapter by a server setting, and adds an add-new button to the title bar. The button
 * opens the nearby-customer screen for a result.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

//常规拜访(原客户列表)
public class CustomerListActivity extends CustomerListBaseActivity {

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        return new CustomerEntity.CustomerDao(mContext).getList();
    }

    @Override
    protected CustomerListBaseAdapter newInstanceAdapter() {
        // The setting is looked up with true as its second argument; when the lookup returns
        // false, the base class's plain CustomerListAdapter is used instead.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowCustomerListItemWithStatus", true)) {
            return new CustomerListWithStatusAdapter(this, null, null, null);
        } else {
            return super.newInstanceAdapter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnFunction = (Button) findViewById(R.id.btnRight);
        btnFunction.setText(R.string.label_add_new);
        // GONE rather than INVISIBLE, so without the add permission the button takes no space. The
        // base initView_TitleBar hides this button, so showing it must happen after
        // super.onCreate.
        btnFunction.setVisibility(MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission() ? View.VISIBLE : View.GONE);
        btnFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0; the base onActivityResult restarts the swipe refresh on any
                // RESULT_OK, whatever the request code.
                startActivityForResult(
                        new Intent(mContext, CustomerListNearbyFromCusListActivity.class)
                        , 0);
            }
        });
    }

}
