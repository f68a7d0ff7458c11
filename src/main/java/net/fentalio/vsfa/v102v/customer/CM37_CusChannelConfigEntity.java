/*
 * Maps rows of the CM37_CusChannelConfig table onto string getters and setters stored through
 * BaseEntity's named fields. Each row pairs a channel and an optional customer level key with a
 * route frequency and a standard visit frequency. The nested DAO adds a static lookup that reads
 * the standard frequency for a given channel and level.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class CM37_CusChannelConfigEntity extends BaseEntity
{
    public static final String TABLE_NAME = "CM37_CusChannelConfig";

    /**
     * 渠道Key
     */
    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String channel) {
        setValue("Channel", channel);
    }

    /**
     * 客户分级Key
     */
    public String getCustomerLevelKey() {
        return getValueNoNull("CustomerLevelKey");
    }

    public void setCustomerLevelKey(String customerLevelKey) {
        setValue("CustomerLevelKey", customerLevelKey);
    }

    /**
     * 是否删除
     */
    public String getIsDelete() {
        // The flag is read and written as a string here, yet getTotalVisitCount compares it with
        // the number 0 in SQL.
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * 路线频次
     */
    public String getRouteFrequency() {
        return getValueNoNull("RouteFrequency");
    }

    public void setRouteFrequency(String routeFrequency) {
        setValue("RouteFrequency", routeFrequency);
    }

    /**
     * 标准拜访频次
     */
    public String getStandardFrequency() {
        return getValueNoNull("StandardFrequency");
    }

    public void setStandardFrequency(String standardFrequency) {
        setValue("StandardFrequency", standardFrequency);
    }

    //region 关键属性
    /**
     * 事务ID
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
    //endregion

    public static class DAO extends BaseEntityDao<CM37_CusChannelConfigEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Both halves of the union reuse ?1, so two arguments fill all four placeholders. The
         * first half matches the exact level. The second matches rows for the channel with a null
         * or empty level. UNION drops duplicate values, so if both rows hold 4 only one row with 4
         * remains. When they differ, which row becomes the int is left to DBHelper.getIntByArgs,
         * because the query sets no order.
         */
        public static int getTotalVisitCount(String channelKey, String levelKey) {
            return DBHelper.getIntByArgs(
                    "\n" +
                            "select StandardFrequency\n" +
                            "from cm37_cuschannelconfig\n" +
                            "where IsDelete = 0\n" +
                            "  and Channel = ?1\n" +
                            "  and CustomerLevelKey = ?2\n" +
                            "union\n" +
                            "select StandardFrequency\n" +
                            "from cm37_cuschannelconfig\n" +
                            "where IsDelete = 0\n" +
                            "  and Channel = ?1\n" +
                            "  and (CustomerLevelKey is null OR CustomerLevelKey = '')",
                    new String[]{TextUtils.valueOfNoNull(channelKey), TextUtils.valueOfNoNull(levelKey)});
        }
    }
}
