/*
 * Holds organization rows and offers static lookups over the organization hierarchy.
 * getCustomerOrgIdList finds the organizations linked to a customer and walks up each one's parent
 * chain, caching the result per server type and customer. The other helpers each run a single
 * query. isOrgManager checks the person type of the last logged-in person in that person's
 * organization.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS03_OrganizationEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS03_Organization";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public void setIsEnabled(String IsEnabled) {
        setValue("IsEnabled", IsEnabled);
    }

    public String getOrgName() {
        return getValueNoNull("OrgName");
    }

    public void setOrgName(String OrgName) {
        setValue("OrgName", OrgName);
    }

    public String getOrgNumber() {
        return getValueNoNull("OrgNumber");
    }

    public void setOrgNumber(String OrgNumber) {
        setValue("OrgNumber", OrgNumber);
    }

    public String getOrgType() {
        return getValueNoNull("OrgType");
    }

    public void setOrgType(String OrgType) {
        setValue("OrgType", OrgType);
    }

    public String getParentID() {
        return getValueNoNull("ParentID");
    }

    public void setParentID(String ParentID) {
        setValue("ParentID", ParentID);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static boolean isOrgManager(){
        // Reads PersonTypeKey for the last-login person in the last-login organization. The result
        // is true only when the value converts to 1; no row or a non-numeric value falls back to 0
        // and gives false.
        return Utils.obj2int(DBHelper.getStringByArgs("SELECT PersonTypeKey FROM RS01_Person_Org_MAIN_VIEW WHERE IsDelete = 0 AND OrgID = ?1 AND PersonID = ?2", VSfaConfig.getLastLoginEntity().getOrgID(), VSfaConfig.getLastLoginEntity().getPersonID()), 0)==1;
    }

    public static class DAO extends BaseEntityDao<MS03_OrganizationEntity> {

        public DAO(Context context) {
            super(context);
        }



        @NonNull
        public static List<String> getCustomerOrgIdList(String customerId, String lesseeCMOrgId, String orgServerType) {
            // The server type and customer id are joined with no separator. For example, type "A"
            // and customer "12" give "getCustomerOrgIdList.A12".
            String cacheKey = "getCustomerOrgIdList." + orgServerType + customerId;
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
                // On a cache hit the stored list is returned and no query runs.
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            }


            List<String> customerOrgIdList = DBHelper.getStringList(
                    DBHelper.getCursorByArgs("SELECT OrgID\n" +
                            "FROM RS08_Org_Customer RS08\n" +
                            "WHERE RS08.IsDelete = 0\n" +
                            "  AND RS08.CustomerID = ?1\n" +
                            "  AND RS08.f_server_type = ?2\n", TextUtils.valueOfNoNull(customerId), orgServerType));
            // Falls back to the lessee organization only when the customer has no direct
            // organization link and that fallback id is not blank.
            if (customerOrgIdList.isEmpty() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lesseeCMOrgId)) {
                customerOrgIdList.add(lesseeCMOrgId);
            }
            List<String> result = new ArrayList<>();
            // Each linked organization is added, then its ParentID is looked up among active,
            // enabled organizations of the same server type. The walk repeats until the lookup
            // gives a blank value. For example, C under B under root A gives [C, B, A]. A second
            // link D under B then adds only D, giving [C, B, A, D]. The contains check skips ids
            // already seen, but the walk still climbs through their ancestors.
            for (String customerOrgId : customerOrgIdList) {
                // 沿上级组织一路向上收集
                while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerOrgId)) {
                    if (!result.contains(customerOrgId)) {
                        result.add(customerOrgId);
                    }
                    customerOrgId = DBHelper.getStringByArgs("SELECT T.ParentID\n" +
                            "FROM MS03_Organization AS T\n" +
                            "WHERE T.IsDelete = 0\n" +
                            "  AND T.IsEnabled = 1\n" +
                            "  AND T.f_server_type = ?1\n" +
                            "  AND T.TID = ?2;", orgServerType, customerOrgId);
                }
            }
            // Stores the list under cacheKey, so later calls with the same server type and
            // customer skip every query.
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, result);
        }



        /**
         * Passes TreeNode a query that returns ParentID and OrgName for one active, enabled
         * organization, together with the starting id.
         */
        public static String getFullTreeNodePathDisplayString(String orgId) {
            return TreeNode.getFullTreeNodePathDisplayString("SELECT ParentID, OrgName\n" +
                    "FROM MS03_Organization_MAIN_VIEW\n" +
                    "WHERE IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and TID = ?1;", orgId);
        }

        @Nullable
        public static KeyValueEntity getOrgIdAndNameByMs07Id(String ms07Id) {
            // A blank id returns null without querying. Otherwise the query joins on
            // RS08.CustomerID and returns the first matching active, enabled organization. With no
            // ORDER BY, which one comes back is not fixed when there are several links.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(ms07Id)) return null;
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("SELECT MS03.TID, MS03.OrgName\n" +
                    "FROM MS03_Organization MS03\n" +
                    "         INNER JOIN RS08_Org_Customer RS08\n" +
                    "                    ON RS08.IsDelete = 0\n" +
                    "                        AND RS08.OrgID = MS03.TID\n" +
                    "                        AND RS08.CustomerID = ?1\n" +
                    "WHERE MS03.IsDelete = 0\n" +
                    "  AND MS03.IsEnabled = 1\n" +
                    "LIMIT 1;", ms07Id));
        }

        public static @NonNull
        String getSelectedOrgName(String selectedOrgID) {
            // Unlike the other lookups, this one does not filter on IsDelete or IsEnabled. The
            // result goes through TextUtils.valueOfNoNull to keep the @NonNull promise.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgName FROM MS03_Organization WHERE TID = ?1 LIMIT 1", selectedOrgID));
        }
    }
}
