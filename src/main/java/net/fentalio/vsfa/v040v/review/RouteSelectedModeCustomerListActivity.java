/*
 * Lists the customers on one route, with the route id and name taken from the launch arguments
 * under the two keys declared here. The route name becomes the screen title, and the right-hand
 * button is hidden.
 */
package net.fentalio.vsfa.v040v.review;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseActivity;

public class RouteSelectedModeCustomerListActivity extends CustomerListBaseActivity {
    /**需要显示的客户列表对应的路线ID*/
    public static final String INTENT_EXTRA_KEY_ROUTE_ID ="需要显示的客户列表对应的路线ID";
    /**需要显示的客户列表对应的路线名称*/
    public static final String INTENT_EXTRA_KEY_ROUTE_NAME ="需要显示的客户列表对应的路线名称";

    @Override
    protected CharSequence getDisplayTitle() {
        // A missing name becomes empty text through valueOfNoNull, so the title is never null.
        String routeName = TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getString(INTENT_EXTRA_KEY_ROUTE_NAME));

        return routeName;
    }

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        // A missing route id is passed to the DAO as empty text rather than null.
        String routeid = TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getString(INTENT_EXTRA_KEY_ROUTE_ID));
        return new CustomerEntity.CustomerDao(mContext).getCustomerListByRouteId(routeid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate because this class sets no layout of its own, so btnRight
        // only exists once the base class has set the layout.
        findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
    }
}
