/*
 * Maps a redemption document (MS126_CashAwardCard) onto BaseEntity's key-value store. The static
 * factory fills a new document from its arguments plus the vehicle, serial number, login account
 * and vehicle warehouse read from VSfaConfig, VSfaInnerClock and MS09_VehicleEntity, and it sets
 * fixed default codes. The nested DAO writes the same entity either to the live table or to its
 * _History twin, so the caller picks the table by choosing save or saveHistory.
 */
package net.fentalio.vsfa.v116v.ticket;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;

/*
 * 领奖单（交易单）实体类
 */
public class MS126_CashAwardCardEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS126_CashAwardCard";
    /**
     * History copies use the same column keys as the live table; only the table name passed to
     * save differs.
     */
    public static final String TABLE_NAME_HISTORY = "MS126_CashAwardCard_History";

    /**
     * Leaves every column unset; getMS126CashAwardCardEntity fills the fields a new document
     * needs.
     */
    public MS126_CashAwardCardEntity(){}

    /**
     * 根据参数初始化订单单据实体
     * @param customerID
     * @param visitID
     * @param totalSum
     */
    public static MS126_CashAwardCardEntity getMS126CashAwardCardEntity(String customerID, String visitID, String totalSum, String TID) {
        // The factory depends on a logged-in account: getLastLoginEntity() is read several times
        // below, and its account, person and name fill the owner, maker and approver fields alike.
        MS126_CashAwardCardEntity entity = new MS126_CashAwardCardEntity();
        entity.setTID(TID);
        entity.setVechileID(VSfaConfig.getVehicleID());//车辆id 必填
        entity.setCashAwardCardNumber(VSfaConfig.getSerialNumber());//单据号
        // CashDate and CashDateTime each read the inner clock separately, so they can differ if
        // the clock moves between the two calls. ApprovalDateTime later copies CashDateTime, not
        // CashDate.
        entity.setCashDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setCashDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // NumberTypeKey, Status, IsDelete, CollectionStauts, CashAwardCardStatus and OrderSource
        // get fixed codes in this factory; callers that need other values must set them after it
        // returns.
        entity.setNumberTypeKey("01");//单据类型 必填
        entity.setCustomerID(customerID); //必填
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID()); //必填
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());//必填
        entity.setVisitID(visitID);//拜访ID 必填
        // DeliveryTaskID receives the same visitID as VisitID; no separate delivery task id is
        // taken.
        entity.setDeliveryTaskID(visitID); //拜访ID 必填
        entity.setTotalSum(totalSum); //订单合计金额
        entity.setIsDelete("0");
        // The maker and approver ids are copied back from fields set above, so these lines must
        // stay after setAccountID and setPersonID. Moved earlier, they would copy whatever
        // getValueNoNull returns for an unset key.
        entity.setMakerAccountID(entity.getAccountID());
        entity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName()); //制单人姓名 必填
        entity.setStatus("1"); //审核状态 必填
        // The approver is the creator: the account, person and name all come from the same login,
        // and the approval time is the cash time set above.
        entity.setApprovalAccountID(entity.getAccountID());
        entity.setApprovalPersonID(entity.getPersonID());
        entity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName()); //审核人姓名 必填
        entity.setApprovalDateTime(entity.getCashDateTime()); //审核时间 必填
        //添加仓库信息
        KeyValueEntity vehicleWarehouseIdAndName = MS09_VehicleEntity.DAO.getVehicleWarehouseIdAndName();
        // When the vehicle has no warehouse pair, WarehouseId and WarehouseName are left unset
        // rather than cleared.
        if (vehicleWarehouseIdAndName != null) {
            entity.setWarehouseId(vehicleWarehouseIdAndName.getKey());
            entity.setWarehouseName(vehicleWarehouseIdAndName.getValue());
        }
        //以下字段添加默认值
        entity.setCollectionStauts("0"); //收款状态 默认值为0
        entity.setCashAwardCardStatus("0"); //领奖单状态 默认值为0
        entity.setOrderSource("1"); //必填
        entity.setVerification(null);//核销单号 默认为空
        return entity;
    }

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

    public String getCashAwardCardNumber() {
        return getValueNoNull("CashAwardCardNumber");
    }

    public void setCashAwardCardNumber(String cashAwardCardNumber) {
        setValue("CashAwardCardNumber", cashAwardCardNumber);
    }

    public String getCashAwardCardStatus() {
        return getValueNoNull("CashAwardCardStatus");
    }

    public void setCashAwardCardStatus(String cashAwardCardStatus) {
        setValue("CashAwardCardStatus", cashAwardCardStatus);
    }

    public String getCashDate() {
        return getValueNoNull("CashDate");
    }

    public void setCashDate(String cashDate) {
        setValue("CashDate", cashDate);
    }

    public String getCashDateTime() {
        return getValueNoNull("CashDateTime");
    }

    public void setCashDateTime(String cashDateTime) {
        setValue("CashDateTime", cashDateTime);
    }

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

    public String getDeliveryTaskID() {
        return getValueNoNull("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String deliveryTaskID) {
        setValue("DeliveryTaskID", deliveryTaskID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }

    public void setMakerAccountID(String makerAccountID) {
        setValue("MakerAccountID", makerAccountID);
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

    public String getOrderSource() {
        return getValueNoNull("OrderSource");
    }

    public void setOrderSource(String orderSource) {
        setValue("OrderSource", orderSource);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getStatus() {
        return getValueNoNull("Status");
    }

    public void setStatus(String status) {
        setValue("Status", status);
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

    public String getVechileID() {
        return getValueNoNull("VechileID");
    }

    public void setVechileID(String vechileID) {
        setValue("VechileID", vechileID);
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

    public String getWarehouseId() {
        return getValueNoNull("WarehouseId");
    }

    public void setWarehouseId(String warehouseId) {
        setValue("WarehouseId", warehouseId);
    }

    public String getWarehouseName() {
        return getValueNoNull("WarehouseName");
    }

    public void setWarehouseName(String warehouseName) {
        setValue("WarehouseName", warehouseName);
    }

    /**
     * DataVersion is stored as the decimal text of the int, so 3 becomes "3"; this class has no
     * getter for it.
     */
    public void setDataVersion(int version) {
       setValue("DataVersion", String.valueOf(version));
    }

    public static class DAO extends BaseEntityDao<MS126_CashAwardCardEntity> {
        /**
         * Binds the DAO to the application instance as its Context, so it can be built without an
         * Activity.
         */
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Writes the entity to MS126_CashAwardCard through BaseEntityDao.save(table, entity).
         * Unlike the TS47 DAO, this method declares no checked exception.
         */
        public void save(MS126_CashAwardCardEntity ms126_cashAwardCardEntity) {
            save(TABLE_NAME, ms126_cashAwardCardEntity);
        }
        /**
         * Writes to MS126_CashAwardCard_History through the same save call, with only the table
         * name changed.
         */
        public void saveHistory(MS126_CashAwardCardEntity ms126_cashAwardCardEntity) {
            save(TABLE_NAME_HISTORY, ms126_cashAwardCardEntity);
        }
    }
}
