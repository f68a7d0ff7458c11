/*
 * Maps an MS320_Block row to string columns, and its DAO gathers lookups about blocks and about
 * the dealer bound to the logged-in account. The account lookups walk MS01_Account, MS02_Person,
 * RS87_Person_Dealer and MS07_Customer, skipping deleted or disabled rows, and read either one
 * customer column or the dealer ID and name. Three of them memoise their result in
 * WhenFullInitSyncThenAutoClearCache under a key named after the method, so their query runs again
 * only after that entry is gone. is准DC仓OfCurrentDealer4JMLMP may hand off to
 * is新四合一OfCurrentDealer4JMLMP, and the two scanner checks build on it.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS320_BlockEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS320_Block";

    public String getBlockName() {
        return getValueNoNull("BlockName");
    }
    public void setBlockName(String BlockName) {
        setValue("BlockName", BlockName);
    }

    public String getBlockNumber() {
        return getValueNoNull("BlockNumber");
    }
    public void setBlockNumber(String BlockNumber) {
        setValue("BlockNumber", BlockNumber);
    }

    public String getDealerID() {
        return getValueNoNull("DealerID");
    }
    public void setDealerID(String DealerID) {
        setValue("DealerID", DealerID);
    }

    public String getDutyGroupID() { // 职能组ID
        return getValueNoNull("DutyGroupID");
    }
    public void setDutyGroupID(String DutyGroupID) {
        setValue("DutyGroupID", DutyGroupID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getOrgID() {
        return getValueNoNull("OrgID");
    }
    public void setOrgID(String OrgID) {
        setValue("OrgID", OrgID);
    }

    public String getPinXiangID() {
        return getValueNoNull("PinXiangID");
    }
    public void setPinXiangID(String PinXiangID) {
        setValue("PinXiangID", PinXiangID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String Remark) {
        setValue("Remark", Remark);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<MS320_BlockEntity> {

        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Runs the query on every call, with no cache. Left joins keep an enabled account row even
         * when its person, dealer link or customer is missing, in which case F12 comes back as a
         * null column. LIMIT 1 takes one row, in no set order, when several accounts or dealers
         * qualify.
         */
        @Nullable
        public static String getCurrentAccountBindingDealer账套名称4JMLMP() {
            // 当前账号绑定的经销商的F12字段
            return DBHelper.getStringByArgs(
                    "SELECT \n" +
                    "       c.F12\n" +
                    "FROM MS01_Account m\n" +
                    "         left join MS02_Person p\n" +
                    "                   on p.IsDelete = 0\n" +
                    "                       and p.IsEnabled = 1\n" +
                    "                       and p.TID = m.PersonID\n" +
                    "         left join RS87_Person_Dealer r\n" +
                    "                   on r.IsDelete = 0\n" +
                    "                       and r.PersonID = p.TID\n" +
                    "         left join MS07_Customer c\n" +
                    "                   on c.IsDelete = 0\n" +
                    "                       and c.TID = r.DealerID\n" +
                    "WHERE m.IsDelete = 0\n" +
                    "  and m.IsEnabled = 1" +
                    "\n" +
                    "LIMIT 1"
                    , new String[0]);
        }

        @Nullable
        public static KeyValueEntity getDealerIdAndNameByBlockId(String BlockId) {
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(
                    "select M.DealerID, C.CustomerName\n" +
                            "from MS320_Block AS M\n" +
                            "         LEFT JOIN MS07_Customer AS C\n" +
                            "                   ON C.IsDelete = 0\n" +
                            "                       AND C.TID = M.DealerID\n" +
                            "WHERE M.IsDelete = 0\n" +
                            "  AND M.TID = ?1\n" +
                            "Limit 1"
                    , new String[]{BlockId}));    }

        /**
         * Unlike the F12 lookup, inner joins here require the whole chain of account, person,
         * dealer link and customer to be live, so an account with no bound dealer matches nothing.
         * There is no LIMIT, so with several rows the pick is left to DBHelper.getKeyValueEntity.
         * The value handed to put is also what this method returns.
         */
        @Nullable
        public static KeyValueEntity getDealerIdAndNameOfCurrentAccount(){
            String cacheKey = "getDealerIdAndNameOfCurrentAccount";
            // The hit check uses containsKey before get, so it does not depend on the stored value
            // being non-null.
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey))
                return (KeyValueEntity) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(
                    "SELECT  r.DealerID, c.CustomerName\n" +
                            "FROM MS01_Account m\n" +
                            "         inner join MS02_Person p\n" +
                            "                   on p.IsDelete = 0\n" +
                            "                       and p.IsEnabled = 1\n" +
                            "                       and p.TID = m.PersonID\n" +
                            "         inner join RS87_Person_Dealer r\n" +
                            "                   on r.IsDelete = 0\n" +
                            "                       and r.PersonID = p.TID\n" +
                            "         inner join MS07_Customer c\n" +
                            "                   on c.IsDelete = 0\n" +
                            "                       and c.TID = r.DealerID\n" +
                            "WHERE m.IsDelete = 0\n" +
                            "  and m.IsEnabled = 1;"
                    , new String[0])));
        }

        /**
         * 是否准DC仓；开启ChangeDcTo4In1时改为按是否新四合一判断
         */
        public static boolean is准DC仓OfCurrentDealer4JMLMP() {
            // The ChangeDcTo4In1 setting is read on every call, before this method's cache. When
            // the setting is on, the answer comes from is新四合一OfCurrentDealer4JMLMP, and this
            // method's own cache entry is neither read nor written.
            if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ChangeDcTo4In1")){
               return is新四合一OfCurrentDealer4JMLMP();
            }
            String cacheKey = "is准DC仓OfCurrentDealer4JMLMP";
            // The cached value is the Boolean built from the F13 comparison below. F13 = 1 gives
            // true; 0 or any other integer gives false.
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey))
                return (boolean) WhenFullInitSyncThenAutoClearCache.get(cacheKey);

            // F13 字段为是否是准DC仓
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, DBHelper.getIntByArgs(
                    "SELECT        c.F13\n" +
                            "FROM MS01_Account m\n" +
                            "         left join MS02_Person p\n" +
                            "                   on p.IsDelete = 0\n" +
                            "                       and p.IsEnabled = 1\n" +
                            "                       and p.TID = m.PersonID\n" +
                            "         left join RS87_Person_Dealer r\n" +
                            "                   on r.IsDelete = 0\n" +
                            "                       and r.PersonID = p.TID\n" +
                            "         left join MS07_Customer c\n" +
                            "                   on c.IsDelete = 0\n" +
                            "                       and c.TID = r.DealerID\n" +
                            "WHERE m.IsDelete = 0\n" +
                            "  and m.IsEnabled = 1;"
                    , new String[0])==1);
        }

        public static boolean is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOfSell()
        {
            // Short-circuits: the scanner setting is read only when the dealer check is true, and
            // it is read with true as the second argument.
            return is准DC仓OfCurrentDealer4JMLMP() &&
                    CM01_LesseeCM.getBoolOnlyFromMainServer("准DC仓销售单只可用扫码枪", true);
        }
        public static boolean is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOf装卸车()
        {
            // Same shape as the check above; it differs only in the setting key it reads.
            return is准DC仓OfCurrentDealer4JMLMP() &&
                    CM01_LesseeCM.getBoolOnlyFromMainServer("准DC仓装卸车只可用扫码枪", true);
        }

        /**
         * 是否是新四合一
         */
        public static boolean is新四合一OfCurrentDealer4JMLMP() {
            String cacheKey = "is新四合一OfCurrentDealer4JMLMP";
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey))
                return (boolean) WhenFullInitSyncThenAutoClearCache.get(cacheKey);

            // The build flag decides where the answer comes from. On that build it is the dealer's
            // F18 column, where 1 gives true; otherwise it is the lessee setting named F18 from
            // the main server. Either result is cached under the same key, so the flag only
            // decides the first computation until the entry is removed.
            if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
            {
                // 取当前账号绑定的经销商的F18字段
                return WhenFullInitSyncThenAutoClearCache.put(cacheKey, DBHelper.getIntByArgs(
                        "SELECT        c.F18\n" +
                                "FROM MS01_Account m\n" +
                                "         left join MS02_Person p\n" +
                                "                   on p.IsDelete = 0\n" +
                                "                       and p.IsEnabled = 1\n" +
                                "                       and p.TID = m.PersonID\n" +
                                "         left join RS87_Person_Dealer r\n" +
                                "                   on r.IsDelete = 0\n" +
                                "                       and r.PersonID = p.TID\n" +
                                "         left join MS07_Customer c\n" +
                                "                   on c.IsDelete = 0\n" +
                                "                       and c.TID = r.DealerID\n" +
                                "WHERE m.IsDelete = 0\n" +
                                "  and m.IsEnabled = 1;"
                        , new String[0])==1);
            }
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, CM01_LesseeCM.getBoolOnlyFromMainServer("F18"));
        }

        /**
         * Instance method. The inner join with MS20_Route keeps only the block that a live route
         * with this TID points to by BlockID, and M.* returns all block columns for the entity. If
         * the route is deleted or missing, or its block is deleted, the result is null per the
         * annotation.
         */
        public @Nullable
        MS320_BlockEntity getItemByRouteID(String RouteID) {
            return super.getItemByArgs(
                                    "select M.*\n" +
                                    "from MS320_Block AS M\n" +
                                    "         INNER JOIN MS20_Route AS R\n" +
                                    "                    ON R.IsDelete = 0\n" +
                                    "                        AND R.BlockID = M.TID\n" +
                                    "                        AND R.TID = ?1\n" +
                                    "WHERE M.IsDelete = 0"
                    , new String[]{RouteID});
        }
    }
}
