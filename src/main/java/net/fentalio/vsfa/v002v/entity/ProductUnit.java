/*
 * Holds one packaging unit of a product for display and order entry. Product, packaging and
 * barcode data are read through the wrapped ProductUnitEntity, while the count, plan count and
 * price fields are mutable strings owned by this object. The constructor seeds those fields from
 * the entity, and getUnitList builds one instance per unit of a SKU. clone gives a copy whose
 * editable fields can change on their own while the entity is still shared. Static helpers render
 * a map of unit names to counts as colored rich text.
 */
package net.fentalio.vsfa.v002v.entity;

import android.text.Html;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**<pre>
 * 商品单位（仅用于显示）: 可以用来存储订货单中的每个商品的每个单位的相关信息
 *</pre>
 */
public class ProductUnit implements Cloneable{

    /**
     * Shared with clones; every product and packaging getter delegates to this object.
     */
    private final ProductUnitEntity mProductUnitEntity;
    public ProductUnit(ProductUnitEntity productUnitEntity){
        super();
        mProductUnitEntity = productUnitEntity;
        // The count starts at "0" and the plan count at null, which getProductPlanCountAsInt reads
        // through obj2int with fallback 0. Both product price and suggestion price start from the
        // standard price.
        setProductCount("0");
        setProductPlanCount(null);
        setMaxPrice(NumberUtils.getPrice(productUnitEntity.getMaxPrice()));
        setMinPrice(NumberUtils.getPrice(productUnitEntity.getMinPrice()));
        setCostPrice(NumberUtils.getPrice(productUnitEntity.getCostPrice()));
        setProductPrice(NumberUtils.getPrice(productUnitEntity.getStandardPrice()));
        setSuggestionPrice(NumberUtils.getPrice(productUnitEntity.getStandardPrice()));
    }

    /** 使用默认的单位间隔字符生成各单位及其数量的显示文本，跳过数量为空或0的单位 */
    @NonNull
    public static SpannableStringBuilder getTotalUnitAndCountDisplayText(Map<String, Integer> productUnitAndCount){
        // Uses the lessee-wide unit separator from CM01_LesseeCM and skips null or zero counts.
        return getTotalUnitAndCountDisplayText(productUnitAndCount, CM01_LesseeCM.getUnitSpaceChars(), true);
    }

    public static SpannableStringBuilder getTotalUnitAndCountDisplayText(Map<String, Integer> productUnitAndCount, String italicTag) {
        return getTotalUnitAndCountDisplayText(productUnitAndCount, italicTag, true);
    }

    public static SpannableStringBuilder getTotalUnitAndCountDisplayText(Map<String, Integer> productUnitAndCount, String italicTag, boolean skipNullOrZero) {
        SpannableStringBuilder stockBuilder = new SpannableStringBuilder();
        //print num(unit) if not zero
        for (Map.Entry<String, Integer> productUnitEntry : productUnitAndCount.entrySet()) {
            // Parsed as !skip || (value non-null && value non-zero). With skipping off, a null
            // count is formatted as the text "null".
            if(!skipNullOrZero || productUnitEntry.getValue() != null && productUnitEntry.getValue() != 0) {
                // Count and unit name get different font colors, and the separator follows every
                // printed entry, including the last one. Example: with skipping, {box=2, piece=0}
                // and separator " " give "2box ". Entries are printed in the map's iteration
                // order.
                stockBuilder.append(Html.fromHtml(String.format("<font color=\"#323232\">%s</font>", productUnitEntry.getValue())));
                stockBuilder.append(Html.fromHtml(String.format("<font color=\"#787878\">%s</font>", productUnitEntry.getKey())));
                stockBuilder.append(italicTag);
            }
        }
        // When nothing was printed, whether from an empty map or all counts being skipped, the
        // text "无" is returned instead of an empty builder.
        if(stockBuilder.length() == 0){
            stockBuilder.append("无");
        }
        return stockBuilder;
    }

    @Override
    @NonNull
    public ProductUnit clone(){
        try {
            // Object.clone copies fields shallowly. The String fields are immutable, so setters on
            // the copy leave the original unchanged, but mProductUnitEntity is the same instance
            // in both.
            return (ProductUnit) super.clone();
        } catch (CloneNotSupportedException e) {
            // Only reachable if Cloneable were removed from the class; wrapping lets clone avoid
            // declaring a checked exception.
            throw new RuntimeException(e);
        }
    }

    //region 创建列表
    @NonNull
    public static List<ProductUnit> getUnitList(@NonNull String sKuNo) {
        List<ProductUnit> productUnits = new ArrayList<>();
        // Order follows ProductUnitEntity.Dao.getUnitList, and each unit gets fresh count and
        // price fields from the constructor.
        List<ProductUnitEntity> list = new ProductUnitEntity.Dao().getUnitList(sKuNo);
        for(ProductUnitEntity unit : list) {
            productUnits.add(new ProductUnit(unit));
        }
        return productUnits;
    }
    //endregion

    //region 商品和包装信息
    public String getProductID() {
        return mProductUnitEntity.getProductID();
    }

    /**
     * 换算比例
     * @return 比例
     */
    public int getConvertRatioAsInt() {
        return mProductUnitEntity.getConvertRatioAsInt();
    }
    public String getConvertRatio() {
        return mProductUnitEntity.getConvertRatio();
    }

    public boolean isSku() {
        // True for the unit whose product id equals its SKU; getSKU is declared non-null, so
        // equals is called on that side.
        return getSKU().equals(getProductID());
    }

    public String getPackageLevel(){return mProductUnitEntity.getPackageLevel();}

    public int getPackageLevelAsInt(){return mProductUnitEntity.getPackageLevelAsInt();}

    /**
     * 所属分类key
     * @return 分类key
     */
    @NonNull
    public String getProductBelongKey() {
        return TextUtils.valueOfNoNull(mProductUnitEntity.getProductBelongKey());
    }

    /**
     * 所属分类name
     * @return 分类name
     */
    @NonNull
    public String getProductBelongName(){return mProductUnitEntity.getProductBelongName();}

    /**
     * 产品类别key
     * @return 产品类别的key
     */
    @NonNull
    public String getProductCategoryKey(){return TextUtils.valueOfNoNull(mProductUnitEntity.getProductCategoryKey());}

    /**
    * 是否启用最大单价和最小单价限制
    * @return true：启用限制 false：不启用价格限制
    */
    public boolean isEnablePriceLimits()
    {
        // Both bounds are read through obj2double with fallback 0, so limits count as enabled only
        // when at least one bound is positive.
        return getMaxPriceAsDouble() > 0D || getMinPriceAsDouble() > 0D;
    }

    public boolean isHaveBiggerPackage(){
        return mProductUnitEntity.isHaveBiggerPackage();
    }
    //endregion

    //region 其他（费用/价格/销量）
    private String ProductCount,//数量
            ProductPlanCount,//数量
            MaxPrice,
            MinPrice,
            mSuggestionPrice,
            CostPrice,
            ProductPrice;

    public String getCostPrice(){return CostPrice;}
    public void setCostPrice(String costPrice){CostPrice = costPrice;}
    public String getMaxPrice() { return MaxPrice;}
    public void setMaxPrice(String maxPrice){MaxPrice = maxPrice;}
    public double getMaxPriceAsDouble(){
        return Utils.obj2double(getMaxPrice(),0D);
    }
    public String getMinPrice(){return MinPrice;}
    public void setMinPrice(String minPrice){MinPrice = minPrice;}
    public double getMinPriceAsDouble(){
        return Utils.obj2double(getMinPrice(), 0D);
    }

    public String getProductCount() {
        return ProductCount;
    }

    public void setProductCount(int productCount){
        ProductCount = String.valueOf(productCount);
    }
    public void setProductCount(String productCount) {
        ProductCount = productCount;
    }
    public int getProductCountAsInt() {
        return Utils.obj2int(ProductCount, 0);
    }

    public String getProductPlanCount() {
        return ProductPlanCount;
    }

    public void setProductPlanCount(String productPlanCount) {
        ProductPlanCount = productPlanCount;
    }

    public int getProductPlanCountAsInt() {
        return Utils.obj2int(ProductPlanCount, 0);
    }

    public String getProductPrice() {
        return ProductPrice;
    }

    public void setProductPrice(String productPrice) {
        ProductPrice = productPrice;
    }

    public String getSuggestionPrice() {
        return mSuggestionPrice;
    }

    public void setSuggestionPrice(String mSuggestionPrice) {
        this.mSuggestionPrice = mSuggestionPrice;
    }
    //endregion

    //region 转换/条形码
    /**
     * 此包装对应的条形码
     */
    public String getBarCode() {
        return mProductUnitEntity.getBarCode();
    }

    /**
     * 此包装对应的SKU包装的条形码
     */
    public String getBarCodeOfSKU() {
        // The unit whose id is the SKU already has the SKU's barcode; any other unit looks up the
        // MS06 row whose TID is the SKU.
        if(getProductID().equals(getSKU())){
            return getBarCode();
        }else{
            return DBHelper.getStringByArgs("select BarCode from MS06_Product where TID=?1", new String[]{getSKU()});
        }
    }

    /**
     * 单位规格
     * @return 规格
     */
    public String getSpec(){
        return mProductUnitEntity.getSpec();
    }
    //endregion

    @NonNull
    public String getSKU(){
        return mProductUnitEntity.getSKU();
    }

    public String getProductNumber() {
        return mProductUnitEntity.getProductNumber();
    }

    public String getProductName() {
        return mProductUnitEntity.getProductName();
    }

    public String getProductUnit(){
        return mProductUnitEntity.getUnit();
    }
}
