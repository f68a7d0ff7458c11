/*
 * Stores, separately for each work template ID, the customer being visited and the chosen
 * organization ID. It uses BaseState keyed by the template ID and WORK_TYPE_BASE_NAME.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import net.fentalio.framework.BaseState;
import net.fentalio.vsfa.VSfaApplication;

public class WorkStepVisitingCustomerState extends BaseState {
    public static final String WORK_TYPE_BASE_NAME = "LastWorkTemplateVisitingCustomer";
    public WorkStepVisitingCustomerState(String workTemplateId) {
        super(VSfaApplication.getInstance(), new String[]{"workTemplate",workTemplateId}, WORK_TYPE_BASE_NAME);
    }

    //region 访问的客户Id
    private static final String PARAM_VISITING_CUSTOMER = "visitingCustomer";
    public String getCustomer() {
        // Returns an empty string when no customer has been stored, as getOrgId does for the
        // organization.
        return getString(PARAM_VISITING_CUSTOMER, "");
    }
    public void setCustomer(String customerId) {
        // Each setter commits at once, so the value is written before the call returns.
        putString(PARAM_VISITING_CUSTOMER, customerId).commit();
    }
    //endregion

    //region 选择的组织ID
    private static final String PARAM_SELECT_ORG_ID = "selectOrgId";
    public String getOrgId() {
        return getString(PARAM_SELECT_ORG_ID, "");
    }
    public void setOrgId(String orgId) {
        putString(PARAM_SELECT_ORG_ID, orgId).commit();
    }
    //endregion
}
