/*
 * Maps AI OCR recognition names and product numbers to CPR display item names and values held in
 * the MS432_AIOCRItemMap table. The entity exposes each column through string accessors. The
 * nested DAO holds the lookups: queries by product number or recognized name, builders that join
 * object 1 name, object 2 name and item name into one label, and a query listing such labels for a
 * work template. Two lookups keep their results in the shared WhenFullInitSyncThenAutoClearCache:
 * a list of mapped item names, and a per-name map of entities filled lazily from the table.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

public class MS432_AIOCRItemMapEntity extends BaseEntity
{
    /**
     * Used for the cache keys and the entity query below; the other queries spell the table name
     * out.
     */
    public static final String TABLE_NAME="MS432_AIOCRItemMap";
    public MS432_AIOCRItemMapEntity() {}

    /**
     * Each getter and setter pair reads and writes the column of the same name through BaseEntity;
     * IsDelete is kept as a string, and every DAO query on this table keeps only rows where it
     * equals 0.
     */
    public String getAiOcrItemName(){ return getValueNoNull("AiOcrItemName");}
    public void setAiOcrItemName(String value){ setValue("AiOcrItemName",value);  }
    public String getCPRItemName(){ return getValueNoNull("CPRItemName");}
    public void setCPRItemName(String value){ setValue("CPRItemName",value);  }
    public String getCPRItemValue(){ return getValueNoNull("CPRItemValue");}
    public void setCPRItemValue(String value){ setValue("CPRItemValue",value);  }
    public String getIsDelete(){ return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){ setValue("IsDelete",value);  }
    public String getObject1Name(){ return getValueNoNull("Object1Name");}
    public void setObject1Name(String value){ setValue("Object1Name",value);  }
    public String getObject2Name(){ return getValueNoNull("Object2Name");}
    public void setObject2Name(String value){ setValue("Object2Name",value);  }
    public String getProductNumber(){ return getValueNoNull("ProductNumber");}
    public void setProductNumber(String value){ setValue("ProductNumber",value);  }
    public String getTID(){ return getValueNoNull("TID");}
    public void setTID(String value){ setValue("TID",value);  }

    public static class DAO extends BaseEntityDao<MS432_AIOCRItemMapEntity>
    {

        public DAO(Context context) { super(context); }

        /**
         * Builds the label as object 1 name, then object 2 name, then item name, in the same order
         * as the concatenation in the second SELECT of getNumberCprItemNameList; for example
         * objects A and B with item X give ABX.
         */
        @NonNull
        public static String getAiOcrFillCprName(MS432_AIOCRItemMapEntity aiOcrFillRatio, String cprName)
        {
            return aiOcrFillRatio.getObject1Name()//第一部分：对象1
            + aiOcrFillRatio.getObject2Name()//第二部分：对象2
            + cprName;//第三部分：陈列项
        }

        /**
         * Takes the objects from the group's parent node; when there is no parent or it has no
         * CprObjectsEntity, the label is the bare item name.
         */
        @NonNull
        public static String getAiOcrFillCprName(NLevelTreeNodeEx group,KpiItemEntity cprItem)
        {
            NLevelTreeNodeEx lastChild = (NLevelTreeNodeEx) group.getParentNode();
            if (lastChild == null) return cprItem.getItemName();
            CprObjectsEntity cprObjectsEntity = lastChild.getCprObjectsEntity();
            if (cprObjectsEntity == null) return cprItem.getItemName();
            return cprObjectsEntity.getObject1Name()//第一部分：对象1
                    + cprObjectsEntity.getObject2Name()//第二部分：对象2
                    + cprItem.getItemName();//第三部分：陈列项
        }

        /**
         * Reads CPRItemName and CPRItemValue from the first live row for the product number and
         * wraps the cursor in a KeyValueEntity; with no ORDER BY, SQLite decides which row wins
         * among duplicates.
         */
        public static KeyValueEntity getCPRItemNameAndValueByProductNumber(String productNumber)
        {
            String sql = "select CPRItemName,CPRItemValue from MS432_AIOCRItemMap where IsDelete=0 and ProductNumber=?1 LIMIT 1";
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(sql,new String[]{TextUtils.valueOfNoNull(productNumber)}));
        }

        /**
         * Lists the names containing the keyword for one work template: plain item names from
         * MS50_CPRItem, united with object 1 + object 2 + item labels for object groups reached
         * from the template's work steps of type 02 or 03. UNION drops duplicates across both
         * halves. A null, empty or whitespace-only keyword returns an empty list without querying.
         */
        public static List<String> getNumberCprItemNameList(String workTemplateId, @Nullable String getNumberKeyword)
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getNumberKeyword))
                return new ArrayList<>();
            // In the subquery each step's WorkStepKey resolves to an RS27 id through RS72 by
            // CprSetID, or directly as an RS27 TID when RS72 has no row; the outer query keeps
            // only RS27 rows with those ids.
            String sql =
    "\n"
    +"SELECT DISTINCT CPRItemName\n"
    +"FROM MS50_CPRItem\n"
    +"WHERE IsDelete = 0\n"
    +"  AND IsEnabled = 1\n"
    +"  AND CPRItemName like '%排面%'\n"
    +"UNION\n"
    +"SELECT DISTINCT\n"
    +"        IFNULL(MS51.Object1Name, '') || IFNULL(MS51.Object2Name, '') || IFNULL(KI.CPRItemName, '') AS PaiMianName\n"
    +"FROM RS26_CPRObjectGroup_CPRObject AS RS26\n"
    +"         INNER JOIN RS27_CPRObjectGroup_CPRGroup RS27\n"
    +"                    ON RS27.IsDelete = 0\n"
    +"                        AND RS27.IsEnabled = 1\n"
    +"                        AND RS27.CPRObjectGroupID = RS26.CPRObjectGroupID\n"
    +"         INNER JOIN MS53_CPRObjectGroup AS MS53\n"
    +"                    ON MS53.IsDelete = 0\n"
    +"                        AND MS53.IsEnabled = 1\n"
    +"                        AND MS53.TID = RS26.CPRObjectGroupID\n"
    +"         INNER JOIN MS51_CPRObject AS MS51\n"
    +"                    ON MS51.IsDelete = 0\n"
    +"                        AND MS51.TID = RS26.CPRObjectID\n"
    +"         INNER JOIN MS70_CPRCustomObject OBJ\n"
    +"                    ON OBJ.IsDelete = 0\n"
    +"                        AND OBJ.IsEnabled = 1\n"
    +"                        AND OBJ.TID = MS51.Object1ID\n"
    +"         INNER JOIN MS50_CPRItem AS KI\n"
    +"                    ON KI.IsDelete = 0\n"
    +"                        AND KI.IsEnabled = 1\n"
    +"                        AND KI.CPRItemName like '%排面%'\n"
    +"         INNER JOIN MS49_CPRGroup AS MS49\n"
    +"                    ON MS49.IsDelete = 0\n"
    +"                        AND MS49.IsEnabled = 1\n"
    +"                        AND MS49.TID = RS27.CPRGroupID\n"
    +"         INNER JOIN RS24_CPRGroup_CPRItem AS RS24\n"
    +"                    ON RS24.IsDelete = 0\n"
    +"                        AND RS24.CPRGroupID = MS49.TID\n"
    +"                        AND RS24.CPRItemID = KI.TID\n"
    +"WHERE RS26.IsDelete = 0\n"
    +"  AND RS26.IsEnabled = 1\n"
    +"  AND RS27.TID IN (SELECT DISTINCT IFNULL(RS72.RS27ID, RS27.TID) AS RS27ID\n"
    +"                   FROM MS137_WorkTemplate W\n"
    +"                            INNER JOIN RS65_WorkTemplate_WorkStepGroup_CustomerGroup AS R\n"
    +"                                       ON R.IsDelete = 0\n"
    +"                                           AND R.WorkTemplateID = W.TID\n"
    +"                            INNER JOIN MS138_WorkStepGroup AS G\n"
    +"                                       ON G.IsDelete = 0\n"
    +"                                           AND G.TID = R.WorkStepGroupID\n"
    +"                            INNER JOIN RS64_WorkStepGroupRelation AS RS64\n"
    +"                                       ON RS64.IsDelete = 0\n"
    +"                                           AND RS64.WorkStepGroupID = G.TID\n"
    +"                            INNER JOIN MS139_WorkStep AS WS\n"
    +"                                       ON WS.IsDelete = 0\n"
    +"                                           AND WS.WorkStepTypeKey in ('02', '03')\n"
    +"                                           AND WS.TID = RS64.WorkStepID\n"
    +"                            LEFT JOIN RS72_CprSet_RS27 AS RS72\n"
    +"                                      ON RS72.IsDelete = 0\n"
    +"                                          AND RS72.CprSetID = WS.WorkStepKey\n"
    +"                            LEFT JOIN RS27_CPRObjectGroup_CPRGroup AS RS27\n"
    +"                                      ON RS27.IsDelete = 0\n"
    +"                                          AND RS27.IsEnabled = 1\n"
    +"                                          AND RS27.TID = WS.WorkStepKey\n"
    +"                   WHERE W.IsDelete = 0\n"
    +"                     AND W.IsEnabled = 1\n"
    +"                     AND W.TID = ?1);";
            //关键字拼入SQL字符串常量中，需转义单引号
            sql = sql.replace("排面",getNumberKeyword.replace("'", "''"));
            // Only the template id is bound as ?1; the replace has already written the keyword
            // into both LIKE patterns, so the keyword O'Neil becomes '%O''Neil%'.
            return DBHelper.getStringList(DBHelper.getCursorByArgs(sql,new String[]{workTemplateId}));
        }

        /**
         * Reads the ElementName column of the first live row for the product number.
         */
        public static String getProductNameByProductNumber(String productNumber)
        {
            String sql = "select ElementName from MS432_AIOCRItemMap where IsDelete=0 and ProductNumber=?1 LIMIT 1";
            return DBHelper.getStringByArgs(sql,new String[]{TextUtils.valueOfNoNull(productNumber)});
        }

        /**
         * The distinct non-empty CPRItemName values are read once and stored in the shared cache
         * under TABLE_NAME + ".isKpiItemHadMap"; later calls test that list without querying while
         * the entry stays. The match is an exact, case-sensitive List.contains on the item name.
         */
        public static boolean isKpiItemHadMap(KpiItemEntity cprItem)
        {//仅返回是否在映射表里出现过，不代表这次一定使用
            String cacheKey = MS432_AIOCRItemMapEntity.TABLE_NAME+".isKpiItemHadMap";
            @SuppressWarnings("unchecked")
            List<String> ms432_aiocrItemMapNames = WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)?
                    (List<String>)WhenFullInitSyncThenAutoClearCache.get(cacheKey):
                    WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                            DBHelper.getStringList(DBHelper.getCursor("select distinct CPRItemName\n" +
                                    "from MS432_AIOCRItemMap\n" +
                                    "where IsDelete = 0\n" +
                                    "  and CPRItemName is not null\n" +
                                    "  and CPRItemName != ''", new Object[]{})));
            return ms432_aiocrItemMapNames.contains(TextUtils.valueOfNoNull(cprItem.getItemName()));
        }

        /**
         * Reverse lookup from a recognized name to the product number of the first live row.
         */
        @Nullable
        public static String getProductNumber(String aiOcrItemName)
        {
            return DBHelper.getStringByArgs("select ProductNumber from MS432_AIOCRItemMap where IsDelete=0 and AiOcrItemName=?1 LIMIT 1",new String[]{TextUtils.valueOfNoNull(aiOcrItemName)});
        }

        /**
         * Returns the name-to-entity map from the shared cache, storing a new empty HashMap when
         * none exists. Every caller gets the same instance, so entries added through it stay in
         * the cache. Nothing is read from the database here.
         */
        @NonNull
        private Map<String, MS432_AIOCRItemMapEntity> getAiOcrItemNameAndEntityMapCachedOnly()
        {
            String cacheKey = MS432_AIOCRItemMapEntity.TABLE_NAME+".getAiOcrItemNameAndEntityMap";
            @SuppressWarnings("unchecked")
            Map<String, MS432_AIOCRItemMapEntity> result = (Map<String, MS432_AIOCRItemMapEntity>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            if(result == null)
            {
                result = new HashMap<>();
                WhenFullInitSyncThenAutoClearCache.put(cacheKey,result);
            }
            return result;
        }

        /**
         * Checks the cached map first and queries the table only on a miss, storing the row under
         * that name. A blank name returns null without touching the cache. A name with no row is
         * stored as null, which the null check still treats as a miss, so it is queried again on
         * each call.
         */
        @Nullable
        public MS432_AIOCRItemMapEntity getMapEntityByAiOcrItemName(@Nullable String aiOcrItemName)
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(aiOcrItemName)) return null;
            Map<String, MS432_AIOCRItemMapEntity> nameAndMap = getAiOcrItemNameAndEntityMapCachedOnly();
            MS432_AIOCRItemMapEntity result = nameAndMap.get(aiOcrItemName);
            if(result != null)
                return result;
            result = this.getItemByArgs("SELECT * FROM " + MS432_AIOCRItemMapEntity.TABLE_NAME+" WHERE IsDelete=0 AND AiOcrItemName=?1",new String[]{aiOcrItemName});
            nameAndMap.put(aiOcrItemName,result);
            return result;
        }
    }
}
