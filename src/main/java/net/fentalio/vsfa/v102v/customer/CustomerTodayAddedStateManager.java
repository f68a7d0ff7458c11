/*
 * Keeps a persisted list of customer ids under the state name NewCustomerCurrentDayStateManager.
 * putCutomerId reads the stored list, or starts an empty one, appends the id without checking for
 * duplicates and commits it back.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;

/**记录当天新增的客户ID列表.*/
public class CustomerTodayAddedStateManager extends BaseState {

    public CustomerTodayAddedStateManager(Context context) {
        super(context, "NewCustomerCurrentDayStateManager");
    }

    public List<String> getCustomerIdList() {
        return getStringList("CustomerIdList");
    }

    public void putCutomerId(String customerID) {
        List<String> customerIdList = getCustomerIdList();
        if (customerIdList == null) {
            customerIdList = new ArrayList<>();
        }
        customerIdList.add(customerID);
        putStringList("CustomerIdList", customerIdList).commit();
    }
}
