/*
 * Holds one line of the TS44_OrderGoodsDetail table as string columns in the BaseEntity value
 * store. It also keeps a few plain Java fields that never go through setValue: a linked big-pack
 * entity and four promotion strings. Column accessors pair getValueNoNull and setValue on the same
 * key, and isGift derives a gift flag from UseTypeKey. The static getEntity factory creates an
 * instance with a generated TID and IsDelete "0". The nested DAO saves one entity or a list to
 * TS44_OrderGoodsDetail.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;

public class OrderGoodsDetailEntity_TS44 extends BaseEntity {
    public static final String TABLE_NAME = "TS44_OrderGoodsDetail";
    /**
     * Both save overloads pass TABLE_NAME. The list variant declares throws Exception, while the
     * single-entity one does not.
     */
    public static class DAO extends BaseEntityDao<OrderGoodsDetailEntity_TS44> {

        public DAO(Context context) {
            super(context);
        }

        public void save(OrderGoodsDetailEntity_TS44 entity) {
            save(TABLE_NAME, entity);
        }

        /**
         * 保存多个实体
         *
         * @param list 实体列表
         */
        public void save(List<OrderGoodsDetailEntity_TS44> list) throws Exception {
            save(TABLE_NAME, list);
        }
    }
    /**
     * Holds another detail entity of the same type, kept only in this field and not in the column
     * map. getBigPackEntity returns null until setBigPackEntity is called.
     */
    private OrderGoodsDetailEntity_TS44 mBigPackEntity;

    public String getAwardTypeKey() {
        return getValueNoNull("AwardTypeKey");
    }
    public void setAwardTypeKey(String value) {
        setValue("AwardTypeKey",value);
    }

    public String getBarCode() {
        return getValueNoNull("BarCode");
    }
    public void setBarCode(String value) {
        setValue("BarCode",value);
    }

    public String getBatch() {
        return getValueNoNull("Batch");
    }
    public void setBatch(String value) {
        setValue("Batch",value);
    }
    public OrderGoodsDetailEntity_TS44 getBigPackEntity() {
        return mBigPackEntity;
    }
    public void setBigPackEntity(OrderGoodsDetailEntity_TS44 bigPackEntity) {
        this.mBigPackEntity = bigPackEntity;
    }
    public String getCount() {
        return getValueNoNull("Count");
    }
    public void setCount(String value) {
        setValue("Count",value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public String getOrderGoodsID() {
        return getValueNoNull("OrderGoodsID");
    }
    public void setOrderGoodsID(String value) {
        setValue("OrderGoodsID",value);
    }

    public String getPrice() {
        return getValueNoNull("Price");
    }
    public void setPrice(String value) {
        setValue("Price",value);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }
    public void setProductID(String value) {
        setValue("ProductID",value);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }
    public void setProductName(String value) {
        setValue("ProductName",value);
    }

    /**
     * The four promotion values are ordinary fields, not setValue columns. They start as null and
     * change only through their own setters.
     */
    private String mPromotionContent;
    public String getPromotion_Content() {
        return mPromotionContent;
    }
    public void setPromotion_Content(String promotionContent) {
        this.mPromotionContent = promotionContent;
    }
    private String mPromotionEndDateTime;
    public String getPromotion_EndDateTime() {
        return mPromotionEndDateTime;
    }
    public void setPromotion_EndDateTime(String promotionEndDateTime) {
        this.mPromotionEndDateTime = promotionEndDateTime;
    }
    private String mPromotionIsEnabled;
    public String getPromotion_IsEnabled() {
        return mPromotionIsEnabled;
    }
    public void setPromotion_IsEnabled(String promotionIsEnabled) {
        this.mPromotionIsEnabled = promotionIsEnabled;
    }
    private String mPromotionStartDateTime;
    public String getPromotion_StartDateTime() {
        return mPromotionStartDateTime;
    }
    public void setPromotion_StartDateTime(String promotionStartDateTime) {
        this.mPromotionStartDateTime = promotionStartDateTime;
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }
    public void setSpec(String value) {
        setValue("Spec",value);
    }

    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }
    public void setStockSatus(String value) {
        setValue("StockSatus",value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID",value);
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }
    public void setUnit(String value) {
        setValue("Unit",value);
    }

    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }
    public void setUseTypeKey(String value) {
        setValue("UseTypeKey",value);
    }

    /**
     * Returns true only when UseTypeKey is exactly "02": for example "02" gives true, while "2" or
     * an empty value gives false. Putting the literal first means equals is never called on the
     * getter's result, so a null there would also give false.
     */
    public boolean isGift()
    {
        return "02".equals(getUseTypeKey()) ;
    }


    /**
     * Use this instead of the bare constructor when a new row is needed. It sets TID from
     * RandomUtils.getRrandomUUID and IsDelete to "0", both of which a plain constructor call
     * leaves unset.
     */
    public static OrderGoodsDetailEntity_TS44 getEntity() {
        OrderGoodsDetailEntity_TS44 instance = new OrderGoodsDetailEntity_TS44();
        instance.setTID(RandomUtils.getRrandomUUID());
        instance.setIsDelete("0");
        return instance;
    }
}
