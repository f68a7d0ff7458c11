/*
 * Wraps rows of the fee tag attribute table: five generic columns F1 to F5, a FeeTagKey and a
 * MaxEffectDate, each read and written by column name. The nested DAO looks up the MaxEffectDate
 * of one live row for a tag key and parses it into a Calendar with the "yyyy-MM-dd HH:mm:ss SSS"
 * pattern. That pattern is the same one the fee view model uses when it formats dates for SQL.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;

public class TS290_FeeTagAttrEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS290_FeeTagAttr";

    public String getF1() {
        return getValueNoNull("F1");
    }

    public void setF1(String value) {
        setValue("F1", value);
    }

    public String getF2() {
        return getValueNoNull("F2");
    }

    public void setF2(String value) {
        setValue("F2", value);
    }

    public String getF3() {
        return getValueNoNull("F3");
    }

    public void setF3(String value) {
        setValue("F3", value);
    }

    public String getF4() {
        return getValueNoNull("F4");
    }

    public void setF4(String value) {
        setValue("F4", value);
    }

    public String getF5() {
        return getValueNoNull("F5");
    }

    public void setF5(String value) {
        setValue("F5", value);
    }

    public String getFeeTagKey() {
        return getValueNoNull("FeeTagKey");
    }

    public void setFeeTagKey(String value) {
        setValue("FeeTagKey", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getMaxEffectDate() {
        return getValueNoNull("MaxEffectDate");
    }

    public void setMaxEffectDate(String value) {
        setValue("MaxEffectDate", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }


    public static class DAO extends BaseEntityDao<TS290_FeeTagAttrEntity> {

        public DAO(Context dbContext) {
            super(dbContext);
        }

        /**
         * Returns null instead of throwing when the stored text does not match the pattern. Only
         * ParseException is caught here, so any other failure from the query or the parser reaches
         * the caller. A null feeFlagKey is bound as valueOfNoNull's result rather than as null.
         */
        @Nullable
        public static Calendar getMaxEffectDateByFlag(String feeFlagKey) {
            // Declared outside the try block so the catch can log the raw text that failed to
            // parse.
            String maxEffectDateStr = null;
            try {
                // LIMIT 1 means only one live row is read for the key, even when several share it.
                maxEffectDateStr = DBHelper.getStringByArgs(" SELECT MaxEffectDate FROM   TS290_FeeTagAttr  WHERE  IsDelete =0  AND    FeeTagKey=?1 LIMIT  1", new String[]{TextUtils.valueOfNoNull(feeFlagKey)});
                return DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", maxEffectDateStr);
            } catch (ParseException e) {
                // Logs the tag key together with the unparsable string before giving up with null.
                LogEx.w(TABLE_NAME,"getMaxEffectDateByFlag",feeFlagKey,maxEffectDateStr);
                return null;
            }
        }

    }
}
