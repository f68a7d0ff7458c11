/*
 * Holds one row of TS124_AIOCRResultCPR, a single recognized item with its value from an AI
 * result, as String columns read and written through BaseEntity by column name. AIOCRResultID
 * links the row to its recognition result and WorkRecordID links it to the work record. The nested
 * DAO saves the entity to this table only.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * AI识别结果表
 */
public class TS124_AIOCRResultCPREntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "TS124_AIOCRResultCPR";

    /**
     * 获取 识别ID
     */
    public String getAIOCRResultID()
    {
        return this.getValueNoNull("AIOCRResultID");
    }

    /**
     * 设置 识别ID
     */
    public void setAIOCRResultID(String value)
    {
        // The caller sets AIOCRResultID; nothing here checks that the referenced result exists.
        this.setValue("AIOCRResultID",  value);
    }


    /**
     * 获取 AI识别结果
     */
    public String getCPRItemName()
    {
        return this.getValueNoNull("CPRItemName");
    }

    /**
     * 设置 AI识别结果
     */
    public void setCPRItemName(String value)
    {
        this.setValue("CPRItemName",  value);
    }


    /**
     * 获取 AI识别结果值
     */
    public String getCPRItemValue()
    {
        // CPRItemValue is kept as text, so a recognized count of 4 is stored as "4" and must be
        // parsed for arithmetic.
        return this.getValueNoNull("CPRItemValue");
    }

    /**
     * 设置 AI识别结果值
     */
    public void setCPRItemValue(String value)
    {
        this.setValue("CPRItemValue",  value);
    }


    /**
     * 获取 是否删除
     */
    public String getIsDelete()
    {
        return this.getValueNoNull("IsDelete");
    }

    /**
     * 设置 是否删除
     */
    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",  value);
    }


    /**
     * 获取 供应商
     */
    public String getSupplierNumber()
    {
        return this.getValueNoNull("SupplierNumber");
    }

    /**
     * 设置 供应商
     */
    public void setSupplierNumber(String value)
    {
        this.setValue("SupplierNumber",  value);
    }


    /**
     * 获取 主键
     */
    public String getTID()
    {
        return this.getValueNoNull("TID");
    }

    /**
     * 设置 主键
     */
    public void setTID(String value)
    {
        this.setValue("TID",  value);
    }


    /**
     * 获取 工作ID
     */
    public String getWorkRecordID()
    {
        return this.getValueNoNull("WorkRecordID");
    }

    /**
     * 设置 工作ID
     */
    public void setWorkRecordID(String value)
    {
        this.setValue("WorkRecordID",  value);
    }

    public static class DAO extends BaseEntityDao<TS124_AIOCRResultCPREntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(TS124_AIOCRResultCPREntity entity)
        {
            // TABLE_NAME fixes the target table for every save from this DAO.
            super.save(TABLE_NAME,entity);
        }
    }
}
