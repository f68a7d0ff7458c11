/*
 * Maps special sell-limit rule rows and builds, for one customer, a lookup from product to the
 * rule that limits it. getSkuAndRuleIdMap loads the customer, then joins live rules to their live
 * detail rows. It adds one filter for each condition name in the lessee config, matching the
 * rule's Channel, level, type or organisation against the customer's values. Each accessor reads
 * or writes the column of the same name.
 */
package net.fentalio.vsfa.v123v.special_product;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 描述：特殊产品销售限制规则
 */
public class MS321_SpecialProductSellLimitRuleEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS321_SpecialProductSellLimitRule";


				public String getChannel() { return getValueNoNull("Channel"); }
			public void setChannel(String value) { setValue("Channel", value); }
							public String getCustomerLevelKey() { return getValueNoNull("CustomerLevelKey"); }
			public void setCustomerLevelKey(String value) { setValue("CustomerLevelKey", value); }
							public String getCustomerTypeKey() { return getValueNoNull("CustomerTypeKey"); }
			public void setCustomerTypeKey(String value) { setValue("CustomerTypeKey", value); }
							public String getIsDelete() { return getValueNoNull("IsDelete"); }
			public void setIsDelete(String value) { setValue("IsDelete", value); }
							public String getName() { return getValueNoNull("Name"); }
			public void setName(String value) { setValue("Name", value); }
							public String getOrgID() { return getValueNoNull("OrgID"); }
			public void setOrgID(String value) { setValue("OrgID", value); }
							public String getRemark() { return getValueNoNull("Remark"); }
			public void setRemark(String value) { setValue("Remark", value); }
							public String getTID() { return getValueNoNull("TID"); }
			public void setTID(String value) { setValue("TID", value); }
				
	public static class DAO extends BaseEntityDao<MS321_SpecialProductSellLimitRuleEntity>{

		public DAO(Context context) {
			super(context);
		}

		@NonNull
		public static Map<String, String> getSkuAndRuleIdMap(final String customerId) {
            final CustomerEntity customerInfo = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
            if(customerInfo == null)
                return new HashMap<>();
            String[] configArray = CM01_LesseeCM.getSpecialProductSellLimitConfig();
            if(configArray.length == 0)
                return new HashMap<>();
			StringBuilder query = new StringBuilder("");
			final List<String> args = new ArrayList<>();
            query.append("select distinct D.ProductID, T.TID\n" +
					"from MS321_SpecialProductSellLimitRule T\n" +
					"         INNER JOIN TS138_SpecialProductSellLimitRuleDetail D\n" +
					"                    ON D.IsDelete = 0\n" +
					"                        AND D.RuleID = T.TID\n" +
					"where T.IsDelete = 0\n");
			for (String conditionName:configArray) {
				// Condition names match without regard to case, so "channel" and "CHANNEL" both
				// add the Channel filter.
				switch (TextUtils.valueOfNoNull(conditionName).toUpperCase()){
                    case "CHANNEL":
                        // The rule's Channel must be one of the keys returned for the customer's
                        // channel under "C403", not just equal to it.
                        appendInCondition(query, args, "T.Channel", SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403",customerInfo.getChannel()));
						break;
                    case "CUSTOMERLEVELKEY":
						// A missing customer value binds as a non-null string, so the filter still
						// has one argument for its placeholder.
						query.append(" AND T.CustomerLevelKey = ?");
						args.add(TextUtils.valueOfNoNull(customerInfo.getCustomerLevelKey()));
						break;
					case "CUSTOMERTYPEKEY":
						query.append(" AND T.CustomerTypeKey = ?");
						args.add(TextUtils.valueOfNoNull(customerInfo.getCustomerTypeKey()));
						break;
					case "ORGID":
						appendInCondition(query, args, "T.OrgID", MS03_OrganizationEntity.DAO.getCustomerOrgIdList(customerInfo.getTID(),customerInfo.getOrgID(),"MAIN"));
						break;
					default:
						// An unknown name is logged and adds no filter, so it widens the match
						// rather than failing.
						LogEx.w("MS321_SpecialProductSellLimitRule","CM01.C481","getSpecialProductSellLimitConfig获取到了未知的字段名称=",conditionName);
						break;
				}
			}
			return DBHelper.getStringMap(DBHelper.getCursorByArgs(query.toString(), args.toArray(new String[0])));
		}

		private static void appendInCondition(StringBuilder query, List<String> args, String column, Object[] values) {
			// A null array becomes an empty list, which the Iterable overload then handles.
			appendInCondition(query, args, column, values == null ? new ArrayList<Object>() : Arrays.asList(values));
		}

		/**
		 * Appends " AND col in (?,?,…)" and adds one argument per value, in order. For example,
		 * ["A","B"] on T.Channel gives "in (?,?)" with the arguments "A" and "B".
		 */
		private static void appendInCondition(StringBuilder query, List<String> args, String column, Iterable<?> values) {
			StringBuilder placeholders = new StringBuilder();
			if (values != null) {
				for (Object value : values) {
					if (placeholders.length() > 0)
						placeholders.append(',');
					placeholders.append('?');
					args.add(String.valueOf(value));
				}
			}
			// An empty value list still gets a single "?" bound to "". This keeps the SQL valid
			// and makes the filter match only an empty column instead of being dropped.
			if (placeholders.length() == 0) {
				placeholders.append('?');
				args.add("");
			}
			query.append(" AND ").append(column).append(" in (").append(placeholders).append(')');
		}

		public MS321_SpecialProductSellLimitRuleEntity getByRuleId(String ruleId) {
			// Deleted rules are excluded, so a rule with IsDelete set is not found.
			return getItemByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete = 0 AND TID=?1", new String[]{ruleId});
		}
	}
}
