/*
 * Audit detail screen that allows auditing only agreements whose fee status is "03", and stores
 * "05" on approval or "04" otherwise.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit02;

import net.fentalio.vsfa.v113v.fee.smry.audit01.FeeAudit01ViewActivity;

/***
 * 费用审核明细
 */
public class FeeAudit02ViewActivity extends FeeAudit01ViewActivity
{
    @Override
    protected boolean isNeedAudit()
    {
         return getMS174_FeeAgreementEntity().getFeeStatus().equals("03");
    }
    @Override
    protected String getFeeAuditStatusKey(boolean isAuditOk)
    {
        return isAuditOk ? "05" : "04";
    }
}
