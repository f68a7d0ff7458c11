/*
 * Resolves a product's max, min and standard price by trying sources in a fixed priority and
 * stopping at the first one that has a row for the product and price group. When the dealer
 * web-API option is enabled and the supplied map came from that API, only that map is consulted.
 * Otherwise the order is the per-customer price table, then the supplied dealer map, then the
 * company-wide table (skipped for group "01"), and finally the product's own values. fillAllPrices
 * writes the result into a ProductUnit, while the getSuggestion* methods return one field each,
 * with AsD variants converting it through Utils.obj2double. Both DAOs are created lazily on first
 * use and shared by every call.
 */
package net.fentalio.vsfa.v002v.entity;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;

public class PriceManager {
    /**
     * Company-wide price DAO. It stays null until getMs515Dao first runs, so read it only through
     * that getter.
     */
    @SuppressLint("StaticFieldLeak")
    private static MS515_ProductPriceEntity.DAO ms515Dao;
    /**
     * Per-customer price DAO, created lazily by getRs265Dao and likewise to be read only through
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    private static RS265_Customer_Product_PriceEntity.DAO rs265Dao;

    /**
     * @param customerID               客户ID
     * @param customerProductPriceMap  经销商控制的特定客户商品价
     * @param product                  商品实体
     * @param priceGroupIDOfGeneralSKU 通用
     */
    public static void fillAllPrices(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnit product, @NonNull String priceGroupIDOfGeneralSKU) {
        // The web-API branch skips all local tables. If the map has no entry, the product keeps
        // whatever max, min and price it already held, and only the suggestion price is refreshed
        // from it.
        if (WebApi4GetCustomerProductPriceOfDealer.isEnable() && WebApi4GetCustomerProductPriceOfDealer.isComeFromWebApi(customerProductPriceMap)) {
            // Map keys are the product ID and price group ID joined with no separator, e.g. "P100"
            // + "02" gives "P10002". The same key is built in every lookup below.
            RS10_ProductPrice_CustomerGroupEntity priceEntity = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity != null) {
                product.setMaxPrice(priceEntity.getMaxPrice());
                product.setMinPrice(priceEntity.getMinPrice());
                product.setProductPrice(priceEntity.getProductPrice());
            }
            product.setSuggestionPrice(product.getProductPrice());
            return;
        }
        // isSet records that a higher-priority source matched, so the lower ones are skipped. A
        // match always overwrites max, min and price together, never one field alone.
        boolean isSet = false;
        // The customer-specific row wins first. Its standard price, not a separate product price,
        // becomes the product price.
        RS265_Customer_Product_PriceEntity priceEntity = getRs265Dao().getPriceInfo(customerID, product.getProductID(), priceGroupIDOfGeneralSKU);
        if (priceEntity != null) {
            isSet = true;
            product.setMaxPrice(priceEntity.getMaxPrice());
            product.setMinPrice(priceEntity.getMinPrice());
            product.setProductPrice(priceEntity.getStandPrice());
        }
        //如果当前客户没有设置该商品价格,那么检查代理商关于该客户的指定的价格
        if (!isSet && customerProductPriceMap != null && customerProductPriceMap.size() > 0) {
            RS10_ProductPrice_CustomerGroupEntity dealerPriceEntity = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (dealerPriceEntity != null) {
                isSet = true;
                product.setMaxPrice(dealerPriceEntity.getMaxPrice());
                product.setMinPrice(dealerPriceEntity.getMinPrice());
                product.setProductPrice(dealerPriceEntity.getProductPrice());
            }
        }
        //如果两个都没设置,那么就是用公司统一设置的
        if (!isSet && !"01".equals(priceGroupIDOfGeneralSKU)) {
            MS515_ProductPriceEntity comPriceEntity = getMs515Dao().getPriceInfo(product.getProductID(), priceGroupIDOfGeneralSKU);
            if (comPriceEntity != null) {
                product.setMaxPrice(comPriceEntity.getMaxPrice());
                product.setMinPrice(comPriceEntity.getMinPrice());
                product.setProductPrice(comPriceEntity.getStandPrice());
            }
        }
        // This runs whichever source matched, or none. It replaces only the product price; max and
        // min keep the values resolved above.
        if (CM01_LesseeCM.isEnableProductLastSalesPrice()) {
            product.setProductPrice(MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice(customerID, product));
        }
        // The suggestion price copies the final product price, so with last-sales pricing on it
        // equals the last-sales result rather than the table price.
        product.setSuggestionPrice(product.getProductPrice());
    }

    /**
     * Builds the DAO on first call from the application instance and returns the same object
     * afterwards.
     */
    public static MS515_ProductPriceEntity.DAO getMs515Dao() {
        if (ms515Dao == null) {
            ms515Dao = new MS515_ProductPriceEntity.DAO(VSfaApplication.getInstance());
        }
        return ms515Dao;
    }

    public static RS265_Customer_Product_PriceEntity.DAO getRs265Dao() {
        if (rs265Dao == null) {
            rs265Dao = new RS265_Customer_Product_PriceEntity.DAO(VSfaApplication.getInstance());
        }
        return rs265Dao;
    }

    /**
     * Follows the same priority order as fillAllPrices but returns the first max price found
     * instead of writing it. No last-sales step is applied, and the fallback is the entity's own
     * max price.
     */
    public static String getSuggestionMaxPrice(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnitEntity product, @NonNull String priceGroupIDOfGeneralSKU) {
        if (WebApi4GetCustomerProductPriceOfDealer.isEnable() && WebApi4GetCustomerProductPriceOfDealer.isComeFromWebApi(customerProductPriceMap)) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity != null) {
                return priceEntity.getMaxPrice();
            }
            return product.getMaxPrice();
        }
        RS265_Customer_Product_PriceEntity priceEntity = getRs265Dao().getPriceInfo(customerID, product.getProductID(), priceGroupIDOfGeneralSKU);
        if (priceEntity != null) {
            return priceEntity.getMaxPrice();
        }
        if (customerProductPriceMap != null && customerProductPriceMap.size() > 0) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity2 = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity2 != null) {
                return priceEntity2.getMaxPrice();
            }
        }
        //如果两个都没设置,那么就是用公司统一设置的
        if (!"01".equals(priceGroupIDOfGeneralSKU)) {
            MS515_ProductPriceEntity comPriceEntity = getMs515Dao().getPriceInfo(product.getProductID(), priceGroupIDOfGeneralSKU);
            if (comPriceEntity != null) {
                return comPriceEntity.getMaxPrice();
            }
        }
        return product.getMaxPrice();
    }

    /**
     * Numeric form of the max price. Conversion of empty or non-numeric text is left entirely to
     * Utils.obj2double.
     */
    public static double getSuggestionMaxPriceAsD(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnitEntity product, @NonNull String priceGroupIDOfGeneralSKU) {
        return Utils.obj2double(getSuggestionMaxPrice(customerID, customerProductPriceMap, product, priceGroupIDOfGeneralSKU));
    }

    /**
     * Same lookup chain as the max-price getter, returning min prices and falling back to the
     * entity's min price.
     */
    public static String getSuggestionMinPrice(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnitEntity product, @NonNull String priceGroupIDOfGeneralSKU) {
        if (WebApi4GetCustomerProductPriceOfDealer.isEnable() && WebApi4GetCustomerProductPriceOfDealer.isComeFromWebApi(customerProductPriceMap)) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity != null) {
                return priceEntity.getMinPrice();
            }
            return product.getMinPrice();
        }
        RS265_Customer_Product_PriceEntity priceEntity = getRs265Dao().getPriceInfo(customerID, product.getProductID(), priceGroupIDOfGeneralSKU);
        if (priceEntity != null) {
            return priceEntity.getMinPrice();
        }
        if (customerProductPriceMap != null && customerProductPriceMap.size() > 0) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity2 = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity2 != null) {
                return priceEntity2.getMinPrice();
            }
        }
        //如果两个都没设置,那么就是用公司统一设置的
        if (!"01".equals(priceGroupIDOfGeneralSKU)) {
            MS515_ProductPriceEntity comPriceEntity = getMs515Dao().getPriceInfo(product.getProductID(), priceGroupIDOfGeneralSKU);
            if (comPriceEntity != null) {
                return comPriceEntity.getMinPrice();
            }
        }
        return product.getMinPrice();
    }

    public static double getSuggestionMinPriceAsD(String customerID, Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, ProductUnitEntity product, String priceGroupIDOfGeneralSKU) {
        return Utils.obj2double(getSuggestionMinPrice(customerID, customerProductPriceMap, product, priceGroupIDOfGeneralSKU));
    }

    /**
     * Returns the standard price from the customer or company table, or the dealer row's product
     * price. Because the last-sales step is absent here, the result can differ from the suggestion
     * price that fillAllPrices sets when that feature is enabled.
     */
    public static String getSuggestionPrice(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnitEntity product, @NonNull String priceGroupIDOfGeneralSKU) {
        if (WebApi4GetCustomerProductPriceOfDealer.isEnable() && WebApi4GetCustomerProductPriceOfDealer.isComeFromWebApi(customerProductPriceMap)) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity != null) {
                return priceEntity.getProductPrice();
            }
            // The fallback is the entity's standard price, not a product-price field.
            return product.getStandardPrice();
        }
        RS265_Customer_Product_PriceEntity priceEntity = getRs265Dao().getPriceInfo(customerID, product.getProductID(), priceGroupIDOfGeneralSKU);
        if (priceEntity != null) {
            return priceEntity.getStandPrice();
        }
        if (customerProductPriceMap != null && customerProductPriceMap.size() > 0) {
            RS10_ProductPrice_CustomerGroupEntity priceEntity2 = customerProductPriceMap.get(product.getProductID() + priceGroupIDOfGeneralSKU);
            if (priceEntity2 != null) {
                return priceEntity2.getProductPrice();
            }
        }
        //如果两个都没设置,那么就是用公司统一设置的
        if (!"01".equals(priceGroupIDOfGeneralSKU)) {
            MS515_ProductPriceEntity comPriceEntity = getMs515Dao().getPriceInfo(product.getProductID(), priceGroupIDOfGeneralSKU);
            if (comPriceEntity != null) {
                return comPriceEntity.getStandPrice();
            }
        }
        return product.getStandardPrice();
    }

    public static double getSuggestionPriceAsD(@Nullable final String customerID, @Nullable final Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPriceMap, @NonNull final ProductUnitEntity product, @NonNull String priceGroupIDOfGeneralSKU) {
        return Utils.obj2double(getSuggestionPrice(customerID, customerProductPriceMap, product, priceGroupIDOfGeneralSKU));
    }
}
