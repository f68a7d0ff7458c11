/*
 * Maps rows of the TS92_ReplaceOutDetail table, which have the same columns as the replace-in
 * detail plus ReplaceInDetailID. Its nested DAO saves one entity or a list to that table.
 * createTableEntity prepares a new row with the key, the delete flag and both link columns, after
 * which the caller fills in the product, batch, count and unit values.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class TS92_ReplaceOutDetailEntity extends BaseObjectEntity {
    public static final String TABLE_NAME = "TS92_ReplaceOutDetail";

    /**
     * Each call draws a fresh random UUID for TID and sets IsDelete "0". replaceID and
     * replaceInDetailID are stored as given, with no check that the rows they name exist.
     */
    public static TS92_ReplaceOutDetailEntity createTableEntity(String replaceID,String replaceInDetailID) {
        TS92_ReplaceOutDetailEntity tableEntity = new TS92_ReplaceOutDetailEntity();
        tableEntity.setTID(RandomUtils.getRrandomUUID());
        tableEntity.setIsDelete("0");
        tableEntity.setReplaceID(replaceID);
        tableEntity.setReplaceInDetailID(replaceInDetailID);
        return tableEntity;
    }

    //Batch
//Count
//ProductID
//ProductName
//ReplaceID
//ReplaceInDetailID
//Spec
//StockSatus
//Unit


    public String getBatch() {
        return getValue("Batch");
    }

    public void setBatch(String batch) {
        setValue("Batch", batch);
    }

    /**
     * Count is stored as a String, so any arithmetic on it needs parsing by the caller.
     */
    public String getCount() {
        return getValue("Count");
    }

    public void setCount(String count) {
        setValue("Count", count);
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public void setProductName(String productName) {
        setValue("ProductName", productName);
    }

    public String getReplaceID() {
        return getValue("ReplaceID");
    }

    public void setReplaceID(String ReplaceID) {
        setValue("ReplaceID", ReplaceID);
    }

    /**
     * Holds the value passed as replaceInDetailID to createTableEntity; setReplaceInDetailID can
     * overwrite it later.
     */
    public String getReplaceInDetailID() {
        return getValue("ReplaceInDetailID");
    }

    public void setReplaceInDetailID(String ReplaceInDetailID) {
        setValue("ReplaceInDetailID", ReplaceInDetailID);
    }

    public String getSpec() {
        return getValue("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec", spec);
    }

    public String getStockSatus() {
        return getValue("StockSatus");
    }

    public void setStockSatus(String stockSatus) {
        setValue("StockSatus", stockSatus);
    }

    public String getUnit() {
        return getValue("Unit");
    }

    public void setUnit(String unit) {
        setValue("Unit", unit);
    }

    public static class DAO extends BaseEntityDao<TS92_ReplaceOutDetailEntity> {

        public DAO(Context context) {
            super(context);
        }


        public void save(List<TS92_ReplaceOutDetailEntity> entityList) throws Exception {
            save(TABLE_NAME, entityList);
        }

        /**
         * Discards the base save result. The list overload above declares Exception, but this one
         * does not.
         */
        public void save(TS92_ReplaceOutDetailEntity entity) {
            save(TABLE_NAME, entity);
        }
    }
}
