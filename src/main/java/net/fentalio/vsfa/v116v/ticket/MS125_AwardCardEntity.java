/*
 * Maps rows of MS125_AwardCard, the award card definitions, onto BaseEntity's key-value store,
 * with every getter going through getValueNoNull. The static getAwardTypeName turns an
 * AwardTypeKeyEnum code into a string-resource label and is shared by the instance getter and by
 * TicketCardAdapter's group headers. The nested DAO loads the cards valid at the current
 * inner-clock time into a map keyed by TID. Its public SQL string is also embedded as a subquery
 * by RS59_AwardCardProduct, so both lists follow the same validity rule.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS125_AwardCardEntity extends BaseEntity{
    public static final String TABLE_NAME = "MS125_AwardCard";

    /**
     * Switches on the key after TextUtils.valueOfNoNull. Any value other than "01", "02" or "03"
     * falls out of the switch and throws a RuntimeException whose message is the key, so callers
     * must pass only those codes.
     */
    public static String getAwardTypeName(String awardTypeKey) {
        switch (TextUtils.valueOfNoNull(awardTypeKey)) {
            case AwardTypeKeyEnum.AWARD_TYPE_KEY_01_兑钱:
                return TextUtils.getString(R.string.label_Exchange_crash);
            case AwardTypeKeyEnum.AWARD_TYPE_KEY_02_兑货:
                return TextUtils.getString(R.string.label_Exchange_product);
            case AwardTypeKeyEnum.AWARD_TYPE_KEY_03_加币兑货:
                return TextUtils.getString(R.string.label_Add_money_for_product);
        }
        throw new RuntimeException(awardTypeKey);
    }

    public String getAwardCardName() {
        return getValueNoNull("AwardCardName");
    }

    public void setAwardCardName(String awardCardName) {
        setValue("AwardCardName", awardCardName);
    }

    public String getAwardTypeKey() {
        return getValueNoNull("AwardTypeKey");
    }

    public void setAwardTypeKey(String awardTypeKey) {
        setValue("AwardTypeKey", awardTypeKey);
    }

    /**
     * 奖券类型名称
     */
    public String getAwardTypeName() {
        return getAwardTypeName(getAwardTypeKey());
    }

    public String getCoefficient() {
        return getValueNoNull("Coefficient");
    }

    public void setCoefficient(String coefficient) {
        setValue("Coefficient", coefficient);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }

    public void setMakerAccountID(String makerAccountID) {
        setValue("MakerAccountID", makerAccountID);
    }

    public String getMakerPersonName() {
        return getValueNoNull("MakerPersonName");
    }

    public void setMakerPersonName(String makerPersonName) {
        setValue("MakerPersonName", makerPersonName);
    }

    public String getPaySum() {
        return getValueNoNull("PaySum");
    }

    public void setPaySum(String paySum) {
        setValue("PaySum", paySum);
    }

    public String getProductBelongKey() {
        return getValueNoNull("ProductBelongKey");
    }

    public void setProductBelongKey(String productBelongKey) {
        setValue("ProductBelongKey", productBelongKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public static class DAO extends BaseEntityDao<MS125_AwardCardEntity>{
        /**
         * Selects cards that are not deleted and are enabled, and that then either have no
         * validity window (IsValid 0 or NULL) or have IsValid 1 with the date part of ?1 inside
         * StartDate..EndDate, both ends included since BETWEEN is inclusive. substr(..., 1, 10)
         * keeps only the first ten characters of all three values, so the time of day is ignored.
         * Results come ordered by AwardTypeKey, then AwardCardName.
         */
        public static final String SQL_GET_VALID_AWARD_CARD_LIST =  "SELECT MS125.*\n" +
                "FROM MS125_AwardCard AS MS125\n" +
                "WHERE MS125.IsDelete = 0\n" +
                "  AND MS125.IsEnabled = 1\n" +
                "  AND ((MS125.IsValid = 0 OR MS125.IsValid IS NULL)\n" +
                "    OR (MS125.IsValid = 1 AND\n" +
                "        date(substr(?1, 1, 10)) BETWEEN date(substr(MS125.StartDate, 1, 10)) AND date(substr(MS125.EndDate, 1, 10))))\n" +
                "ORDER BY MS125.AwardTypeKey, AwardCardName";
        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取有效的奖券列表，结果的集合是 map
         * key:奖券id
         * value:MS125_AwardCard实体
         */
        @NonNull
        public Map<String, MS125_AwardCardEntity> getAwardCardIdAndEntityMap() {
            // Binds ?1 to the current inner-clock datetime and keys each returned row by its TID
            // column.
            return getMapByArgs("TID", SQL_GET_VALID_AWARD_CARD_LIST,
                    new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
        }
    }
}
