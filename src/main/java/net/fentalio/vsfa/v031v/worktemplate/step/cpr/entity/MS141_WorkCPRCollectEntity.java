/*
 * A row of the MS141_WorkCPRCollect table that holds a collected CPR item value with its item,
 * object, link and work record IDs. The getters read through getValueNoNull, and the setters write
 * the same column names. The DAO saves a list of filled rows into TABLE_NAME. WorkDate can be set
 * from a Context or from a ready string.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

//CPR收集表
public class MS141_WorkCPRCollectEntity extends BaseEntity {
    /**
     * The table that DAO.save writes to.
     */
    public static final String TABLE_NAME = "MS141_WorkCPRCollect";

	public String getCPRItemID()
    {
        return getValueNoNull("CPRItemID");
    }
	public void setCPRItemID(String CPRItemID) {
		setValue("CPRItemID", CPRItemID);
	}

	public String getCPRItemName()
    {
        return getValueNoNull("CPRItemName");
    }
	public void setCPRItemName(String CPRItemName) {
		setValue("CPRItemName", CPRItemName);
	}

	public String getItemValue()
    {
        return getValueNoNull("ItemValue");
    }
	public void setItemValue(String ItemValue) {
		setValue("ItemValue", ItemValue);
	}

	public String getObject1ID()
    {
        return getValueNoNull("Object1ID");
    }
	public void setObject1ID(String Object1ID) {
		setValue("Object1ID", Object1ID);
	}

	public String getObject1Name()
    {
        return getValueNoNull("Object1Name");
    }
	public void setObject1Name(String Object1Name) {
		setValue("Object1Name", Object1Name);
	}

    /**
     * This column is named Object1Type, while CprObjectsEntity reads Object1TypeKey, so the value
     * has to be copied across the two names.
     */
    public String getObject1Type()
    {
        return getValueNoNull("Object1Type");
    }
    public void setObject1Type(String Object1Type) {
        setValue("Object1Type", Object1Type);
    }

	public String getObject2ID()
    {
        return getValueNoNull("Object2ID");
    }
    public void setObject2ID(String Object2ID) {
        setValue("Object2ID", Object2ID);
    }

	public String getObject2Name()
    {
        return getValueNoNull("Object2Name");
    }
    public void setObject2Name(String Object2Name) {
        setValue("Object2Name", Object2Name);
    }

    public String getObject2Type()
    {
        return getValueNoNull("Object2Type");
    }
    public void setObject2Type(String Object2Type) {
        setValue("Object2Type", Object2Type);
    }

	public String getRS24ID()
    {
        return getValueNoNull("RS24ID");
    }
    public void setRS24ID(String RS24ID) {
        setValue("RS24ID", RS24ID);
    }

	public String getRS26ID()
    {
        return getValueNoNull("RS26ID");
    }
    public void setRS26ID(String RS26ID) {
        setValue("RS26ID", RS26ID);
    }

    public String getRS27ID()
    {
        return getValueNoNull("RS27ID");
    }
    public void setRS27ID(String RS27ID) {
        setValue("RS27ID", RS27ID);
    }

	public String getTID()
    {
        return getValueNoNull("TID");
    }
    public void setTID(String TID) {
        setValue("TID", TID);
    }

	public String getWorkRecordID()
    {
        return getValueNoNull("WorkRecordID");
    }
    public void setWorkRecordID(String WorkRecordID) {
        setValue("WorkRecordID", WorkRecordID);
    }

    /**
     * AIItemValue, IsDelete, WorkDate and WorkStepID have setters only, so this class writes them
     * but never reads them back.
     */
    public void setAIItemValue(String val) {
        setValue("AIItemValue", val);
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * Inside a WorkStepManagerActivity the visit start time is used, so all records of a visit
     * share one date. Any other context falls back to the current time from VSfaInnerClock in its
     * DB format.
     */
    public void setWorkDate(Context context)
    {
        if(context instanceof WorkStepManagerActivity)
        {
            setWorkDate(((WorkStepManagerActivity)context).getVisitStartTime());
        }else
        {
            setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        }
    }
    public void setWorkDate(String WorkDate) {
        setValue("WorkDate", WorkDate);
    }
    public void setWorkStepID(String val) {
        setValue("WorkStepID", val);
    }

    public static class DAO extends BaseEntityDao<MS141_WorkCPRCollectEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Writes all entities to MS141_WorkCPRCollect through the base save and passes any failure
         * on as an Exception.
         */
        public void save(List<MS141_WorkCPRCollectEntity> data) throws Exception {
            save(TABLE_NAME, data);
        }
    }
}
