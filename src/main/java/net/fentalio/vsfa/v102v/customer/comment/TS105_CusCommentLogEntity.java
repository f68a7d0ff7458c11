/*
 * Wraps one TS105_CusCommentLog row that records a comment's status change together with its
 * operator and time. CustomerCommentManager.State.save2db fills every column and saves the row
 * through the nested DAO.
 */
package net.fentalio.vsfa.v102v.customer.comment;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 【TS105】评论处理记录表
 */

public class TS105_CusCommentLogEntity extends BaseEntity {
    /**
     * The same name is used when each saved log row is queued for upload.
     */
    public static final String TABLE_NAME = "TS105_CusCommentLog";

    //region <<IsDelete>>
    /**<summary>是否删除</summary>*/
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    /**
     * No constructor sets a default here, so callers set IsDelete themselves, as save2db does with
     * "0".
     */
    public void setIsDelete(String value){setValue("IsDelete",value);}
    //endregion

    //region <<OptAccountID>>
    /**<summary>操作帐号</summary>*/
    public String getOptAccountID(){return getValueNoNull("OptAccountID");}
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

    //region <<TID>>
    /**<summary>主键</summary>*/
    public String getTID(){return getValueNoNull("TID");}
    /**
     * save2db derives this key from the visit record ID and the entry index.
     */
    public void setTID(String value){setValue("TID", value); }
    //endregion

    //region <<AfterStatus>>
    /**<summary>操作后状态</summary>*/
    public String getAfterStatus(){return getValueNoNull("AfterStatus");}
    /**
     * save2db always writes 03 here.
     */
    public void setAfterStatus(String value){setValue("AfterStatus",value);}
    //endregion

    //region <<BeforeStatus>>
    /**<summary>操作前状态</summary>*/
    public String getBeforeStatus(){return getValueNoNull("BeforeStatus");}
    /**
     * The status of the comment when it was ticked, not when the log row is written.
     */
    public void setBeforeStatus(String value){setValue("BeforeStatus",value);}
    //endregion

    //region <<CusCommentID>>
    /**<summary>客户意见ID</summary>*/
    public String getCusCommentID(){return getValueNoNull("CusCommentID");}
    /**
     * The TID of the MS258_CusComment row whose status changed.
     */
    public void setCusCommentID(String value){setValue("CusCommentID",value);}
    //endregion

    public static class DAO extends BaseEntityDao<TS105_CusCommentLogEntity>{

        public DAO(Context context) {
            super(context);
        }

        public void save(TS105_CusCommentLogEntity entity) throws Exception {
            // Saves a single row into TABLE_NAME; any failure surfaces as the declared Exception,
            // which save2db passes on.
            super.save(TABLE_NAME, entity);
        }
    }
}
