/*
 * Loads the CPR indicator items to show for one group or for many groups from the local database.
 * getEntityList runs a stored query for a single group. getEntityListBatchMode builds one SQL
 * statement for a whole list of group links and keeps only items valid for the login organisation
 * and its ancestors. It then groups the rows by CPRGroupID and drops items flagged RS242 that are
 * not valid for the given work type. Rows come back as KpiItemEntity, and their column names are
 * the aliases in the SELECT list.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class CprKpiItemEntity extends KpiItemEntity
{
    /**
     * The DAO is typed on KpiItemEntity, so rows map to the base type rather than to
     * CprKpiItemEntity.
     */
    public static class DAO extends BaseEntityDao<KpiItemEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        @NonNull
        public List<KpiItemEntity> getEntityList(String rs27Id, String sMDGTreeId_D)
        {
            // Arguments go in the order the stored query expects: the tree ID first, then rs27Id,
            // which is the reverse of the parameter list.
            return getListByArgs(R.string.sql_cpr_get_kpi_items_new, new String[]{sMDGTreeId_D, rs27Id});
        }

        /**
         * Returns a map from CPRGroupID to that group's items in RS24.Sequence order. Null or
         * empty input returns an empty map, which also keeps the IN list below from ever being
         * empty.
         */
        public Map<String, List<KpiItemEntity>> getEntityListBatchMode(String pWorkTemplateKeyCode, String pWorkTypeKeyCode, List<RS27_CPRObjectGroup_CPRGroupEntity> rs27EntityList)
        {
            Map<String, List<KpiItemEntity>> resultMap;
            if (rs27EntityList == null || rs27EntityList.isEmpty())
            {
                resultMap = new HashMap<>();
                return resultMap;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT DISTINCT\n");
            sqlBuilder.append(" KI.TID            AS ItemID,\n");
            sqlBuilder.append(" KI.CPRItemName    AS ItemName,\n");
            sqlBuilder.append(" KI.ControlTypeKey AS ControlType,\n");
            sqlBuilder.append(" KI.ItemData       AS ItemData,\n");
            sqlBuilder.append(" KI.IsCapture      AS IsCapture,\n");
            sqlBuilder.append(" KI.PhotoTypeKey   AS PhotoTypeKey,\n");
            sqlBuilder.append(" KI.IsRequired     AS IsRequired,\n");
            sqlBuilder.append(" KI.Review         AS Review,\n");
            sqlBuilder.append(" KI.Extra          AS Extra,\n");
            sqlBuilder.append(" KI.Tips           AS Tips,\n");
            sqlBuilder.append(" KI.TipsType       AS TipsType,\n");
            sqlBuilder.append(" RS24.CPRGroupID   AS CPRGroupID,\n");
            sqlBuilder.append(" RS24.TID          AS RS24_TID,\n");
            sqlBuilder.append(" MS144.ScoreRule,\n");
            sqlBuilder.append(" MS144.UpLimitScore,\n");
            sqlBuilder.append(" MS144.DownLimitScore\n");
            sqlBuilder.append("FROM\n");
            sqlBuilder.append(" MS50_CPRItem AS KI\n");
            sqlBuilder.append("INNER JOIN MS49_CPRGroup AS MS49   ON KI.IsDelete    = 0\n");
            sqlBuilder.append(" AND KI.IsEnabled   = 1\n");
            sqlBuilder.append(" AND MS49.IsDelete  = 0\n");
            sqlBuilder.append(" AND MS49.IsEnabled = 1\n");
            sqlBuilder.append(" AND MS49.TID in (");
            for (RS27_CPRObjectGroup_CPRGroupEntity entity : rs27EntityList)
            {
                sqlBuilder.append("'");
                // Each group ID is wrapped in single quotes with any inner quote doubled, so an ID
                // a'b becomes 'a''b'.
                sqlBuilder.append(String.valueOf(entity.getCPRGroupID()).replace("'", "''"));
                sqlBuilder.append("',");
            }
            // Drops the comma after the last ID; the early return guarantees at least one ID was
            // appended.
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(")\n");
            sqlBuilder.append("INNER JOIN RS24_CPRGroup_CPRItem AS RS24   ON RS24.IsDelete   = 0\n");
            sqlBuilder.append(" AND RS24.CPRGroupID = MS49.TID\n");
            sqlBuilder.append(" AND RS24.CPRItemID  = KI.TID\n");
            sqlBuilder.append("LEFT JOIN MS144_CPRItemScore AS MS144   ON MS144.CPRItemID      = KI.TID\n");
            sqlBuilder.append(" AND MS144.IsDelete       = 0\n");
            sqlBuilder.append(" AND MS144.IsEnabled      = 1\n");
            // ?1 is the work template key, bound as the first argument below.
            sqlBuilder.append(" AND MS144.WorkTemplateID = ?1\n");

            sqlBuilder.append("LEFT JOIN RS193_CPRItem_Org CIO   ON CIO.IsDelete  = 0\n");
            sqlBuilder.append(" AND CIO.CPRItemID = KI.TID\n");
            // An item passes when it has no organisation link, or when it is linked to the login
            // org or to any org reached by following ParentID upward from it. Each RS193 row can
            // repeat an item; DISTINCT folds those repeats only when the whole selected rows are
            // identical.
            sqlBuilder.append("WHERE (CIO.OrgID IS NULL OR CIO.OrgID IN (\n");
            sqlBuilder.append("            with recursive cnt(TID, ParentID, OrgName) as\n");
            sqlBuilder.append("                               (\n");
            sqlBuilder.append("                                   select TID, ParentID, OrgName\n");
            sqlBuilder.append("                                   from MS03_Organization\n");
            sqlBuilder.append("                                   where IsDelete = 0 AND TID = ?2\n");
            sqlBuilder.append("                                   union all\n");
            sqlBuilder.append("                                   select A.TID, A.ParentID, A.OrgName\n");
            sqlBuilder.append("                                   from MS03_Organization A\n");
            sqlBuilder.append("                                            inner join cnt B\n");
            sqlBuilder.append("                                                       on A.IsDelete = 0 AND B.ParentID = A.TID\n");
            sqlBuilder.append("                               )\n");
            sqlBuilder.append("            select TID\n");
            sqlBuilder.append("            from cnt)) ");

            sqlBuilder.append("ORDER BY\n");
            // Sequence is cast so that "10" sorts after "9" instead of before it.
            sqlBuilder.append("\tCAST(RS24.Sequence AS INTEGER)");
            resultMap = new HashMap<>();
            //构建要显示的指标项
            List<KpiItemEntity> list = super.getListByArgs(sqlBuilder.toString(), new String[]{pWorkTemplateKeyCode, VSfaConfig.getLastLoginEntity().getOrgID()});
            int cntNo = 0, cntOk = 0, cntControlIgnore = 0;
            for (KpiItemEntity itemEntity : list)
            {
                String rs27TId = itemEntity.getValue("CPRGroupID");
                List<KpiItemEntity> worktypeKpiItemsList = resultMap.get(rs27TId);
                if (worktypeKpiItemsList == null)
                {
                    worktypeKpiItemsList = new ArrayList<>();
                    // The group's list is put in the map before filtering, so a group whose items
                    // are all rejected still maps to an empty list.
                    resultMap.put(rs27TId, worktypeKpiItemsList);
                }
                // Skips an item equal, by KpiItemEntity's equals, to one already kept for this
                // group.
                if (worktypeKpiItemsList.contains(itemEntity))
                {
                    continue;
                }

                {
                    //指标项带RS242标识时,需对当前工作类型有效才显示
                    if(itemEntity.getExtra().contains("RS242"))
                    {
                        // Items whose Extra contains RS242 are kept only when
                        // RS242_PXElement_CPRItemEntity confirms them for this work type. Kept and
                        // rejected items are counted, and continue skips the unconditional add
                        // below.
                        if(RS242_PXElement_CPRItemEntity.DAO.isValid(pWorkTypeKeyCode, itemEntity.getItemID()))
                        {
                            worktypeKpiItemsList.add(itemEntity);
                            cntOk++;
                        }else
                        {
                            cntNo++;
                        }
                        continue;
                    }
                }
                worktypeKpiItemsList.add(itemEntity);
                // Items without the flag are always kept and counted as needing no extra control.
                cntControlIgnore++;
            }
            // Logs only when at least one RS242 item was checked.
            if(cntNo > 0 || cntOk > 0) {
                LogEx.d("经销商允销",  "workTypeKey=", pWorkTypeKeyCode, "无需额外控制的指标项数量=", cntControlIgnore, "有效的指标项数量=", cntOk, "已过滤掉的指标项总数量=", cntNo);
            }
            return resultMap;
        }
    }
}
