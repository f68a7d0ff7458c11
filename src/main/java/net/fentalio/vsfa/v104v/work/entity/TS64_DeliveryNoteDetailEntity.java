/*
 * Maps rows of the TS64_DeliveryNoteDetail table onto column-backed getters and setters, and its
 * nested Dao writes one entity or a list to that table. Both constructors prepare a new row for
 * insertion by setting IsDelete to "0" and giving it a fresh random UUID as TID. The one-argument
 * form also stores the DeliveryNoteID that ties the detail to its note.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;

public class TS64_DeliveryNoteDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS64_DeliveryNoteDetail";


    //region getter and setter
    public String getBarCode() {
        return getValue("BarCode");
    }

    public void setBarCode(String s) {
         setValue("BarCode", s);
    }

    public String getBatch() {
        return getValue("Batch");
    }

    public void setBatch(String s) {
         setValue("Batch", s);
    }

    public String getCostPrice() {
        return getValue("CostPrice");
    }

    public void setCostPrice(String s) {
         setValue("CostPrice", s);
    }

    public String getCount() {
        return getValue("Count");
    }

    public void setCount(String s) {
         setValue("Count", s);
    }

    public String getDeliveryNoteID() {
        return getValue("DeliveryNoteID");
    }

    public void setDeliveryNoteID(String s) {
         setValue("DeliveryNoteID", s);
    }

    public String getPrice() {
        return getValue("Price");
    }

    public void setPrice(String s) {
         setValue("Price", s);
    }

    public String getProduct() {
        return getValue("Product");
    }

    public void setProduct(String s) {
         setValue("Product", s);
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String s) {
         setValue("ProductID", s);
    }

    public String getSpec() {
        return getValue("Spec");
    }

    public void setSpec(String s) {
         setValue("Spec", s);
    }

    /**
     * The only getter here that reads through getValueNoNull. StockSatus is the column name as
     * spelled and must stay this way to match the table.
     */
    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String s) {
         setValue("StockSatus", s);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String s) {
         setValue("TID", s);
    }

    public String getUnit() {
        return getValue("Unit");
    }

    public void setUnit(String s) {
         setValue("Unit", s);
    }

    public String getUseTypeKey() {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String s) {
         setValue("UseTypeKey", s);
    }

    //endregion

    public TS64_DeliveryNoteDetailEntity() {
        // Every new instance starts with IsDelete "0" and a generated TID. A caller that needs a
        // known key must call setTID afterwards, which replaces the generated one.
        setValue("IsDelete","0");
        setTID(RandomUtils.getRrandomUUID());
    }

    public TS64_DeliveryNoteDetailEntity(String deliveryNoteID) {
        setValue("IsDelete","0");
        setTID(RandomUtils.getRrandomUUID());
        setDeliveryNoteID(deliveryNoteID);
    }

    public static class Dao extends BaseEntityDao<TS64_DeliveryNoteDetailEntity> {

        public Dao(Context context) {
            super(context);

        }

        /**
         * Returns whatever String the base save produces for the single entity. Unlike the list
         * overload, it declares no checked exception.
         */
        public String save(TS64_DeliveryNoteDetailEntity entity) {
            return super.save(TABLE_NAME, entity);
        }

        public String save(List<TS64_DeliveryNoteDetailEntity> entityList) throws Exception {
            return super.save(TABLE_NAME, entityList);
        }

    }
}
