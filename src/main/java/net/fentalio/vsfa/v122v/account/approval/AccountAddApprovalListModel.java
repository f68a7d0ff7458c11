/*
 * Supplies the paged query behind the approval list. It reuses the parent model's search options
 * and filters by the logged-in person as the auditor.
 */
package net.fentalio.vsfa.v122v.account.approval;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v122v.account.AccountAddRecordListSearchOptions;
import net.fentalio.vsfa.v122v.account.add.AccountAddListModel;

public class AccountAddApprovalListModel extends AccountAddListModel {
    @Override
    protected AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder(AccountAddRecordListSearchOptions searchOptions) {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Account.AccountEntry.PagedQuery")
                .addRequestParams("PageIndex", searchOptions.getPageIndex())
                .addRequestParams("PageSize", searchOptions.getPageSize())
                .addRequestParams("AuditPersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("Status", searchOptions.getStatus())
                .addRequestParams("BeginTime", searchOptions.getBeginTime())
                .addRequestParams("EndTime", searchOptions.getEndTime())
                .addRequestParams("PersonName", searchOptions.getPersonName());
    }
}
