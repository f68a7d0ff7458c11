/*
 * Holds one record of the MS118_OrderGoods table as named string values in the BaseEntity store,
 * with accessors that read and write each column by key. getEntity builds a new record from the
 * last login, the configured vehicle and the inner clock. The nested DAO writes an entity either
 * to the main table or to its history table. Every value is stored as a String, including totals
 * and the data version.
 */
package net.fentalio.vsfa.v104v.work.reserve;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

//预定兑换单
public class MS118_OrderGoodsEntity extends BaseEntity {
    public MS118_OrderGoodsEntity(){
    }
    /**
     * TID is derived from guidSource and randomNumber through RandomUtils.getFixedUUID.
     * VSfaConfig.getLastLoginEntity() must return a login entity, or the account line throws
     * before the method returns. CustomerID, TotalSum, VisitID and the other unset fields are left
     * for the caller to fill.
     */
    public static MS118_OrderGoodsEntity getEntity(String guidSource, int randomNumber) {
        MS118_OrderGoodsEntity result = new MS118_OrderGoodsEntity();
        result.setTID(RandomUtils.getFixedUUID(guidSource, randomNumber));
        result.setIsDelete("0");
        // The initial status comes from the lessee configuration, not from a fixed literal.
        result.setLastStauts(CM01_LesseeCM.getDefaultStatus4Ms118());
        // An empty string rather than null, so OrderGoodsID exists but stays blank until a caller
        // assigns one.
        result.setOrderGoodsID("");
        result.setNumberTypeKey("01");//客户预定单号编码类型
        result.setOrderGoodNumber(VSfaConfig.getSerialNumber());//客户预定单号
        // OrderDate and GoodsOrderDate come from two separate clock reads, not one shared value.
        result.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());//预定日期
        result.setGoodsOrderDate(VSfaInnerClock.getCurrentDateTime4DB());//预定日期
        // getLastLoginEntity is called three times; each person field reads it again.
        result.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());//账套编号
        result.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());//业务员
        result.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());//业务员姓名
        result.setVehicleID(VSfaConfig.getVehicleID());
        return result;
    }

    public String getAccountID() {//账套编号
        return getValue("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    //订货兑现状态
    public String getCollectionStauts() {
        return getValue("CollectionStauts");
    }

    public void setCollectionStauts(String value) {
        setValue("CollectionStauts", value);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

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

    //客户单号编码类型
    public String getNumberTypeKey() {
        return getValue("NumberTypeKey");
    }

    public void setNumberTypeKey(String value) {
        setValue("NumberTypeKey", value);
    }

    //预定日期
    public String getOrderDate() {
        return getValue("OrderDate");
    }

    public void setOrderDate(String value) {
        setValue("OrderDate", value);
    }

    //客户订单号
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

    //优惠情况描述
    public String getPrivilege() {
        return getValue("Privilege");
    }

    public void setPrivilege(String value) {
        setValue("Privilege", value);
    }

    //应收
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
     * Returned as the stored text, so callers have to convert it before doing arithmetic.
     */
    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public void setTotalSum(String value) {
        setValue("TotalSum", value);
    }

    public String getUseTypeKey() {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }

    //收货验证码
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

    /**
     * Both save methods pass the same entity to BaseEntityDao.save; the only difference is the
     * table name.
     */
    public static class DAO extends BaseEntityDao<MS118_OrderGoodsEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(MS118_OrderGoodsEntity entity) {
            save(TABLE_NAME, entity);
        }

        public void saveHistory(MS118_OrderGoodsEntity entity) {
            save(TABLE_NAME_HISTORY, entity);
        }
    }

    public static final String TABLE_NAME = "MS118_OrderGoods";
    public static final String TABLE_NAME_HISTORY = "MS118_OrderGoods_History";



    /**
     * The number is stored as decimal text, so 3 becomes "3".
     */
    public void setDataVersion(int value) {
        setValue("DataVersion", String.valueOf(value));
    }
    public void setGoodsOrderDate(String value) {setValue("GoodsOrderDate", value);}

    /**
     * The value is written under the key "VechileID" as spelled here, so anything that reads it
     * must use that same key.
     */
    public void setVehicleID(String value) {setValue("VechileID", value);}
}
