/*
 * Keeps a list of customer ids under the key "CustomerIdList" in a BaseState named
 * NewCustomerCurrentDayStateManager.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;

public class NewCustomerCurrentDayStateManager extends BaseState {
    public NewCustomerCurrentDayStateManager(Context context) {
        super(context, "NewCustomerCurrentDayStateManager");
    }

    public List<String> getCustomerIdList() {
        return getStringList("CustomerIdList");
    }

    /**
     * Reads the stored list, or starts a new one when none is stored, and appends the id without
     * checking for duplicates. It then writes the whole list back and commits, so adding "C1"
     * twice stores ["C1","C1"].
     */
    public void putCutomerId(String customerId) {
        List<String> customerIdList = getCustomerIdList();
        if (customerIdList == null) {
            customerIdList = new ArrayList<String>();
        }
        customerIdList.add(customerId);
        putStringList("CustomerIdList", customerIdList).commit();
    }

}
