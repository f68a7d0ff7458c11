/*
 * Maps rows of the MS296_PromotionsPersonInfo table: each accessor reads or writes one column by
 * name in the BaseEntity value store, and the getters return values through getValueNoNull. The
 * nested DAO finds today's row for the last logged-in account by comparing calendar days, reports
 * whether one exists, and saves entities to TABLE_NAME.
 */
package net.fentalio.vsfa.v010v.login;

import android.content.Context;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS296_PromotionsPersonInfoEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS296_PromotionsPersonInfo";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonIDCardNumber() {
        return getValueNoNull("PersonIDCardNumber");
    }

    public void setPersonIDCardNumber(String value) {
        setValue("PersonIDCardNumber", value);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    public String getPersonPhone() {
        return getValueNoNull("PersonPhone");
    }

    public void setPersonPhone(String value) {
        setValue("PersonPhone", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWorkDate() {
        return getValueNoNull("WorkDate");
    }

    public void setWorkDate(String value) {
        setValue("WorkDate", value);
    }

    /**
     * PromoterType can be set here but has no getter in this class.
     */
    public void setPromoterType(String value) {
        setValue("PromoterType", value);
    }

    public static class DAO extends BaseEntityDao<MS296_PromotionsPersonInfoEntity> {

        public DAO(Context context) {
            super(context);
        }

        public static boolean isHadInfoToday(BaseActivity activity) {
            DAO dao = new DAO(activity);
            // A row counts as present only when the query finds a match; with no match the result
            // is null and this returns false.
            return dao.getTodayInfo() != null;
        }

        public MS296_PromotionsPersonInfoEntity getTodayInfo() {
            // Requires a last login entity to exist, because its account ID filters the rows.
            String accountID = VSfaConfig.getLastLoginEntity().getAccountID();
            String currentDate = VSfaInnerClock.getCurrentDateTime4DB();
            // Both the current time and WorkDate are cut to their first 10 characters and passed
            // through SQLite date(). As a result, any time of day on the same calendar day
            // matches.
            return super.getItemByArgs(
                    "select *\n" +
                            "from MS296_PromotionsPersonInfo\n" +
                            "where AccountID = ?1\n" +
                            "  and date(substr(?2, 1, 10)) = date(substr(WorkDate, 1, 10));"
                    , new String[]{accountID, currentDate}
            );
        }

        public void save(MS296_PromotionsPersonInfoEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }
}
