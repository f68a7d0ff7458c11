/*
 * Defines the row model and data-access object for the TS92_ReplaceOutDetail table and its
 * _History copy. Each field lives under a column-named key in the BaseObjectEntity value store,
 * read and written by the getters and setters. createTableEntity builds a new row linked to a
 * ReplaceID and a ReplaceInDetailID. The DAO reads live rows by ReplaceID and writes either one
 * row or a list, to the main table or the history table.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

/**
 * 对应服务器表 TS92_ReplaceOutDetail
 */
public class TS92_ReplaceOutDetailEntity extends BaseObjectEntity {
    public static final String TABLE_NAME = "TS92_ReplaceOutDetail";
    /**
     * Same row layout as TABLE_NAME; saveHistory writes here, so the table is
     * "TS92_ReplaceOutDetail_History".
     */
    public static final String TABLE_NAME_HISTORY = TABLE_NAME + "_History";

    public static class DAO extends BaseEntityDao<TS92_ReplaceOutDetailEntity> {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Only rows with IsDelete=0 whose ReplaceID equals the argument are returned; the argument
         * goes through TextUtils.valueOfNoNull before it is bound to ?1.
         */
        public List<TS92_ReplaceOutDetailEntity> getListByMs236Id(String ms236Id){
            return getListByArgs("SELECT * FROM " + TABLE_NAME + " WHERE IsDelete=0 AND ReplaceID=?1", new String[]{TextUtils.valueOfNoNull(ms236Id)});
        }
        public void save(TS92_ReplaceOutDetailEntity bean) {
            super.save(TABLE_NAME, bean);
        }

        public void save(List<TS92_ReplaceOutDetailEntity> list) throws Exception {
            super.save(TABLE_NAME, list);
        }
        /**
         * Writes the same entity type to the history table instead of the main one; callers pick
         * the target by which method they call.
         */
        public void saveHistory(List<TS92_ReplaceOutDetailEntity> list) throws Exception {
            super.save(TABLE_NAME_HISTORY, list);
        }
    }

    /**
     * 构造函数
     */
    public TS92_ReplaceOutDetailEntity() {
        // Every instance starts with OrderDate set to the inner clock's current time, so a row
        // built by createTableEntity always carries a date.
        setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
    }

    /**
     * When isGeneralKey is true the TID is a random UUID; otherwise it comes from
     * RandomUtils.getFixedUUID with the ReplaceID and dataOrderIndex. IsDelete is "0" and
     * ReplaceID is set, so once saved the row is returned by getListByMs236Id for that ReplaceID.
     */
    public static TS92_ReplaceOutDetailEntity createTableEntity(String tableEntity_ReplaceID, String tableEntity_ReplaceInDetailID, boolean isGeneralKey, int dataOrderIndex) {
        TS92_ReplaceOutDetailEntity newT = new TS92_ReplaceOutDetailEntity();
        newT.setTID(isGeneralKey ? RandomUtils.getRrandomUUID() : RandomUtils.getFixedUUID(tableEntity_ReplaceID, dataOrderIndex));

        newT.setIsDelete("0");
        newT.setReplaceID(tableEntity_ReplaceID);
        newT.setReplaceInDetailID(tableEntity_ReplaceInDetailID);
        return newT;
    }

    /**
     * 获取属性Batch值
     */
    public String getBatch() {
        return getValue("Batch");
    }
    /**
     * 设置新的属性Batch值
     */
    public void setBatch(String newValue) {
        setValue("Batch",newValue);
    }
    /**
     * 获取属性CostPrice值
     */
    public String getCostPrice() {
        // The price getters use getValueNoNull, while the other getters use getValue.
        return getValueNoNull("CostPrice");
    }
    /**
     * 设置新的属性CostPrice值
     */
    public void setCostPrice(String newValue) {
        setValue("CostPrice",newValue);
    }
    /**
     * 获取属性Count值
     */
    public String getCount() {
        return getValue("Count");
    }
    /**
     * 设置新的属性Count值
     */
    public void setCount(String newValue) {
        setValue("Count",newValue);
    }

    /**
     * The int is stored as its decimal string, for example 3 becomes "3"; this class has no
     * matching getter.
     */
    public void setDataVersion(int dataOrderIndex) {
        setValue("DataVersion",String.valueOf(dataOrderIndex));
    }
    /**
     * 获取属性LogicPrice值
     */
    public String getLogicPrice() {
        return getValueNoNull("LogicPrice");
    }
    /**
     * 设置新的属性LogicPrice值
     */
    public void setLogicPrice(String newValue) {
        setValue("LogicPrice",newValue);
    }
    /**
     * 设置新的属性OrderDate值
     */
    public void setOrderDate(String newValue) {
        setValue("OrderDate",newValue);
    }
    /**
     * 获取属性Price值
     */
    public String getPrice() {
        return getValueNoNull("Price");
    }
    /**
     * 设置新的属性Price值
     */
    public void setPrice(String newValue) {
        setValue("Price",newValue);
    }
    /**
     * 获取属性ProductID值
     */
    public String getProductID() {
        return getValue("ProductID");
    }
    /**
     * 设置新的属性ProductID值
     */
    public void setProductID(String newValue) {
        setValue("ProductID",newValue);
    }
    /**
     * 获取属性ProductName值
     */
    public String getProductName() {
        return getValue("ProductName");
    }
    /**
     * 设置新的属性ProductName值
     */
    public void setProductName(String newValue) {
        setValue("ProductName",newValue);
    }
    /**
     * 获取属性ReplaceID值
     */
    public String getReplaceID() {
        return getValue("ReplaceID");
    }
    /**
     * 设置新的属性ReplaceID值
     */
    public void setReplaceID(String newValue) {
        setValue("ReplaceID",newValue);
    }
    /**
     * 获取属性ReplaceInDetailID值换入明细ID
     */
    public String getReplaceInDetailID() {
        return getValue("ReplaceInDetailID");
    }
    /**
     * 设置新的属性ReplaceInDetailID值换入明细ID
     */
    public void setReplaceInDetailID(String newValue) {
        setValue("ReplaceInDetailID",newValue);
    }
    /**
     * 获取属性Spec值
     */
    public String getSpec() {
        return getValue("Spec");
    }
    /**
     * 设置新的属性Spec值
     */
    public void setSpec(String newValue) {
        setValue("Spec",newValue);
    }
    /**
     * 获取属性StockSatus值
     */
    public String getStockSatus() {
        // The key "StockSatus" must match the column name exactly as spelled.
        return getValue("StockSatus");
    }
    /**
     * 设置新的属性StockSatus值
     */
    public void setStockSatus(String newValue) {
        setValue("StockSatus",newValue);
    }
    /**
     * 获取属性Unit值
     */
    public String getUnit() {
        return getValue("Unit");
    }
    /**
     * 设置新的属性Unit值
     */
    public void setUnit(String newValue) {
        setValue("Unit",newValue);
    }
}
