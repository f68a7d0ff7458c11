/*
 * Holds CPR visit objects read from MS51 rows and loads them either for one object group through a
 * stored query or for many groups in one built SQL statement. The getters read the column aliases
 * produced by the batch statement. The batch method groups rows by CPRObjectGroupID so callers can
 * look up each group's objects from the RS27 links.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/** CPR回访对象 */
public class CprObjectsEntity extends BaseEntity {

	public String getMS51_TID() {
		return getValue("MS51_TID");
	}

	public String getObject1ID() {
		return getValue("Object1ID");
	}

	public void setObject1ID(String cPRObjectItemID)
	{
		setValue("Object1ID", cPRObjectItemID);
	}

	/**
	 * The name getters read through getValueNoNull, unlike the ID and type getters, which use
	 * getValue.
	 */
	public String getObject1Name() {
		return getValueNoNull("Object1Name");
	}

	public void setObject1Name(String name)
	{
		setValue("Object1Name", name);
	}

	public String getObject1TypeKey() {
		return getValue("Object1TypeKey");
	}

	public String getObject2ID() {
		return getValue("Object2ID");
	}

	public String getObject2Name() {
		return getValueNoNull("Object2Name");
	}

	public String getObject2TypeKey() {
		return getValue("Object2TypeKey");
	}

	public String getRS26_TID() {
		return getValue("RS26_TID");
	}

    public static class DAO extends BaseEntityDao<CprObjectsEntity>
	{
		public DAO(Context context)
		{
			super(context);
		}

		/**
		 * The stored query receives the object group ID as its only argument.
		 */
		public List<CprObjectsEntity> getCprObjectEntityList(String pCPRObjectGroupId) {
			return super.getList(R.string.sql_cpr_get_obj_items, new Object[]{pCPRObjectGroupId});
		}

		/**
		 * Returns a map from CPRObjectGroupID to its objects in RS26.Sequence order. Null or empty
		 * input returns an empty map, which also keeps the IN list non-empty.
		 */
		@NonNull
		public Map<String, List<CprObjectsEntity>> getCprObjectEntityListBatchMode(List<RS27_CPRObjectGroup_CPRGroupEntity> rs27EntityList)
		{
			Map<String, List<CprObjectsEntity>> resultMap;
			if(rs27EntityList == null || rs27EntityList.isEmpty())
			{
				resultMap = new HashMap<>();
				return resultMap;
			}

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT\n");
			sqlBuilder.append("\tRS26.CPRObjectGroupID AS CPRObjectGroupID,\n");
			sqlBuilder.append("\tMS51.TID AS MS51_TID,\n");
			sqlBuilder.append("\tRS26.TID AS RS26_TID,\n");
			sqlBuilder.append("\tMS53.ModeKey,\n");
			sqlBuilder.append("\tMS51.Object1ID,\n");
			sqlBuilder.append("\tMS51.Object1TypeKey,\n");
			sqlBuilder.append("\tMS51.Object1Name,\n");
			sqlBuilder.append("\tMS51.Object2ID,\n");
			sqlBuilder.append("\tMS51.Object2TypeKey,\n");
			sqlBuilder.append("\tMS51.Object2Name\n");
			sqlBuilder.append("FROM\n");
			sqlBuilder.append("\tRS26_CPRObjectGroup_CPRObject AS RS26\n");
			sqlBuilder.append("INNER JOIN MS53_CPRObjectGroup AS MS53 ON MS53.IsDelete = 0\n");
			sqlBuilder.append("AND MS53.IsEnabled = 1\n");
			sqlBuilder.append("AND MS53.TID IN (");
			for (RS27_CPRObjectGroup_CPRGroupEntity entity : rs27EntityList)
			{
				sqlBuilder.append("'");
				// Object group IDs are wrapped in single quotes with inner quotes doubled; the
				// comma after the last ID is removed next.
				sqlBuilder.append(String.valueOf(entity.getCPRObjectGroupID()).replace("'", "''"));
				sqlBuilder.append("',");
			}
			sqlBuilder.deleteCharAt(sqlBuilder.length() -1);
			sqlBuilder.append(")\n");
			// Only links that are enabled and not deleted are returned, and only for groups that
			// are enabled and not deleted and objects that are not deleted.
			sqlBuilder.append("INNER JOIN MS51_CPRObject AS MS51 ON MS51.IsDelete = 0\n");
			sqlBuilder.append("AND MS51.TID = RS26.CPRObjectID\n");
			sqlBuilder.append("AND RS26.IsEnabled = 1\n");
			sqlBuilder.append("AND RS26.IsDelete = 0\n");
			sqlBuilder.append("AND RS26.CPRObjectGroupID = MS53.TID\n");
			sqlBuilder.append("ORDER BY\n");
			sqlBuilder.append("\tCAST(RS26.Sequence AS INTEGER)");
			resultMap = new HashMap<>();
			// The statement has no placeholders, so an empty argument array is passed.
			List<CprObjectsEntity> objEntityList = super.getListByArgs(sqlBuilder.toString(), new String[0]);
			for(CprObjectsEntity entity : objEntityList)
			{
				String rs27TId = entity.getValue("CPRObjectGroupID");
				List<CprObjectsEntity> objListOfCurrentRs27 = resultMap.get(rs27TId);
				if(objListOfCurrentRs27 == null)
				{
					objListOfCurrentRs27 = new ArrayList<>();
					resultMap.put(rs27TId, objListOfCurrentRs27);
				}
				// Skips an object equal, by the entity's equals, to one already in this group's
				// list; only groups that have rows get a key.
				if(objListOfCurrentRs27.contains(entity))
				{
					continue;
				}
				objListOfCurrentRs27.add(entity);
			}
			return resultMap;
		}
    }
}
