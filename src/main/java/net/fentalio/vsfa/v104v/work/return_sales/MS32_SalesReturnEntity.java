/*
 * Models one sales-return header row, reading and writing each column by name through BaseEntity's
 * value store. The status accessors bridge two keys, "Stauts" and "Status": the setter writes
 * both, and the getter prefers "Stauts" whenever it holds text. The customer name is kept in a
 * Java field, not in the column map. The nested DAO saves a single entity to the main or history
 * table and looks up one live return per visit.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

/**
 * MS32_SalesReturn表对应的实体
 */

public class  MS32_SalesReturnEntity extends BaseEntity {

    /**
     * Main table for DAO.save and for the visit query; TABLE_NAME_HISTORY is used only by
     * DAO.saveHistory.
     */
    public static final String TABLE_NAME = "MS32_SalesReturn";
    public static final String TABLE_NAME_HISTORY = "MS32_SalesReturn_History";

    //region Generated Getter Setter ---

    public String getAccountID(){ return this.getValue("AccountID"); }
    public void setAccountID(String value){ this.setValue("AccountID",value); }

    public String getApprovalAccountID(){ return this.getValue("ApprovalAccountID"); }
    public void setApprovalAccountID(String value){ this.setValue("ApprovalAccountID",value); }

    public String getApprovalDateTime(){ return this.getValue("ApprovalDateTime"); }
    public void setApprovalDateTime(String value){ this.setValue("ApprovalDateTime",value); }

    public String getApprovalPersonID(){ return this.getValue("ApprovalPersonID"); }
    public void setApprovalPersonID(String value){ this.setValue("ApprovalPersonID",value); }

    public String getApprovalPersonName(){ return this.getValue("ApprovalPersonName"); }
    public void setApprovalPersonName(String value){ this.setValue("ApprovalPersonName",value); }

    public String getCollectionStauts(){ return this.getValue("CollectionStauts"); }
    public void setCollectionStauts(String value){ this.setValue("CollectionStauts",value); }

    public String getCustomerID(){ return this.getValue("CustomerID"); }
    public void setCustomerID(String value){ this.setValue("CustomerID",value); }

    /**
     * Plain field that never goes through setValue, unlike the column accessors around it.
     */
    private String mCustomerName;
    public String getCustomerName(){ return mCustomerName; }
    public void setCustomerName(String value){ this.mCustomerName = value; }

    public String getDeliveryTaskID(){ return this.getValue("DeliveryTaskID"); }
    public void setDeliveryTaskID(String value){ this.setValue("DeliveryTaskID",value); }

    public String getIsDelete(){ return this.getValue("IsDelete"); }
    public void setIsDelete(String value){ this.setValue("IsDelete",value); }

    public String getMakerAccountID(){ return this.getValue("MakerAccountID"); }
    public void setMakerAccountID(String value){ this.setValue("MakerAccountID",value); }

    /**
     * Unlike most getters here, which use getValue, MakerDateTime, NumberTypeKey and ReturnTypeKey
     * are read through getValueNoNull.
     */
    public String getMakerDateTime(){ return this.getValueNoNull("MakerDateTime");}
    public void setMakerDateTime(String value){ this.setValue("MakerDateTime",value); }

    public String getMakerPersonName(){ return this.getValue("MakerPersonName"); }
    public void setMakerPersonName(String value){ this.setValue("MakerPersonName",value); }

    public String getNumberTypeKey(){ return this.getValueNoNull("NumberTypeKey"); }
    public void setNumberTypeKey(String value){ this.setValue("NumberTypeKey",value); }

    public String getPersonID(){ return this.getValue("PersonID"); }
    public void setPersonID(String value){ this.setValue("PersonID",value); }

    public String getRemark(){ return this.getValue("Remark"); }
    public void setRemark(String value){ this.setValue("Remark",value); }

    public String getReturnDateTime(){ return this.getValue("ReturnDateTime"); }
    public void setReturnDateTime(String value){ this.setValue("ReturnDateTime",value); }

    @Deprecated
    public String getReturnTypeKey(){ return this.getValueNoNull("ReturnTypeKey"); }
    @Deprecated
    public void setReturnTypeKey(String value){ this.setValue("ReturnTypeKey",value); }

    public String getSalesAccountID(){ return this.getValue("SalesAccountID"); }
    public void setSalesAccountID(String value){ this.setValue("SalesAccountID",value); }

    public String getSalesPersonName(){ return this.getValue("SalesPersonName"); }
    public void setSalesPersonName(String value){ this.setValue("SalesPersonName",value); }

    public String getSalesReturnNO(){ return this.getValue("SalesReturnNO"); }
    public void setSalesReturnNO(String value){ this.setValue("SalesReturnNO",value); }


    /**
     * If "Stauts" is empty or only whitespace, the value under "Status" is returned; otherwise
     * "Stauts" wins. Example: "Stauts"="3" gives "3", while "Stauts"=" " and "Status"="1" gives
     * "1".
     */
    @SuppressWarnings("SpellCheckingInspection")
    public String getStatus(){ return this.getValue(TextUtils.isEmptyOrOnlyWhiteSpace(getValue("Stauts")) ? "Status" : "Stauts"); }
    /**
     * Writing both keys keeps them equal, so getStatus returns this value whichever key it ends up
     * reading.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void setStatus(String value){
        this.setValue("Stauts",value);
        this.setValue("Status",value);
    }
    public String getTID(){ return this.getValue("TID"); }
    public void setTID(String value){ this.setValue("TID",value); }

    public String getTotalSum(){ return this.getValue("TotalSum"); }
    public void setTotalSum(String value){ this.setValue("TotalSum",value); }

    public String getVechileID(){ return this.getValue("VechileID"); }
    public void setVechileID(String value){ this.setValue("VechileID",value); }

    public String getVerification(){ return this.getValue("Verification"); }
    public void setVerification(String value){ this.setValue("Verification",value); }

    public String getVisitID(){ return this.getValue("VisitID"); }
    public void setVisitID(String value){ this.setValue("VisitID",value); }

    public String getWarehouseID(){ return this.getValue("WarehouseID"); }
    public void setWarehouseID(String value){ this.setValue("WarehouseID",value); }

    /**
     * The int is stored as its decimal string, so 2 becomes "2".
     */
    public void setDataVersion(int DataVersion)
    {
        this.setValue("DataVersion", String.valueOf(DataVersion));
    }

    public void setOrderType(String orderType)
    {
        this.setValue("OrderType", orderType);
    }

    public void setReturnDate(String returnDate)
    {
        this.setValue("ReturnDate", returnDate);
    }

    //endregion
     public static class DAO extends BaseEntityDao<MS32_SalesReturnEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Saves one entity into TABLE_NAME through the base DAO.
         */
        public void save(MS32_SalesReturnEntity ms32) {
            super.save(TABLE_NAME, ms32);
        }

        /**
         * Same entity type, but written into the history table.
         */
        public void saveHistory(MS32_SalesReturnEntity ms32) {
            super.save(TABLE_NAME_HISTORY, ms32);
        }

        @Nullable
        public MS32_SalesReturnEntity getItemByVisitId4HongChong(String visitId) {
            String SQL = "select *\n" +
                    "from " + TABLE_NAME + "\n" +
                    "where IsDelete = 0\n" +
                    "  and Stauts<>3 " +
                    " and VisitID = ?1;";
            return super.getItemByArgs(SQL, new String[]{visitId});
        }
    }
}
