/*
 * Records a time string per customer id, plus a single goldCustomerId entry, in a store named
 * "HadVisitedDownLoadCustomer". Each setter commits at once, and clearDownCusotomerInfo wipes the
 * whole store through a fresh instance.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import net.fentalio.framework.BaseState;

public class WorkStepVisitedDownLoadCustomerState extends BaseState {
    public WorkStepVisitedDownLoadCustomerState() {
        super(WORK_TYPE_BASE_NAME);
    }
    public String getGoldCustomerId(){ return getString("goldCustomerId",null);}
    public void setGoldCustomerId(String value){ putString("goldCustomerId",value).commit();}
    /**
     * Customer ids are used directly as keys, sharing the store with "goldCustomerId"; null means
     * no time was recorded.
     */
    public String getHadVisitedDownCustomer(String customerId)
    {
        return getString(customerId, null);
    }

    public void setHadVisitedDownCustomer(String customerId, String time)
    {
        putString(customerId, time).commit();
    }

    public static void clearDownCusotomerInfo()
    {
        new WorkStepVisitedDownLoadCustomerState().clear();
    }
    private static final String WORK_TYPE_BASE_NAME = "HadVisitedDownLoadCustomer";
}
