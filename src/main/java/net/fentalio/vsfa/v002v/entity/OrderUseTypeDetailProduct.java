/*
 * Holds one product row of an order split by use type, with paired small-package and big-package
 * values all kept as strings, and passes it between Android components as a Parcelable and to a
 * multi-item list adapter. Four newInstance factories copy fields from different source entities,
 * and each sets the use type key before the counts because setProductCount and setBigProductCount
 * read that key. For key "10" those setters store the count passed through MathUtils.multiply with
 * "-1", and the *4Display getters apply the same call again so the two sign flips cancel. The
 * Parcel constructor and writeToParcel move every field directly and in one shared order.
 * Price-limit checks parse the min and max strings, and a value above 0 on either bound turns
 * limits on.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * The no-arg constructor is private, so the static factories build each instance by calling
 * setters in an order that matters for the counts. Rebuilding from a Parcel goes through the
 * protected constructor instead.
 */
public class OrderUseTypeDetailProduct implements Parcelable, MultiItemEntity {
    /**
     * Decides the sign rule for the stored counts. Only the exact string "10" triggers negation,
     * and the check is written as "10".equals(...), so a null key means no negation.
     */
    private String UseTypeKey;
    private String UseType;
    private String ProductID;
    private String ProductName;
    /**
     * For use type key "10" this holds the negated count, so getProductCount returns the stored,
     * sign-flipped form. Use getProductCount4Display to get the value in the sign it was entered.
     */
    private String ProductCount;
    private String ProductPlanCount;
    private String ProductPrice;
    private String BigProductID;
    private String BigProductName;
    /**
     * Follows the same sign rule as ProductCount, applied by setBigProductCount.
     */
    private String BigProductCount;
    private String BigProductPlanCount;
    private String BigProductPrice;
    private String ProductUnit;
    private String BigProductUnit;
    private String BarCode;
    /**
     * BigBarCode is written to and read from the Parcel, so it is kept on any copy rebuilt from
     * a Parcel.
     */
    private String BigBarCode;
    private String StockSatus;
    private String Spec;
    private String BigSpec;
    private String Batch;
    private String BigBatch;
    private String Remark;
    /**
     * The min and max bounds are strings that are parsed only when needed, through the AsDouble
     * getters or Utils.obj2double. A bound stored as "0" parses to 0, which is not above 0, so it
     * leaves that bound inactive.
     */
    private String MinPrice;
    private String MaxPrice;
    private String BigMinPrice;
    private String BigMaxPrice;
    private String ProductTypeKey;
    private String CostPrice;
    private String BigCostPrice;

    /**
     * The two suggestion prices are parcelled as well, so they are kept when the object crosses
     * a Parcel.
     */
    private String mSuggestionPrice;
    private String mBigSuggestionPrice;

    private OrderUseTypeDetailProduct(){}

    /**
     * Reads the 31 strings in exactly the order writeToParcel writes them. Parcel strings carry no
     * names, so moving, adding or dropping a line on either side shifts every later field. The
     * fields are assigned directly and the setters are skipped, so a count already negated for key
     * "10" is restored as it is and not negated again.
     */
    protected OrderUseTypeDetailProduct(Parcel in) {
        ProductID               = in.readString();
        ProductName             = in.readString();
        ProductPrice            = in.readString();
        ProductCount            = in.readString();
        ProductUnit             = in.readString();
        BigProductID            = in.readString();
        BigProductName          = in.readString();
        BigProductPrice         = in.readString();
        BigProductCount         = in.readString();
        BigProductUnit          = in.readString();
        UseType                 = in.readString();
        UseTypeKey              = in.readString();
        BarCode                 = in.readString();
        StockSatus              = in.readString();
        ProductPlanCount        = in.readString();
        BigProductPlanCount     = in.readString();
        MinPrice                = in.readString();
        MaxPrice                = in.readString();
        BigMinPrice             = in.readString();
        BigMaxPrice             = in.readString();
        ProductTypeKey          = in.readString();
        BigCostPrice            = in.readString();
        CostPrice               = in.readString();
        Remark                  = in.readString();
        Spec                    = in.readString();
        Batch                   = in.readString();
        BigSpec                 = in.readString();
        BigBatch                = in.readString();
        BigBarCode              = in.readString();
        mSuggestionPrice        = in.readString();
        mBigSuggestionPrice     = in.readString();
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public String getBigBarCode() {
        return BigBarCode;
    }

    public void setBigBarCode(String bigBarCode) {
        BigBarCode = bigBarCode;
    }

    public String getBigBatch() {
        return BigBatch;
    }

    public void setBigBatch(String bigBatch) {
        BigBatch = bigBatch;
    }

    public String getBigCostPrice() {
        return BigCostPrice;
    }

    public void setBigCostPrice(String bigCostPrice) {
        BigCostPrice = bigCostPrice;
    }

    public String getBigMaxPrice() {
        return BigMaxPrice;
    }

    public void setBigMaxPrice(String bigMaxPrice) {
        BigMaxPrice = bigMaxPrice;
    }

    public String getBigMinPrice() {
        return BigMinPrice;
    }

    public void setBigMinPrice(String bigMinPrice) {
        BigMinPrice = bigMinPrice;
    }

    public String getBigProductCount() {
        return BigProductCount;
    }

    /**
     * Negates on write when the key is "10", using the key as it stands at call time. Setting the
     * key afterwards does not rewrite a count that is already stored. Example: with key "10",
     * passing "4" stores MathUtils.multiply("4", "-1").
     */
    public void setBigProductCount(String bigProductCount) {
        if("10".equals(getUseTypeKey())){
            BigProductCount = MathUtils.multiply(bigProductCount,"-1");
        }else{
            BigProductCount = bigProductCount;
        }
    }

    /**
     * Undoes the negation from setBigProductCount by passing the stored value through
     * MathUtils.multiply with "-1" a second time. For any other key it returns the stored value
     * unchanged.
     */
    public String getBigProductCount4Display(){
        if("10".equals(getUseTypeKey())){
            return MathUtils.multiply(BigProductCount,"-1");
        }else{
            return BigProductCount;
        }
    }

    public String getBigProductID() {
        return BigProductID;
    }

    public void setBigProductID(String bigProductID) {
        BigProductID = bigProductID;
    }

    public String getBigProductName() {
        return BigProductName;
    }

    public void setBigProductName(String bigProductName) {
        BigProductName = bigProductName;
    }

    public String getBigProductPlanCount() {
        return BigProductPlanCount;
    }

    public void setBigProductPlanCount(String bigProductPlanCount) {
        BigProductPlanCount = bigProductPlanCount;
    }

    /**
     * Shown as stored: setBigProductPlanCount does not negate it for key "10".
     */
    public String getBigProductPlanCount4Display() {
        return BigProductPlanCount;
    }

    public String getBigProductPrice() {
        return BigProductPrice;
    }

    public void setBigProductPrice(String bigProductPrice) {
        BigProductPrice = bigProductPrice;
    }

    public String getBigProductUnit() {
        return BigProductUnit;
    }

    public void setBigProductUnit(String bigProductUnit) {
        BigProductUnit = bigProductUnit;
    }

    public String getBigSpec() {
        return BigSpec;
    }

    public void setBigSpec(String bigSpec) {
        BigSpec = bigSpec;
    }

    public String getBigSuggestionPrice() {
        return mBigSuggestionPrice;
    }

    public void setBigSuggestionPrice(String bigSuggestionPrice) {
        mBigSuggestionPrice = bigSuggestionPrice;
    }

    public String getCostPrice() {
        return CostPrice;
    }

    public void setCostPrice(String costPrice) {
        CostPrice = costPrice;
    }

    public String getMaxPrice() {
        return MaxPrice;
    }

    public void setMaxPrice(String maxPrice) {
        MaxPrice = maxPrice;
    }

    /**
     * Turns the stored string into a number for the comparison in isEnablePriceLimits.
     * Utils.obj2double also receives 0d here.
     */
    public double getMaxPriceAsDouble(){
        return Utils.obj2double(getMaxPrice(),0d);
    }

    public String getMinPrice() {
        return MinPrice;
    }

    public void setMinPrice(String minPrice) {
        MinPrice = minPrice;
    }

    /**
     * Numeric form of MinPrice for isEnablePriceLimits, converted the same way as
     * getMaxPriceAsDouble.
     */
    public double getMinPriceAsDouble(){
        return Utils.obj2double(getMinPrice(),0d);
    }

    public String getProductCount() {
        return ProductCount;
    }

    /**
     * Follows the same rule as setBigProductCount. With key "10" the stored value is
     * MathUtils.multiply(productCount, "-1"); otherwise the argument is stored unchanged.
     */
    public void setProductCount(String productCount) {
        if("10".equals(getUseTypeKey())){
            ProductCount = MathUtils.multiply(productCount,"-1");
        }else{
            ProductCount = productCount;
        }
    }

    /**
     * Reverses setProductCount. For key "10" a value stored as MathUtils.multiply("3", "-1") goes
     * through multiply with "-1" once more, so the two flips cancel and the entered value comes
     * back.
     */
    public String getProductCount4Display() {
        if("10".equals(getUseTypeKey())){
            return MathUtils.multiply(ProductCount,"-1");
        }else{
            return ProductCount;
        }
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getProductPlanCount() {
        return ProductPlanCount;
    }

    /**
     * Stored as given. getProductPlanCount4Display shows it as stored.
     */
    public void setProductPlanCount(String productPlanCount) {
        ProductPlanCount = productPlanCount;
    }

    public String getProductPlanCount4Display() {
        return ProductPlanCount;
    }

    public String getProductPrice() {
        return ProductPrice;
    }

    public void setProductPrice(String productPrice) {
        ProductPrice = productPrice;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public String getProductUnit() {
        return ProductUnit;
    }

    public void setProductUnit(String productUnit) {
        ProductUnit = productUnit;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getSpec() {
        return Spec;
    }

    public void setSpec(String spec) {
        Spec = spec;
    }

    public String getStockSatus() {
        return StockSatus;
    }

    public void setStockSatus(String stockSatus) {
        StockSatus = stockSatus;
    }

    public String getSuggestionPrice() {
        return mSuggestionPrice;
    }

    public void setSuggestionPrice(String suggestionPrice) {
        mSuggestionPrice = suggestionPrice;
    }

    public String getUseType() {
        return UseType;
    }

    public void setUseType(String useType) {
        UseType = useType;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    /**
     * Changing the key does not touch ProductCount or BigProductCount. Set it before the counts so
     * the "10" sign rule is applied when they are stored.
     */
    public void setUseTypeKey(String useTypeKey) {
        UseTypeKey = useTypeKey;
    }

    /**
     * True when either big-package bound parses to a value above 0, so one bound is enough to turn
     * limits on. When both are "0", as the first newInstance stores for rows that fail the C042
     * check, the result is false. Unlike isEnablePriceLimits, this uses the one-argument
     * Utils.obj2double.
     */
    public boolean isEnableBigPriceLimits(){
        return (Utils.obj2double(getBigMaxPrice()) > 0) || Utils.obj2double(getBigMinPrice()) > 0;
    }

    /**
     * Example: MaxPrice "0" with MinPrice "2.5" gives true because the minimum is above 0. Both
     * "0" gives false.
     */
    public boolean isEnablePriceLimits(){
        return (getMaxPriceAsDouble() > 0) || getMinPriceAsDouble() > 0;
    }

    /**
     * Passes this row's use type key and product type key to C042. Rows built by the
     * OrderDetailsEntity factory have a null product type key.
     */
    public boolean isHadValidPriceAndNotGiftType(){
        return C042.isHadValidPriceAndNotGiftType(getUseTypeKey(),getProductTypeKey());
    }

    /**
     * The result depends only on the use type key, which is handed to CM01_LesseeCM.
     */
    public boolean isNotTeJiaAndNeedCtrlPrice(){
        return CM01_LesseeCM.isNotTeJiaAndNeedCtrlPrice(getUseTypeKey());
    }

    /**
     * Rebuilds rows through the Parcel constructor, so the field order in writeToParcel decides
     * how each string is restored.
     */
    public static final Creator<OrderUseTypeDetailProduct> CREATOR = new Creator<OrderUseTypeDetailProduct>() {
        @Override
        public OrderUseTypeDetailProduct createFromParcel(Parcel in) {
            return new OrderUseTypeDetailProduct(in);
        }

        @Override
        public OrderUseTypeDetailProduct[] newArray(int size) {
            return new OrderUseTypeDetailProduct[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled form holds no file descriptors; every field is a plain
        // string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ProductID);
        dest.writeString(ProductName);
        dest.writeString(ProductPrice);
        dest.writeString(ProductCount);
        dest.writeString(ProductUnit);
        dest.writeString(BigProductID);
        dest.writeString(BigProductName);
        dest.writeString(BigProductPrice);
        dest.writeString(BigProductCount);
        dest.writeString(BigProductUnit);
        dest.writeString(UseType);
        dest.writeString(UseTypeKey);
        dest.writeString(BarCode);
        dest.writeString(StockSatus);
        dest.writeString(ProductPlanCount);
        dest.writeString(BigProductPlanCount);
        dest.writeString(MinPrice);
        dest.writeString(MaxPrice);
        dest.writeString(BigMinPrice);
        dest.writeString(BigMaxPrice);
        dest.writeString(ProductTypeKey);
        dest.writeString(BigCostPrice);
        dest.writeString(CostPrice);
        dest.writeString(Remark);
        dest.writeString(Spec);
        dest.writeString(Batch);
        dest.writeString(BigSpec);
        dest.writeString(BigBatch);
        dest.writeString(BigBarCode);
        dest.writeString(mSuggestionPrice);
        dest.writeString(mBigSuggestionPrice);
    }

    @Override
    public int getItemType() {
        // Every instance reports this same fixed code, so the multi-item adapter lays out all rows
        // of this class with one layout.
        return 2;
    }

    @NonNull
    public static OrderUseTypeDetailProduct newInstance(String useTypeKey, String useType, OrderDetailProductEntity orderDetailProductEntity) {
        boolean isHadValidPriceAndNotGiftType = C042.isHadValidPriceAndNotGiftType(useTypeKey,orderDetailProductEntity.getProductTypeKey());

        OrderUseTypeDetailProduct product = new OrderUseTypeDetailProduct();
        product.setRemark(null);
        product.setStockSatus(orderDetailProductEntity.getStockSatus());
        product.setProductTypeKey(orderDetailProductEntity.getProductTypeKey());
        // Comes before setProductCount further down, which reads the key to decide the sign.
        product.setUseTypeKey(useTypeKey);
        product.setUseType(useType);
        product.setProductID(orderDetailProductEntity.getProductID());
        product.setProductName(orderDetailProductEntity.getProductName());
        product.setProductUnit(orderDetailProductEntity.getUnit());
        product.setBarCode(orderDetailProductEntity.getBarCode());
        product.setSpec(orderDetailProductEntity.getSpec());
        product.setBatch(orderDetailProductEntity.getBatch());
        // With key "10" this zero also goes through the negation and is stored as
        // MathUtils.multiply("0", "-1").
        product.setProductCount("0");
        product.setProductPlanCount(null);
        // The ternary applies the C042 result to each bound, so a gift-type or invalid-price row
        // gets "0" limits regardless of the source's own bounds.
        product.setMaxPrice(isHadValidPriceAndNotGiftType ? orderDetailProductEntity.getMaxPrice() : "0");
        product.setMinPrice(isHadValidPriceAndNotGiftType ? orderDetailProductEntity.getMinPrice() : "0");
        product.setCostPrice(orderDetailProductEntity.getCostPrice());
        product.setProductPrice(isHadValidPriceAndNotGiftType ?
                NumberUtils.getPrice(orderDetailProductEntity.getStandardPrice()) : "0");
        // 大包装
        product.setBigProductID(orderDetailProductEntity.getBigProductID());
        product.setBigProductName(orderDetailProductEntity.getBigProductName());
        product.setBigProductUnit(orderDetailProductEntity.getBigUnit());
        product.setBigBarCode(orderDetailProductEntity.getBigBarCode());
        product.setBigSpec(orderDetailProductEntity.getBigSpec());
        product.setBigBatch(orderDetailProductEntity.getBigBatch());
        product.setBigProductCount("0");
        product.setBigProductPlanCount(null);
        product.setBigMaxPrice(isHadValidPriceAndNotGiftType ? orderDetailProductEntity.getBigMaxPrice() : "0");
        product.setBigMinPrice(isHadValidPriceAndNotGiftType ? orderDetailProductEntity.getBigMinPrice() : "0");
        product.setBigCostPrice(orderDetailProductEntity.getBigCostPrice());
        product.setBigProductPrice(isHadValidPriceAndNotGiftType ?
                NumberUtils.getPrice(orderDetailProductEntity.getBigStandardPrice()) : "0");
        return product;
    }

    @NonNull
    public static OrderUseTypeDetailProduct newInstance(String useTypeKey, String useType, ProductDeliveryDetailEntity productDeliveryDetailEntity) {
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = new OrderUseTypeDetailProduct();
        orderUseTypeDetailProduct.setRemark(productDeliveryDetailEntity.getRemark());
        orderUseTypeDetailProduct.setStockSatus(productDeliveryDetailEntity.getStockStatus());
        orderUseTypeDetailProduct.setProductTypeKey(productDeliveryDetailEntity.getProductTypeKey());
        // Must come before setProductCount and setBigProductCount below so their sign rule sees
        // this key.
        orderUseTypeDetailProduct.setUseTypeKey(useTypeKey);
        orderUseTypeDetailProduct.setUseType(useType);
        orderUseTypeDetailProduct.setProductID(productDeliveryDetailEntity.getProductID());
        orderUseTypeDetailProduct.setProductName(productDeliveryDetailEntity.getProductName());
        orderUseTypeDetailProduct.setProductUnit(productDeliveryDetailEntity.getProductUnit());
        orderUseTypeDetailProduct.setBarCode(productDeliveryDetailEntity.getBarcode());
        orderUseTypeDetailProduct.setSpec(productDeliveryDetailEntity.getSpec());
        orderUseTypeDetailProduct.setBatch(productDeliveryDetailEntity.getBatch());
        orderUseTypeDetailProduct.setProductCount(productDeliveryDetailEntity.getDeliveryCount());
        orderUseTypeDetailProduct.setProductPlanCount(productDeliveryDetailEntity.getPlanDeliveryCount());
        orderUseTypeDetailProduct.setMaxPrice(null);
        orderUseTypeDetailProduct.setMinPrice(null);
        orderUseTypeDetailProduct.setCostPrice(productDeliveryDetailEntity.getCostPrice());
        orderUseTypeDetailProduct.setProductPrice(NumberUtils.getPrice(productDeliveryDetailEntity.getProductPrice()));
        /*大包装*/
        orderUseTypeDetailProduct.setBigProductID(productDeliveryDetailEntity.getBigProductID());
        orderUseTypeDetailProduct.setBigProductName(productDeliveryDetailEntity.getBigProductName());
        orderUseTypeDetailProduct.setBigProductUnit(productDeliveryDetailEntity.getBigProductUnit());
        orderUseTypeDetailProduct.setBigBarCode(productDeliveryDetailEntity.getBigBarCode());
        orderUseTypeDetailProduct.setBigSpec(productDeliveryDetailEntity.getBigSpec());
        orderUseTypeDetailProduct.setBigBatch(productDeliveryDetailEntity.getBigBatch());
        orderUseTypeDetailProduct.setBigProductCount(productDeliveryDetailEntity.getBigDeliveryCount());
        orderUseTypeDetailProduct.setBigProductPlanCount(productDeliveryDetailEntity.getBigPlanDeliveryCount());
        orderUseTypeDetailProduct.setBigMaxPrice(null);
        orderUseTypeDetailProduct.setBigMinPrice(null);
        orderUseTypeDetailProduct.setBigCostPrice(productDeliveryDetailEntity.getBigCostPrice());
        orderUseTypeDetailProduct.setBigProductPrice(NumberUtils.getPrice(productDeliveryDetailEntity.getBigProductPrice()));
        return orderUseTypeDetailProduct;
    }


    @NonNull
    public static OrderUseTypeDetailProduct newInstance(String useTypeKey, String useType, OrderProductEntity orderProductEntity) {
        OrderUseTypeDetailProduct product = new OrderUseTypeDetailProduct();
        product.setRemark(null);
        product.setStockSatus(orderProductEntity.getStockSatus());
        product.setProductTypeKey(orderProductEntity.getProductTypeKey());
        product.setUseTypeKey(useTypeKey);
        product.setUseType(useType);
        product.setProductID(orderProductEntity.getProductID());
        product.setProductName(orderProductEntity.getProductName());
        product.setProductUnit(orderProductEntity.getProductUnit());
        product.setBarCode(orderProductEntity.getBarCode());
        product.setSpec(orderProductEntity.getSpec());
        product.setBatch(orderProductEntity.getBatch());
        product.setProductCount(null);
        product.setProductPlanCount(null);
        product.setMaxPrice(orderProductEntity.getMaxPrice());
        product.setMinPrice(orderProductEntity.getMinPrice());
        product.setCostPrice(orderProductEntity.getCostPrice());
        product.setProductPrice(NumberUtils.getPrice(orderProductEntity.getStandardPrice()));
        /*大包装*/
        product.setBigProductID(orderProductEntity.getBigProductID());
        product.setBigProductName(orderProductEntity.getBigProductName());
        product.setBigProductUnit(orderProductEntity.getBigProductUnit());
        product.setBigBarCode(orderProductEntity.getBigBarCode());
        product.setBigSpec(orderProductEntity.getBigSpec());
        product.setBigBatch(orderProductEntity.getBigBatch());
        product.setBigProductCount(null);
        product.setBigProductPlanCount(null);
        product.setBigMaxPrice(orderProductEntity.getBigMaxPrice());
        product.setBigMinPrice(orderProductEntity.getBigMinPrice());
        product.setBigCostPrice(orderProductEntity.getBigCostPrice());
        product.setBigProductPrice(NumberUtils.getPrice(orderProductEntity.getBigStandardPrice()));
        return product;
    }

    @NonNull
    public static OrderUseTypeDetailProduct newInstance(String useTypeKey, String useType, OrderDetailsEntity orderDetailsEntity, ProductEntity productEntity, ProductEntity bigProductEntity) {
        OrderUseTypeDetailProduct product = new OrderUseTypeDetailProduct();
        product.setRemark(orderDetailsEntity.getRemark());
        product.setStockSatus(orderDetailsEntity.getStockSatus());
        product.setProductTypeKey(null);
        product.setUseTypeKey(useTypeKey);
        product.setUseType(useType);
        product.setProductID(orderDetailsEntity.getProductID());
        product.setProductName(orderDetailsEntity.getProductName());
        product.setProductUnit(orderDetailsEntity.getProductUnit());
        product.setBarCode(orderDetailsEntity.getBarCode());
        product.setSpec(orderDetailsEntity.getSpec());
        product.setBatch(orderDetailsEntity.getBatch());
        // Concatenating with "" turns the count into its string form, so 2 becomes "2".
        // setProductCount then negates it when the key is "10".
        product.setProductCount(orderDetailsEntity.getCount() + "");
        product.setProductPlanCount(null);
        product.setMaxPrice(productEntity.getMaxPrice());
        product.setMinPrice(productEntity.getMinPrce());
        product.setCostPrice(productEntity.getCostPrice());
        product.setProductPrice(NumberUtils.getPrice(orderDetailsEntity.getPrice()));
        /*大包装*/
        if (orderDetailsEntity.getBigOrderDetailsEntity() != null) {
            product.setBigProductID(orderDetailsEntity.getBigOrderDetailsEntity().getProductID());
            product.setBigProductName(orderDetailsEntity.getBigOrderDetailsEntity().getProductName());
            product.setBigProductUnit(orderDetailsEntity.getBigOrderDetailsEntity().getProductUnit());
            product.setBigBarCode(orderDetailsEntity.getBigOrderDetailsEntity().getBarCode());
            product.setBigSpec(orderDetailsEntity.getBigOrderDetailsEntity().getSpec());
            product.setBigBatch(orderDetailsEntity.getBigOrderDetailsEntity().getBatch());
            product.setBigProductCount(orderDetailsEntity.getBigOrderDetailsEntity().getCount() + "");
            product.setBigProductPlanCount(null);
            // bigProductEntity may be null. In that case the big bounds and cost stay null, while
            // the big price still comes from the big order detail.
            product.setBigMaxPrice(bigProductEntity!=null?bigProductEntity.getMaxPrice():null);
            product.setBigMinPrice(bigProductEntity!=null?bigProductEntity.getMinPrce():null);
            product.setBigCostPrice(bigProductEntity!=null?bigProductEntity.getCostPrice():null);
            product.setBigProductPrice(NumberUtils.getPrice(orderDetailsEntity.getBigOrderDetailsEntity().getPrice()));
        }
        return product;
    }
}
