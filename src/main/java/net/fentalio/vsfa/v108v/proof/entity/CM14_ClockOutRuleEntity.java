/*
 * Wraps one row of the CM14_ClockOutRule table as a clock-out rule. Its text columns become flags,
 * a split work-type list and customer-range settings. The nested Dao loads the rules a role may
 * use at menu position 1 or 2. Both list queries join CM14_ClockOutRule to
 * RS177_ClockOutRule_Role_MenuPosition on ClockOutRuleID = TID, keep only enabled rules and rows
 * with IsDelete = 0, and sort by the Order column. Position 1 results are cached per role ID;
 * position 2 results are queried on every call.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class CM14_ClockOutRuleEntity extends BaseEntity {

    public String getTID() {
        return getValue("TID");
    }

    public String getClockOutRuleName() {
        return getValue("ClockOutRuleName");
    }

    public boolean getIsShowTitle() {
        // A flag column counts as set only when its text is exactly "1"; "0", "true", "01" or a
        // blank value all read as false.
        return "1".equals(getValueNoNull("IsShowTitle"));
    }

    public boolean getIsTitleRequired() {
        return "1".equals(getValueNoNull("IsTitleRequired"));
    }

    /**
     * Splits the comma-separated CanSelectWorkType column, so "A,B" gives {"A","B"}. A blank
     * column gives null rather than an empty array, so callers must handle null.
     */
    public String[] getCanSelectWorkTypeList() {
        String value = getValueNoNull("CanSelectWorkType");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            return null;
        }
        String[] stringArray = TextUtils.fastSplit(',', value);
        // Second guard catches a split that produced a single blank element, so that case also
        // returns null.
        if (stringArray.length == 1 && TextUtils.isEmptyOrOnlyWhiteSpace(stringArray[0])) {
            return null;
        }
        return stringArray;
    }

    public String getCustomerType() {
        return getValueNoNull("CustomerType");
    }

    public boolean getCustomerPopRangeEnableSearchNearby() {
        boolean value;
        // Only customer type "1" starts from false; "0", "2" or any other type starts from true.
        switch (getCustomerType()){
            case "1":{
                value = false;
                break;
            }
            default:
                value = true;
        }
        // The key carries the type as a suffix, e.g. type "2" passes key
        // CustomerPopRangeEnableSearchNearby2 together with true, so each customer type has its
        // own key.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("CustomerPopRangeEnableSearchNearby"+getCustomerType(), value);
    }

    /**
     * Maps the customer type to a range code: "0" gives "02", "1" gives "03", "2" gives "04", and
     * an unknown or blank type falls back to "02", the same as "0".
     */
    public String getCustomerPopRange() {
        switch (getCustomerType()){
            case "0":{
                return "02";
            }
            case "1":{
                return "03";
            }
            case "2":{
                return "04";
            }
            default:
                return "02";
        }
    }

    public boolean getIsRemarkRequired() {
        return "1".equals(getValueNoNull("IsRemarkRequired"));
    }

    public boolean getIsShowWorkType() {
        // Unlike the other flags, this one is converted with Utils.obj2int and compared as a
        // number, so it does not use the exact "1" text test applied elsewhere.
        return Utils.obj2int(getValue("IsShowWorkType")) == 1;
    }


    public boolean getIsCustomerRequired() {
        return "1".equals(getValueNoNull("IsCustomerRequired"));
    }

    public boolean getIsShowCustomer() {
        return "1".equals(getValueNoNull("IsShowCustomer"));
    }


    public String getLimitCount() {
        return getValue("LimitCount");
    }

    public String getDefaultOfIsValid() {
        return getValue("DefaultOfIsValid");
    }


    @Nullable
    public String getBindingWorkType() {
        return getValue("BindingWorkType");
    }

    public String getRuleTypeKey() {
        return getValue("RuleTypeKey");
    }

    public String getOrder() {
        return getValue("Order");
    }

    public String getIsEnabledFaceVerify() {
        return getValue("IsEnabledFaceVerify");
    }

    public String getStartTime() {
        return getValue("StartTime");
    }

    public String getEndTime() {
        return getValue("EndTime");
    }


    public static class Dao extends BaseEntityDao<CM14_ClockOutRuleEntity> {
        /**
         * Takes menu position as ?1 and role ID as ?2. The first branch returns rules mapped
         * directly to the role at that position. The second adds rules mapped at that position to
         * the fixed all-zero role ID literal, but only rules with no mapping row for the role at
         * any position, since the NOT IN subquery does not filter on MenuPosition. UNION also
         * drops duplicate rows.
         */
        private static final String SQL_SELECT_BY_ROLE_ID_AND_POSITION = "" +
                "SELECT C.*\n" +
                "from CM14_ClockOutRule C\n" +
                "         INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                "                    ON R.IsDelete = 0\n" +
                "                        AND R.ClockOutRuleID = C.TID\n" +
                "WHERE C.IsDelete = 0\n" +
                "  AND C.IsEnabled = 1\n" +
                "  AND R.MenuPosition = ?1\n" +
                "  AND R.RoleID = ?2\n" +
                "union\n" +
                "SELECT C.*\n" +
                "from CM14_ClockOutRule C\n" +
                "         INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                "                    ON R.IsDelete = 0\n" +
                "                        AND R.ClockOutRuleID = C.TID\n" +
                "WHERE C.IsDelete = 0\n" +
                "  AND C.IsEnabled = 1\n" +
                "  AND R.RoleID = '00000000-0000-0000-0000-000000000000'\n" +
                "  AND R.MenuPosition = ?1\n" +
                "  AND C.TID NOT IN (\n" +
                "    SELECT C.TID\n" +
                "    from CM14_ClockOutRule C\n" +
                "             INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                "                        ON R.IsDelete = 0\n" +
                "                            AND R.ClockOutRuleID = C.TID\n" +
                "    WHERE C.IsDelete = 0\n" +
                "      AND C.IsEnabled = 1\n" +
                "      AND R.RoleID = ?2\n" +
                ")\n" +
                "ORDER BY C.[Order]\n";

        public Dao(Context context) {
            super(context);
        }

        /**
         * Matches only a rule that is both enabled and not deleted, so a disabled rule's TID finds
         * nothing here.
         */
        public CM14_ClockOutRuleEntity getItemByTID(String tid) {
            String sql = "SELECT *\n" +
                    "from CM14_ClockOutRule\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  and TID = ?1;";
            return getItemByArgs(sql, new String[]{tid});
        }

        @NonNull
        public List<CM14_ClockOutRuleEntity> getList4MenuPosition1() {
            // The current role ID is part of the key, so after a role switch the lookup reads or
            // fills a separate entry instead of reusing another role's list.
            String cacheKey = "getList4MenuPosition1" + VSfaConfig.getCurrentRoleID();
            // On a hit, the cached object is cast back to the list type. On a miss, the query runs
            // with position "1" and the current role, its result is stored under the key, and the
            // put call's return value goes to the caller.
            return WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey) ?
                    (List<CM14_ClockOutRuleEntity>) WhenFullInitSyncThenAutoClearCache.get(cacheKey) :
                    WhenFullInitSyncThenAutoClearCache.put(cacheKey, getListByArgs(SQL_SELECT_BY_ROLE_ID_AND_POSITION, new String[]{"1", VSfaConfig.getCurrentRoleID()}));
        }

        @NonNull
        public List<CM14_ClockOutRuleEntity> getList4MenuPosition2() {
            // Applies the shared role and position logic with position "2". A first branch adds
            // every enabled, non-deleted rule that has no live mapping row at all, so such rules
            // show at position 2 for any role but never at position 1.
            return getListByArgs(
                    "" +
                            "SELECT C.*\n" +
                            "from CM14_ClockOutRule C\n" +
                            "         LEFT JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                            "                   ON R.IsDelete = 0\n" +
                            "                       AND R.ClockOutRuleID = C.TID\n" +
                            "WHERE C.IsDelete = 0\n" +
                            "  AND C.IsEnabled = 1\n" +
                            "  AND R.TID IS NULL\n" +
                            "union\n" +
                            "SELECT C.*\n" +
                            "from CM14_ClockOutRule C\n" +
                            "         INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                            "                    ON R.IsDelete = 0\n" +
                            "                        AND R.ClockOutRuleID = C.TID\n" +
                            "WHERE C.IsDelete = 0\n" +
                            "  AND C.IsEnabled = 1\n" +
                            "  AND R.MenuPosition = ?1\n" +
                            "  AND R.RoleID = ?2\n" +
                            "union\n" +
                            "SELECT C.*\n" +
                            "from CM14_ClockOutRule C\n" +
                            "         INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                            "                    ON R.IsDelete = 0\n" +
                            "                        AND R.ClockOutRuleID = C.TID\n" +
                            "WHERE C.IsDelete = 0\n" +
                            "  AND C.IsEnabled = 1\n" +
                            "  AND R.RoleID = '00000000-0000-0000-0000-000000000000'\n" +
                            "  AND R.MenuPosition = ?1\n" +
                            "  AND C.TID NOT IN (\n" +
                            "    SELECT C.TID\n" +
                            "    from CM14_ClockOutRule C\n" +
                            "             INNER JOIN RS177_ClockOutRule_Role_MenuPosition R\n" +
                            "                        ON R.IsDelete = 0\n" +
                            "                            AND R.ClockOutRuleID = C.TID\n" +
                            "    WHERE C.IsDelete = 0\n" +
                            "      AND C.IsEnabled = 1\n" +
                            "      AND R.RoleID = ?2\n" +
                            ")\n" +
                            "ORDER BY C.[Order]\n",
                    new String[]{"2", VSfaConfig.getCurrentRoleID()});
        }
    }
}
