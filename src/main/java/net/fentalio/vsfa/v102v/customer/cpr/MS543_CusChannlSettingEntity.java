/*
 * Finds a customer channel key in the MS543_CusChannlSetting table from four attributes entered on
 * a customer form, and maps that table's rows onto a string-valued entity. A caller passes the
 * form's field-configuration map to the Map overload of getChannlKey. That overload pulls four
 * entered values, runs the SQL overload, and turns a found key into a key/name pair through
 * CustomerEntity.CustomerDao. isCustomerAddAutoCalcChannelRelativeField names the same four
 * fields, which lets a caller tell which field edits feed that lookup.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class MS543_CusChannlSettingEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<MS543_CusChannlSettingEntity>
    {

        public DAO(Context context) {
            super(context);
        }
        @Nullable
        public static String getChannlKey(String isChain, String businessItem, String businessArea, String businessHour) {
            return DBHelper.getStringByArgs("" +
                    "select ChannlKey\n" +
                    "from MS543_CusChannlSetting\n" +
                    "where IsDelete = 0\n" +
                    "  and ((IsChain = ?1) OR (IsChain IS NULL and ?1=''))\n" +
                    "  and ((BusinessItem = ?2) OR (BusinessItem IS NULL and ?2=''))\n" +
                    "  and ((BusinessArea = ?3) OR (BusinessArea IS NULL and ?3=''))\n" +
                    "  and ((BusinessHour = ?4) OR (BusinessHour IS NULL and ?4=''))\n" +
                    "limit 1;", new String[]{
                    TextUtils.valueOfNoNull(isChain),
                    TextUtils.valueOfNoNull(businessItem),
                    TextUtils.valueOfNoNull(businessArea),
                    TextUtils.valueOfNoNull(businessHour),
            });

        }
        /**
         * Reads the entered values of F33, BusinessItem, F11 and F36 as isChain, businessItem,
         * businessArea and businessHour, and a missing map entry becomes a null argument. A blank
         * or whitespace-only key is logged and gives null. Otherwise the key and its channel name
         * go into a KeyValueEntity, key first.
         */
        @Nullable
        public static KeyValueEntity getChannlKey(Map<String, CM11_BasiceDataConfigEntity> basiceDataConfigList) {
            // Each entry is looked up twice, once for the null check and once for the value; a
            // null map throws NullPointerException here.
            String isChain = basiceDataConfigList.get("F33") == null ? null : basiceDataConfigList.get("F33").getHadInputValue();
            String businessItem = basiceDataConfigList.get("BusinessItem") == null ? null : basiceDataConfigList.get("BusinessItem").getHadInputValue();
            String businessArea = basiceDataConfigList.get("F11") == null ? null : basiceDataConfigList.get("F11").getHadInputValue();
            String businessHour = basiceDataConfigList.get("F36") == null ? null : basiceDataConfigList.get("F36").getHadInputValue();
            String na = getChannlKey(isChain, businessItem, businessArea, businessHour);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(na)) {
                String cn = CustomerEntity.CustomerDao.getChannelNameByKey(na);
                // Logs the found name and key together with the four inputs that were matched.
                LogEx.i("MS543_CusChannlSetting", "成功找到对应的渠道="
                        ,cn,na
                        ,"是否连锁=",isChain
                        ,"经营范围=",businessItem
                        ,"营业面积=",businessArea
                        ,"营业时间=",businessHour);
                return new KeyValueEntity(na, cn);
            }
            LogEx.i("MS543_CusChannlSetting", "没有找到对应的渠道"
                    ,"是否连锁=",isChain
                    ,"经营范围=",businessItem
                    ,"营业面积=",businessArea
                    ,"营业时间=",businessHour);
            return null;
        }
        /**
         * True exactly for F33, F11, F36 and BusinessItem, the four field names the Map overload
         * reads; conf must not be null, because getFieldName is called on it without a check.
         */
        public static boolean isCustomerAddAutoCalcChannelRelativeField(CM11_BasiceDataConfigEntity conf) {
            return "F33".equals(conf.getFieldName()) || "F11".equals(conf.getFieldName()) || "F36".equals(conf.getFieldName()) || "BusinessItem".equals(conf.getFieldName());
        }
    }
    /**
     * The same table name is also written literally into the SQL above, so both must change
     * together.
     */
    public static final String TABLE_NAME = "MS543_CusChannlSetting";

    public String getBusinessArea() {
        return getValueNoNull("BusinessArea");
    }

    public void setBusinessArea(String BusinessArea) {
        setValue("BusinessArea", BusinessArea);
    }

    public String getBusinessHour() {
        return getValueNoNull("BusinessHour");
    }

    public void setBusinessHour(String BusinessHour) {
        setValue("BusinessHour", BusinessHour);
    }

    public String getBusinessItem() {
        return getValueNoNull("BusinessItem");
    }

    public void setBusinessItem(String BusinessItem) {this.setValue("BusinessItem", BusinessItem);}

    public String getChannlKey() {
        return getValueNoNull("ChannlKey");
    }

    public void setChannlKey(String ChannlKey) {
        setValue("ChannlKey", ChannlKey);
    }

    public String getIsChain() {
        return getValueNoNull("IsChain");
    }

    public void setIsChain(String IsChain) {
        setValue("IsChain", IsChain);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

}
