/*
 * Maps one incoming-item detail row of an exchange, stored in TS91_ReplaceInDetail or in its
 * history table, onto a value-backed entity linked to its header through ReplaceID. Every instance
 * stamps OrderDate with the current time when constructed. createTableEntity then gives it an ID,
 * either random or produced from the header ID and an index, and marks it active. The nested DAO
 * lists a header's active details and saves single rows or lists to either table.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class TS91_ReplaceInDetailEntity extends BaseObjectEntity {
    public final static String TABLE_NAME = "TS91_ReplaceInDetail";
    public final static String TABLE_NAME_HISTORY = "TS91_ReplaceInDetail_History";

    /**
     * Some getters use getValue and others getValueNoNull, so empty-column handling can differ by
     * field.
     */
    public String getBatch() {
        return getValue("Batch");
    }

    public void setBatch(String batch) {
        setValue("Batch", batch);
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String costPrice) {
        setValue("CostPrice", costPrice);
    }

    public String getCount() {
        return getValue("Count");
    }

    public void setCount(String count) {
        setValue("Count", count);
    }

    public String getLogicPrice() {
        return getValueNoNull("LogicPrice");
    }

    public void setLogicPrice(String logicPrice) {
        setValue("LogicPrice", logicPrice);
    }

    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String price) {
        setValue("Price", price);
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
     * The column name is spelled StockSatus, and the accessors must match the table exactly.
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

    public void setDataVersion(int pDataVersion){
        setValue("DataVersion", String.valueOf(pDataVersion));
    }

    public void setOrderDate(String pOrderDate){
        setValue("OrderDate", pOrderDate);
    }
    /**
     * The order date is set when the object is created, not when it is saved.
     */
    public TS91_ReplaceInDetailEntity(){
        setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
    }

    public static TS91_ReplaceInDetailEntity createTableEntity(String pReplaceId,boolean pBoolean,int pId){
        TS91_ReplaceInDetailEntity result = new TS91_ReplaceInDetailEntity();
        // With pBoolean true the TID is a fresh random UUID; otherwise it comes from getFixedUUID
        // with the header ID and pId, so the same pair gives the same input to that call.
        result.setTID(pBoolean ? RandomUtils.getRrandomUUID() : RandomUtils.getFixedUUID(pReplaceId,pId));
        result.setIsDelete("0");
        // ReplaceID is the column getListByMs236Id filters on, tying this detail to its header.
        result.setReplaceID(pReplaceId);
        return result;
    }
    public static class DAO extends BaseEntityDao<TS91_ReplaceInDetailEntity> {
        public DAO(Context context){
            super(context);
        }
        /**
         * Only rows with IsDelete=0 are returned; a null header ID passes through valueOfNoNull
         * before binding.
         */
        public List<TS91_ReplaceInDetailEntity> getListByMs236Id(String pMS236Id) {
            return getListByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete=0 AND ReplaceID=?1",new String[]{TextUtils.valueOfNoNull(pMS236Id)});
        }

        public void save(List<TS91_ReplaceInDetailEntity> pEntitys) throws Exception {
            super.save(TABLE_NAME,pEntitys);
        }

        /**
         * Same rows as save(List), written to the history table instead of the live one.
         */
        public void saveHistory(List<TS91_ReplaceInDetailEntity> pEntitys) throws Exception {
            super.save(TABLE_NAME_HISTORY,pEntitys);
        }

        public void save(TS91_ReplaceInDetailEntity pEntity) throws Exception {
            super.save(TABLE_NAME,pEntity);
        }
    }
}
