/*
 * Maps rows of the TS91_ReplaceInDetail table onto column-backed getters and setters inherited
 * from BaseObjectEntity, and its nested DAO saves one entity or a list to that table. New rows are
 * meant to come from createTableEntity, which fills the key, the delete flag and the parent
 * ReplaceID before the caller sets the product fields.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class TS91_ReplaceInDetailEntity extends BaseObjectEntity {
    public static final String TABLE_NAME = "TS91_ReplaceInDetail";

    /**
     * Gives each row a fresh random UUID as TID and IsDelete "0", then links it to replaceID.
     * Building with new directly skips all three steps and leaves these columns to the caller.
     */
    public static TS91_ReplaceInDetailEntity createTableEntity(String replaceID) {
        TS91_ReplaceInDetailEntity tableEntity = new TS91_ReplaceInDetailEntity();
        tableEntity.setTID(RandomUtils.getRrandomUUID());
        tableEntity.setIsDelete("0");
        tableEntity.setReplaceID(replaceID);
        return tableEntity;
    }

    //Batch
//Count
//ProductID
//ProductName
//ReplaceID
//Spec
//StockSatus
//Unit


    public String getBatch() {
        return getValue("Batch");
    }

    public void setBatch(String batch) {
        setValue("Batch", batch);
    }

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

    public void setReplaceID(String replaceID) {
        setValue("ReplaceID", replaceID);
    }

    public String getSpec() {
        return getValue("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec", spec);
    }

    /**
     * StockSatus is the column name as spelled; changing the key string would read and write a
     * different column.
     */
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

    public static class DAO extends BaseEntityDao<TS91_ReplaceInDetailEntity> {

        public DAO(Context context) {
            super(context);
        }


        /**
         * The list overload declares Exception from the base save, while the single-entity
         * overload does not, so callers must handle them differently.
         */
        public void save(List<TS91_ReplaceInDetailEntity> entityList) throws Exception {
            save(TABLE_NAME, entityList);
        }

        public void save(TS91_ReplaceInDetailEntity entity) {
            save(TABLE_NAME, entity);
        }
    }
}
