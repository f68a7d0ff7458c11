/*
 * Product record held in the key/value store it inherits from BaseObjectEntity, with one getter
 * per named column. Some references live only on the object and not in the store: a big-pack
 * product, two text watchers and a convert entity. getNewPrice, getNewMaxPrice and getNewMinPrice
 * each choose between two price columns, depending on whether ProductPrice is filled, and format
 * the chosen value with NumberUtils.getPrice. The nested ProductEntityDao loads one product or a
 * list through SQL kept in string resources, always binding the current language code, and CREATOR
 * rebuilds an instance from a Parcel.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ProductEntity extends BaseObjectEntity implements Parcelable {

    //region 获取属性

    public String getBarCode()
    {
        return getValueNoNull("BarCode");
    }
    /**
     * Held only in memory and never written to the value store, so createFromParcel does not set
     * it.
     */
    private ProductEntity mBigPackProductEntity;
    public ProductEntity getBigPackProductEntity(){
        return mBigPackProductEntity;
    }
    public void setBigPackProductEntity(ProductEntity value){
        mBigPackProductEntity = value;
    }
    public String getCostPrice()
    {
        return getValueNoNull("CostPrice");
    }
    public String getCount()
    {
        return getValueNoNull("Count");
    }

    public void setCount(String value)
    {
        this.setValue("Count", value);
    }

    public String getDealerID()
    {
        return getValueNoNull("DealerID");
    }
    public String getDealerName()
    {
        return getValueNoNull("DealerName");
    }
    public String getImageUrl()
    {
        return getValueNoNull("ImageUrl");
    }
    public String getLastOrderPrice()
    {
        return getValueNoNull("LastOrderPrice");
    }

    public void setLastOrderPrice(String value)
    {
        this.setValue("LastOrderPrice", value);
    }

    private String getMaxPrice()
    {
        return getValueNoNull("MaxPrice");
    }
    private String getMaxPrice2()
    {
        return getValueNoNull("MaxPrice2");
    }
    private String getMinPrce()
    {
        return getValueNoNull("MinPrce");
    }
    private String getMinPrce2()
    {
        return getValueNoNull("MinPrce2");
    }

    /**
     * An empty ProductPrice selects MaxPrice, otherwise MaxPrice2 is used; e.g. ProductPrice "12"
     * with MaxPrice2 "15" returns NumberUtils.getPrice("15").
     */
    public String getNewMaxPrice()
    {
        if(TextUtils.isEmpty(getProductPrice()))
            return NumberUtils.getPrice(getMaxPrice());
        else
            return NumberUtils.getPrice(getMaxPrice2());
    }
    /**
     * Uses the same switch as getNewMaxPrice: MinPrce when ProductPrice is empty, MinPrce2
     * otherwise, both formatted through NumberUtils.getPrice.
     */
    public String getNewMinPrice()
    {
        if(TextUtils.isEmpty(getProductPrice()))
            return NumberUtils.getPrice(getMinPrce());
        else
            return NumberUtils.getPrice(getMinPrce2());
    }
    /**
     * Returns the formatted StandardPrice when ProductPrice is empty, and the formatted
     * ProductPrice otherwise, so a filled ProductPrice takes precedence over the standard price.
     */
    public String getNewPrice()
    {
        if(TextUtils.isEmpty(getProductPrice()))
            return NumberUtils.getPrice(getStandardPrice());
        else
            return NumberUtils.getPrice(getProductPrice());
    }
    /**
     * This watcher and the count watcher below are stored on the entity only, outside the value
     * store, and stay null on an instance rebuilt by createFromParcel.
     */
    private OrderProductPriceEditTextWatcher mOrderPriceTextWatch;

    public OrderProductPriceEditTextWatcher getOrderPriceTextWatch() {
        return this.mOrderPriceTextWatch;
    }

    public void setOrderPriceTextWatch(OrderProductPriceEditTextWatcher value) {
        this.mOrderPriceTextWatch = value;
    }
    private OrderProductCountEditTextWatcher mOrderTextWatch;

    public OrderProductCountEditTextWatcher getOrderTextWatch() {
        return this.mOrderTextWatch;
    }

    public void setOrderTextWatch(OrderProductCountEditTextWatcher value) {
        this.mOrderTextWatch = value;
    }

    public String getProductBelongKey()
    {
        return getValueNoNull("ProductBelongKey");
    }
    public String getProductBelongValue()
    {
        return getValueNoNull("ProductBelongValue");
    }
    public String getProductCategoryKey()
    {
        return getValueNoNull("ProductCategoryKey");
    }
    public String getProductCategoryValue()
    {
        return getValueNoNull("ProductCategoryValue");
    }

    public String getProductName()
    {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String value)
    {
        this.setValue("ProductName", value);
    }
    /**
     * Lazily filled cache of the pinyin form of the product name; it is null until the first
     * getProductNamePinYin call.
     */
    private String mProductNamePinYin;
    @NonNull
    public String getProductNamePinYin()
    {
        // The conversion runs once, on the first call. setProductName does not reset this cache,
        // so a name set afterwards keeps the earlier pinyin.
        if(this.mProductNamePinYin == null)
        {
            mProductNamePinYin = HanziToPinyinUtils.converHanZiToPinYin(getProductName());
        }
        return this.mProductNamePinYin;
    }
    public String getProductNumber()
    {
        return getValueNoNull("ProductNumber");
    }
    /**
     * Private; outside this class it matters only through the getNew* methods, where its emptiness
     * decides which price column set is used.
     */
    private String getProductPrice()
    {
        return getValueNoNull("ProductPrice");
    }
    public String getProductTypeKey()
    {
        return getValueNoNull("ProductTypeKey");
    }
    public String getProductUnit()
    {
        return getValueNoNull("ProductUnit");
    }
    /**
     * Reads the column stored under the key "F16".
     */
    public String getRate()
    {
        return getValueNoNull("F16");
    }
    public String getRemark()
    {
        return getValueNoNull("Remark");
    }
    public String getSKU()
    {
        return getValueNoNull("SKU");
    }
    public String getSpec()
    {
        return getValueNoNull("Spec");
    }
    public void setSpec(String value) { this.setValue("Spec", value); }
    private String getStandardPrice()
    {
        return getValueNoNull("StandardPrice");
    }
    @Override
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * The key includes the square brackets, so any read of this value must use the same spelling
     * "[Order]".
     */
    public void setOrder(String value) {
        this.setValue("[Order]", value);
    }
    //endregion

    ////////////////////////
    //region 静态数据访问对象
    ////////////////////////

    /**
     * 静态数据访问对象
     *
     */
    public static class ProductEntityDao extends BaseEntityDao<ProductEntity> {

        public ProductEntityDao(Context context) {
            super(context);
        }

        /**
         * Binds the TID and the language code, in that order, as positional arguments. Returns
         * null when the query yields no rows, otherwise the first row, ignoring any others.
         */
        public ProductEntity getProductDetail(String productTID) {
            List<ProductEntity> list = getList(R.string.get_product_detail,
                    new Object[]{productTID, VSfaConfig.getLanguageCode()});
            if(list.isEmpty())
                return null;
            return list.get(0);
        }

        /**
         * Binds only the language code, passed through getList as an Object[] rather than the
         * String[] form used by getProductList4JML_XLSB.
         */
        public List<ProductEntity> getProductList() {
            return super.getList(R.string.sql_get_product_list,new Object[]{VSfaConfig.getLanguageCode()});
        }

        /**
         * Binds the language code, then orgId, then the current time formatted for the database;
         * the SQL resource must expect the arguments in that order.
         */
        public List<ProductEntity> getProductList4JML_XLSB(String orgId) {
            return super.getListByArgs(R.string.sql_get_product_list_by_orgId,
                    new String[]{
                            VSfaConfig.getLanguageCode(),
                            orgId,
                            VSfaInnerClock.getCurrentDateTime4DB(),
                    });
        }
    }
    //endregion


    private RS06_ProductConvertEntity mProductConvertEntity;
    public void setProductConvertEntity(RS06_ProductConvertEntity value){
        mProductConvertEntity = value;
    }

    //region 序列化支持

    public static final Parcelable.Creator<ProductEntity> CREATOR = new Parcelable.Creator<ProductEntity>() {

        // Only setValues restores data from the Parcel, so the private fields declared in this
        // class start unset on the rebuilt object.
        @Override
        public ProductEntity createFromParcel(Parcel in) {
            return (ProductEntity) new ProductEntity().setValues(in);
        }

        @Override
        public ProductEntity[] newArray(int size) {
            return new ProductEntity[size];
        }
    };
    //endregion
}
