/*
 * Holds rows of the TS116_IdentityBankCard table as key-value entities, and gathers the bank-card
 * queries in the nested DAO. All queries except isHadTheSame join each card to its
 * TS115_IdentityVerification row through TS115ID. They keep only cards where both rows have
 * IsDelete = 0 and the verification StatusKey is '01' or '02'. Removal is a soft delete that sets
 * IsDelete to 1, so each query keeps the IsDelete filter. The two callback methods use
 * CM01_LesseeCM.isCoinNeedOnline() to choose between BankCardManagerWebApi and the local tables.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 身份登记-银行卡Entity
 */
public class TS116_IdentityBankCardEntity extends BaseEntity {
    /**
     * Table name given to BaseEntityDao.save; the SQL strings below spell the same name out
     * literally, so a rename must change both.
     */
    public static final String TABLE_NAME = "TS116_IdentityBankCard";

    public String getBankCardFM() {
        return getValueNoNull("BankCardFM");
    }

    public void setBankCardFM(String bankCardFM) {
        setValue("BankCardFM", bankCardFM);
    }

    public String getBankCardNO() {
        return getValueNoNull("BankCardNO");
    }

    public void setBankCardNO(String bankCardNO) {
        setValue("BankCardNO", bankCardNO);
    }
    public String getBankCardSC() {
        return getValueNoNull("BankCardSC");
    }

    public void setBankCardSC(String bankCardSC) {
        setValue("BankCardSC", bankCardSC);
    }

    public String getBankCardZM() {
        return getValueNoNull("BankCardZM");
    }

    public void setBankCardZM(String bankCardZM) {
        setValue("BankCardZM", bankCardZM);
    }
    public String getBankName() {
        return getValueNoNull("BankName");
    }

    public void setBankName(String bankName) {
        setValue("BankName", bankName);
    }

    public String getBindPhoneNO() {
        return getValueNoNull("BindPhoneNO");
    }

    public void setBindPhoneNO(String bindPhoneNO) {
        setValue("BindPhoneNO", bindPhoneNO);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    /**
     * Matched against TS115_IdentityVerification.TID by every joined query, so a card whose value
     * points at no live verification drops out of getList, getListByIdCardTid and isHadBankCard.
     */
    public String getTS115ID() {
        return getValueNoNull("TS115ID");
    }

    public void setTS115ID(String ts115id) {
        setValue("TS115ID", ts115id);
    }

    public static class DAO extends BaseEntityDao<TS116_IdentityBankCardEntity> {
        public DAO(Context context) {
            super(context);
        }

        @NonNull
        public List<TS116_IdentityBankCardEntity> getList() {
            // Returns C.* plus IDCardName from the verification row, so each entity also carries
            // IDCardName. The join is inner, so a card whose verification is deleted or has
            // another StatusKey is left out. SQLite identifiers are case-insensitive, so the
            // aliases C/c and I/i name the same tables.
            final String sql = "\n" +
                    "select C.*, I.IDCardName\n" +
                    "from TS116_IdentityBankCard AS C\n" +
                    "         inner join TS115_IdentityVerification AS I\n" +
                    "                    on i.IsDelete = 0\n" +
                    "                        AND i.TID = c.TS115ID\n" +
                    "                        AND i.StatusKey in ('01', '02')\n" +
                    "where c.IsDelete = 0";
            return super.getListByArgs(sql, new String[0]);
        }

        public void save(TS116_IdentityBankCardEntity entity) {
            super.save(TABLE_NAME, entity);
        }

        /**
         * The row stays in the table and only IsDelete becomes 1, which hides it from every query
         * in this DAO; an unknown tid updates nothing.
         */
        public static void delete(String tid){
            DBHelper.execSQLByArgs("update TS116_IdentityBankCard\n" +
                    "set IsDelete = 1\n" +
                    "where TID = ?1;",new Object[]{tid});
        }

        /**
         * 获取指定身份认证下的银行卡列表
         */
        public static void getListByIdCardTid(Context context, final String idCardTid, final Runnable1<List<KeyValueEntity>> runnable) {
            // Online mode hands both the work and the callback to BankCardManagerWebApi. Offline
            // mode queries the local tables and calls runnable on the calling thread before this
            // method returns.
            if (CM01_LesseeCM.isCoinNeedOnline()) {
                BankCardManagerWebApi.getInstance().getListByIdCardTidFromCacheOrOnline(context, idCardTid, runnable);
            } else {
                runnable.run(getListByIdCardTid(idCardTid));
            }
        }
        /**
         * Uses the same join as getList, with ?1 bound to idCardTid as an extra condition on the
         * verification row, so only cards of that one verification come back. Only TID and
         * BankCardNO are selected, in that order.
         */
        private static List<KeyValueEntity> getListByIdCardTid(final String idCardTid){
            final String sql = "\n" +
                    "select C.TID, C.BankCardNO\n" +
                    "from TS116_IdentityBankCard AS C\n" +
                    "         inner join TS115_IdentityVerification AS I\n" +
                    "                    on i.IsDelete = 0\n" +
                    "                        AND i.TID == ?1\n" +
                    "                        AND i.TID = c.TS115ID\n" +
                    "                        AND i.StatusKey in ('01', '02')\n" +
                    "where c.IsDelete = 0";
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql, new String[]{idCardTid}));
        }
        /**
         * 判断用户是否至少绑定了1张银行卡
         */
        public static void isHadBankCard(Context context, final Runnable1<Boolean> runnable) {
            if (CM01_LesseeCM.isCoinNeedOnline()) {
                BankCardManagerWebApi.getInstance().isHadBankCardFromCacheOrOnline(context, runnable);
            } else {
                runnable.run(isHadBankCard());
            }
        }
        /**
         * Counts the cards that pass the same join filters; the text result goes through
         * Utils.obj2int with 0 as the second argument, and any count above zero gives true, e.g.
         * "2" gives true and "0" gives false.
         */
        private static boolean isHadBankCard(){
            final String sql = "select COUNT(C.TID)\n" +
                    "from TS116_IdentityBankCard AS C\n" +
                    "         inner join TS115_IdentityVerification AS I\n" +
                    "                    on i.IsDelete = 0\n" +
                    "                        AND i.TID = c.TS115ID\n" +
                    "                        AND i.StatusKey in ('01', '02')\n" +
                    "where c.IsDelete = 0";
            String value = DBHelper.getStringByArgs(sql,new String[0]);
            int count = Utils.obj2int(value,0);
            return count > 0;
        }

        /**
         * 判断是否已经存在相同的银行卡
         */
        public static boolean isHadTheSame(String bankCardNO){
            // No join here, so a non-deleted card counts even when its verification is deleted or
            // has another status. The number is compared as exact text, so "6222 01" and "622201"
            // do not match.
            final String sql = "select COUNT(I.TID)\n" +
                    "from TS116_IdentityBankCard AS I\n" +
                    "WHERE i.IsDelete = 0\n" +
                    "  AND i.BankCardNO = ?1\n";
            String value = DBHelper.getStringByArgs(sql,new String[]{bankCardNO});
            int count = Utils.obj2int(value,0);
            return count > 0;
        }

    }
}
