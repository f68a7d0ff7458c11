/*
 * Wraps one row of the MS214_SalePut table as a key-value entity whose accessors read and write
 * columns by name. Every getter goes through getValueNoNull. Status turns the two-digit StatusKey
 * codes into display text and a text colour. DAO runs queries named by string resources, filling
 * entities from the rows, and saves entities back into TABLE_NAME.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class MS214_SalePutEntity extends BaseEntity
{
    /**
     * Target table used by DAO.save.
     */
    public static final String TABLE_NAME = "MS214_SalePut";

    /**
     * Each accessor pair reads or writes the column whose name is the string literal. A column can
     * be renamed only if the query results use the same name.
     */
    public String getAuditAccountID() { return getValueNoNull("AuditAccountID"); }
    public void setAuditAccountID(String value) { setValue("AuditAccountID", value);}

    public String getAuditDate() { return getValueNoNull("AuditDate"); }
    public void setAuditDate(String value) { setValue("AuditDate", value);}

    public String getAuditPersonID() { return getValueNoNull("AuditPersonID"); }
    public void setAuditPersonID(String value) { setValue("AuditPersonID", value);}

    public String getAuditPersonName() { return getValueNoNull("AuditPersonName"); }
    public void setAuditPersonName(String value) { setValue("AuditPersonName", value);}

    public String getAuditRemark() { return getValueNoNull("AuditRemark"); }
    public void setAuditRemark(String value) { setValue("AuditRemark", value);}

    public String getIsDelete() { return getValueNoNull("IsDelete"); }
    public void setIsDelete(String value) { setValue("IsDelete", value);}

    public String getOrgID() { return getValueNoNull("OrgID"); }
    public void setOrgID(String value) { setValue("OrgID", value);}

    public String getPutAccountID() { return getValueNoNull("PutAccountID"); }
    public void setPutAccountID(String value) { setValue("PutAccountID", value);}

    public String getPutDate() { return getValueNoNull("PutDate"); }
    public void setPutDate(String value) { setValue("PutDate", value);}

    public String getPutPersonID() { return getValueNoNull("PutPersonID"); }
    public void setPutPersonID(String value) { setValue("PutPersonID", value);}

    public String getPutPersonName() { return getValueNoNull("PutPersonName"); }
    public void setPutPersonName(String value) { setValue("PutPersonName", value);}

    /**
     * Derived from StatusKey rather than stored, so it always follows the current key. For
     * example, "03" gives "审核不通过".
     */
    public String getStatusDisplayName()
    {
        return Status.getStatusDisplayName(getStatusKey());
    }

    public String getStatusKey() { return getValueNoNull("StatusKey"); }
    public void setStatusKey(String value) { setValue("StatusKey", value);}

    public String getSumCoin() { return getValueNoNull("SumCoin"); }
    public void setSumCoin(String value) { setValue("SumCoin", value);}

    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String value) { setValue("TID", value);}

    /**
     * Status keys are two-digit strings. "00" means all and has display text but no colour case of
     * its own.
     */
    public static class Status{
        public static final String KEY_00_全部 = "00";
        public static final String KEY_01_待审核 = "01";
        public static final String KEY_02_审核通过 = "02";
        public static final String KEY_03_审核不通过 = "03";
        public static final String KEY_04_已取消 = "04";

        public static String getStatusDisplayName(String statusKey)
        {
            // valueOfNoNull lets the switch run on a null key, because a Java switch on a null
            // String throws. The default branch still formats the original argument, so a null key
            // gives "未知状态:null" and "09" gives "未知状态:09".
            switch (TextUtils.valueOfNoNull(statusKey))
            {
                case KEY_00_全部:
                    return "全部";
                case KEY_01_待审核:
                    return "待审核";
                case KEY_02_审核通过:
                    return "审核通过";
                case KEY_03_审核不通过:
                    return "审核不通过";
                case KEY_04_已取消:
                    return "已取消";
                default:
                    return String.format("未知状态:%s", statusKey);
            }
        }

        /**
         * Returns a resolved colour value, not a resource ID. "00", blank and unknown keys all
         * fall to the default colour.
         */
        public static int getStatusDisplayTextColor(String statusKey)
        {
            switch (TextUtils.valueOfNoNull(statusKey))
            {
                case KEY_01_待审核:
                    return ResourceUtils.getColor(R.color.primary_text);
                case KEY_02_审核通过:
                    return ResourceUtils.getColor(R.color.label_had_visited);
                case KEY_03_审核不通过:
                    return ResourceUtils.getColor(R.color.label_had_deliverd);
                case KEY_04_已取消:
                    return ResourceUtils.getColor(R.color.label_need_delivery);
                default:
                    return ResourceUtils.getColor(R.color.label_unfinish_visited);
            }
        }
    }


    public static class DAO extends BaseEntityDao<MS214_SalePutEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }

        @NonNull
        public static String getOrgIdByMs214Id(String ms214Id)
        {
            // Single-value lookup by MS214 ID. The result is passed through valueOfNoNull to meet
            // the @NonNull contract when the query finds nothing.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_orgid_by_ms214id, ms214Id));
        }

        /**
         * Returns the first row of the query, or null when the query returns a null or empty list.
         */
        @Nullable
        public MS214_SalePutEntity getItemById(String id){
            List<MS214_SalePutEntity> list = getListByArgs(R.string.sql_get_sale_put_item, id);
            if(list != null && !list.isEmpty())
                return list.get(0);
            else
                return null;
        }

        @NonNull
        public List<MS214_SalePutEntity> getList()
        {
            // Unfiltered list query with no bound arguments.
            return getListByArgs(R.string.sql_get_sale_put_list);
        }

        @NonNull
        public List<MS214_SalePutEntity> getList(JMLXLSBSH_ListFilterActivity.FilterData filterData)
        {
            // Arguments are bound in this order: account ID, a marker, the joined status keys,
            // start time and end time. The marker is "HadValue" only when at least one status key
            // is given, and is empty otherwise. The keys are joined with "','", so ["01", "03"]
            // becomes the single string 01','03.
            return getList(R.string.sql_get_ms214list_by_filter_data,
                    filterData.PersonAccountId,
                    filterData.StatusKey.isEmpty() ? "" : "HadValue",
                    android.text.TextUtils.join("','", filterData.StatusKey),
                    filterData.StartDateTime, filterData.EndDateTime);
        }

        /**
         * Saves into TABLE_NAME through the base class's table-aware save.
         */
        public void save(MS214_SalePutEntity entity){
            super.save(TABLE_NAME, entity);
        }
    }
}
