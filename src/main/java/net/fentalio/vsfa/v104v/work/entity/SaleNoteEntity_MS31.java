/*
 * Builds and stores sale-note headers for table MS31_SaleNote. A private newEntity fills a new
 * header from the logged-in user, the inner clock, the configured vehicle and warehouse, and fixed
 * status codes. newEntity4Delivery and newEntity4Sell call it and differ only in TypeKey and in
 * whether a delivery order ID is set. Columns live in BaseEntity's value map; most getters use
 * getValue, and a few use getValueNoNull. The nested DAO saves a header and fetches one through a
 * single-argument query.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Each instance holds one header's columns in BaseEntity's map; setters only write values, and the
 * header reaches the table through DAO.save.
 */
public class SaleNoteEntity_MS31 extends BaseEntity
{

	public static final String TABLE_NAME = "MS31_SaleNote";

	/**
	 * A login entity must be present in VSfaApplication when this runs, because its getters are
	 * called directly on the result of getLoginEntity.
	 */
	private static SaleNoteEntity_MS31 newEntity()
	{
		SaleNoteEntity_MS31 entity = new SaleNoteEntity_MS31();
		entity.setTID(RandomUtils.getRrandomUUID());

		// Each new header asks VSfaConfig for its serial number at the moment it is built.
		entity.setSaleNumber(VSfaConfig.getSerialNumber());

		entity.setIsDelete("0");
		// These fixed codes are the same for every header built here; SaleNoteStatus is set
		// explicitly to null rather than to a code.
		entity.setOrderType("01");
		entity.setSaleSource("1");
		entity.setSaleNoteStatus(null);
		entity.setNumberTypeKey("01");

		entity.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());

		entity.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
		entity.setPersonName(VSfaApplication.getInstance().getLoginEntity().getPersonName());//销售员
		entity.setSaleDateTime(VSfaInnerClock.getCurrentDateTime4DB());//销售日期

		// Maker and approval fields read back values set above. These lines must stay after the
		// AccountID, PersonID, PersonName and SaleDateTime setters, or they would not copy the
		// seller's values.
		entity.setMakerAccountID(entity.getAccountID());
		entity.setMakerPersonName(entity.getPersonName());
		// This is a second clock read, so MakerDateTime can differ slightly from SaleDateTime,
		// while ApprovalDateTime below copies SaleDateTime exactly.
		entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());

		// Approval account, person and time all mirror the seller fields set above.
		entity.setStauts("1");
		entity.setApprovalAccountID(entity.getAccountID());
		entity.setApprovalPersonID(entity.getPersonID());
		entity.setApprovalPersonName(entity.getPersonName());
		entity.setApprovalDateTime(entity.getSaleDateTime());


		// Warehouse and vehicle come from the device configuration, which is read with the
		// application instance as the Context.
		entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance()));
		entity.setVechileID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));

		return entity;
	}

	/**
	 * Delivery variant: TypeKey "02" and the given delivery order ID; every other field is as
	 * newEntity sets it.
	 */
	public static SaleNoteEntity_MS31 newEntity4Delivery(String pDeliveryOrderID) {
		SaleNoteEntity_MS31 entity = newEntity();
		entity.setTypeKey("02");
		entity.setDeliveryOrderID(pDeliveryOrderID);
		return entity;
	}


	/**
	 * Sell variant: TypeKey "01" with DeliveryOrderID cleared.
	 */
	public static SaleNoteEntity_MS31 newEntity4Sell() {
		SaleNoteEntity_MS31 entity = newEntity();
		entity.setTypeKey("01");
		entity.setDeliveryOrderID(null);
		return entity;
	}

	public String getAccountID() {
		return getValue("AccountID");
	}

	public void setAccountID(String AccountID) {
		setValue("AccountID", AccountID);
	}
	
	public String getApprovalAccountID() {
		return getValue("ApprovalAccountID");
	}

	public void setApprovalAccountID(String ApprovalAccountID) {
		setValue("ApprovalAccountID", ApprovalAccountID);
	}
	
	public String getApprovalDateTime() {
		return getValue("ApprovalDateTime");
	}

	public void setApprovalDateTime(String ApprovalDateTime) {
		setValue("ApprovalDateTime", ApprovalDateTime);
	}
	
	public String getApprovalPersonID() {
		return getValue("ApprovalPersonID");
	}

	public void setApprovalPersonID(String ApprovalPersonID) {
		setValue("ApprovalPersonID", ApprovalPersonID);
	}
	
	public String getApprovalPersonName() {
		return getValue("ApprovalPersonName");
	}

	public void setApprovalPersonName(String ApprovalPersonName) {
		setValue("ApprovalPersonName", ApprovalPersonName);
	}
	
	
	public String getClearChange() {
		return getValue("ClearChange");
	}

	public void setClearChange(String ClearChange) {
		setValue("ClearChange", ClearChange);
	}
	
	public String getCollectionStauts() {
		return getValue("CollectionStauts");
	}

	public void setCollectionStauts(String CollectionStauts) {
		setValue("CollectionStauts", CollectionStauts);
	}
	
	public String getCustomer() {
		return getValue("Customer");
	}

	public void setCustomer(String Customer) {
		setValue("Customer", Customer);
	};
	
	public String getCustomerName() {
		return getValue("CustomerName");
	}

	public void setCustomerName(String CustomerName) {
		setValue("CustomerName", CustomerName);
	}
	
	public String getDeliveryOrderID() {
		return getValue("DeliveryOrderID");
	}

	public void setDeliveryOrderID(String DeliveryOrderID) {
		setValue("DeliveryOrderID", DeliveryOrderID);
	}
	
	public String getIsDelete() {
		return getValue("IsDelete");
	}

	public void setIsDelete(String IsDelete) {
		setValue("IsDelete", IsDelete);
	}

	
	public String getIsPrint() {
		return getValueNoNull("IsPrint");
	}

	public void setIsPrint(String IsPrint) {
		setValue("IsPrint", IsPrint);
	}

	
	public String getMakerAccountID() {
		return getValue("MakerAccountID");
	}

	public void setMakerAccountID(String MakerAccountID) {
		setValue("MakerAccountID", MakerAccountID);
	}
	
	public String getMakerDateTime() {
		return getValue("MakerDateTime");
	}

	public void setMakerDateTime(String MakerDateTime) {
		setValue("MakerDateTime", MakerDateTime);
	}
	
	public String getMakerPersonName() {
		return getValue("MakerPersonName");
	}

	public void setMakerPersonName(String MakerPersonName) {
		setValue("MakerPersonName", MakerPersonName);
	}
	
	public String getNumberTypeKey() {
		return getValue("NumberTypeKey");
	}

	public void setNumberTypeKey(String NumberTypeKey) {
		setValue("NumberTypeKey", NumberTypeKey);
	}

	public String getOrderType() {
		return getValueNoNull("OrderType");
	}

	public void setOrderType(String OrderType) {
		setValue("OrderType", OrderType);
	}
	
	public String getPersonID() {
		return getValue("PersonID");
	}

	public void setPersonID(String PersonID) {
		setValue("PersonID", PersonID);
	}
	
	public String getPersonName() {
		return getValue("PersonName");
	}

	public void setPersonName(String PersonName) {
		setValue("PersonName", PersonName);
	}
	
	public String getPrivilege() {
		return getValue("Privilege");
	}

	public void setPrivilege(String Privilege) {
		setValue("Privilege", Privilege);
	}
	
	public String getReceivable() {
		return getValue("Receivable");
	}

	public void setReceivable(String Receivable) {
		setValue("Receivable", Receivable);
	}

	public String getRemark() {
		return getValueNoNull("Remark");
	}

	public void setRemark(String Remark) {
		setValue("Remark", Remark);
	}
	
	public String getSaleDateTime() {
		return getValue("SaleDateTime");
	}

	public void setSaleDateTime(String SaleDateTime) {
		setValue("SaleDateTime", SaleDateTime);
	}
	
	public String getSaleNoteStatus() {
		return getValueNoNull("SaleNoteStatus");
	}

	public void setSaleNoteStatus(String SaleNoteStatus) {
		setValue("SaleNoteStatus", SaleNoteStatus);
	}
	
	public String getSaleNumber() {
		return getValue("SaleNumber");
	}

	public void setSaleNumber(String SaleNumber) {
		setValue("SaleNumber", SaleNumber);
	}
	
	public String getSaleSource() {
		return getValue("SaleSource");
	}

	public void setSaleSource(String SaleSource) {
		setValue("SaleSource", SaleSource);
	}

	public String getSalesAccountID() {
		return getValue("SalesAccountID");
	}

	public void setSalesAccountID(String SalesAccountID) {
		setValue("SalesAccountID", SalesAccountID);
	}
	
	public String getSalesPersonName() {
		return getValue("SalesPersonName");
	}

	public void setSalesPersonName(String SalesPersonName) {
		setValue("SalesPersonName", SalesPersonName);
	}
	
	public String getStauts() {
		return getValue("Stauts");
	}

	public void setStauts(String Stauts) {
		setValue("Stauts", Stauts);
	}
	
	public String getTID() {
		return getValue("TID");
	}

	public void setTID(String TID) {
		setValue("TID", TID);
	}
	
	public String getTotalSum() {
		return getValue("TotalSum");
	}

	public void setTotalSum(String TotalSum) {
		setValue("TotalSum", TotalSum);
	}

	public String getTypeKey() {
		return getValue("TypeKey");
	}

	public void setTypeKey(String TypeKey) {
		setValue("TypeKey", TypeKey);
	}
	
	public String getVechileID() {
		return getValueNoNull("VechileID");
	}

	public void setVechileID(String VechileID) {
		setValue("VechileID", VechileID);
	}
	
	public String getVerification() {
		return getValue("Verification");
	}

	public void setVerification(String Verification) {
		setValue("Verification", Verification);
	}

	public String getVisit() {
		return getValue("Visit");
	}

	public void setVisit(String Visit) {
		setValue("Visit", Visit);
	}

	public String getVisitActivityID() {
		return getValueNoNull("VisitActivityID");
	}

	public void setVisitActivityID(String pVisitActivityID) {
		setValue("VisitActivityID", pVisitActivityID);
	}
	
	public String getWarehouseID() {
		return getValue("WarehouseID");
	}

	public void setWarehouseID(String WarehouseID) {
		setValue("WarehouseID", WarehouseID);
	}
	
	public static class DAO extends BaseEntityDao<SaleNoteEntity_MS31>
	{

		public DAO(final Context pContext) {
			super(pContext);
		}

        /**
         * Overload that fixes the table name to MS31_SaleNote.
         */
        public void save(SaleNoteEntity_MS31 saleNote) {
			save(SaleNoteEntity_MS31.TABLE_NAME,saleNote);
        }

        /**
         * Runs the SQL held in string resource sql_findSaleNoteForVisitID with orderID as its only
         * bind argument. It returns the first row, or null when none match, and ignores any
         * further matches.
         */
        public SaleNoteEntity_MS31 findSaleNoteForVisitID(final String orderID) {
			List<SaleNoteEntity_MS31> saleNoteList = getList(R.string.sql_findSaleNoteForVisitID, new Object[]{orderID});
			return saleNoteList.isEmpty()?null:saleNoteList.get(0);
        }
    }
}
