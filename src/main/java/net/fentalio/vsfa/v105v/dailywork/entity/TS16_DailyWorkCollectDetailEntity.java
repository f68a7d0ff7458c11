/*
 * Models one recorded item value from a daily-work visit, backed by the
 * TS16_DailyWorkCollectDetail table. Every accessor reads or writes a named column through
 * BaseEntity's string-keyed getValue/setValue. The nested DAO writes lists of these rows to the
 * main table or to TS30_DailyWorkCollectDetailLast, marking each row as not deleted. It also reads
 * earlier rows back through a SQL string resource filled with three ids.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/**
 * 日常工作巡访的所有日常记录项
 */
public class TS16_DailyWorkCollectDetailEntity extends BaseEntity{
    /**
     * Table that DAO.save(List) writes to. saveLastCollect uses a different table name given
     * inline.
     */
    public static final String TABLE_NAME = "TS16_DailyWorkCollectDetail";

    /**
     * TID 表ID
     */
    public String getTID() {
        return getValue("TID");
    }
    /**
     * TID 表ID
     */
    public void setTID(String value) { setValue("TID",value); }

    /**
     * 提交人ID
     */
    public void setAccountID(String value) {
        setValue("AccountID",value);
    }

    /**
     * MS23_DailyWorkObjectConfigID 日常工作领域设置ID
     */
    public String getDailyWorkObjectID() {
        return getValue("DailyWorkObjectID");
    }

    /**
     *DailyWorkItemID 日常工作领域选项设置ID
     */
    public String getDailyWorkItemID() {
        return getValue("DailyWorkItemID");
    }
    /**
    *DailyWorkItemID 日常工作领域选项设置ID
    */
    public void setDailyWorkItemID(String value) { setValue("DailyWorkItemID",value); }

    /**
    *DailyWorkItemName 日常工作领域选项设置名称
    */
    public String getDailyWorkItemName() { return getValue("DailyWorkItemName"); }
    /**
     *DailyWorkItemName 日常工作领域选项设置名称
     */
    public void setDailyWorkItemName(String value) { setValue("DailyWorkItemName",value); }


    /**
     * ItemValue 值 只存单值，多值有逗号分隔
     */
    public String getItemValue(){
        return getValue("ItemValue");
    }
    /**
     * ItemValue 值 只存单值，多值有逗号分隔
     */
    public void setItemValue(String value){
        setValue("ItemValue",value);
    }

    /**
     *ControlTypeKey 控件类型
     */
    public String getControlTypeKey(){
        return getValue("ControlTypeKey");
    }

    public int getControlType(){
        // Parses ControlTypeKey as an int and passes -1 to Utils.obj2int as the fallback value for
        // a missing or non-numeric key.
        return Utils.obj2int(getControlTypeKey(),-1);
    }

    /**
     * DailyWorkCollectID 日常工作巡访ID
     */
    public String getDailyWorkCollectID() {
        return getValue("DailyWorkCollectID");
    }
    /**
     * DailyWorkCollectID 日常工作巡访ID
     */
    public void setDailyWorkCollectID(String value) {
        setValue("DailyWorkCollectID",value);
    }

    /**
     * DailyWorkID 日常工作ID
     */
    public String getDailyWorkID(){
        return getValue("DailyWorkID");
    }


    /**
     * IsDelete 是否删除
     */
    public String getIsDelete() {
        return getValue("IsDelete");
    }
    /**
     * IsDelete 是否删除
     */
    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public static class DAO extends BaseEntityDao<TS16_DailyWorkCollectDetailEntity>{
        public DAO(Context context) {
            super(context);
        }
        public void save(List<TS16_DailyWorkCollectDetailEntity> list) {
            for (TS16_DailyWorkCollectDetailEntity entity:list){
                // Overwrites any IsDelete the caller set, so every row written by this method is
                // stored as not deleted. TID is not touched here, so the caller must supply it.
                entity.setIsDelete("0");
                save(TABLE_NAME,entity);
            }
        }

        public void saveLastCollect(List<TS16_DailyWorkCollectDetailEntity> list) {
            for (TS16_DailyWorkCollectDetailEntity entity:list){
                entity.setIsDelete("0");
                // Writes the same entity class to a separate table from TABLE_NAME, with the same
                // IsDelete reset. The caller's TID is kept.
                save("TS30_DailyWorkCollectDetailLast",entity);
            }
        }

        public List<TS16_DailyWorkCollectDetailEntity> getLastCollects(String obj1id,String obj2ID,String itemID) {
            // String.format fills the resource's placeholders in argument order: obj1id, then
            // obj2ID, then itemID. The values go straight into the SQL text.
            return getList(String.format(mContext.getString(R.string.sql_get_last_collect),obj1id,obj2ID,itemID));
        }
    }
}
