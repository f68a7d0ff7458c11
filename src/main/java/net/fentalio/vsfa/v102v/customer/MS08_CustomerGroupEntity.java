/*
 * Maps rows of the MS08_CustomerGroup table to typed string getters and setters that read and
 * write BaseEntity column values by name. The nested DAO works out which customer group a newly
 * added customer should join for each of the five group-type keys "01" to "05". It tries three
 * sources in turn: the auto-binding configuration, then the single group the logged-in account's
 * customers share when a lessee setting is on, then the backend default group. It also returns the
 * default product group id, "02", and caches it.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

//客户分组信息
public class MS08_CustomerGroupEntity extends BaseEntity {

    /**
     * Only used as the log tag in the DAO; the SQL strings spell out the table name themselves, so
     * changing this constant does not change any query.
     */
    public final static String TABLE_NAME = "MS08_CustomerGroup";

    /**
     * 分组层级
     */
    public String getGroupLevel() {
        return getValueNoNull("GroupLevel");
    }

    /**
     * 分组层级
     */
    public void setGroupLevel(String newGroupLevel) {
        setValue("GroupLevel", newGroupLevel);
    }

    /**
     * 客户分组名称
     */
    public String getGroupName() {
        return getValueNoNull("GroupName");
    }

    /**
     * 客户分组名称
     */
    public void setGroupName(String newGroupName) {
        setValue("GroupName", newGroupName);
    }

    /**
     * 客户分组类型
     */
    public String getGroupTypeKey() {
        return getValueNoNull("GroupTypeKey");
    }

    /**
     * 客户分组类型
     */
    public void setGroupTypeKey(String newGroupTypeKey) {
        setValue("GroupTypeKey", newGroupTypeKey);
    }

    public String getIsDefault() {
        return getValueNoNull("IsDefault");
    }

    public void setIsDefault(String newIsDefault) {
        setValue("IsDefault", newIsDefault);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String newIsDelete) {
        setValue("IsDelete", newIsDelete);
    }

    /**
     * 是否已映射
     */
    public String getIsMapping() {
        return getValueNoNull("IsMapping");
    }

    /**
     * 是否已映射
     */
    public void setIsMapping(String newIsMapping) {
        setValue("IsMapping", newIsMapping);
    }

    /**
     * 映射到的客户分组编号
     */
    public String getMappingGroupID() {
        return getValueNoNull("MappingGroupID");
    }

    /**
     * 映射到的客户分组编号
     */
    public void setMappingGroupID(String newMappingGroupID) {
        setValue("MappingGroupID", newMappingGroupID);
    }

    /**
     * 父级客户分组编号
     */
    public String getParentID() {
        return getValueNoNull("ParentID");
    }

    /**
     * 父级客户分组编号
     */
    public void setParentID(String newParentID) {
        setValue("ParentID", newParentID);
    }

    /**
     * 编号
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * 编号
     */
    public void setTID(String newTID) {
        setValue("TID", newTID);
    }
    /**
     * Both lookups are static and read through DBHelper, so the Context passed to the constructor
     * plays no part in them.
     */
    public static class DAO extends BaseEntityDao<MS08_CustomerGroupEntity> {

        public DAO(Context context) {
            super(context);
        }


        @NonNull
        public static Map<String, String> getCustomerGroupTypeAndIdMap4AddNew(CustomerEntity customerEntityIfExists, String serverType) {
            // Finds the default group for each type under the given server type, skipping deleted
            // and disabled groups; a NULL IsEnabled counts as enabled. The result is later looked
            // up by GroupTypeKey.
            String defaultGroupIdMapSql = "SELECT GroupTypeKey, TID\n" +
                    "FROM MS08_CustomerGroup\n" +
                    "WHERE IsDefault = 1\n" +
                    "  AND f_server_type = ?1\n" +
                    "  AND IsDelete = 0\n" +
                    "  AND (IsEnabled = 1 OR IsEnabled IS NULL)\n";
            Map<String,String> defaultGroupIdMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(defaultGroupIdMapSql, String.valueOf(serverType)));

            // Stays null when the lessee setting is off, and the loop below checks for that before
            // using it.
            Map<String,String> lastVisitGroupIdMap = null;//当前账号的客户在各分组类型下只有唯一客户组时的客户组
            boolean isLastVisitGroup2ActivityEnable =  CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableAutoBindCustomerGroupSameWithTheUserOnlyOne");
            if(isLastVisitGroup2ActivityEnable){
                // Groups the current account's customer-to-group links by group type and keeps a
                // type only when exactly one distinct group appears. For example, if the account's
                // customers sit only in G1 under type "01", the map gets "01"→G1; if some are also
                // in G2, type "01" is left out.
                lastVisitGroupIdMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(
                        "SELECT MS08.GroupTypeKey,\n" +
                                "       rs09.CustomerGroupID AS CustomerGroupID\n" +
                                "FROM RS09_Customer_CustomerGroup AS rs09\n" +
                                "         inner join MS08_CustomerGroup AS MS08\n" +
                                "                    ON MS08.IsDelete = 0\n" +
                                "                        AND (MS08.IsEnabled = 1 OR MS08.IsEnabled IS NULL)\n" +
                                "                        AND MS08.TID = rs09.CustomerGroupID\n" +
                                "                        AND MS08.f_server_type = ?2\n" +
                                "         inner join RS07_Customer_User AS RS07\n" +
                                "                    ON RS07.IsDelete = 0\n" +
                                "                        AND RS07.AccountID = ?1\n" +
                                "                        AND RS07.CustomerID = rs09.CustomerID\n" +
                                "WHERE rs09.IsDelete = 0\n" +
                                "AND rs09.f_server_type = ?2\n" +
                                "GROUP BY MS08.GroupTypeKey\n" +
                                "having count(distinct rs09.CustomerGroupID) = 1;",
                        VSfaConfig.getLastLoginEntity().getAccountID(),
                        String.valueOf(serverType)
                ));
            }

            // These are the groups bound through TS137 for this customer and server type, and they
            // come first in the priority order.
            Map<String,String> retailTerminalAutoBindMap = TS137_CustomerGroupAutoBindingConfigEntity.DAO.getCustomerGroupIdByType(customerEntityIfExists,serverType);

            // The capacity of 5 matches the five group-type keys looped over below.
            Map<String,String> CustomerGroupIdMap = new HashMap<>(5);
            // For each key, the first non-blank id wins and continue skips the lower-priority
            // sources. For example, if the auto-bind map has nothing for "02" but the account map
            // has G7, then "02"→G7 and the default is never read.
            for (String groupTypeKey : Arrays.asList(new String[]{"01", "02", "03", "04", "05"})) {
                String CustomerGroupId = retailTerminalAutoBindMap.get(groupTypeKey);//1.最高优先级终端动态绑定的客户组
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CustomerGroupId)) {
                    CustomerGroupIdMap.put(groupTypeKey, CustomerGroupId);
                    continue;
                }
                // Reached only when the setting was on; otherwise the code goes straight to the
                // default group.
                if(lastVisitGroupIdMap != null) {
                    CustomerGroupId = lastVisitGroupIdMap.get(groupTypeKey);//2.其次是当前账号的客户在该分组类型下唯一的客户组
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CustomerGroupId)) {
                        CustomerGroupIdMap.put(groupTypeKey, CustomerGroupId);
                        continue;
                    }
                }
                CustomerGroupId = defaultGroupIdMap.get(groupTypeKey);//3.最后再考虑后台配置的默认客户分组
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CustomerGroupId)) {
                    CustomerGroupIdMap.put(groupTypeKey, CustomerGroupId);
                    continue;
                }

                // If all three sources are blank, the type key is simply left out of the result,
                // and a warning is logged instead of an error being thrown.
                LogEx.w(TABLE_NAME,"getCustomerGroupId","居然连默认的客户组Id(CustomerGroupID)都拿不到!后台数据肯定错乱了!","GroupTypeKey=",groupTypeKey,"serverType=",serverType);
            }
            // May hold fewer than five entries, or none, but is never null.
            return CustomerGroupIdMap;
        }
        /**
         * Returns the TID of the default, enabled, undeleted group with type "02". Unlike the
         * method above, it reads MS08_CustomerGroup_MAIN_VIEW with no server-type filter.
         */
        public static String getDefaultProductCustomerGroupId(){
            String key = "getDefaultProductCustomerGroupId";
            // The method name doubles as the cache key, so once a value is stored, later calls
            // skip the query.
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return (String)WhenFullInitSyncThenAutoClearCache.get(key);
            }
            final String DEFAULT_PRODUCT_CUSTOMER_GROUP_ID = DBHelper.getStringByArgs("\n" +
                    "SELECT MS08.TID\n" +
                    "FROM MS08_CustomerGroup_MAIN_VIEW AS MS08\n" +
                    "where MS08.IsDelete = 0\n" +
                    "  AND (MS08.IsEnabled = 1 OR MS08.IsEnabled IS NULL)\n" +
                    "  AND MS08.IsDefault = 1\n" +
                    "  AND MS08.GroupTypeKey = '02'");
            // Stores the queried value under the key and returns what the cache's put gives back.
            return WhenFullInitSyncThenAutoClearCache.put(key,DEFAULT_PRODUCT_CUSTOMER_GROUP_ID);
        }
    }
}
