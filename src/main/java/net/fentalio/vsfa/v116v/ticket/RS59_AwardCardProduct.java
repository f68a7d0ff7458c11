/*
 * Reads award-card product rows joined with product name, SKU and unit, and offers getters only.
 * Its Dao lists the products of every award card that MS125_AwardCardEntity.DAO's validity query
 * currently returns.
 */
package net.fentalio.vsfa.v116v.ticket;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class RS59_AwardCardProduct extends BaseEntity{

    public String getAwardCardID() {
        return getValue("AwardCardID");
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public String getProductUnit() {
        return getValue("ProductUnit");
    }

    public String getSKU() {
        return getValue("SKU");
    }

    public static class Dao extends BaseEntityDao<RS59_AwardCardProduct> {

        public Dao() {
            super(VSfaApplication.getInstance());
        }

        @NonNull
        public List<RS59_AwardCardProduct> getRS59_AwardProductTypeList(){
            // String.format places SQL_GET_VALID_AWARD_CARD_LIST as subquery A, and its ?1 is
            // bound to the current inner-clock datetime, so the inner join drops products of
            // expired, disabled or deleted cards. The LEFT JOIN to enabled, non-deleted MS06
            // products is followed by ProductName NOT NULL. That drops any row whose product is
            // missing, disabled or nameless, just as an inner join would.
            return getListByArgs(String.format("SELECT RS59.*,\n" +
                    "       MS06.SKU         AS SKU,\n" +
                    "       MS06.ProductName AS ProductName,\n" +
                    "       MS06.ProductUnit AS ProductUnit\n" +
                    "FROM RS59_AwardCardProduct AS RS59\n" +
                    "         INNER JOIN (%s) AS A\n" +
                    "                    ON A.TID = RS59.AwardCardID\n" +
                    "         LEFT JOIN (SELECT p.TID,\n" +
                    "                           p.SKU,\n" +
                    "                           p.ProductName,\n" +
                    "                           p.ProductUnit\n" +
                    "                    FROM MS06_Product AS p\n" +
                    "                    WHERE p.IsDelete = 0\n" +
                    "                      AND p.IsEnabled = 1) AS MS06\n" +
                    "                   ON MS06.TID = RS59.ProductID\n" +
                    "WHERE RS59.IsDelete = 0\n" +
                    "  AND MS06.ProductName NOT NULL;", MS125_AwardCardEntity.DAO.SQL_GET_VALID_AWARD_CARD_LIST),
                    new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
        }
    }
}
