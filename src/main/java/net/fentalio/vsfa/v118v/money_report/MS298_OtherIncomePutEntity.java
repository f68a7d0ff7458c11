/*
 * Row wrapper for the MS298_OtherIncomePut table. Each getter and setter reads or writes one named
 * column through BaseEntity's value store, and getters return a non-null string via
 * getValueNoNull. Every column, including the amount Coin and the IsCash and IsDelete flags, is
 * handled as a string. The nested DAO adds only a save that is bound to this table's name.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

@SuppressWarnings("unused")
public class MS298_OtherIncomePutEntity extends BaseEntity
{
    /**
     * DAO.save passes this name, so it must match the database table.
     */
    public static final String TABLE_NAME = "MS298_OtherIncomePut";

    /**
     * The column keys in these accessors must match the table's column names exactly, since values
     * are stored and read by name.
     */
    public String getAccountID() { return this.getValueNoNull("AccountID"); }
    public void setAccountID(String AccountID) { this.setValue("AccountID", AccountID); }

    public String getCoin() { return this.getValueNoNull("Coin"); }
    public void setCoin(String Coin) { this.setValue("Coin", Coin); }

    public String getIsCash() { return this.getValueNoNull("IsCash"); }
    public void setIsCash(String IsCash) { this.setValue("IsCash", IsCash); }

    public String getIsDelete() { return this.getValueNoNull("IsDelete"); }
    public void setIsDelete(String IsDelete) { this.setValue("IsDelete", IsDelete); }

    public String getPersonID() { return this.getValueNoNull("PersonID"); }
    public void setPersonID(String PersonID) { this.setValue("PersonID", PersonID); }

    public String getPutDate() { return this.getValueNoNull("PutDate"); }
    public void setPutDate(String PutDate) { this.setValue("PutDate", PutDate); }

    public String getRemark() { return this.getValueNoNull("Remark"); }
    public void setRemark(String Remark) { this.setValue("Remark", Remark); }

    public String getSalePutFeeTypeKey() { return this.getValueNoNull("SalePutFeeTypeKey"); }
    public void setSalePutFeeTypeKey(String SalePutFeeTypeKey) { this.setValue("SalePutFeeTypeKey", SalePutFeeTypeKey); }

    public String getTID() { return this.getValueNoNull("TID"); }
    public void setTID(String TID) { this.setValue("TID", TID); }

    public static class DAO extends BaseEntityDao<MS298_OtherIncomePutEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Delegates to the base save with TABLE_NAME, so callers never pass the table themselves.
         */
        public void save(MS298_OtherIncomePutEntity data)
        {
            super.save(TABLE_NAME, data);
        }
    }
}
