/*
 * Maps rows that record a change of special product for a customer under a sell-limit rule. Each
 * row keeps the previous and current product IDs, the reason and the related work record. The DAO
 * only saves these rows, and each accessor reads or writes the column of the same name.
 */
package net.fentalio.vsfa.v123v.special_product;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 描述：特殊产品更换记录
 */
public class TS140_SpecialProductSoldChangedDetailEntity extends BaseEntity {
    /**
     * The base DAO's save needs this table name to know where to write.
     */
    public static final String TABLE_NAME = "TS140_SpecialProductSoldChangedDetail";


				public String getCurrentProductID() { return getValueNoNull("CurrentProductID"); }
			public void setCurrentProductID(String value) { setValue("CurrentProductID", value); }
							public String getCustomerID() { return getValueNoNull("CustomerID"); }
			public void setCustomerID(String value) { setValue("CustomerID", value); }
							public String getIsDelete() { return getValueNoNull("IsDelete"); }
			public void setIsDelete(String value) { setValue("IsDelete", value); }
							public String getLastProductID() { return getValueNoNull("LastProductID"); }
			public void setLastProductID(String value) { setValue("LastProductID", value); }
							public String getReason() { return getValueNoNull("Reason"); }
			public void setReason(String value) { setValue("Reason", value); }
							public String getRuleID() { return getValueNoNull("RuleID"); }
			public void setRuleID(String value) { setValue("RuleID", value); }
							public String getTID() { return getValueNoNull("TID"); }
			public void setTID(String value) { setValue("TID", value); }
							public String getWorkRecordID() { return getValueNoNull("WorkRecordID"); }
			public void setWorkRecordID(String value) { setValue("WorkRecordID", value); }
				
	public static class DAO extends BaseEntityDao<TS140_SpecialProductSoldChangedDetailEntity>{

		public DAO(Context context) {
			super(context);
		}

		/**
		 * Only writing is offered here; this DAO defines no query for the changed-detail table.
		 */
		public void save(TS140_SpecialProductSoldChangedDetailEntity entity) {
			super.save(TABLE_NAME,entity);
		}
	}
}
