/*
 * Maps one exchange header row stored in MS236_Replace, or in its history table, onto a
 * value-backed entity whose accessors read and write named columns. createTableEntity builds a new
 * header for a customer visit. It stamps the maker, operator and approver from the last login,
 * uses the current clock time and a new serial number, and takes the default status from
 * CM01_LesseeCM. The nested DAO finds a visit's header, leaving out deleted rows and those with
 * status 3, and saves headers to either table.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.content.Context;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class MS236_ReplaceEntity extends BaseObjectEntity {
    public final static String TABLE_NAME = "MS236_Replace";
    public final static String TABLE_NAME_HISTORY = "MS236_Replace_History";


    /**
     * Each accessor pair below maps a column of the same name: getters read through getValueNoNull
     * and setters through setValue.
     */
    public String getApprovalAccountID() {
        return getValueNoNull("ApprovalAccountID");
    }

    public void setApprovalAccountID(String approvalAccountID) {
        setValue("ApprovalAccountID", approvalAccountID);
    }

    public String getApprovalDateTime() {
        return getValueNoNull("ApprovalDateTime");
    }

    public void setApprovalDateTime(String approvalDateTime) {
        setValue("ApprovalDateTime", approvalDateTime);
    }

    public String getApprovalPersonID() {
        return getValueNoNull("ApprovalPersonID");
    }

    public void setApprovalPersonID(String approvalPersonID) {
        setValue("ApprovalPersonID", approvalPersonID);
    }

    public String getApprovalPersonName() {
        return getValueNoNull("ApprovalPersonName");
    }

    public void setApprovalPersonName(String approvalPersonName) {
        setValue("ApprovalPersonName", approvalPersonName);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    /**
     * Overrides the base entity's IsDelete accessors with the same column name, so shared base
     * logic sees this row's flag; "0" marks an active row.
     */
    @Override
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    @Override
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }

    public void setMakerAccountID(String makerAccountID) {
        setValue("MakerAccountID", makerAccountID);
    }

    public String getMakerDateTime() {
        return getValueNoNull("MakerDateTime");
    }

    public void setMakerDateTime(String makerDateTime) {
        setValue("MakerDateTime", makerDateTime);
    }

    public String getMakerPersonID() {
        return getValueNoNull("MakerPersonID");
    }

    public void setMakerPersonID(String makerPersonID) {
        setValue("MakerPersonID", makerPersonID);
    }

    public String getMakerPersonName() {
        return getValueNoNull("MakerPersonName");
    }

    public void setMakerPersonName(String makerPersonName) {
        setValue("MakerPersonName", makerPersonName);
    }

    public String getOptAccountID() {
        return getValueNoNull("OptAccountID");
    }

    public void setOptAccountID(String optAccountID) {
        setValue("OptAccountID", optAccountID);
    }

    public String getOptPersonID() {
        return getValueNoNull("OptPersonID");
    }

    public void setOptPersonID(String optPersonID) {
        setValue("OptPersonID", optPersonID);
    }

    public String getOrderID() {
        return getValueNoNull("OrderID");
    }

    public void setOrderID(String orderID) {
        setValue("OrderID", orderID);
    }

    public String getOrderSource() {
        return getValueNoNull("OrderSource");
    }

    public void setOrderSource(String orderSource) {
        setValue("OrderSource", orderSource);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getReplaceDate() {
        return getValueNoNull("ReplaceDate");
    }

    public void setReplaceDate(String replaceDate) {
        setValue("ReplaceDate", replaceDate);
    }

    /**
     * Totals are stored as strings; the caller must format them before saving.
     */
    public String getReplaceInTotalSum() {
        return getValueNoNull("ReplaceInTotalSum");
    }

    public void setReplaceInTotalSum(String replaceInTotalSum) {
        setValue("ReplaceInTotalSum", replaceInTotalSum);
    }

    public String getReplaceNumber() {
        return getValueNoNull("ReplaceNumber");
    }

    public void setReplaceNumber(String replaceNumber) {
        setValue("ReplaceNumber", replaceNumber);
    }

    public String getReplaceOutTotalSum() {
        return getValueNoNull("ReplaceOutTotalSum");
    }

    public void setReplaceOutTotalSum(String replaceOutTotalSum) {
        setValue("ReplaceOutTotalSum", replaceOutTotalSum);
    }

    public String getReplaceTotalDiff() {
        return getValueNoNull("ReplaceTotalDiff");
    }

    public void setReplaceTotalDiff(String replaceTotalDiff) {
        setValue("ReplaceTotalDiff", replaceTotalDiff);
    }

    public String getStatus() {
        return getValueNoNull("Status");
    }

    public void setStatus(String status) {
        setValue("Status", status);
    }

    /**
     * The TID override maps the base entity's key to this row's TID column; createTableEntity sets
     * it to the visit ID.
     */
    @Override
    public String getTID() {
        return getValueNoNull("TID");
    }

    @Override
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String visitID) {
        setValue("VisitID", visitID);
    }

    public String getWarehouseID() {
        return getValueNoNull("WarehouseID");
    }

    public void setWarehouseID(String warehouseID) {
        setValue("WarehouseID", warehouseID);
    }

    /**
     * The version is stored as its decimal string, since every column value passes through
     * setValue as text.
     */
    public void setDataVersion(int pDataVersion){
        setValue("DataVersion", String.valueOf(pDataVersion));
    }

    /**
     * Private, so OrderDate is set only by createTableEntity at creation time.
     */
    private void setOrderDate(String pOrderDate){
        setValue("OrderDate", pOrderDate);
    }

    /**
     * The row key TID is the visit ID itself, so each visit maps to one header key. Each call to
     * getCurrentDateTime4DB reads the clock separately, so the maker, order and approval times may
     * differ slightly, while ReplaceDate copies MakerDateTime exactly.
     */
    public static MS236_ReplaceEntity createTableEntity(String pCustomerId,String pVisitId)
    {
        MS236_ReplaceEntity result = new MS236_ReplaceEntity();
        result.setTID(pVisitId);
        result.setIsDelete("0");

        result.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        result.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        result.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());

        // The operator fields copy the maker values already set above, so the maker values must be
        // set before this point.
        result.setOptAccountID(result.getMakerAccountID());
        result.setOptPersonID(result.getMakerPersonID());
        result.setApprovalAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setApprovalPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        result.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // This serial number is drawn independently of the one the save-data class generates
        // lazily; a caller that needs them equal must copy one over.
        result.setReplaceNumber(VSfaConfig.getSerialNumber());
        result.setReplaceDate(result.getMakerDateTime());
        result.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        result.setCustomerID(pCustomerId);
        result.setVisitID(pVisitId);
        // OrderID is set explicitly to null, leaving no order linked when the header is created.
        result.setOrderID(null);

        // The initial status comes from configuration rather than a fixed value.
        result.setStatus(CM01_LesseeCM.getDefaultStatus4Ms236());

        return result;
    }
    public static class DAO extends BaseEntityDao<MS236_ReplaceEntity> {
        public DAO(Context context){
            super(context);
        }

        /**
         * Returns one header for the visit that is not deleted and whose status is not 3; the
         * visit ID passes through valueOfNoNull before binding to ?1.
         */
        public MS236_ReplaceEntity getItemByVisitId4HongChong(String pVisitId) {
            return getItemByArgs("SELECT *" +
                    "   FROM " + TABLE_NAME +
                    " WHERE " + "IsDelete=0" +
                    "    AND " + "VisitID=?1" +
                    "    AND " + "Status<>3 ",
                    new String[]{TextUtils.valueOfNoNull(pVisitId)});
        }
        /**
         * Writes to the live table; saveHistory writes the same entity to the history table
         * instead.
         */
        public void save(MS236_ReplaceEntity pEntity) {
            super.save(TABLE_NAME,pEntity);
        }

        public void saveHistory(MS236_ReplaceEntity pEntity) {
            super.save(TABLE_NAME_HISTORY,pEntity);
        }
    }
}
