/*
 * Read-only view of award-card rows: the entity has getters only, and its Dao, bound to the
 * application instance, loads every award card with no bind arguments into a map keyed by TID.
 */
package net.fentalio.vsfa.v104v.work.entity;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class MS125_AwardCardEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS_AwardCardEntity";

    public String getAwardCardName() {
        return getValue("AwardCardName");
    }

    public String getAwardTypeKey() {
        return getValue("AwardTypeKey");
    }

    public String getCoefficient() {
        return getValue("Coefficient");
    }

    public String getPaySum() {
        return getValue("PaySum");
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public String getTID() {
        return getValue("TID");
    }

    public static class Dao extends BaseEntityDao<MS125_AwardCardEntity> {
        /**
         * Uses the application instance as context, so callers can create the Dao without passing
         * one.
         */
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Passes the column name TID as the map key and an empty argument array, so the query runs
         * with no bind values.
         */
        public Map<String, MS125_AwardCardEntity> getAwardCards() {
            return getMap("TID", R.string.sql_get_award_card, new Object[0]);
        }
    }
}
