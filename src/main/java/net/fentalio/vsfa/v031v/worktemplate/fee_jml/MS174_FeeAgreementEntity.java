/*
 * Wraps one row of the MS174_FeeAgreement table as a BaseEntity whose accessors read and write
 * named column values such as TID, FeeStatus and IsDelete. Some columns, like EndDate and
 * StartDate, can only be read here, while AccountID and CustomerID can only be set. The nested Dao
 * reads lists through a query held as a string resource and saves single entities or lists into
 * the table.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 *协议表
 */
public class MS174_FeeAgreementEntity extends BaseEntity {
    public String getEndDate() {
        return this.getValue("EndDate");
    }

    public String getFeeNumber() {
        return this.getValue("FeeNumber");
    }

    public void setFeeNumber(String value)
    {
        this.setValue("FeeNumber",value);
    }

    public String getFeeStatus() {
        return this.getValue("FeeStatus");
    }

    public void setFeeStatus(String value)
    {
        this.setValue("FeeStatus",value);
    }


    public String getIsDelete() {
        return this.getValue("IsDelete");
    }

    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",value);
    }

    public String getPersonID() {
        return this.getValue("PersonID");
    }
    public void setPersonID(String value)
    {
        this.setValue("PersonID",value);
    }

    public String getRemark() {
        return this.getValue("Remark");
    }
    public void  setRemark(String value)
    {
        this.setValue("Remark",value);
    }


    public String getSingDate()
    {
        return this.getValue("SingDate");
    }
    public void setSingDate(String value)
    {
        this.setValue("SingDate",value);
    }

    public String getStartDate() {
        return this.getValue("StartDate");
    }

    /**
     * TID is the key column that FeeAgreementManager passes when queuing uploads of this table.
     */
    public String getTID() {
        return this.getValue("TID");
    }
    public void setTID(String str)
    {
        this.setValue("TID",str);
    }


    public String getTargetSocre() {
        return this.getValue("TargetSocre");
    }

    public void setAccountID(String str)
    {
        this.setValue("AccountID",str);
    }
    public void setCustomerID(String str)
    {
        this.setValue("CustomerID",str);
    }


    public static class Dao extends BaseEntityDao<MS174_FeeAgreementEntity> {

        public Dao(Context context) {
            super(context);
        }

        public static final String table_name = "MS174_FeeAgreement";// 协议表

        /**
         * args1 and args2 are bound in that order to the query from R.string.sql_get_list_ms174.
         */
        public List<MS174_FeeAgreementEntity> getList(String args1,String args2) { // 根据参数获取数据列表
            return getListByArgs(R.string.sql_get_list_ms174,
                    new String[] { args1, args2 });
        }

        /**
         * Saving one entity declares no checked exception. The list overload below does, and
         * FeeAgreementManager.save lets that exception propagate.
         */
        public void save(MS174_FeeAgreementEntity entity)
        {
            save(table_name,entity);
        }


        public void save(List<MS174_FeeAgreementEntity> entity)throws Exception{
            save(table_name, entity);
        }
    }
}
