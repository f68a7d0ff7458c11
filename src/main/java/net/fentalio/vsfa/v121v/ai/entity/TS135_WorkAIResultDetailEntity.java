package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * One row per photo of an AI recognition run (MS315_WorkAIResult): the photo, the raw result and the upload and recognition timings.
 */
public class TS135_WorkAIResultDetailEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "TS135_WorkAIResultDetail";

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
     * 设置 工作日期
     */
    public void setWorkDate(String value)
    {
        this.setValue("WorkDate",  value);
    }

    /**
     * 设置 AI识别结果主键(MS315)
     */
    public void setWorkAIResultID(String value)
    {
        this.setValue("WorkAIResultID",  value);
    }

    /**
     * 获取 照片路径
     */
    public String getPhotoURL()
    {
        return this.getValueNoNull("PhotoURL");
    }

    /**
     * 设置 照片路径
     */
    public void setPhotoURL(String value)
    {
        this.setValue("PhotoURL",  value);
    }

    /**
     * 设置 识别结果
     */
    public void setResultStr(String value)
    {
        this.setValue("ResultStr",  value);
    }

    /**
     * 设置 上传开始时间
     */
    public void setuploadTime(String value)
    {
        this.setValue("uploadTime",  value);
    }

    /**
     * 获取 上传耗时(毫秒)
     */
    public String getSCMillisecond()
    {
        return this.getValueNoNull("SCMillisecond");
    }

    /**
     * 设置 上传耗时(毫秒)
     */
    public void setSCMillisecond(String value)
    {
        this.setValue("SCMillisecond",  value);
    }

    /**
     * 获取 获取识别结果开始时间
     */
    public String getResultTime()
    {
        return this.getValueNoNull("ResultTime");
    }

    /**
     * 设置 获取识别结果开始时间
     */
    public void setResultTime(String value)
    {
        this.setValue("ResultTime",  value);
    }

    /**
     * 获取 识别耗时(毫秒)
     */
    public String getSBMillisecond()
    {
        return this.getValueNoNull("SBMillisecond");
    }

    /**
     * 设置 识别耗时(毫秒)
     */
    public void setSBMillisecond(String value)
    {
        this.setValue("SBMillisecond",  value);
    }

    /**
     * 设置 总耗时(毫秒)
     */
    public void setTotalMillisecond(String value)
    {
        this.setValue("TotalMillisecond",  value);
    }

    /**
     * 设置 是否一键反馈标注
     */
    public void setIsTagging(String value)
    {
        this.setValue("IsTagging",  value);
    }

    public static class DAO extends BaseEntityDao<TS135_WorkAIResultDetailEntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(TS135_WorkAIResultDetailEntity entity)
        {
            super.save(TABLE_NAME,entity);
        }

    }
}
