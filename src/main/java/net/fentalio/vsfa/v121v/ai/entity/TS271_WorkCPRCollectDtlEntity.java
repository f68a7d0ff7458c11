package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Per visit, the largest area that AI recognition found for each code name of a CPR item.
 */
public class TS271_WorkCPRCollectDtlEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "TS271_WorkCPRCollectDtl";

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
     * 设置 是否删除
     */
    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",  value);
    }

    /**
     * 设置 拜访记录主键
     */
    public void setWorkRecordID(String value)
    {
        this.setValue("WorkRecordID",  value);
    }

    /**
     * 设置 指标名称
     */
    public void setCPRItemName(String value)
    {
        this.setValue("CPRItemName",  value);
    }

    /**
     * 设置 编码名称
     */
    public void setCodeName(String value)
    {
        this.setValue("CodeName",  value);
    }

    /**
     * 设置 面积
     */
    public void setCodeArea(String value)
    {
        this.setValue("CodeArea",  value);
    }

    public static class DAO extends BaseEntityDao<TS271_WorkCPRCollectDtlEntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(TS271_WorkCPRCollectDtlEntity entity)
        {
            super.save(TABLE_NAME,entity);
        }

    }
}
