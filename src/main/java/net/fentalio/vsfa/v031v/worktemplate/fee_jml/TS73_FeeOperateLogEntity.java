/*
 * Builds rows for the TS73_FeeOperateLog table, which records an agreement's status before and
 * after an operation, along with who did it, when, and a remark. The entity exposes setters only.
 * FeeAgreementManager keeps lists of these entities as JSON and writes them through the Dao when a
 * visit is saved.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;

/**
 * 协议操作日志表
 */
public class TS73_FeeOperateLogEntity extends BaseEntity {

    public void setAccountID(String value)
    {
        setValue("AccountID",value);
    }
    public void setAfterStatus(String value)
    {
        setValue("AfterStatus",value);
    }
    public void setBeforeStatus(String value)
    {
        setValue("BeforeStatus",value);
    }
    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID",value);
    }
    public void setIsDelete(String value)
    {
        setValue("IsDelete",value);
    }
    public void setOptDateTime(String value)
    {
        setValue("OptDateTime",value);
    }
    public void setOptRemark(String value)
    {
        setValue("OptRemark",value);
    }
    public void setPersonID(String value)
    {
        setValue("PersonID",value);
    }
    public void setTID(String value)
    {
        setValue("TID",value);
    }

    public static class TS73_FeeOperateLogEntityDao extends BaseEntityDao<TS73_FeeOperateLogEntity> {

        public static final String TABLE_NAME = "TS73_FeeOperateLog";
        public TS73_FeeOperateLogEntityDao(Context context) {
            super(context);
        }

        /**
         * Unlike the other Daos here, a failed save is logged as a warning tagged with the class
         * name and not rethrown. Callers cannot tell it failed, and FeeAgreementManager.save goes
         * on to its next steps.
         */
        public void save(List<TS73_FeeOperateLogEntity> list)
        {
            try {
                save(TABLE_NAME,list);
            } catch (Exception e) {
                LogEx.w(getClass().toString(),e);
            }
        }
    }
}
