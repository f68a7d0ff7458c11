/*
 * Holds one AI recognition result row of MS291_AIOCRResult as String columns stored through
 * BaseEntity, with getter and setter pairs keyed by column name. The nested DAO's save writes the
 * entity to that table. The recognition payload sits in ResultJosn as one text value, next to the
 * supplier, return date and time, work record and AICodeCount columns. Nothing here parses or
 * validates that payload.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * AI识别结果
 */
public class MS291_AIOCRResultEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "MS291_AIOCRResult";

    /**
     * 获取 AI编码数量
     */
    public String getAICodeCount()
    {
        // AICodeCount is a String, so counts are written and read as text such as "12"; the caller
        // must parse them.
        return this.getValueNoNull("AICodeCount");
    }

    /**
     * 设置 AI编码数量
     */
    public void setAICodeCount(String value)
    {
        this.setValue("AICodeCount",  value);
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
     * 获取  结果JOSN
     */
    public String getResultJosn()
    {
        // The key is "ResultJosn" as spelled here; the table column must carry the same name for
        // reads and writes to match.
        return this.getValueNoNull("ResultJosn");
    }

    /**
     * 设置  结果JOSN
     */
    public void setResultJosn(String value)
    {
        this.setValue("ResultJosn",  value);
    }


    /**
     * 获取 返回日期
     */
    public String getReturnDate()
    {
        return this.getValueNoNull("ReturnDate");
    }

    /**
     * 设置 返回日期
     */
    public void setReturnDate(String value)
    {
        this.setValue("ReturnDate",  value);
    }


    /**
     * 获取 返回日期时间
     */
    public String getReturnDateTime()
    {
        // ReturnDate and ReturnDateTime are separate columns, and setting one does not fill the
        // other.
        return this.getValueNoNull("ReturnDateTime");
    }

    /**
     * 设置 返回日期时间
     */
    public void setReturnDateTime(String value)
    {
        this.setValue("ReturnDateTime",  value);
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

    public static class DAO extends BaseEntityDao<MS291_AIOCRResultEntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(MS291_AIOCRResultEntity entity)
        {
            // Save always uses TABLE_NAME, so the target table is fixed at MS291_AIOCRResult.
            super.save(TABLE_NAME,entity);
        }
    }
}
