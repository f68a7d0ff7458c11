/*
 * Maps one replacement-order row of MS236_Replace onto a BaseObjectEntity, with typed accessors
 * that read through getValueNoNull and write through setValue. It overrides the base's TID and
 * IsDelete accessors to use the same keys. createTableEntity builds a new, unsaved order for a
 * customer and visit. It stamps the TID, the maker, operator and approver from the current login,
 * the times from the inner clock, a serial number and the vehicle warehouse. The nested DAO then
 * saves the entity under TABLE_NAME.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

/**
 * 换物料单实体
 */
public class MS236_ReplaceEntity extends BaseObjectEntity
{
    public static final String TABLE_NAME = "MS236_Replace";
     public String getApprovalAccountID() {
        return getValueNoNull("ApprovalAccountID");
    }

    public void setApprovalAccountID(String ApprovalAccountID) {
        setValue("ApprovalAccountID", ApprovalAccountID);
    }

    public String getApprovalDateTime() {
        return getValueNoNull("ApprovalDateTime");
    }

    public void setApprovalDateTime(String ApprovalDateTime) {
        setValue("ApprovalDateTime", ApprovalDateTime);
    }
     public String getApprovalPersonID() {
        return getValueNoNull("ApprovalPersonID");
    }

    public void setApprovalPersonID(String ApprovalPersonID) {
        setValue("ApprovalPersonID", ApprovalPersonID);
    }
    public String getApprovalPersonName() {
        return getValueNoNull("ApprovalPersonName");
    }

    public void setApprovalPersonName(String ApprovalPersonName) {
        setValue("ApprovalPersonName", ApprovalPersonName);
    }
     public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    /**
     * Overridden so that IsDelete is read from and written to the same value-map key style as the
     * other columns.
     */
    @Override
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    @Override
    public void setIsDelete(String isDeleteStr) {
        setValue("IsDelete",isDeleteStr);
    }

    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }

    public void setMakerAccountID(String MakerAccountID) {
        setValue("MakerAccountID", MakerAccountID);
    }
     public String getMakerDateTime() {
        return getValueNoNull("MakerDateTime");
    }

    public void setMakerDateTime(String MakerDateTime) {
        setValue("MakerDateTime", MakerDateTime);
    }
     public String getMakerPersonID() {
        return getValueNoNull("MakerPersonID");
    }

    public void setMakerPersonID(String MakerPersonID) {
        setValue("MakerPersonID", MakerPersonID);
    }
    public String getMakerPersonName() {
        return getValueNoNull("MakerPersonName");
    }

    public void setMakerPersonName(String MakerPersonName) {
        setValue("MakerPersonName", MakerPersonName);
    }
     public String getOptAccountID() {
        return getValueNoNull("OptAccountID");
    }

    public void setOptAccountID(String OptAccountID) {
        setValue("OptAccountID", OptAccountID);
    }
    public String getOptPersonID() {
        return getValueNoNull("OptPersonID");
    }

    public void setOptPersonID(String OptPersonID) {
        setValue("OptPersonID", OptPersonID);
    }
    public String getOrderID() {
        return getValueNoNull("OrderID");
    }

    public void setOrderID(String OrderID) {
        setValue("OrderID", OrderID);
    }
    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String Remark) {
        setValue("Remark", Remark);
    }
    public String getReplaceDate() {
        return getValueNoNull("ReplaceDate");
    }

    public void setReplaceDate(String ReplaceDate) {
        setValue("ReplaceDate", ReplaceDate);
    }
   public String getReplaceNumber() {
        return getValueNoNull("ReplaceNumber");
    }

    public void setReplaceNumber(String ReplaceNumber) {
        setValue("ReplaceNumber", ReplaceNumber);
    }
    public String getStatus() {
        return getValueNoNull("Status");
    }

    public void setStatus(String Status) {
        setValue("Status", Status);
    }
     /**
      * TID is overridden the same way; createTableEntity stores a fresh UUID through it.
      */
     @Override
    public String getTID() {
        return getValueNoNull("TID");
    }

    @Override
    public void setTID(String TID) {
        setValue("TID",TID);
    }
    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String VisitID) {
        setValue("VisitID", VisitID);
    }
   public String getWarehouseID() {
        return getValueNoNull("WarehouseID");
    }

    public void setWarehouseID(String WarehouseID) {
        setValue("WarehouseID", WarehouseID);
    }
    /**
     * Returns an unsaved entity that the caller still passes to DAO.save. The login comes from
     * VSfaApplication's login entity, not VSfaConfig.getLastLoginEntity as in the delivery note,
     * and it is dereferenced directly, so it must be non-null.
     */
    public static MS236_ReplaceEntity createTableEntity(String customerID,String visitID)
    {
        MS236_ReplaceEntity entity = new MS236_ReplaceEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setMakerAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        entity.setMakerPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        entity.setMakerPersonName(VSfaApplication.getInstance().getLoginEntity().getPersonName());
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // The operator fields copy the maker fields through the getters, so these lines must come
        // after the maker setters; moved earlier, they would copy unset values.
        entity.setOptAccountID(entity.getMakerAccountID());
        entity.setOptPersonID(entity.getMakerPersonID());
        // Approval is filled at creation from the same login, so a new order carries its creator
        // as approver.
        entity.setApprovalAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        entity.setApprovalPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        entity.setApprovalPersonName(VSfaApplication.getInstance().getLoginEntity().getPersonName());
        // The clock is read again here, so ApprovalDateTime can differ slightly from
        // MakerDateTime.
        entity.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setReplaceNumber(VSfaConfig.getSerialNumber());
        // ReplaceDate copies MakerDateTime instead of reading the clock, so the two always match
        // on a new entity.
        entity.setReplaceDate(entity.getMakerDateTime());
        entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance()));
        entity.setCustomerID(customerID);
        entity.setVisitID(visitID);
        // OrderID is set to null explicitly, so a new entity has no order linked.
        entity.setOrderID(null);
        entity.setStatus("1");
        return entity;
    }
    public static class DAO extends BaseEntityDao<MS236_ReplaceEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }


        public void save(MS236_ReplaceEntity entity) {
            // This unqualified two-argument save resolves to the inherited BaseEntityDao overload,
            // not to this one-argument method, so it does not recurse.
            save(TABLE_NAME,entity);
        }
    }

}
