/*
 * Stock product row kept in BaseEntity's key/value store and exposed through a getter and a setter
 * for each column. Most columns come in pairs, a plain key and a "Big"-prefixed twin
 * (BarCode/BigBarCode, CostPrice/BigCostPrice, ProductCount/BigProductCount, and so on). Some
 * getters read through getValue and others through getValueNoNull, so check which one a field uses
 * before relying on its result. isGood derives a flag from the stock status column. The nested Dao
 * builds a customer's sale product list from SQL kept in string resources.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Extends BaseEntity directly rather than BaseObjectEntity, and does not implement Parcelable,
 * unlike ProductEntity.
 */
public class StockProductEntity extends BaseEntity {

    public String getBarCode()
    {
        return getValue("BarCode");
    }

    public void setBarCode(String value)
    {
        this.setValue("BarCode", value);
    }

    public String getBigBarCode()
    {
        return getValue("BigBarCode");
    }

    public void setBigBarCode(String value)
    {
        this.setValue("BigBarCode", value);
    }

    public String getBigCostPrice()
    {
        return getValue("BigCostPrice");
    }

    public void setBigCostPrice(String value)
    {
        this.setValue("BigCostPrice", value);
    }

    /**
     * Of the Big* getters, only this one and getBigProductNumber read through getValueNoNull; the
     * rest use getValue.
     */
    public String getBigLastSalesPrice()
    {
        return getValueNoNull("BigLastSalesPrice");
    }

    public void setBigLastSalesPrice(String value)
    {
        this.setValue("BigLastSalesPrice", value);
    }

    public String getBigMaxPrice()
    {
        return getValue("BigMaxPrice");
    }

    public void setBigMaxPrice(String value)
    {
        this.setValue("BigMaxPrice", value);
    }

    public String getBigMinPrice()
    {
        return getValue("BigMinPrice");
    }

    public void setBigMinPrice(String value)
    {
        this.setValue("BigMinPrice", value);
    }

    public String getBigProductCount()
    {
        return getValue("BigProductCount");
    }

    public void setBigProductCount(String value)
    {
        this.setValue("BigProductCount", value);
    }

    public String getBigProductID()
    {
        return getValue("BigProductID");
    }

    public void setBigProductID(String value)
    {
        this.setValue("BigProductID", value);
    }

    public String getBigProductName()
    {
        return getValue("BigProductName");
    }

    public void setBigProductName(String value)
    {
        this.setValue("BigProductName", value);
    }

    public String getBigProductNumber()
    {
        return getValueNoNull("BigProductNumber");
    }

    public void setBigProductNumber(String value)
    {
        this.setValue("BigProductNumber", value);
    }

    public String getBigProductUnit()
    {
        return getValue("BigProductUnit");
    }

    public void setBigProductUnit(String value)
    {
        this.setValue("BigProductUnit", value);
    }

    public String getBigStandardPrice()
    {
        return getValue("BigStandardPrice");
    }

    public void setBigStandardPrice(String value)
    {
        this.setValue("BigStandardPrice", value);
    }

    public String getCostPrice()
    {
        return getValue("CostPrice");
    }

    public void setCostPrice(String value)
    {
        this.setValue("CostPrice", value);
    }

    /**
     * The plain twin of BigLastSalesPrice, and likewise read through getValueNoNull.
     */
    public String getLastSalesPrice()
    {
        return getValueNoNull("LastSalesPrice");
    }

    public void setLastSalesPrice(String value)
    {
        this.setValue("LastSalesPrice", value);
    }

    public String getMaxPrice()
    {
        return getValue("MaxPrice");
    }

    public void setMaxPrice(String value)
    {
        this.setValue("MaxPrice", value);
    }

    public String getMinPrice()
    {
        return getValue("MinPrice");
    }

    public void setMinPrice(String value)
    {
        this.setValue("MinPrice", value);
    }

    public String getProductBelongKey()
    {
        return getValue("ProductBelongKey");
    }

    public void setProductBelongKey(String value)
    {
        this.setValue("ProductBelongKey", value);
    }

    public String getProductCategoryKey()
    {
        return getValue("ProductCategoryKey");
    }

    public void setProductCategoryKey(String value)
    {
        this.setValue("ProductCategoryKey", value);
    }

    /**
     * Counts are held as strings, here and in BigProductCount; any arithmetic on them must parse
     * them first.
     */
    public String getProductCount()
    {
        return getValue("ProductCount");
    }

    public void setProductCount(String value)
    {
        this.setValue("ProductCount", value);
    }

    public String getProductID()
    {
        return getValue("ProductID");
    }

    public void setProductID(String value)
    {
        this.setValue("ProductID", value);
    }

    public String getProductName()
    {
        return getValue("ProductName");
    }

    public void setProductName(String value)
    {
        this.setValue("ProductName", value);
    }

    /**
     * Like BigProductNumber, this is read through getValueNoNull.
     */
    public String getProductNumber()
    {
        return getValueNoNull("ProductNumber");
    }

    public void setProductNumber(String value)
    {
        this.setValue("ProductNumber", value);
    }

    public String getProductTypeKey()
    {
        return getValue("ProductTypeKey");
    }

    public void setProductTypeKey(String value)
    {
        this.setValue("ProductTypeKey", value);
    }

    public String getProductUnit()
    {
        return getValue("ProductUnit");
    }

    public void setProductUnit(String value)
    {
        this.setValue("ProductUnit", value);
    }

    /**
     * The promotion accessors drop the "Promotion_" prefix in the stored key: this pair reads and
     * writes the key "Content".
     */
    public String getPromotion_Content()
    {
        return getValueNoNull("Content");
    }

    public void setPromotion_Content(String value)
    {
        this.setValue("Content", value);
    }

    /**
     * Stored under the bare key "EndDateTime".
     */
    public String getPromotion_EndDateTime()
    {
        return getValueNoNull("EndDateTime");
    }

    public void setPromotion_EndDateTime(String value)
    {
        this.setValue("EndDateTime", value);
    }

    /**
     * Stored under "IsEnabled" as a string; nothing here converts it to a boolean.
     */
    public String getPromotion_IsEnabled()
    {
        return getValueNoNull("IsEnabled");
    }

    public void setPromotion_IsEnabled(String value)
    {
        this.setValue("IsEnabled", value);
    }

    /**
     * Stored under "StartDateTime", in the same row as EndDateTime.
     */
    public String getPromotion_StartDateTime()
    {
        return getValueNoNull("StartDateTime");
    }

    public void setPromotion_StartDateTime(String value)
    {
        this.setValue("StartDateTime", value);
    }

    public String getSKU()
    {
        return getValueNoNull("SKU");
    }

    public void setSKU(String value)
    {
        this.setValue("SKU", value);
    }

    /**
     * Read with getValue as raw text; nothing here parses it as a number.
     */
    public String getScaleFactor()
    {
        return getValue("ScaleFactor");
    }

    public void setScaleFactor(String value)
    {
        this.setValue("ScaleFactor", value);
    }

    public String getSpec()
    {
        return getValueNoNull("Spec");
    }

    public void setSpec(String value)
    {
        this.setValue("Spec", value);
    }

    public String getStandardPrice()
    {
        return getValue("StandardPrice");
    }

    public void setStandardPrice(String value)
    {
        this.setValue("StandardPrice", value);
    }

    /**
     * The key is spelled "StockSatus", matching the method names; writes and reads must use
     * exactly this spelling.
     */
    public String getStockSatus()
    {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String value)
    {
        this.setValue("StockSatus", value);
    }
    /**
     * True only when the status is exactly "01". A missing or empty value, or any other code such
     * as "02", gives false. Calling equals on the literal avoids dereferencing a null status.
     */
    public boolean isGood()
    {
        return "01".equals(getStockSatus());
    }

    /**
     * Gets its query helpers, such as getListByArgs, from BaseEntityDao, typed to
     * StockProductEntity.
     */
    public static class Dao extends BaseEntityDao<StockProductEntity> {
        public Dao(Context context) {
            super(context);
        }

        public List<StockProductEntity> getAllSaleProductList()
        {
            return null;
        }
        public List<StockProductEntity> getVehicleStockProductList(String vehicleID)
        {
            return null;
        }
        public List<StockProductEntity> getAllNotFavoriteProductList()
        {
            return null;
        }
        public List<StockProductEntity> getAllSaleProductList(String customerID)
        {
            return null;
        }
        /**
         * Binds, in order, the current database time, the language code, and the price group id
         * looked up for the customer. That looked-up id passes through TextUtils.valueOfNoNull
         * before binding, and the SQL resource must take the three arguments in this order.
         */
        public List<StockProductEntity> getAllSaleProductListForCustomer(@NonNull String customerID)
        {
            return getListByArgs(R.string.sql_getAllSaleProductListForCustomer_jml,
                    new String[] {
                            VSfaInnerClock.getCurrentDateTime4DB(),
                            VSfaConfig.getLanguageCode(),
                            TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_work_get_could_product_price_groupId_by_customer_id, new String[]{customerID})),
                    });
        }
        public Map<String,StockProductEntity> getVehicleStockProductMap(String vehicleID)
        {
            return new LinkedHashMap<>();
        }
        public Map<String,StockProductEntity> getVehicleStockProductMapForCustomer(String customerID)
        {
            return new LinkedHashMap<>();
        }
        public List<StockProductEntity> getAllFavoriteProductList()
        {
            return null;
        }
    }
}
