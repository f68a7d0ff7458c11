/*
 * Wraps one MS258_CusComment row; each getter and setter reads or writes the column of the same
 * name through BaseEntity, and the getters use getValueNoNull. The nested DAO loads a customer's
 * open comments for CustomerCommentManager and saves lists of rows.
 */
package net.fentalio.vsfa.v102v.customer.comment;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 【MS258】客户意见
 */

public class MS258_CusCommentEntity extends BaseEntity {
    /**
     * Matches the table named literally in the SQL here and in CustomerCommentManager, and is the
     * name used when queuing uploads.
     */
    public static final String TABLE_NAME = "MS258_CusComment";

    public MS258_CusCommentEntity(){
        // New rows start as not deleted, which matches the IsDelete=0 filter the queries apply.
        setIsDelete("0");
    }

    //region <<AddDateTime>>
    /**<summary>添加时间</summary>*/
    public String getAddDateTime(){return getValueNoNull("AddDateTime");}
    public void setAddDateTime(String value){setValue("AddDateTime",value);}
    //endregion

    //region <<AccountID>>
    /**<summary>登录功能账户ID</summary>*/
    public String getAccountID(){return getValueNoNull("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}
    //endregion

    //region <<CommentContent>>
    /**<summary>评论内容</summary>*/
    public String getCommentContent(){return getValueNoNull("CommentContent");}
    public void setCommentContent(String value){setValue("CommentContent",value);}
    //endregion

    //region <<CustomerID>>
    /**<summary>客户主键</summary>*/
    public String getCustomerID(){return getValueNoNull("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID",value);}
    //endregion

    //region <<IsDelete>>
    /**<summary>是否删除</summary>*/
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    //endregion

    //region <<PersonID>>
    /**<summary>评论人主键</summary>*/
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}
    //endregion

    //region <<PersonName>>
    /**<summary>评论人</summary>*/
    public String getPersonName(){return getValueNoNull("PersonName");}
    public void setPersonName(String value){setValue("PersonName",value);}
    //endregion

    //region <<Status>>
    /**<summary>客户意见状态</summary>*/
    public String getStatus(){return getValueNoNull("Status");}
    /**
     * Holds one of the CUSTOMER_COMMENT_STATUS codes from CustomerCommentManager.
     */
    public void setStatus(String value){setValue("Status",value);}
    //endregion

    //region <<TID>>
    /**<summary>TID</summary>*/
    public String getTID(){return getValueNoNull("TID");}
    /**
     * CustomerCommentManager.State uses the TID as the key for its ticks and in its UPDATE
     * statement.
     */
    public void setTID(String value){setValue("TID", value); }
    //endregion

    public static class DAO extends BaseEntityDao<MS258_CusCommentEntity>{

        public DAO(Context context) {
            super(context);
        }


        @NonNull
        public List<MS258_CusCommentEntity> getListByCustomerId(String customerId){
            // ?1 binds customerId, and ?2 and ?3 bind the open codes 01 and 02, so comments at 03,
            // 04 or 05 and deleted rows are left out.
            return getListByArgs("SELECT * FROM MS258_CusComment WHERE IsDelete=0 AND Status in (?2,?3) AND CustomerID = ?1;", customerId, CustomerCommentManager.CUSTOMER_COMMENT_STATUS_01_待处理, CustomerCommentManager.CUSTOMER_COMMENT_STATUS_02_驳回待处理);
        }

        public void save(List<MS258_CusCommentEntity> entityList)throws Exception{
            // Saves the whole list into TABLE_NAME; any failure surfaces as the declared
            // Exception.
            super.save(TABLE_NAME, entityList);
        }
    }
}
