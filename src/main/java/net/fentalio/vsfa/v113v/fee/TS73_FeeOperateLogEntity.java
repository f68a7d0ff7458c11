/*
 * Builds operation-log records for a fee agreement, holding who acted, when, the status before and
 * after, and a remark, and saves them through a nested DAO. The record has setters but no getters,
 * and the DAO has no query, so this code only writes logs. Here TABLE_NAME lives inside the DAO,
 * not on the entity.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;

public class TS73_FeeOperateLogEntity extends BaseEntity {

    public static class DAO extends BaseEntityDao<TS73_FeeOperateLogEntity>{

        public static final String TABLE_NAME = "TS73_FeeOperateLog";

        public DAO(Context context) {
            super(context);
        }

        /**
         * Unlike the other fee DAOs, this one catches failures and logs them with LogEx.w instead
         * of throwing them. A caller therefore cannot tell whether the log rows were written, and
         * nothing is retried.
         */
        public void save(List<TS73_FeeOperateLogEntity> bodyArray){
            try{
                save(TABLE_NAME,bodyArray);
            }catch (Exception e){
                LogEx.w(this.getClass().toString(),e);
            }

        }
    }


    public void setTID(String TID) {
        setValue("TID",TID);
    }

    public void setFeeAgreementID(String feeAgreementID) {
        setValue("FeeAgreementID",feeAgreementID);
    }

    public void setAccountID(String accountID) {
        setValue("AccountID",accountID);
    }

    public void setPersonID(String personID) {
        setValue("PersonID",personID);
    }

    public void setOptDateTime(String optDateTime) {
        setValue("OptDateTime",optDateTime);
    }

    public void setBeforeStatus(String beforeStatus) {
        setValue("BeforeStatus",beforeStatus);
    }

    public void setAfterStatus(String afterStatus) {
        setValue("AfterStatus",afterStatus);
    }

    public void setOptRemark(String optRemark) {
        setValue("OptRemark",optRemark);
    }


    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }

}
