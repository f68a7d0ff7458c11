/*
 * Reads the links between CPR object groups and CPR groups, and finds which groups and sets
 * contain required items. The two instance lookups run SQL held in string resources, each with one
 * bound ID. The two static lists run fixed queries, and their results are kept in the shared cache
 * under their own keys, so the database is read again only when a key is absent.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 拜访调研对象组与拜访调研组关系表RS27
 */
public class RS27_CPRObjectGroup_CPRGroupEntity extends BaseEntity {
    /**
     * Table name of the relation table that this entity maps.
     */
    public static final String TABLE_NAME = "RS27_CPRObjectGroup_CPRGroup";

    //@formatter:off
    //region 生成属性代码
    public String getCPRGroupID() { return getValueNoNull("CPRGroupID"); } //拜访调研组ID
    /**
     * CPRGroupID, CPRObjectGroupID and GroupName have getters but no setters in this class.
     */
    public String getCPRObjectGroupID() { return getValueNoNull("CPRObjectGroupID"); } //拜访调研对象组ID
    public String getGroupName() { return getValueNoNull("GroupName"); } //拜访调研组名
    public String getIsDelete() { return getValueNoNull("IsDelete"); }
    public void setIsDelete(String IsDelete) { setValue("IsDelete", IsDelete); }
    public String getSequence() { return getValueNoNull("Sequence"); }
    public void setSequence(String Sequence) { setValue("Sequence", Sequence); }
    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String TID) { setValue("TID", TID); }
    //endregion
    //@formatter:on

    public static class DAO extends BaseEntityDao<RS27_CPRObjectGroup_CPRGroupEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the first row of the resource query for one RS27 ID, or null when that query
         * returns null or nothing; any further rows are ignored.
         */
        public RS27_CPRObjectGroup_CPRGroupEntity getByRs27Id(String rs27Id) {
            List<RS27_CPRObjectGroup_CPRGroupEntity> relations = super.getListByArgs(R.string.sql_get_cpr_info_by_rs27_id, new String[]{rs27Id});
            if (relations == null || relations.size() == 0) {
                return null;
            }
            else {
                return relations.get(0);
            }
        }

        /**
         * Passes the set ID straight to the resource query and returns its list unchanged, without
         * the null check that getByRs27Id does.
         */
        public List<RS27_CPRObjectGroup_CPRGroupEntity> getByCprSetId(String cprSetId) {
            return super.getListByArgs(R.string.sql_get_cpr_info_by_cpr_set_id, new String[]{cprSetId});
        }

        //取得所有的指标项已被限定所属的指定组id（直属于指定组）
        @NonNull
        public static List<String> getRrequiredCprGroupIDList() {
            // This cache key has no table prefix, unlike the other cached lookups, so it must stay
            // unique within the shared cache.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("getRrequiredCprGroupIDList")) {
                //noinspection unchecked
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get("getRrequiredCprGroupIDList");
            } else {
                // Yields each CPR group ID with at least one undeleted RS24 link to an enabled,
                // undeleted item marked IsRequired = 1; DISTINCT keeps each group once.
                return WhenFullInitSyncThenAutoClearCache.put("getRrequiredCprGroupIDList", DBHelper.getStringList(DBHelper.getCursor
                        (
                                "SELECT DISTINCT RS24.CPRGroupID\n" +
                                        "FROM RS24_CPRGroup_CPRItem AS RS24\n" +
                                        "         INNER JOIN MS50_CPRItem AS MS50\n" +
                                        "                    ON MS50.IsDelete = 0\n" +
                                        "                        AND MS50.IsEnabled = 1\n" +
                                        "                        AND MS50.IsRequired = 1\n" +
                                        "                        AND MS50.TID = RS24.CPRItemID\n" +
                                        "WHERE RS24.IsDelete = 0;"
                        )
                ));
            }
        }

        //取得所有的指标项已被限定所属的组id（指定组直属于指定组集）
        @NonNull
        public static List<String> getRrequiredCprSetIDList() {
            // Same cache-or-query pattern as the group list, again with an unprefixed key.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("getRrequiredCprSetIDList")) {
                //noinspection unchecked
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get("getRrequiredCprSetIDList");
            } else {
                return WhenFullInitSyncThenAutoClearCache.put("getRrequiredCprSetIDList", DBHelper.getStringList(DBHelper.getCursor
                        (
                                "SELECT DISTINCT RS72.CprSetID\n" +
                                        "FROM RS27_CPRObjectGroup_CPRGroup AS RS27\n" +
                                        "         INNER JOIN RS72_CprSet_RS27 AS RS72\n" +
                                        "                    ON RS72.IsDelete = 0\n" +
                                        "                        AND RS72.RS27ID = RS27.TID\n" +
                                        "         INNER JOIN RS24_CPRGroup_CPRItem AS RS24\n" +
                                        "                    ON RS24.IsDelete = 0\n" +
                                        "                        AND RS24.CPRGroupID = RS27.CPRGroupID\n" +
                                        "         INNER JOIN MS50_CPRItem AS MS50\n" +
                                        "                    ON MS50.IsDelete = 0\n" +
                                        "                        AND MS50.IsEnabled = 1\n" +
                                        "                        AND MS50.IsRequired = 1\n" +
                                        "                        AND MS50.TID = RS24.CPRItemID\n" +
                                        "WHERE RS27.IsDelete = 0\n" +
                                        "  AND RS27.IsEnabled = 1"
                        )
                ));
            }
        }
    }
}
