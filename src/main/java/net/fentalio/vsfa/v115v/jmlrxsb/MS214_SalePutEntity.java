/*
 * Wraps one row of the MS214_SalePut table. Each getter and setter reads or writes a named column
 * through BaseEntity's value store, with getters using getValueNoNull. The nested DAO loads rows
 * using SQL held in string resources. Two static helpers read a single column of a row whose
 * IsDelete is 0 and whose Tid matches.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * 投放计划单头表
 */
public class MS214_SalePutEntity extends BaseEntity {
    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "MS214_SalePut";

    /**
     * Each string passed to getValueNoNull or setValue is a column name and must match the table
     * exactly.
     */
    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String value) {
        setValue("AuditAccountID", value);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String value) {
        setValue("AuditDate", value);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String value) {
        setValue("AuditPersonID", value);
    }

    public String getAuditPersonName() {
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(String value) {
        setValue("AuditPersonName", value);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String value) {
        setValue("AuditRemark", value);
    }

    /**
     * Stored as a string; the static queries below treat 0 as not deleted.
     */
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

    public String getPutAccountID() {
        return getValueNoNull("PutAccountID");
    }

    public void setPutAccountID(String value) {
        setValue("PutAccountID", value);
    }

    public String getPutDate() {
        return getValueNoNull("PutDate");
    }

    public void setPutDate(String value) {
        setValue("PutDate", value);
    }

    public String getPutPersonID() {
        return getValueNoNull("PutPersonID");
    }

    public void setPutPersonID(String value) {
        setValue("PutPersonID", value);
    }

    public String getPutPersonName() {
        return getValueNoNull("PutPersonName");
    }

    public void setPutPersonName(String value) {
        setValue("PutPersonName", value);
    }

    /**
     * Codes "01" to "04" map to fixed labels. Any other key, including empty, is passed raw into
     * the z1123 format string, so "05" yields that format with "05" inserted.
     */
    public String getStatusDisplayName() {
        // A switch on a null String throws NullPointerException, so the key goes through
        // valueOfNoNull first.
        switch (TextUtils.valueOfNoNull(getStatusKey())) {
            case "01": return "待审核";
            case "02": return "审核通过";
            case "03": return "审核不通过";
            case "04": return "已取消";
        }
        return String.format(TextUtils.getString(R.string.z1123), getStatusKey());
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String value) {
        setValue("StatusKey", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<MS214_SalePutEntity> {
        public DAO(@NonNull Context context) {
            super(context);
        }

        @Nullable
        public MS214_SalePutEntity getItemById(String ms244Id){
            // The SQL text lives in resource sql_get_sale_put_item; the single argument fills its
            // one parameter.
            List<MS214_SalePutEntity> list = getListByArgs(R.string.sql_get_sale_put_item, new String[]{ms244Id});
            // Returns null when there is no row; when several rows come back, only the first is
            // used.
            if(list == null || list.isEmpty()){
                return null;
            }
            return list.get(0);
        }

        @NonNull
        public List<MS214_SalePutEntity> getList(){
            // The query in sql_get_sale_put_list takes no arguments.
            return getListByArgs(R.string.sql_get_sale_put_list, new String[]{});
        }

        /**
         * Static, so it can be called without a DAO or Context; it goes to DBHelper directly.
         */
        @NonNull
        public static String getOrgIdByMs214Id(String id){
            // The ?1 placeholder is bound to id, and rows with IsDelete other than 0 are excluded.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgID FROM MS214_SalePut AS M WHERE M.IsDelete = 0 AND M.Tid = ?1", new String[]{id}));

        }

        @NonNull
        public static String getPutDateByMs214Id(String id){
            // Same query shape as getOrgIdByMs214Id, but it returns PutDate as stored, without
            // reformatting.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT PutDate FROM MS214_SalePut AS M WHERE M.IsDelete = 0 AND M.Tid = ?1", new String[]{id}));

        }


    }
}
