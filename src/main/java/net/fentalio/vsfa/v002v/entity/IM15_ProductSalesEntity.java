/*
 * Holds one product sales row of IM15_ProductSales, keyed by SKU. Getters read through
 * getValueNoNull and setters write through setValue under the same column names. The DAO relies
 * entirely on BaseEntityDao.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class IM15_ProductSalesEntity extends BaseEntity {
    public static final String TABLE_NAME = "IM15_ProductSales";

	// TID 
	// CreateTime
	// SKU
	// SalesCount
	// SalesAmount
	// IsDelete
	
	public String getIsDelete() {
		return getValueNoNull("IsDelete");
	}

	public void setIsDelete(String value) {
		setValue("IsDelete",value);
	}

	/**
	 * SKU has no setter in this class, unlike the other columns, so its value comes from the
	 * loaded row.
	 */
	public String getSKU() {
		return getValueNoNull("SKU");
	}

	public String getSalesAmount() {
		return getValueNoNull("SalesAmount");
	}

	public void setSalesAmount(String value) {
		setValue("SalesAmount",value);
	}

	public String getSalesCount() {
		return getValueNoNull("SalesCount");
	}

	public void setSalesCount(String value) {
		setValue("SalesCount",value);
	}

	public String getTID() {
		return getValueNoNull("TID");
	}

	public void setTID(String value) {
		setValue("TID",value);
	}
	
	/**
	 * Only a constructor; queries come from BaseEntityDao.
	 */
	public static class DAO extends BaseEntityDao<IM15_ProductSalesEntity>{
		public DAO(Context context){ super(context);}


	}
}
