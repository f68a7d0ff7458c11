/*
 * Represents one row of the MS223_FinanceFee table, kept in BaseEntity as column-name and value
 * pairs. Each setter writes through setValue and each getter reads through getValueNoNull, both
 * keyed by a Columns constant. The nested DAO saves rows to the main table or to the history table
 * using the same entity, and reads back the active rows of one visit. FinanceTableFactory fills
 * these rows, and CostType holds fee type codes as text.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

@SuppressWarnings("unused")
public class MS223_FinanceFeeEntity extends BaseEntity
{
    /**
     * Both names are handed to BaseEntityDao.save. The DAO method chosen decides which table the
     * same entity object is written to.
     */
    public static final String TABLE_NAME ="MS223_FinanceFee";
    public static final String TABLE_NAME_HISTORY ="MS223_FinanceFee_History";

    public MS223_FinanceFeeEntity(){}

    /**
     * The codes are two-digit text values, kept as strings like the other key columns of this
     * entity.
     */
    public static class CostType
    {
        //收款-查看协助
        public static final String Cost_TYPE_05 = "05";
        //收款退货冲差
        public static final String Cost_TYPE_06 = "06";
        //收款退货，冲销往期应收
        public static final String Cost_TYPE_07 = "07";
        //收款退货，冲销当期应收
        public static final String Cost_TYPE_08 = "08";
        //收款超期抵扣货款
        public static final String Cost_TYPE_09 = "09";

    }

    /**
     * Each write method only chooses a table name and passes it to BaseEntityDao.save. The list
     * overloads declare Exception, while the single-row ones do not.
     */
    public static class DAO extends BaseEntityDao<MS223_FinanceFeeEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Returns the rows of one visit that are not deleted and whose Status is not '04'. Rows
         * written by FinanceTableFactory carry Status "01" or "02", so both kinds pass. The SQL
         * uses the numbered parameter ?1, which binds to the first element of the argument array.
         */
        public List<MS223_FinanceFeeEntity> getListByVisitId4HongChong(String visitId) {
            String sql = "select *" +
                    "\nfrom " + MS223_FinanceFeeEntity.TABLE_NAME +
                    "\nwhere IsDelete = 0" +
                    "\n  and " + MS223_FinanceFeeEntity.Columns.Status + " <> '04'" +
                    "\n  and " + MS223_FinanceFeeEntity.Columns.VisitID + " = ?1;";
            return getListByArgs( sql, new String[]{TextUtils.valueOfNoNull(visitId)}
            );
        }

        public void save(MS223_FinanceFeeEntity ms223_financeFeeEntity)
        {
            super.save(TABLE_NAME, ms223_financeFeeEntity);
        }

        public void save(List<MS223_FinanceFeeEntity> ms223_financeFeeEntityList) throws Exception
        {
            super.save(TABLE_NAME, ms223_financeFeeEntityList);
        }

        /**
         * History writes use the same entity and columns; only the table name changes. Nothing
         * here removes the row from the main table.
         */
        public void saveHistory(List<MS223_FinanceFeeEntity> ms223_financeFeeEntityList) throws Exception
        {
            super.save(TABLE_NAME_HISTORY, ms223_financeFeeEntityList);
        }

        public void saveHistory(MS223_FinanceFeeEntity ms223_financeFeeEntity)
        {
            super.save(TABLE_NAME_HISTORY, ms223_financeFeeEntity);
        }
    }

    /**
     * The getter and setter share Columns.AduitAccountID, so changing that constant changes both
     * the key read and the key written. The Aduit spelling is used throughout and must stay
     * consistent.
     */
    public String getAduitAccountID()
    {
        return getValueNoNull(Columns.AduitAccountID);
    }

    public void setAduitAccountID(String value)
    {
        setValue(Columns.AduitAccountID,value);
    }

    public String getAduitDateTime()
    {
        return getValueNoNull(Columns.AduitDateTime);
    }

    public void setAduitDateTime(String value)
    {
        setValue(Columns.AduitDateTime,value);
    }

    public String getAduitPersonID()
    {
        return getValueNoNull(Columns.AduitPersonID);
    }

    public void setAduitPersonID(String value)
    {
        setValue(Columns.AduitPersonID,value);
    }

    public String getCashTypeKey()
    {
        return getValueNoNull(Columns.CashTypeKey);
    }

    public void setCashTypeKey(String value)
    {
        setValue(Columns.CashTypeKey,value);
    }

    public String getClearAccountID()
    {
        return getValueNoNull(Columns.ClearAccountID);
    }

    /**
     * Null, empty or whitespace-only input returns early. An existing value is then kept, and a
     * new entity simply leaves the column unset. FinanceTableFactory passes its clearAccountID
     * straight through to this setter.
     */
    public void setClearAccountID(String value)
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value))
            return;
        setValue(Columns.ClearAccountID,value);
    }

    public String getClearingNumber()
    {
        return getValueNoNull(Columns.ClearingNumber);
    }

    public void setClearingNumber(String value)
    {
        setValue(Columns.ClearingNumber,value);
    }

    public String getClearingType()
    {
        return getValueNoNull(Columns.ClearingType);
    }

    public void setClearingType(String value)
    {
        setValue(Columns.ClearingType,value);
    }

    public String getCoinKey()
    {
        return getValueNoNull(Columns.CoinKey);
    }

    public void setCoinKey(String value)
    {
        setValue(Columns.CoinKey,value);
    }

    public String getCustomerID()
    {
        return getValueNoNull(Columns.CustomerID);
    }

    public void setCustomerID(String value)
    {
        setValue(Columns.CustomerID,value);
    }

    public String getFeeType()
    {
        return getValueNoNull(Columns.FeeType);
    }

    public void setFeeType(String value)
    {
        setValue(Columns.FeeType,value);
    }

    public String getFinanceFeeID()
    {
        return getValueNoNull(Columns.FinanceFeeID);
    }

    public void setFinanceFeeID(String value)
    {
        setValue(Columns.FinanceFeeID,value);
    }

    public String getFinanceNo()
    {
        return getValueNoNull(Columns.FinanceNo);
    }

    public void setFinanceNo(String value)
    {
        setValue(Columns.FinanceNo,value);
    }

    /**
     * FinanceTableFactory stores "1" for a charge-against fee and "0" otherwise.
     */
    public String getIsChargeAgainst()
    {
        return getValueNoNull(Columns.IsChargeAgainst);
    }

    public void setIsChargeAgainst(String value)
    {
        setValue(Columns.IsChargeAgainst,value);
    }

    public String getIsDelete()
    {
        return getValueNoNull(Columns.IsDelete);
    }

    public void setIsDelete(String value)
    {
        setValue(Columns.IsDelete,value);
    }

    public String getMakerAccountID()
    {
        return getValueNoNull(Columns.MakerAccountID);
    }

    public void setMakerAccountID(String value)
    {
        setValue(Columns.MakerAccountID,value);
    }

    public String getMakerDateTime()
    {
        return getValueNoNull(Columns.MakerDateTime);
    }

    public void setMakerDateTime(String value)
    {
        setValue(Columns.MakerDateTime,value);
    }

    public String getMakerPersonName()
    {
        return getValueNoNull(Columns.MakerPersonName);
    }

    public void setMakerPersonName(String value)
    {
        setValue(Columns.MakerPersonName,value);
    }

    public String getModuleKey()
    {
        return getValueNoNull(Columns.ModuleKey);
    }

    public void setModuleKey(String value)
    {
        setValue(Columns.ModuleKey,value);
    }

    public String getModuleKeyID()
    {
        return getValueNoNull(Columns.ModuleKeyID);
    }

    public void setModuleKeyID(String value)
    {
        setValue(Columns.ModuleKeyID,value);
    }

    public String getNumberTypeKey()
    {
        return getValueNoNull(Columns.NumberTypeKey);
    }

    public void setNumberTypeKey(String value)
    {
        setValue(Columns.NumberTypeKey,value);
    }

    public String getOptAccountID()
    {
        return getValueNoNull(Columns.OptAccountID);
    }

    public void setOptAccountID(String value)
    {
        setValue(Columns.OptAccountID,value);
    }

    public String getOptDateTime()
    {
        return getValueNoNull(Columns.OptDateTime);
    }

    public void setOptDateTime(String value)
    {
        setValue(Columns.OptDateTime,value);
    }

    public String getOptPersonID()
    {
        return getValueNoNull(Columns.OptPersonID);
    }

    public void setOptPersonID(String value)
    {
        setValue(Columns.OptPersonID,value);
    }

    public String getPaymoney()
    {
        return getValueNoNull(Columns.Paymoney);
    }

    public void setPaymoney(String value)
    {
        setValue(Columns.Paymoney,value);
    }

    public String getProductBelongKey()
    {
        return getValueNoNull(Columns.ProductBelongKey);
    }

    public void setProductBelongKey(String value)
    {
        setValue(Columns.ProductBelongKey,value);
    }

    public String getRemark()
    {
        return getValueNoNull(Columns.Remark);
    }

    public void setRemark(String value)
    {
        setValue(Columns.Remark,value);
    }

    /**
     * FinanceTableFactory writes "01" or "02" depending on the automatic-audit setting.
     * getListByVisitId4HongChong leaves out rows whose status is "04".
     */
    public String getStatus()
    {
        return getValueNoNull(Columns.Status);
    }

    public void setStatus(String value)
    {
        setValue(Columns.Status,value);
    }

    /**
     * FinanceTableFactory sets this either to the visit ID itself or to a getFixedUUID value
     * derived from the visit ID.
     */
    public String getTID()
    {
        return getValueNoNull(Columns.TID);
    }

    public void setTID(String value)
    {
        setValue(Columns.TID,value);
    }

    /**
     * FinanceTableFactory stores the negated amount formatted by NumberUtils.getPrice. For
     * example, an input of 12.5 becomes the text form of getPrice(-12.5).
     */
    public String getTotalMoney()
    {
        return getValueNoNull(Columns.TotalMoney);
    }

    public void setTotalMoney(String value)
    {
        setValue(Columns.TotalMoney,value);
    }

    public String getVisitID()
    {
        return getValueNoNull(Columns.VisitID);
    }

    public void setVisitID(String value)
    {
        setValue(Columns.VisitID,value);
    }

    /**
     * The int is stored as decimal text, so 3 becomes "3", matching how every other column is kept
     * as a string.
     */
    public void setDataVersion(int value)
    {
        setValue(Columns.DataVersion, String.valueOf(value));
    }

    public void setOptDate(String value) {
        setValue(Columns.OptDate, value);
    }

    /**
     * These constants serve as keys in BaseEntity and also as column names inside the DAO's SQL
     * text. Each one must therefore equal the table's column name exactly.
     */
    public static class Columns
    {
        public static final String FinanceFeeID = "FinanceFeeID";
        public static final String IsDelete = "IsDelete";
        public static final String VisitID = "VisitID";

        public static final String FinanceNo= "FinanceNo";
        public static final String CustomerID= "CustomerID";
        public static final String OptDate= "OptDate";
        public static final String Status= "Status";
        public static final String TotalMoney= "TotalMoney";
        public static final String FeeType= "FeeType";
        public static final String Remark= "Remark";
        public static final String ModuleKey= "ModuleKey";
        public static final String ModuleKeyID= "ModuleKeyID";
        public static final String AduitPersonID= "AduitPersonID";
        public static final String AduitAccountID= "AduitAccountID";
        public static final String MakerPersonName= "MakerPersonName";
        public static final String AduitDateTime= "AduitDateTime";
        public static final String MakerDateTime= "MakerDateTime";
        public static final String NumberTypeKey= "NumberTypeKey";
        public static final String ProductBelongKey= "ProductBelongKey";
        public static final String Paymoney= "Paymoney";
        public static final String CoinKey= "CoinKey";
        public static final String ClearingType= "ClearingType";
        public static final String ClearingNumber= "ClearingNumber";
        public static final String OptAccountID= "OptAccountID";
        public static final String OptPersonID= "OptPersonID";
        public static final String OptDateTime= "OptDateTime";
        public static final String IsChargeAgainst= "IsChargeAgainst";
        public static final String ClearAccountID= "ClearAccountID";
        public static final String CashTypeKey= "CashTypeKey";
        public static final String MakerAccountID= "MakerAccountID";

        public static final String DataVersion = "DataVersion";
        public static final String TID = "TID";
    }
}
