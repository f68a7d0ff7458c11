/*
 * Reads one relationship row's three string columns by key through getValue. A nested DAO loads
 * lists of these rows from two SQL statements kept as string resources.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 *  双层对象关系实体类
 */
public class CprObjectRS extends BaseEntity {

    public String getCPRItemID() {
        return getValue("CPRItemID");
    }

    public String getCPRObjectID() {
        return getValue("CPRObjectID");
    }

    public String getTID() {
        return getValue("TID");
    }

    public static class CprObjectRSDao extends BaseEntityDao<CprObjectRS> {

        public CprObjectRSDao(Context context) {
            super(context);
        }

        /**
         * Both methods pass getList the resource id of the SQL text, so the rows each returns are
         * set by that resource.
         */
        public List<CprObjectRS> getCPRObjectRS(){
            return getList(R.string.sql_get_rs26);
        }

        public List<CprObjectRS> getCPRRS24(){
            return getList(R.string.sql_get_rs24);
        }
    }
}
