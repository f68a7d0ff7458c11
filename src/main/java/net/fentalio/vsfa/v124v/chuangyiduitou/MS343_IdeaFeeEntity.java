/*
 * A row of the MS343_IdeaFee table, with every column read and written as text under its column
 * name through BaseEntity. Getters use getValueNoNull, and setters accept null, which the model
 * passes for columns it leaves empty. The nested DAO saves a row into the table named by
 * TABLE_NAME.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS343_IdeaFeeEntity extends BaseEntity
{
    /**
     * The DAO and the model's upload registration both use this table name, so the two stay in
     * step.
     */
    public static final String TABLE_NAME = "MS343_IdeaFee";

	/**
	 * The four audit columns are always set to null when the model creates a row.
	 */
	public String getAuditDateTime()
    {
        return getValueNoNull("AuditDateTime");
    }
	public void setAuditDateTime(String value)
    {
        setValue("AuditDateTime", value);
    }

    public String getAuditPersonID()
    {
        return getValueNoNull("AuditPersonID");
    }
	public void setAuditPersonID(String value)
    {
        setValue("AuditPersonID", value);
    }

    public String getAuditPersonName()
    {
        return getValueNoNull("AuditPersonName");
    }
	public void setAuditPersonName(String value)
    {
        setValue("AuditPersonName", value);
    }

    public String getAuditRemark()
    {
        return getValueNoNull("AuditRemark");
    }
	public void setAuditRemark(String value)
    {
        setValue("AuditRemark", value);
    }

    /**
     * Holds the key of the chosen customer-level option, and CusGMScore holds that option's value.
     */
    public String getCusGM()
    {
        return getValueNoNull("CusGM");
    }
	public void setCusGM(String value)
    {
        setValue("CusGM", value);
    }

    public String getCusGMScore()
    {
        return getValueNoNull("CusGMScore");
    }
	public void setCusGMScore(String value)
    {
        setValue("CusGMScore", value);
    }

    /**
     * Holds the key of the chosen customer-address option, paired with CusWZScore.
     */
    public String getCusWZ()
    {
        return getValueNoNull("CusWZ");
    }
	public void setCusWZ(String value)
    {
        setValue("CusWZ", value);
    }

    public String getCusWZScore()
    {
        return getValueNoNull("CusWZScore");
    }
	public void setCusWZScore(String value)
    {
        setValue("CusWZScore", value);
    }

    /**
     * The model stores null in both CusXX columns.
     */
    public String getCusXX()
    {
        return getValueNoNull("CusXX");
    }
	public void setCusXX(String value)
    {
        setValue("CusXX", value);
    }

    public String getCusXXScore()
    {
        return getValueNoNull("CusXXScore");
    }
	public void setCusXXScore(String value)
    {
        setValue("CusXXScore", value);
    }

    public String getCustomerID()
    {
        return getValueNoNull("CustomerID");
    }
	public void setCustomerID(String value)
    {
        setValue("CustomerID", value);
    }

    public String getDealerID()
    {
        return getValueNoNull("DealerID");
    }
	public void setDealerID(String value)
    {
        setValue("DealerID", value);
    }

    /**
     * StartDate and EndDate hold the date text after the model has reformatted it.
     */
    public String getEndDate()
    {
        return getValueNoNull("EndDate");
    }
	public void setEndDate(String value)
    {
        setValue("EndDate", value);
    }

    public String getFactEndDate()
    {
        return getValueNoNull("FactEndDate");
    }
	public void setFactEndDate(String value)
    {
        setValue("FactEndDate", value);
    }

    public String getFeeAmount()
    {
        return getValueNoNull("FeeAmount");
    }
	public void setFeeAmount(String value)
    {
        setValue("FeeAmount", value);
    }

    /**
     * The model stores null in both FeeItemCY columns and in TotalScore.
     */
    public String getFeeItemCY()
    {
        return getValueNoNull("FeeItemCY");
    }
	public void setFeeItemCY(String value)
    {
        setValue("FeeItemCY", value);
    }

    public String getFeeItemCYScore()
    {
        return getValueNoNull("FeeItemCYScore");
    }
	public void setFeeItemCYScore(String value)
    {
        setValue("FeeItemCYScore", value);
    }

    /**
     * Holds the key of the chosen display-level option, paired with FeeItemGMScore.
     */
    public String getFeeItemGM()
    {
        return getValueNoNull("FeeItemGM");
    }
	public void setFeeItemGM(String value)
    {
        setValue("FeeItemGM", value);
    }

    public String getFeeItemGMScore()
    {
        return getValueNoNull("FeeItemGMScore");
    }
	public void setFeeItemGMScore(String value)
    {
        setValue("FeeItemGMScore", value);
    }

    /**
     * Holds the key of the chosen display-address option, paired with FeeItemWZScore.
     */
    public String getFeeItemWZ()
    {
        return getValueNoNull("FeeItemWZ");
    }
	public void setFeeItemWZ(String value)
    {
        setValue("FeeItemWZ", value);
    }

    public String getFeeItemWZScore()
    {
        return getValueNoNull("FeeItemWZScore");
    }
	public void setFeeItemWZScore(String value)
    {
        setValue("FeeItemWZScore", value);
    }

    public String getFeeNumber()
    {
        return getValueNoNull("FeeNumber");
    }
	public void setFeeNumber(String value)
    {
        setValue("FeeNumber", value);
    }

    public String getFeeRemark()
    {
        return getValueNoNull("FeeRemark");
    }
	public void setFeeRemark(String value)
    {
        setValue("FeeRemark", value);
    }

    public String getFeeStatus()
    {
        return getValueNoNull("FeeStatus");
    }
	public void setFeeStatus(String value)
    {
        setValue("FeeStatus", value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }
	public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public String getMakerDateTime()
    {
        return getValueNoNull("MakerDateTime");
    }
	public void setMakerDateTime(String value)
    {
        setValue("MakerDateTime", value);
    }

    public String getMakerPersonID()
    {
        return getValueNoNull("MakerPersonID");
    }
	public void setMakerPersonID(String value)
    {
        setValue("MakerPersonID", value);
    }

    public String getMakerPersonName()
    {
        return getValueNoNull("MakerPersonName");
    }
	public void setMakerPersonName(String value)
    {
        setValue("MakerPersonName", value);
    }

    /**
     * The model fills SingDate from the app's inner clock at save time.
     */
    public String getSingDate()
    {
        return getValueNoNull("SingDate");
    }
	public void setSingDate(String value)
    {
        setValue("SingDate", value);
    }

    public String getStartDate()
    {
        return getValueNoNull("StartDate");
    }
	public void setStartDate(String value)
    {
        setValue("StartDate", value);
    }

    /**
     * The row key; picture rows store this value as IdeaFeeID, and it also identifies the row in
     * the upload queue.
     */
    public String getTID()
    {
        return getValueNoNull("TID");
    }
	public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getTotalScore()
    {
        return getValueNoNull("TotalScore");
    }
	public void setTotalScore(String value)
    {
        setValue("TotalScore", value);
    }

    /**
     * The DAO needs a Context; save always writes to TABLE_NAME, so callers pass only the entity.
     */
    static public class DAO extends BaseEntityDao<MS343_IdeaFeeEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(MS343_IdeaFeeEntity entity)
        {
            super.save(TABLE_NAME, entity);
        }
    }
}
