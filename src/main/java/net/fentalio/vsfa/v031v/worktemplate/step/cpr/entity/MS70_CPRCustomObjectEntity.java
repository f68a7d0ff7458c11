/*
 * Turns the rows of a stored custom-object picture query into a string map for one ID.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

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
         * This method is static, so no DAO instance or Context is needed. The single argument
         * fills the stored query, and DBHelper.getStringMap turns the cursor into the returned
         * map.
         */
        public static Map<String, String> getCprCutomObjIdAndPicMapByRs27IdOrCprSetId(final String pCPRCollectSetID)
        {
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_cpr_get_custom_object_pic_by_rs27id_or_cpr_set_id, new String[]{pCPRCollectSetID}));
        }
    }
}
