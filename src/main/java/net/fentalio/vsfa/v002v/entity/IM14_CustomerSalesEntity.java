/*
 * Holds one customer sales row of IM14_CustomerSales. Getters read through getValueNoNull and
 * setters write through setValue, both keyed by the same column name. The DAO adds no queries of
 * its own beyond what BaseEntityDao provides.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class IM14_CustomerSalesEntity extends BaseEntity {
    public static final String TABLE_NAME = "IM14_CustomerSales";

	// TID
	// CreateTime
	// CustomerID
	// SalesCount
	// SalesAmount
	// IsDelete

	public String getCustomerID() {
		return getValueNoNull("CustomerID");
	}

	public void setCustomerID(String value) {
		setValue("CustomerID", value);
	}

	public String getIsDelete() {
		return getValueNoNull("IsDelete");
	}

	public void setIsDelete(String value) {
		setValue("IsDelete", value);
	}

	/**
	 * SKU has a getter but no setter here, and SKU is not in the column list above, so the value
	 * is present only if the loading query supplies it.
	 */
	@SuppressWarnings("unused")
	public String getSKU() {
		return getValueNoNull("SKU");
	}

	public String getSalesAmount() {
		return getValueNoNull("SalesAmount");
	}

	public void setSalesAmount(String value) {
		setValue("SalesAmount", value);
	}

	public String getSalesCount() {
		return getValueNoNull("SalesCount");
	}

	public void setSalesCount(String value) {
		setValue("SalesCount", value);
	}

	@SuppressWarnings("unused")
	public String getTID() {
		return getValueNoNull("TID");
	}

	public void setTID(String value) {
		setValue("TID", value);
	}

	/**
	 * Only a constructor; all loading and saving comes from BaseEntityDao.
	 */
	public static class DAO extends BaseEntityDao<IM14_CustomerSalesEntity> {
		public DAO(Context context) {
			super(context);
		}
	}
}
