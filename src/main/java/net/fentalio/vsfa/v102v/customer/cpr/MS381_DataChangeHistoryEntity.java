/*
 * Wraps one MS381_DataChangeHistory row: a change number, the module key and module table ID of
 * the changed record, a status, operator and auditor details, remarks and a version. Each column
 * is read or written by name through BaseEntity, and the getters are non-null. Its DAO extends
 * BaseEntityDao2 and supplies the table name by overriding getTableName, whereas the other DAOs
 * here pass TABLE_NAME into save.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class MS381_DataChangeHistoryEntity extends BaseEntity {
    /**
     * The DAO's getTableName returns this, so it must match the table's real name.
     */
    public static final String TABLE_NAME = "MS381_DataChangeHistory";

    //region <<AuditAccountID>>
    /**<summary>审核人ID</summary>*/
    public String getAuditAccountID(){return getValueNoNull("AuditAccountID");}
    /**
     * The Audit fields, AuditAccountID through AuditRemark, hold the reviewer's details, kept
     * apart from the Opt fields that hold the operator's.
     */
    public void setAuditAccountID(String value){setValue("AuditAccountID",value);}
    //endregion

    //region <<AuditDateTime>>
    /**<summary>审核时间</summary>*/
    public String getAuditDateTime(){return getValueNoNull("AuditDateTime");}
    public void setAuditDateTime(String value){setValue("AuditDateTime",value);}
    //endregion

    //region <<AuditPersonID>>
    /**<summary>审核人员ID</summary>*/
    public String getAuditPersonID(){return getValueNoNull("AuditPersonID");}
    public void setAuditPersonID(String value){setValue("AuditPersonID",value);}
    //endregion

    //region <<AuditPersonName>>
    /**<summary>审核人员名称</summary>*/
    public String getAuditPersonName(){return getValueNoNull("AuditPersonName");}
    public void setAuditPersonName(String value){setValue("AuditPersonName",value);}
    //endregion

    //region <<AuditRemark>>
    /**<summary>审核备注</summary>*/
    public String getAuditRemark(){return getValueNoNull("AuditRemark");}
    public void setAuditRemark(String value){setValue("AuditRemark",value);}
    //endregion

    //region <<DataChangeNumber>>
    /**<summary>修改单号</summary>*/
    public String getDataChangeNumber(){return getValueNoNull("DataChangeNumber");}
    /**
     * The change number, kept as a String like every column here.
     */
    public void setDataChangeNumber(String value){setValue("DataChangeNumber",value);}
    //endregion

    //region <<IsDelete>>
    /**<summary>删除状态</summary>*/
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    /**
     * The deletion flag, stored as a String; no constructor here sets a default for it, unlike
     * MS258's constructor does for its own flag.
     */
    public void setIsDelete(String value){setValue("IsDelete",value);}
    //endregion

    //region <<ModuleKey>>
    /**<summary>所属模块标识</summary>*/
    public String getModuleKey(){return getValueNoNull("ModuleKey");}
    /**
     * Together with ModuleTableID, this identifies the changed record; this file does not
     * interpret either value.
     */
    public void setModuleKey(String value){setValue("ModuleKey",value);}
    //endregion

    //region <<ModuleTableID>>
    /**<summary>模块表主键</summary>*/
    public String getModuleTableID(){return getValueNoNull("ModuleTableID");}
    public void setModuleTableID(String value){setValue("ModuleTableID",value);}
    //endregion

    //region <<OptAccountID>>
    /**<summary>操作单位ID</summary>*/
    public String getOptAccountID(){return getValueNoNull("OptAccountID");}
    /**
     * OptAccountID through OptPersonName record who made the change, and OptDateTime records when.
     */
    public void setOptAccountID(String value){setValue("OptAccountID",value);}
    //endregion

    //region <<OptDateTime>>
    /**<summary>操作时间</summary>*/
    public String getOptDateTime(){return getValueNoNull("OptDateTime");}
    public void setOptDateTime(String value){setValue("OptDateTime",value);}
    //endregion

    //region <<OptPersonID>>
    /**<summary>操作人ID</summary>*/
    public String getOptPersonID(){return getValueNoNull("OptPersonID");}
    public void setOptPersonID(String value){setValue("OptPersonID",value);}
    //endregion

    //region <<OptPersonName>>
    /**<summary>操作人名称</summary>*/
    public String getOptPersonName(){return getValueNoNull("OptPersonName");}
    public void setOptPersonName(String value){setValue("OptPersonName",value);}
    //endregion

    //region <<Remark>>
    /**<summary>备注</summary>*/
    public String getRemark(){return getValueNoNull("Remark");}
    public void setRemark(String value){setValue("Remark",value);}
    //endregion

    //region <<StatusKey>>
    /**<summary>状态</summary>*/
    public String getStatusKey(){return getValueNoNull("StatusKey");}
    public void setStatusKey(String value){setValue("StatusKey",value);}
    //endregion

    //region <<TID>>
    /**<summary>主键ID</summary>*/
    public String getTID(){return getValueNoNull("TID");}
    /**
     * The primary key of the history row itself, separate from ModuleTableID, which keys the
     * changed record.
     */
    public void setTID(String value){setValue("TID", value); }
    //endregion

    //region <<Version>>
    /**<summary>Version</summary>*/
    public String getVersion(){return getValueNoNull("Version");}
    public void setVersion(String value){setValue("Version", value); }
    //endregion

    public static class DAO extends BaseEntityDao2<MS381_DataChangeHistoryEntity>{

        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            // Binds this DAO to MS381_DataChangeHistory; the DAO declares no other methods besides
            // its constructor.
            return TABLE_NAME;
        }


    }



}
