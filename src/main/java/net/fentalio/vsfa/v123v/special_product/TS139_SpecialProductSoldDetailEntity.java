/*
 * Maps rows that record a special product sold to a customer under a sell-limit rule. Its DAO
 * looks up the live record for a customer and rule pair and saves new records, and each accessor
 * reads or writes the column of the same name.
 */
package net.fentalio.vsfa.v123v.special_product;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 描述：特殊产品售出记录
 */
public class TS139_SpecialProductSoldDetailEntity extends BaseEntity {
    /**
     * Used both in the lookup query and as the target table of save.
     */
    public static final String TABLE_NAME = "TS139_SpecialProductSoldDetail";


				public String getCustomerID() { return getValueNoNull("CustomerID"); }
			public void setCustomerID(String value) { setValue("CustomerID", value); }
							public String getIsDelete() { return getValueNoNull("IsDelete"); }
			public void setIsDelete(String value) { setValue("IsDelete", value); }
							public String getProductID() { return getValueNoNull("ProductID"); }
			public void setProductID(String value) { setValue("ProductID", value); }
							public String getRuleID() { return getValueNoNull("RuleID"); }
			public void setRuleID(String value) { setValue("RuleID", value); }
							public String getTID() { return getValueNoNull("TID"); }
			public void setTID(String value) { setValue("TID", value); }
				
	public static class DAO extends BaseEntityDao<TS139_SpecialProductSoldDetailEntity>{

		public DAO(Context context) {
			super(context);
		}

        public TS139_SpecialProductSoldDetailEntity getLastSoldDetailInfo(String customerId, String ruleId) {
            // Both the customer and the rule must match, and rows with IsDelete set are skipped.
            // When several live rows match, which one is returned is up to getItemByArgs.
            return getItemByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete = 0 AND CustomerID=?1 AND RuleID=?2", new String[]{customerId,ruleId});
        }

		public void save(TS139_SpecialProductSoldDetailEntity entity) {
			// Passes this entity's table name so the base DAO writes to TS139.
			super.save(TABLE_NAME, entity);
		}
	}
}
