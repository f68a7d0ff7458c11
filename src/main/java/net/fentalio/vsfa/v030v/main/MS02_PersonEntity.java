/*
 * Wraps one row of the MS02_Person table, reading and writing each column by name through the
 * BaseEntity value store. The nested Dao holds the queries. Its static helpers resolve the current
 * user through VSfaConfig.getLastLoginEntity(), so they need a login entity to have been stored
 * before they are called. The ID-card check builds on the IDCard/PersonName lookup. Single-person
 * reads go through a shared cache keyed by person ID, and writes go to TABLE_NAME.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * Each getter and setter maps to the column with the same name. Most getters use getValueNoNull,
 * but a few use plain getValue, so those callers should be ready for whatever getValue returns for
 * an absent column.
 */
public class MS02_PersonEntity extends BaseEntity {

    /**
     * Table targeted by Dao.save; keep it in step with the table names written literally in the
     * SQL below.
     */
    public static final String TABLE_NAME = "MS02_Person";


    public String getBirthday() {
        return getValueNoNull("Birthday");
    }
    public void setBirthday(String value) {
        setValue("Birthday", value);
    }

    public String getDealerID() {
        return getValueNoNull("DealerID");
    }
    public void setDealerID(String value) {
        setValue("DealerID", value);
    }

    public String getDuty() {
        return getValueNoNull("Duty");
    }
    public void setDuty(String value) {
        setValue("Duty", value);
    }

    /**
     * Unlike most getters here, this reads through getValue rather than getValueNoNull; Phone,
     * NiceName, TID and F11 do the same.
     */
    public String getEmail() {
        return getValue("Email");
    }
    public void setEmail(String value) {
        setValue("Email", value);
    }

    public String getF01() {
        return getValueNoNull("F01");
    }
    public void setF01(String value) {
        setValue("F01", value);
    }

    public String getF02() {
        return getValueNoNull("F02");
    }
    public void setF02(String value) {
        setValue("F02", value);
    }

    public String getF03() {
        return getValueNoNull("F03");
    }
    public void setF03(String value) {
        setValue("F03", value);
    }

    public String getF04() {
        return getValueNoNull("F04");
    }
    public void setF04(String value) {
        setValue("F04", value);
    }

    public String getF05() {
        return getValueNoNull("F05");
    }
    public void setF05(String value) {
        setValue("F05", value);
    }

    public String getF11() {
        return getValue("F11");
    }
    public void setF11(String value) {
        setValue("F11", value);
    }

    public String getF12() {
        return getValueNoNull("F12");
    }
    public void setF12(String value) {
        setValue("F12", value);
    }

    public String getF13() {
        return getValueNoNull("F13");
    }
    public void setF13(String value) {
        setValue("F13", value);
    }

    public String getF14() {
        return getValueNoNull("F14");
    }
    public void setF14(String value) {
        setValue("F14", value);
    }

    public String getF15() {
        return getValueNoNull("F15");
    }
    public void setF15(String value) {
        setValue("F15", value);
    }

    public String getF16() {
        return getValueNoNull("F16");
    }
    public void setF16(String value) {
        setValue("F16", value);
    }

    public String getF17() {
        return getValueNoNull("F17");
    }
    public void setF17(String value) {
        setValue("F17", value);
    }

    public String getF18() {
        return getValueNoNull("F18");
    }
    public void setF18(String value) {
        setValue("F18", value);
    }

    public String getF19() {
        return getValueNoNull("F19");
    }
    public void setF19(String value) {
        setValue("F19", value);
    }

    public String getF21() {
        return getValueNoNull("F21");
    }
    public void setF21(String value) {
        setValue("F21", value);
    }

    public String getF22() {
        return getValueNoNull("F22");
    }
    public void setF22(String value) {
        setValue("F22", value);
    }

    public String getF23() {
        return getValueNoNull("F23");
    }
    public void setF23(String value) {
        setValue("F23", value);
    }

    public String getF24() {
        return getValueNoNull("F24");
    }
    public void setF24(String value) {
        setValue("F24", value);
    }

    public String getF25() {
        return getValueNoNull("F25");
    }
    public void setF25(String value) {
        setValue("F25", value);
    }

    public String getHeadImage() {
        return getValueNoNull("HeadImage");
    }
    public void setHeadImage(String value) {
        setValue("HeadImage", value);
    }

    @NonNull
    public String getIDCard() {
        return getValueNoNull("IDCard");
    }
    public void setIDCard(String value) {
        setValue("IDCard", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }
    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }

    public String getNiceName() {
        return getValue("NiceName");
    }
    public void setNiceName(String value) {
        setValue("NiceName", value);
    }

    @NonNull
    public String getPersonName() {
        return getValueNoNull("PersonName");
    }
    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    public String getPersonNumber() {
        return getValueNoNull("PersonNumber");
    }
    public void setPersonNumber(String value) {
        setValue("PersonNumber", value);
    }

    public String getPhone() {
        return getValue("Phone");
    }
    public void setPhone(String value) {
        setValue("Phone", value);
    }

    public String getQQNumber() {
        return getValueNoNull("QQNumber");
    }
    public void setQQNumber(String value) {
        setValue("QQNumber", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSex() {
        return getValueNoNull("Sex");
    }
    public void setSex(String value) {
        setValue("Sex", value);
    }

    public String getSyncID() {
        return getValueNoNull("SyncID");
    }
    public void setSyncID(String value) {
        setValue("SyncID", value);
    }

    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWagesCardNO() {
        return getValueNoNull("WagesCardNO");
    }
    public void setWagesCardNO(String value) {
        setValue("WagesCardNO", value);
    }

    public String getWorkingDate() {
        return getValueNoNull("WorkingDate");
    }
    public void setWorkingDate(String value) {
        setValue("WorkingDate", value);
    }



    /**
     * Instance methods need a Context for the base DAO; the static helpers use DBHelper directly
     * and need no instance.
     */
    public static class Dao extends BaseEntityDao<MS02_PersonEntity> {

        public Dao(Context context) {super(context);}

        /**
         * Result depends on the row returned by getCurrentAccountIdCardNumberAndPersonName, so a
         * deleted or disabled person yields no ID card here.
         */
        public static boolean isCurrentAccountHadValidIdCardNumber(){
            String idCardNumber = getCurrentAccountIdCardNumberAndPersonName().getKey();
            // Blank or whitespace-only values return false before the format check, so
            // CheckUtils.isIDCardNumber only ever sees non-blank text.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(idCardNumber)){
                return false;
            }else{
                // The key of the returned entity holds IDCard, the first selected column; the
                // value holds PersonName.
                return CheckUtils.isIDCardNumber(idCardNumber);
            }
        }

        /**
         * Counts accounts matching the logged-in account ID that are linked, through PersonID, to
         * a non-deleted person with F15 = '02' and F16 = '02'. That person must also have a
         * non-deleted RS01_Person_Org row with f_server_type 'MAIN' and PersonTypeKey '01'. Any
         * count above zero returns true.
         */
        public static boolean isJXS4jmlyp(){
            String sql = "select count(a.tid)\n" +
                    "from MS01_Account a\n" +
                    "         inner join MS02_Person p\n" +
                    "                    on p.IsDelete = 0\n" +
                    "                        and p.F15 = '02'\n" +
                    "                        and p.F16 = '02'\n" +
                    "                        and p.TID = a.PersonID\n" +
                    "         inner join RS01_Person_Org r\n" +
                    "                    on r.IsDelete = 0\n" +
                    "                        and r.f_server_type = 'MAIN'\n" +
                    "                        and r.PersonTypeKey = '01'\n" +
                    "                        and r.PersonID = p.TID\n" +
                    "where a.IsDelete = 0\n" +
                    "and a.TID=?1\n" +
                    ";";
            // Account ID comes from the last login and is bound to ?1; all three joins must match,
            // or the count is zero.
            String accountID = VSfaConfig.getLastLoginEntity().getAccountID();
            return DBHelper.getIntByArgs(sql,accountID)>0;
        }

        /**
         * Looks up the logged-in person by PersonID, not AccountID, and only if IsDelete = 0 and
         * IsEnabled = 1.
         */
        public static KeyValueEntity getCurrentAccountIdCardNumberAndPersonName(){
            String sql = "SELECT IDCard, PersonName\n" +
                    "FROM MS02_Person\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  AND TID = ?1";
            String personID = VSfaConfig.getLastLoginEntity().getPersonID();
            // IDCard becomes the key and PersonName the value because of the order of the columns
            // in the SELECT.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(sql,personID));
        }



        /**
         * Reads one person through the SQL string resource getPersonList_v210105 and memoises the
         * result in WhenFullInitSyncThenAutoClearCache.
         */
        public MS02_PersonEntity getPersonEntity(String personID     ){
            // The prefix separates these entries from other users of the shared cache; for
            // personID "P1" the key is "getPersonEntity.P1".
            String key = "getPersonEntity."+personID;
            // A hit skips the database entirely, so edits saved after the first read are not seen
            // until the cache is cleared.
            if (WhenFullInitSyncThenAutoClearCache.containsKey(key)) {
                return WhenFullInitSyncThenAutoClearCache.get(key);
            } else {
                MS02_PersonEntity personEntity = getItemByArgs(R.string.getPersonList_v210105, new String[]{personID});
                // The value returned by put is passed back to the caller, so a miss returns the
                // freshly queried entity.
                return WhenFullInitSyncThenAutoClearCache.put(key,personEntity);
            }
        }

        /**
         * Delegates to the base save with this entity's table name, so callers never pass the
         * table themselves.
         */
        public void save(MS02_PersonEntity entity) {
            save(MS02_PersonEntity.TABLE_NAME, entity);
        }
    }
}
