/*
 * Represents one row of MS315_WorkAIResult, a per-work-record summary of an AI recognition run.
 * Each column is read and written as a String through BaseEntity under its column name. A row
 * points at its source through the FKID and FKTableKey pair and at a knowledge item through
 * CPRItemID. It also carries the photo count, timing values and the combined result text. The
 * nested DAO only saves, and always to MS315_WorkAIResult.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS315_WorkAIResultEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "MS315_WorkAIResult";

    /**
     * 获取 AI供应商识别结果
     */
    public String getAISupplier()
    {
        // AISupplier and AiOcrType are independent columns; nothing here ties a supplier value to
        // a recognition type.
        return this.getValueNoNull("AISupplier");
    }

    /**
     * 设置 AI供应商识别结果
     */
    public void setAISupplier(String value)
    {
        this.setValue("AISupplier",  value);
    }


    /**
     * 获取 AI识别类型
     */
    public String getAiOcrType()
    {
        return this.getValueNoNull("AiOcrType");
    }

    /**
     * 设置 AI识别类型
     */
    public void setAiOcrType(String value)
    {
        this.setValue("AiOcrType",  value);
    }


    /**
     * 获取 知识点主键
     */
    public String getCPRItemID()
    {
        return this.getValueNoNull("CPRItemID");
    }

    /**
     * 设置 知识点主键
     */
    public void setCPRItemID(String value)
    {
        this.setValue("CPRItemID",  value);
    }


    /**
     * 获取 外键
     */
    public String getFKID()
    {
        // FKID and FKTableKey are separate columns, so setting one leaves the other as it was; a
        // link to a source row needs both set.
        return this.getValueNoNull("FKID");
    }

    /**
     * 设置 外键
     */
    public void setFKID(String value)
    {
        this.setValue("FKID",  value);
    }


    /**
     * 获取 外键表
     */
    public String getFKTableKey()
    {
        return this.getValueNoNull("FKTableKey");
    }

    /**
     * 设置 外键表
     */
    public void setFKTableKey(String value)
    {
        this.setValue("FKTableKey",  value);
    }


    /**
     * 获取 删除
     */
    public String getIsDelete()
    {
        return this.getValueNoNull("IsDelete");
    }

    /**
     * 设置 删除
     */
    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",  value);
    }


    /**
     * 获取 更新
     */
    public String getIsUpdate()
    {
        // IsUpdate is a plain text flag like IsDelete; this class does not decide which values
        // mean set or unset.
        return this.getValueNoNull("IsUpdate");
    }

    /**
     * 设置 更新
     */
    public void setIsUpdate(String value)
    {
        this.setValue("IsUpdate",  value);
    }


    /**
     * 获取 照片数量
     */
    public String getPhotoCount()
    {
        return this.getValueNoNull("PhotoCount");
    }

    /**
     * 设置 照片数量
     */
    public void setPhotoCount(String value)
    {
        this.setValue("PhotoCount",  value);
    }


    /**
     * 获取 开始时间（用于获取本次识别的总用时）
     */
    public String getStartTime()
    {
        return this.getValueNoNull("StartTime");
    }

    /**
     * 设置 开始时间（用于获取本次识别的总用时）
     */
    public void setStartTime(String value)
    {
        // StartTime and TotalMillisecond are both plain text, and nothing here computes one from
        // the other. The caller must set TotalMillisecond itself, for example writing 1500 as
        // "1500".
        this.setValue("StartTime",  value);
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
     * 获取 总用时（毫秒）
     */
    public String getTotalMillisecond()
    {
        return this.getValueNoNull("TotalMillisecond");
    }

    /**
     * 设置 总用时（毫秒）
     */
    public void setTotalMillisecond(String value)
    {
        this.setValue("TotalMillisecond",  value);
    }


    /**
     * 获取 AI总结果
     */
    public String getTotalResultStr()
    {
        return this.getValueNoNull("TotalResultStr");
    }

    /**
     * 设置 AI总结果
     */
    public void setTotalResultStr(String value)
    {
        // The whole result goes into one string, written without any length or format check.
        this.setValue("TotalResultStr", value);
    }


    /**
     * 获取 支持AI工作记录ID（各自使用自己的）
     */
    public String getWorkRecordID()
    {
        return this.getValueNoNull("WorkRecordID");
    }

    /**
     * 设置 支持AI工作记录ID（各自使用自己的）
     */
    public void setWorkRecordID(String value)
    {
        this.setValue("WorkRecordID",  value);
    }


    /**
     * 设置 工作日期
     */
    public void setWorkDate(String value)
    {
        // WorkDate has a setter but no getter in this class; reading it back needs
        // getValueNoNull("WorkDate").
        this.setValue("WorkDate",  value);
    }

    public static class DAO extends BaseEntityDao<MS315_WorkAIResultEntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(MS315_WorkAIResultEntity entity)
        {
            // Every save goes to MS315_WorkAIResult through TABLE_NAME.
            super.save(TABLE_NAME,entity);
        }

    }
}
