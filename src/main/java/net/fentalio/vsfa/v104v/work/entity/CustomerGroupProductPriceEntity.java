/*
 * Carries one customer group's price bounds and status for a product, and through its nested Dao
 * loads every such row valid at the current time for one group. The rows are collected into a map
 * keyed by product ID joined with product status. Entities are filled by the inherited row
 * loading, so the string keys used by the getters must match the query's column names.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class CustomerGroupProductPriceEntity extends BaseEntity{

    public String getMaxPrice(){return getValue("MaxPrice");}

    public void setMaxPrice(String value){setValue("MaxPrice",value);}

    public String getMinPrice(){return getValue("MinPrice");}

    public void setMinPrice(String value){setValue("MinPrice",value);}

    public String getProductID(){return getValue("ProductID");}

    public void setProductID(String value){setValue("ProductID",value);}

    public String getProductPrice(){return getValue("ProductPrice");}

    public void setProductPrice(String value){setValue("ProductPrice",value);}

    public String getProductStatus(){return getValue("ProductStatus");}

    public void setProductStatus(String value){setValue("ProductStatus",value);}

    public static class Dao extends BaseEntityDao<CustomerGroupProductPriceEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Binds the current database-format time first and the group ID second; this order must
         * match the placeholders in the referenced SQL string. Keys join product ID and status
         * with no separator, e.g. product P1 with status 01 gives P101. A later row with the same
         * pair replaces the earlier one, and an empty result gives an empty map.
         */
        public Map<String,CustomerGroupProductPriceEntity> getCustomerProductPricing(String customerGroupID) {
            Map<String,CustomerGroupProductPriceEntity> customerProductPricingMap = new HashMap<>();
            List<CustomerGroupProductPriceEntity> customerProductPricingList  = getList(R.string.sql_getCustomerProductPricing, new Object[]{VSfaInnerClock.getCurrentDateTime4DB(),customerGroupID});
            for (CustomerGroupProductPriceEntity customerProductPricing : customerProductPricingList) {
                customerProductPricingMap.put(customerProductPricing.getProductID() + customerProductPricing.getProductStatus(), customerProductPricing);
            }
            return customerProductPricingMap;
        }
    }
}
