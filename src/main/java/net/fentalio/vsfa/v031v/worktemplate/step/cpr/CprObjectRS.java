/*
 * Row entity whose column values are read by name through getValue. Its DAO loads lists of these
 * rows from SQL statements kept as string resources, and the getters return the CPRItemID,
 * CPRObjectID and TID columns.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class CprObjectRS extends BaseEntity {

    public static class CprObjectRSDao extends BaseEntityDao<CprObjectRS> {

        public CprObjectRSDao(Context context) {
            super(context);
        }

        /**
         * Runs the query held in the sql_get_rs26 string resource. getCPRRS24 below does the same
         * with sql_get_rs24.
         */
        public List<CprObjectRS> getCPRObjectRS() {
            return this.getList(R.string.sql_get_rs26);
        }


        public List<CprObjectRS> getCPRRS24() {
            return this.getList(R.string.sql_get_rs24);
        }
    }

    public String getCPRItemID() {
        return getValue("CPRItemID");
    }

    public String getCPRObjectID() {
        return getValue("CPRObjectID");
    }

    public String getTID() {
        return getValue("TID");
    }

}
