/*
 * Models one row of the MS118_OrderGoods table as a string-keyed record held by BaseEntity. Each
 * accessor reads or writes one column name through getValue and setValue, so the string literals
 * must match the table's columns exactly. getEntity builds a new order from a fresh random TID,
 * fixed defaults, a serial number, the current clock time and the last login's account and person.
 * The nested DAO reads an order back by visit ID through a SQL string resource and writes entities
 * to the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class OrderGoodsEntity_MS118 extends BaseEntity {

    public static final String TABLE_NAME = "MS118_OrderGoods";
    //region 常规属性Get/Set
    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getCollectionStauts() {
        return getValue("CollectionStauts");
    }

    public void setCollectionStauts(String value) {
        setValue("CollectionStauts", value);
    }

    /**
     * 送货单中的客户Id
     */
    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    /**
     * 送货单中的客户名称
     */
    public String getCustomerName() {
        return getValue("CustomerName");
    }

    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getLastStauts() {
        return getValue("LastStauts");
    }

    public void setLastStauts(String value) {
        setValue("LastStauts", value);
    }

    public String getNumberTypeKey() {
        return getValue("NumberTypeKey");
    }

    public void setNumberTypeKey(String value) {
        setValue("NumberTypeKey", value);
    }

    public String getOrderDate() {
        return getValue("OrderDate");
    }

    public void setOrderDate(String value) {
        setValue("OrderDate", value);
    }

    public String getOrderGoodNumber() {
        return getValue("OrderGoodNumber");
    }

    public void setOrderGoodNumber(String value) {
        setValue("OrderGoodNumber", value);
    }

    public String getOrderGoodsID() {
        return getValue("OrderGoodsID");
    }

    public void setOrderGoodsID(String value) {
        setValue("OrderGoodsID", value);
    }

    public String getPersonID() {
        return getValue("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    public String getPrivilege() {
        return getValue("Privilege");
    }

    public void setPrivilege(String value) {
        setValue("Privilege", value);
    }

    public String getReceivable() {
        return getValue("Receivable");
    }

    public void setReceivable(String value) {
        setValue("Receivable", value);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * 送货单金额
     */
    public String getTotalSum() {
        return getValue("TotalSum");
    }

    /**
     * 送货单金额
     */
    public void setTotalSum(String value) {
        setValue("TotalSum", value);
    }

    public String getUseTypeKey() {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }

    public String getVerification() {
        return getValue("Verification");
    }

    public void setVerification(String value) {
        setValue("Verification", value);
    }

    public String getVisitID() {
        return getValue("VisitID");
    }

    public void setVisitID(String value) {
        setValue("VisitID", value);
    }

    //<editor-fold desc="VehicleID>

    public void setVehicleID(String value) {
        // The column key is spelled "VechileID" here, so queries and readers of this value must
        // use that exact spelling, not "VehicleID".
        setValue("VechileID", value);
    }
    //</editor-fold>

    //endregion 常规属性Get/Set结束

    /**
     * 初始化一个默认的订单对象，并且使用当前登录信息初始化通用数据<br/>
     */
    public static OrderGoodsEntity_MS118 getEntity() {
        OrderGoodsEntity_MS118 result = new OrderGoodsEntity_MS118();
        // Each call draws a new random UUID as the row key TID, so separately built orders get
        // independent keys.
        result.setTID(RandomUtils.getRrandomUUID());
        // New orders start not deleted ("0") with LastStauts "1", and OrderGoodsID stays empty
        // until something else assigns it.
        result.setIsDelete("0");
        result.setLastStauts("1");
        result.setOrderGoodsID("");
        result.setNumberTypeKey("01");//订单类型
        // The order number comes from VSfaConfig's serial number and the date from VSfaInnerClock
        // in database format, so both reflect the moment getEntity runs.
        result.setOrderGoodNumber(VSfaConfig.getSerialNumber());
        result.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        // getLastLoginEntity is called once for each of the three fields; if it returns null the
        // first call throws NullPointerException, so a login must be recorded before an order is
        // built.
        result.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        // The vehicle ID is looked up with the application instance as Context, so getEntity needs
        // no Context from its caller.
        result.setVehicleID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));
        return result;
    }

    public static class DAO extends BaseEntityDao<OrderGoodsEntity_MS118> {
        public DAO(Context context) {
            super(context);
        }

        public OrderGoodsEntity_MS118 findOrderGoodsForVisitID(String visitID) {
            // Runs the query held in the string resource with visitID as its only argument.
            List<OrderGoodsEntity_MS118> mKucunEntities = getList(R.string.sql_findOrderGoodsForVisitID, new Object[]{visitID});
            // When several orders match the visit, only the first row the query returns is used;
            // with no match the method returns null, so callers must null-check.
            if (mKucunEntities.isEmpty()) {
                return null;
            } else {
                return mKucunEntities.get(0);
            }
        }

        public void save(OrderGoodsEntity_MS118 entity) {
            // Every entity saved through this DAO goes to MS118_OrderGoods, the table named by
            // TABLE_NAME.
            save(TABLE_NAME, entity);
        }
    }
}
