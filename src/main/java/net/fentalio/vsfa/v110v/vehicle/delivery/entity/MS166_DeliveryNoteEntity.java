/*
 * Represents one delivery note row of MS166_DeliveryNote, with each property read and written as a
 * named column through the base value map, so adding a column means adding a getter and setter
 * pair that use the matching column string. Status handling rests on StatusKey: getStatusName and
 * isSingleBack read it, and every DAO query keeps only non-deleted rows whose StatusKey is "03".
 * The DAO answers per-customer questions about those notes (whether any exist, their IDs with
 * totals, and the full rows newest first) and can also write a note into the history table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.S243;

public class MS166_DeliveryNoteEntity extends BaseEntity {

    /**
     * Main table, bound to the DAO through getTableName.
     */
    public final static String TABLE_NAME = "MS166_DeliveryNote";
    /**
     * History table written by DAO.saveHistory with the entity's column values.
     */
    public final static String TABLE_NAME_HISTORY = "MS166_DeliveryNote_History";
    /**
     * Every getter here reads through getValueNoNull, unlike the MS93 and MS94 entities, which
     * read through getValue.
     */
    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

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

    public String getClearChange() {
        return getValueNoNull("ClearChange");
    }

    public void setClearChange(String clearChange) {
        setValue("ClearChange", clearChange);
    }

    /**
     * The getter and setter share this exact key string, so renaming it in only one of them breaks
     * the round trip.
     */
    public String getCollectionStauts() {
        return getValueNoNull("CollectionStauts");
    }

    public void setCollectionStauts(String collectionStauts) {
        setValue("CollectionStauts", collectionStauts);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public String getDataVersion() {
        return getValueNoNull("DataVersion");
    }

    public void setDataVersion(String dataVersion) {
        setValue("DataVersion", dataVersion);
    }

    public String getDeliveryAccountID() {
        return getValueNoNull("DeliveryAccountID");
    }

    public void setDeliveryAccountID(String deliveryAccountID) {
        setValue("DeliveryAccountID", deliveryAccountID);
    }

    public String getDeliveryDateTime() {
        return getValueNoNull("DeliveryDateTime");
    }

    public void setDeliveryDateTime(String deliveryDateTime) {
        setValue("DeliveryDateTime", deliveryDateTime);
    }

    /**
     * StatusKey, not this column, is what getStatusName, isSingleBack and the DAO queries read.
     */
    @Deprecated
    public String getDeliveryNoteStatus() {
        return getValueNoNull("DeliveryNoteStatus");
    }

    @Deprecated
    public void setDeliveryNoteStatus(String deliveryNoteStatus) {
        setValue("DeliveryNoteStatus", deliveryNoteStatus);
    }

    public String getDeliveryNumber() {
        return getValueNoNull("DeliveryNumber");
    }

    public void setDeliveryNumber(String deliveryNumber) {
        setValue("DeliveryNumber", deliveryNumber);
    }

    public String getDeliveryOrderID() {
        return getValueNoNull("DeliveryOrderID");
    }

    public void setDeliveryOrderID(String deliveryOrderID) {
        setValue("DeliveryOrderID", deliveryOrderID);
    }

    public String getDeliveryPersonID() {
        return getValueNoNull("DeliveryPersonID");
    }

    public void setDeliveryPersonID(String deliveryPersonID) {
        setValue("DeliveryPersonID", deliveryPersonID);
    }

    public String getDeliveryPersonName() {
        return getValueNoNull("DeliveryPersonName");
    }

    public void setDeliveryPersonName(String deliveryPersonName) {
        setValue("DeliveryPersonName", deliveryPersonName);
    }

    public String getDeliverySource() {
        return getValueNoNull("DeliverySource");
    }

    public void setDeliverySource(String deliverySource) {
        setValue("DeliverySource", deliverySource);
    }

    public String getDeliveryTaskID() {
        return getValueNoNull("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String deliveryTaskID) {
        setValue("DeliveryTaskID", deliveryTaskID);
    }

    public String getFailedOperateDateTime() {
        return getValueNoNull("FailedOperateDateTime");
    }

    public void setFailedOperateDateTime(String failedOperateDateTime) {
        setValue("FailedOperateDateTime", failedOperateDateTime);
    }

    public String getFailedTypeKey() {
        return getValueNoNull("FailedTypeKey");
    }

    public void setFailedTypeKey(String failedTypeKey) {
        setValue("FailedTypeKey", failedTypeKey);
    }

    public String getFailedTypeReason() {
        return getValueNoNull("FailedTypeReason");
    }

    public void setFailedTypeReason(String failedTypeReason) {
        setValue("FailedTypeReason", failedTypeReason);
    }

    /**
     * Every DAO query filters on IsDelete = 0, so a note whose flag is set to "1" drops out of all
     * of them.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsPrint() {
        return getValueNoNull("IsPrint");
    }

    public void setIsPrint(String isPrint) {
        setValue("IsPrint", isPrint);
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

    public String getNumberTypeKey() {
        return getValueNoNull("NumberTypeKey");
    }

    public void setNumberTypeKey(String numberTypeKey) {
        setValue("NumberTypeKey", numberTypeKey);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String personName) {
        setValue("PersonName", personName);
    }

    public String getPrivilege() {
        return getValueNoNull("Privilege");
    }

    public void setPrivilege(String privilege) {
        setValue("Privilege", privilege);
    }

    public String getReceivable() {
        return getValueNoNull("Receivable");
    }

    public void setReceivable(String receivable) {
        setValue("Receivable", receivable);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    /**
     * Delegates the name lookup to S243.getOrderStatusName, passing the raw StatusKey.
     */
    public String getStatusName() {
        return S243.getOrderStatusName(getStatusKey());
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getTotalSum() {
        return getValueNoNull("TotalSum");
    }

    public void setTotalSum(String totalSum) {
        setValue("TotalSum", totalSum);
    }

    public String getVehicleID() {
        return getValueNoNull("VehicleID");
    }

    public void setVehicleID(String vehicleID) {
        setValue("VehicleID", vehicleID);
    }

    public String getVerification() {
        return getValueNoNull("Verification");
    }

    public void setVerification(String verification) {
        setValue("Verification", verification);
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
     * True for every StatusKey other than "03", including an empty or unset key; for example "03"
     * gives false and "04" gives true. The DAO queries select exactly the "03" notes, so every
     * note they return answers false here.
     */
    public boolean isSingleBack() {
        return !"03".equals(getStatusKey());
    }

    /**
     * isNeedDelivery is static and needs no instance, while the other queries run through the
     * instance's base helpers or DBHelper.
     */
    public static class DAO extends BaseEntityDao2<MS166_DeliveryNoteEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Static, so it calls DBHelper directly without a DAO instance or Context. A null or blank
         * customer ID returns false before any query runs. The query also requires the joined
         * MS07_Customer row to be non-deleted and enabled, and LIMIT 1 stops at the first match;
         * any non-blank TID returned means true. For example, a customer with one "03" note but
         * IsEnabled = 0 yields no row, so the result is false.
         */
        public static boolean isNeedDelivery(String customerID) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) return false;
            final String sql = "SELECT C.TID\n" +
                    "  FROM MS166_DeliveryNote AS MS166\n" +
                    " INNER JOIN MS07_Customer AS C\n" +
                    "         ON C.IsDelete  = 0\n" +
                    "        AND C.IsEnabled = 1\n" +
                    "        AND C.TID       = MS166.CustomerID\n" +
                    " WHERE MS166.IsDelete   = 0\n" +
                    "   AND MS166.StatusKey  ='03'\n" +
                    "   AND MS166.CustomerID = ?1\n" +
                    " LIMIT 1";
            // valueOfNoNull wraps the bind argument, although the blank check above has already
            // returned for a null ID.
            return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs(
                    sql,
                    new String[]{TextUtils.valueOfNoNull(customerID)}
            ));
        }

        /**
         * Selects distinct TID and TotalSum pairs for the customer's non-deleted "03" notes and
         * passes the cursor to DBHelper.getStringMap. Unlike isNeedDelivery, it does not reject a
         * blank customer ID and does not join MS07_Customer, so notes of disabled or deleted
         * customers are included.
         */
        @NonNull
        public Map<String, String> getDeliveryIdAndTotalAmountMapForCustomer(String customerId){
            return DBHelper.getStringMap(DBHelper.getCursorByArgs
                    ("SELECT Distinct TID,TotalSum\n" +
                                    "  FROM MS166_DeliveryNote AS MS\n" +
                                    " WHERE MS.IsDelete   = 0\n" +
                                    "   AND MS.StatusKey  ='03'\n" +
                                    "   AND MS.CustomerID = ?1",
                            new String[]{customerId}));
        }

        /**
         * Uses the same filter as the map query but returns full rows, ordered by DeliveryDateTime
         * descending so the latest delivery comes first.
         */
        public List<MS166_DeliveryNoteEntity> getDeliveryOrdersForCustomer(String customerId) {
            return super.getListByArgs("SELECT MS.*\n" +
                            "  FROM MS166_DeliveryNote AS MS\n" +
                            " WHERE MS.IsDelete   = 0\n" +
                            "   AND MS.StatusKey  ='03'\n" +
                            "   AND MS.CustomerID = ?1\n" +
                            " ORDER BY MS.DeliveryDateTime DESC",
                    new String[]{customerId});
        }
        /**
         * Writes the entity to MS166_DeliveryNote_History instead of the main table; any exception
         * from save propagates to the caller.
         */
        public void saveHistory(MS166_DeliveryNoteEntity entity) throws Exception {
            save(TABLE_NAME_HISTORY, entity);
        }

        /**
         * This is the main table bound to the DAO; saveHistory bypasses it by naming the history
         * table explicitly.
         */
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

    }
}
