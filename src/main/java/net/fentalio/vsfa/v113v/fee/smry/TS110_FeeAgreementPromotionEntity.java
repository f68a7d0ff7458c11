/*
 * Row model for the TS110_FeeAgreementPromotion table, whose FeeAgreementID holds the TID of the
 * fee agreement it belongs to. Each getter and setter reads or writes one named column of the
 * BaseEntity as a string, and getters go through getValueNoNull. The nested DAO looks up the row
 * for one agreement and saves an entity under TABLE_NAME.
 */
package net.fentalio.vsfa.v113v.fee.smry;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS110_FeeAgreementPromotionEntity extends BaseEntity
{
    /**
     * Used by DAO.save; the query in getByMS174ID spells the same table name out, so both must
     * change together.
     */
    public static final String TABLE_NAME = "TS110_FeeAgreementPromotion";

    /**
     * Fees and counts are kept as strings; callers such as FeeEditActivity.restoreView format them
     * with NumberUtils.
     */
    public String getDisplayFee() {
        return getValueNoNull("DisplayFee");
    }

    public void setDisplayFee(String value) {
        setValue("DisplayFee", value);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String value) {
        setValue("FeeAgreementID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPromoterCount() {
        return getValueNoNull("PromoterCount");
    }

    public void setPromoterCount(String value) {
        setValue("PromoterCount", value);
    }

    public String getPromoterFees() {
        return getValueNoNull("PromoterFees");
    }

    public void setPromoterFees(String value) {
        setValue("PromoterFees", value);
    }

    public String getPromoterName() {
        return getValueNoNull("PromoterName");
    }

    public void setPromoterName(String value) {
        setValue("PromoterName", value);
    }

    /**
     * The phone accessors are marked deprecated but still read and write the PromoterPhone column.
     */
    @Deprecated
    public String getPromoterPhone() {
        return getValueNoNull("PromoterPhone");
    }
    @Deprecated
    public void setPromoterPhone(String value) {
        setValue("PromoterPhone", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<TS110_FeeAgreementPromotionEntity>{
        public DAO(Context context)
        {
            super(context);
        }

        @Nullable
        public TS110_FeeAgreementPromotionEntity getByMS174ID(String ms174ID) {
            // The agreement TID is bound to ?1 against FeeAgreementID; the result is nullable, and
            // callers must handle a missing row.
            return getItemByArgs("SELECT * FROM TS110_FeeAgreementPromotion WHERE FeeAgreementID=?1",new String[]{ms174ID});
        }

        public void save(TS110_FeeAgreementPromotionEntity entity){
            super.save(TABLE_NAME,entity);
        }
    }
}
