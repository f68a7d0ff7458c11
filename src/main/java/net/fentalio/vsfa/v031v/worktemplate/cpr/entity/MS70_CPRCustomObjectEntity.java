/*
 * Gives the MS70_CPRCustomObject table an entity type, and its DAO runs one stored SQL query that
 * turns the result into a string-to-string map.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

public class MS70_CPRCustomObjectEntity extends BaseEntity {

    public static final String TABLE_NAME = "MS70_CPRCustomObject";

    public static class DAO extends BaseEntityDao<MS70_CPRCustomObjectEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds the single argument to the SQL held in the string resource and returns the map
         * that DBHelper.getStringMap builds from the cursor.
         */
        public static Map<String, String> getCprCutomObjIdAndPicMapByRs27IdOrCprSetId(String cprSetId) {
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_cpr_get_custom_object_pic_by_rs27id_or_cpr_set_id, new String[]{cprSetId}));
        }
    }

}
