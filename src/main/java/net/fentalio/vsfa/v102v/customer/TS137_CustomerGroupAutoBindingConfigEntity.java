/*
 * Wraps rows of the customer-group auto-binding config table and finds which customer groups a new
 * customer should be bound to. getCustomerGroupIdByType asks CM01_LesseeCM which fields to match
 * for the server type. It then builds one SQL statement joining this table with non-deleted,
 * enabled MS08 groups of that server type, and adds one AND condition per configured field.
 * Channel and org conditions match any key in lists expanded from the customer's own values. The
 * resulting (GroupTypeKey, CustomerGroupID) rows are turned into a string map by
 * DBHelper.getStringMap.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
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

/**
 * 分组自助绑定从参数
 * @see CM01_LesseeCM#getCustomerGroupAutoBindingConfig(String)
 */
public class TS137_CustomerGroupAutoBindingConfigEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS137_CustomerGroupAutoBindingConfig";

    public TS137_CustomerGroupAutoBindingConfigEntity() {}

    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String value) {
        setValue("Channel", value);
    }

    public String getCustomerGroupID() {
        return getValueNoNull("CustomerGroupID");
    }

    public void setCustomerGroupID(String value) {
        setValue("CustomerGroupID", value);
    }

    public String getCustomerLevelKey() {
        return getValueNoNull("CustomerLevelKey");
    }

    public void setCustomerLevelKey(String value) {
        setValue("CustomerLevelKey", value);
    }

    public String getCustomerTypeKey() {
        return getValueNoNull("CustomerTypeKey");
    }

    public void setCustomerTypeKey(String value) {
        setValue("CustomerTypeKey", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getOrgID() {
        return getValueNoNull("OrgID");
    }

    public void setOrgID(String value) {
        setValue("OrgID", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }


    public static class DAO extends BaseEntityDao<TS137_CustomerGroupAutoBindingConfigEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * @param ownCustomer 新增的客户
         * @param serverType 当前操作用户的服务器类型<br/>
         */
        @NonNull
        public static Map<String, String> getCustomerGroupIdByType(CustomerEntity ownCustomer, String serverType) {
            // A null customer, or a config with no fields, returns a new empty map rather than
            // null, which keeps the @NonNull contract.
            if(ownCustomer == null){
                return new HashMap<>();
            }

            String[] types = CM01_LesseeCM.getCustomerGroupAutoBindingConfig(serverType);
            // Without this check the query would have no customer-specific condition and would
            // return every active config row for the server type.
            if(types.length==0){
                return new HashMap<>();
            }

            StringBuilder builder=new StringBuilder();
            List<String> args = new ArrayList<>();
            // The base query keeps only non-deleted config rows whose group exists, is not
            // deleted, has IsEnabled of 1 or null, and matches the server type. The conditions
            // below are appended after this WHERE.
            builder.append(""
                +"select M.GroupTypeKey, T.CustomerGroupID\n" +
                "from TS137_CustomerGroupAutoBindingConfig T\n" +
                "         inner join MS08_CustomerGroup M\n" +
                "                    ON M.IsDelete = 0\n" +
                "                        AND (M.IsEnabled = 1 OR M.IsEnabled IS NULL)\n" +
                "                        AND M.TID = T.CustomerGroupID\n" +
                "                        AND M.f_server_type = ?\n" +
                "where T.IsDelete = 0\n"
            );
            // String.valueOf turns a null serverType into the text "null" instead of binding null.
            args.add(String.valueOf(serverType));
            
            // Each case appends its SQL and its args together, so they stay in placeholder order.
            // For example, types {"CustomerTypeKey","Channel"} with two channel keys give "AND
            // T.CustomerTypeKey = ? AND T.Channel in (?,?)" and args [serverType, typeKey, c1,
            // c2].
            for (String type : types) {
                // Field names match regardless of case, e.g. "channel" and "CHANNEL" both take the
                // channel branch.
                String upperType = TextUtils.valueOfNoNull(type).toUpperCase();
                switch (upperType){
                    case "CUSTOMERTYPEKEY":
                        builder.append(" AND T.CustomerTypeKey = ?");
                        args.add(TextUtils.valueOfNoNull(ownCustomer.getCustomerTypeKey()));
                        break;
                    case "CUSTOMERLEVELKEY":
                        builder.append(" AND T.CustomerLevelKey = ?");
                        args.add(TextUtils.valueOfNoNull(ownCustomer.getCustomerLevelKey()));
                        break;
                    case "CHANNEL": {
                        List<String> channels = new ArrayList<>();
                        // Matches the customer's channel key or any of its parent keys in the
                        // "C403" tree, so a config row set on a parent channel also applies to the
                        // customer.
                        for (Object key : SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", ownCustomer.getChannel())) {
                            channels.add(String.valueOf(key));
                        }
                        appendInClause(builder, args, "T.Channel", channels);
                        break;
                    }
                    case "ORGID": {
                        List<String> orgIds = new ArrayList<>();
                        // Org ids come from MS03 for this customer and server type; each entry is
                        // turned into a string because the list is untyped.
                        for (Object id : MS03_OrganizationEntity.DAO.getCustomerOrgIdList(
                                ownCustomer.getTID(), ownCustomer.getOrgID(), serverType)) {
                            orgIds.add(String.valueOf(id));
                        }
                        appendInClause(builder, args, "T.OrgID", orgIds);
                        break;
                    }
                    // Unknown field names are logged and add no condition, so they do not narrow
                    // the result.
                    default:
                        LogEx.w(TABLE_NAME, "CM01.C479","getSQL4SelectCustomerGroupIdByType获取到了未知的字段名称=", type, "ServerType=", serverType);
                        break;
                }
            }
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(builder.toString(), args.toArray(new String[0])));
        }

        private static void appendInClause(StringBuilder builder, List<String> args, String column, List<String> values) {
            // With an empty list, one "" value is added to the caller's list so the SQL never ends
            // up with "in ()". The condition then matches only rows whose column is the empty
            // string.
            if (values.isEmpty()) {
                values.add("");
            }
            builder.append(" AND ").append(column).append(" in (");
            // Writes "?" first, then ",?" for each further value, so 3 values give "in (?,?,?)".
            for (int i = 0; i < values.size(); i++) {
                builder.append(i == 0 ? "?" : ",?");
            }
            builder.append(")");
            args.addAll(values);
        }
    }
}
