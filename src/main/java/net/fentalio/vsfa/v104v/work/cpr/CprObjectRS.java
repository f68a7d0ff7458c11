/*
 * Wraps one result row whose TID, CPRObjectID and CPRItemID fields are read by column name through
 * getValue. Its DAO loads lists of such rows from two SQL queries held in string resources.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class CprObjectRS extends BaseEntity {

    public String getTID() {
        return getValue("TID");
    }

    public String getCPRObjectID() {
        return getValue("CPRObjectID");
    }

    public String getCPRItemID() {
        return getValue("CPRItemID");
    }

    //========DAO=========================================================================================

    public static class CprObjectRSDao extends BaseEntityDao<CprObjectRS> {
        public CprObjectRSDao(Context context) {
            super(context);
        }

        /**
         * Both queries map their rows onto CprObjectRS; they differ only in the resource key.
         */
        public List<CprObjectRS> getCPRObjectRS() {
            return getList(R.string.sql_get_rs26);
        }

        public List<CprObjectRS> getCPRRS24() {
            return getList(R.string.sql_get_rs24);
        }
    }
}
