/*
 * Maps one row of the MS290_AIOCRSend table, which records an upload of AI photo data, onto the
 * key-value storage that BaseEntity provides. Each getter and setter pair reads or writes one
 * named column as a String. The nested DAO writes a filled entity to that table. A caller sets the
 * columns it knows, such as TID, WorkRecordID, PhotoCount and the returned JSON, and then passes
 * the entity to DAO.save. No column is checked or converted here, so value formats are up to the
 * caller.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Ai图片数据上传情况
 */
public class MS290_AIOCRSendEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "MS290_AIOCRSend";

    /**
     * 获取 是否删除
     */
    public String getIsDelete()
    {
        // The getter and setter share the literal key "IsDelete"; changing one string without the
        // other would make them read and write different columns.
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
     * 获取 是否上传成功，非正常状态
     */
    public String getIsSucceed()
    {
        return this.getValueNoNull("IsSucceed");
    }

    /**
     * 设置 是否上传成功，非正常状态
     */
    public void setIsSucceed(String value)
    {
        this.setValue("IsSucceed",  value);
    }


    /**
     * 获取 上传图片数量
     */
    public String getPhotoCount()
    {
        // PhotoCount is kept as text, so a count of 3 is stored as "3" and the caller must parse
        // it before doing any arithmetic.
        return this.getValueNoNull("PhotoCount");
    }

    /**
     * 设置 上传图片数量
     */
    public void setPhotoCount(String value)
    {
        this.setValue("PhotoCount",  value);
    }


    /**
     * 获取 响应ID
     */
    public String getResponseId()
    {
        return this.getValueNoNull("ResponseId");
    }

    /**
     * 设置 响应ID
     */
    public void setResponseId(String value)
    {
        this.setValue("ResponseId",  value);
    }


    /**
     * 获取 返回数据json
     */
    public String getRetrunJson()
    {
        // The column key is "RetrunJson" exactly as written; renaming this method does not rename
        // the column it reads.
        return this.getValueNoNull("RetrunJson");
    }

    /**
     * 设置 返回数据json
     */
    public void setRetrunJson(String value)
    {
        this.setValue("RetrunJson",  value);
    }


    /**
     * 获取 发送日期
     */
    public String getSendDate()
    {
        return this.getValueNoNull("SendDate");
    }

    /**
     * 设置 发送日期
     */
    public void setSendDate(String value)
    {
        this.setValue("SendDate",  value);
    }


    /**
     * 获取 发送日期时间
     */
    public String getSendDateTime()
    {
        return this.getValueNoNull("SendDateTime");
    }

    /**
     * 设置 发送日期时间
     */
    public void setSendDateTime(String value)
    {
        this.setValue("SendDateTime",  value);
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

    /**
     * 设置 接口版本
     */
    public void setAPIVersion(@Nullable String value)
    {
        // APIVersion has only a setter and is marked @Nullable, so a null may be passed straight
        // through to setValue.
        this.setValue("APIVersion",  value);
    }

    public static class DAO extends BaseEntityDao<MS290_AIOCRSendEntity> {
        public DAO(final Context context)
        {
            super(context);
        }

        public void save(MS290_AIOCRSendEntity entity)
        {
            // The table comes from TABLE_NAME, so every save from this DAO targets
            // MS290_AIOCRSend, whichever fields were set.
            super.save(TABLE_NAME,entity);
        }
    }
}
