/*
 * Models one row of the order goods detail table, storing each column by name through the
 * BaseEntity value setters and reading it back through getValueNoNull. getEntity is the factory:
 * it derives the TID from a key plus a number, marks the row as not deleted and stamps the order
 * date from the app's inner clock. The big-pack link and the four promotion values live in plain
 * Java fields instead of the column map. The nested DAO writes lists of these rows either to the
 * main table or to its history twin.
 */
package net.fentalio.vsfa.v104v.work.reserve;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 定义VANSales表名为：TS44_OrderGoodsDetail的实体类
 */
public class TS44_OrderGoodsDetailEntity extends BaseEntity {
    /**
     * Target table for DAO.save; the DAO's saveHistory uses TABLE_NAME_HISTORY instead.
     */
    public static final String TABLE_NAME= "TS44_OrderGoodsDetail";
    public static final String TABLE_NAME_HISTORY= "TS44_OrderGoodsDetail_History";

    public static final int FIXED_TID_START_INDEX_USE_TYPE_KEY_06_Ding = 6;
    public static final int FIXED_TID_START_INDEX_USE_TYPE_KEY_07_Huan = 700;

    /**
     * The TID is built by RandomUtils.getFixedUUID from the key together with fixedTID. IsDelete
     * starts as "0" and GoodsOrderDate as the inner clock's current time in DB format. Every other
     * column stays unset until the caller fills it.
     */
    public static TS44_OrderGoodsDetailEntity getEntity(String pidStatusUseTypeAsKey, int fixedTID) {
        TS44_OrderGoodsDetailEntity ts44 = new TS44_OrderGoodsDetailEntity();
        ts44.setTID(RandomUtils.getFixedUUID(pidStatusUseTypeAsKey, fixedTID));
        ts44.setIsDelete("0");
        ts44.setGoodsOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        return ts44;
    }
    //region 修改方式：自动
    public String getAwardTypeKey() {
        return this.getValueNoNull("AwardTypeKey");
    }
    public void setAwardTypeKey(String value) {
        this.setValue("AwardTypeKey", value);
    }
    public String getBarCode() {
        return this.getValueNoNull("BarCode");
    }
    public void setBarCode(String value) {
        this.setValue("BarCode", value);
    }
    public String getBatch() {
        return this.getValueNoNull("Batch");
    }
    public void setBatch(String value) {
        this.setValue("Batch", value);
    }

    /**
     * Held only as a field and never passed to setValue, unlike the column accessors around it.
     */
    private TS44_OrderGoodsDetailEntity mBigPackEntity;

    public TS44_OrderGoodsDetailEntity getBigPackEntity() {
        return mBigPackEntity;
    }

    public void setBigPackEntity(TS44_OrderGoodsDetailEntity bigPackEntity) {
        mBigPackEntity = bigPackEntity;
    }

    public String getCount() {
        return this.getValueNoNull("Count");
    }
    public void setCount(String value) {
        this.setValue("Count", value);
    }
    public String getIsDelete() {
        return this.getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        this.setValue("IsDelete", value);
    }
    public String getOrderGoodsID() {
        return this.getValueNoNull("OrderGoodsID");
    }
    public  void setOrderGoodsID(String value)
    {
        this.setValue("OrderGoodsID",value);
    }
    public String getPrice() {
        return this.getValueNoNull("Price");
    }
    public void setPrice(String value) {
        this.setValue("Price", value);
    }
    public String getProductID() {
        return this.getValueNoNull("ProductID");
    }
    public void setProductID(String value) {
        this.setValue("ProductID", value);
    }
    public String getProductName() {
        return this.getValueNoNull("ProductName");
    }
    public void setProductName(String value) {
        this.setValue("ProductName", value);
    }
    //endregion
    //region 修改方式手动
    private String mPromotionContent;

    private String mPromotionEndDateTime;
    private String mPromotionIsEnabled;
    private String mPromotionStartDateTime;

    public String getPromotion_Content() {
        return mPromotionContent;
    }

    public void setPromotion_Content(String promotionContent) {
        mPromotionContent = promotionContent;
    }

    public String getPromotion_EndDateTime() {
        return mPromotionEndDateTime;
    }

    public void setPromotion_EndDateTime(String promotionEndDateTime) {
        mPromotionEndDateTime = promotionEndDateTime;
    }

    public String getPromotion_IsEnabled() {
        return mPromotionIsEnabled;
    }

    public void setPromotion_IsEnabled(String promotionIsEnabled) {
        mPromotionIsEnabled = promotionIsEnabled;
    }

    public String getPromotion_StartDateTime() {
        return mPromotionStartDateTime;
    }

    public void setPromotion_StartDateTime(String promotionStartDateTime) {
        mPromotionStartDateTime = promotionStartDateTime;
    }

    //endregion
    public String getSpec() {
        return this.getValueNoNull("Spec");
    }
    public void setSpec(String value) {
        this.setValue("Spec", value);
    }
    /**
     * The key is spelled "StockSatus", and the getter and setter must keep the same spelling to
     * reach the same stored value.
     */
    public String getStockSatus() {
        return this.getValueNoNull("StockSatus");
    }
    public void setStockSatus(String value) {
        this.setValue("StockSatus", value);
    }
    public String getTID() {
        return this.getValueNoNull("TID");
    }
    public void setTID(String value) {
        this.setValue("TID", value);
    }
    public String getUnit() {
        return this.getValueNoNull("Unit");
    }
    public void setUnit(String value) {
        this.setValue("Unit", value);
    }
    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }
    public void setUseTypeKey(String value) {
        this.setValue("UseTypeKey", value);
    }

    /**
     * Exact string match only: a UseTypeKey of "02" gives true, while "2" or " 02" gives false.
     */
    public boolean isGift() {
        return "02".equals(getUseTypeKey());
    }
    /**
     * Stored as the decimal string of the int, so 3 becomes "3".
     */
    public void setDataVersion(int DataVersion)
    {
        this.setValue("DataVersion", String.valueOf(DataVersion));
    }

    /**
     * No getter is shown for this value; getEntity uses this setter to stamp the creation time.
     */
    public void setGoodsOrderDate(String goodstOrderDate)
    {
        this.setValue("GoodsOrderDate", goodstOrderDate);
    }

    public static class DAO extends BaseEntityDao<TS44_OrderGoodsDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Writes the whole list into TABLE_NAME, and any exception from the base save reaches the
         * caller.
         */
        public void save(List<TS44_OrderGoodsDetailEntity> ts44OrderList) throws Exception {
            save(TABLE_NAME, ts44OrderList);
        }
        /**
         * Writes the same kind of rows into the history table instead of the main one.
         */
        public void saveHistory(List<TS44_OrderGoodsDetailEntity> ts44HistoryOrderList) throws Exception {
            save(TABLE_NAME_HISTORY, ts44HistoryOrderList);
        }
    }
}
