package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 客户与片区和客户类型与客户等级的关系表
 */
public class RS125_Block_CusEntity extends BaseEntity {

    /**
     * Single table name used by the DAO save.
     */
    public static final String TABLE_NAME ="RS125_Block_Cus";
    public static class DAO extends BaseEntityDao<RS125_Block_CusEntity> {
        public DAO(Context ctx) {
            super(ctx);
        }


        /**
         * 保存实体
         * @param entity 实体
         */
        public void save(RS125_Block_CusEntity entity) {
            super.save(TABLE_NAME,entity);
        }


    }

    /**
     * 得到TID 即 PK
     * @return TID
     */
    public String getTID(){
        return getValueNoNull("TID");
    }

    /**
     * 设置TID 即 PK
     * @param TID PK
     */
    public void setTID(String TID){
        setValue("TID",TID);
    }


    /**
     * 得到IsDelete 标志是否废弃
     * @return IsDelete String
     */
    public String getIsDelete(){
        return getValueNoNull("IsDelete");
    }

    /**
     * 设置IsDelete 是否废弃
     * @param IsDelete 是否废弃
     */
    public void setIsDelete(String IsDelete){
        setValue("IsDelete",IsDelete);
    }

    /**
     * 得到CustomerLevleKey 客户等级的Key
     * @return CustomerLevleKey String
     */
    public String getCustomerLevleKey(){
        // The column key is spelled CustomerLevleKey, unlike the CustomerLevelKey used in MS265. A
        // name-based copy between the two tables will not carry the customer level across.
        return getValueNoNull("CustomerLevleKey");
    }

    /**
     * 设置CustomerLevleKey 客户等级的Key
     * @param CustomerLevelKey 客户等级的Key
     */
    public void setCustomerLevleKey(String CustomerLevelKey){
        // Writes the CustomerLevleKey column even though the parameter is named CustomerLevelKey.
        setValue("CustomerLevleKey",CustomerLevelKey);
    }

    /**
     * 得到CustomerTypeKey 客户类型的Key
     * @return CustomerTypeKey String
     */
    public String getCustomerTypeKey(){
        return getValueNoNull("CustomerTypeKey");
    }

    /**
     * 设置CustomerTypeKey 客户类型的Key
     * @param customerTypeKey 客户类型的Key
     */
    public void setCustomerTypeKey(String customerTypeKey){
        setValue("CustomerTypeKey",customerTypeKey);
    }

    /**
     * 得到Channel
     * @return Channel String
     */
    public String getChannel(){
        return getValueNoNull("Channel");
    }

    /**
     * 设置Channel
     * @param Channel
     */
    public void setChannel(String Channel){
        setValue("Channel",Channel);
    }

    /**
     * 得到BlockID 片区ID
     * @return BlockID String
     */
    public String getBlockID(){
        return getValueNoNull("BlockID");
    }

    /**
     * 设置BlockID 片区ID
     * @param BlockID 片区ID
     */
    public void setBlockID(String BlockID){
        setValue("BlockID",BlockID);
    }

    /**
     * 得到CustomerID 客户ID
     * @return CustomerID String
     */
    public String getCustomerID(){
        return getValueNoNull("CustomerID");
    }

    /**
     * 设置CustomerID 客户ID
     * @param CustomerID 客户ID
     */
    public void setCustomerID(String CustomerID){
        setValue("CustomerID",CustomerID);
    }



}
