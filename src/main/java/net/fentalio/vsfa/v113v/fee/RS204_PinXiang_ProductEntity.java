/*
 * Represents a row that links a PinXiangID to a ProductBelongKey through string getters and
 * setters, and its DAO adds one operation, which saves a list of rows under this table name.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

// 品项产品配置关联表
public class RS204_PinXiang_ProductEntity extends BaseEntity {
    public final static String TABLE_NAME = "RS204_PinXiang_Product";

      /**
     * TID主键
     */
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

      /**
     * 是否已删除
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

      /**
     * 品项ID
     */
    public String getPinXiangID() {
        return getValueNoNull("PinXiangID");
    }
    public void setPinXiangID(String value) {
        setValue("PinXiangID", value);
    }

      /**
     * 产品归属表枚举
     */
    public String getProductBelongKey() {
        return getValueNoNull("ProductBelongKey");
    }
    public void setProductBelongKey(String value) {
        setValue("ProductBelongKey", value);
    }


    public static class DAO extends BaseEntityDao<RS204_PinXiang_ProductEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME explicitly so the rows go to this link table; exceptions from the save
         * propagate to the caller.
         */
        public void save(List<RS204_PinXiang_ProductEntity> list) throws Exception {
            super.save(RS204_PinXiang_ProductEntity.TABLE_NAME, list);
        }
    }
}
