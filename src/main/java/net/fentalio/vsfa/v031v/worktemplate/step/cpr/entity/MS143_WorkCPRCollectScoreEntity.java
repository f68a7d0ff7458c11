/*
 * A row of the MS143_WorkCPRCollectScore table holding the self score, QC score and QC item value
 * for the collect record named by WorkCPRCollectID. Every value is a string, and the DAO saves a
 * list of rows under TABLE_NAME.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS143_WorkCPRCollectScoreEntity extends BaseEntity {
	public static final String TABLE_NAME = "MS143_WorkCPRCollectScore";

	/**
	 * The getters use getValueNoNull, and scores are kept as text, so parsing them to numbers is
	 * up to the caller.
	 */
	public String getIsDelete(){ return getValueNoNull("IsDelete"); }
    public void setIsDelete(String isDelete) { setValue("IsDelete", isDelete); }

	public String getQCItemValue(){ return getValueNoNull("QCItemValue"); }
    public void setQCItemValue(String val) { setValue("QCItemValue", val); }

	public String getQCScore(){ return getValueNoNull("QCScore"); }
    public void setQCScore(String val) { setValue("QCScore", val); }

	public String getSelfScore(){ return getValueNoNull("SelfScore"); }
    public void setSelfScore(String val) { setValue("SelfScore", val); }

	public String getTID(){ return getValueNoNull("TID"); }
    public void setTID(String val) { setValue("TID", val); }

	public String getWorkCPRCollectID(){ return getValueNoNull("WorkCPRCollectID"); }
    public void setWorkCPRCollectID(String val) { setValue("WorkCPRCollectID", val); }

	///< 记录该值的时间
    public void setWorkDate(String workDate) { setValue("WorkDate", workDate); }

	public static class DAO extends BaseEntityDao<MS143_WorkCPRCollectScoreEntity> {
		public DAO(Context context) {
			super(context);
		}

		/**
		 * Saves the whole list through the base save into MS143_WorkCPRCollectScore; failures
		 * propagate as Exception.
		 */
		public void save(List<MS143_WorkCPRCollectScoreEntity> data) throws Exception {
			save(TABLE_NAME, data);
		}
    }
}
