/*
 * Maps rows of the MS515_ProductPrice table, which hold standard, minimum and maximum price
 * strings per product ID and product status. Lookups go through the nested DAO. It checks
 * WhenFullInitSyncThenAutoClearCache first, and on a miss it queries the table and stores the
 * result under a key.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS515_ProductPriceEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS515_ProductPrice";

    public static class DAO extends BaseEntityDao<MS515_ProductPriceEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }

        /**
         * 按商品ID和商品状态获取价格信息，查询结果会被缓存
         */
        @Nullable
        public MS515_ProductPriceEntity getPriceInfo(String productId, String productStatus){
            // The key joins the table name, product ID and status with no separator, so product
            // "P1" with status "01" gives "MS515_ProductPriceP101".
            String key = TABLE_NAME+productId+productStatus;
            // A key that is already present skips the query, and the stored object is cast back to
            // this entity type.
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return (MS515_ProductPriceEntity)WhenFullInitSyncThenAutoClearCache.get(key);
            }
           // On a miss, only rows with IsDelete=0 match, and null arguments are bound as the
           // values from valueOfNoNull. The query result, which may be null when no row matches,
           // is stored under the key, and put's return value is handed back.
           return WhenFullInitSyncThenAutoClearCache.put(key,getItemByArgs("SELECT *"
                    + "   FROM " + TABLE_NAME
                    + "  WHERE IsDelete=0"
                    + "    AND " + "ProductID" + "=?1"
                    + "    AND " + "ProductStatus" + "=?2 ",
                    new String[]{ TextUtils.valueOfNoNull(productId), TextUtils.valueOfNoNull(productStatus)}));
        }
    }

    public String getIsDelete()
    {
        return this.getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        this.setValue("IsDelete", value);
    }

    public String getMaxPrice()
    {
        return this.getValueNoNull("MaxPrice");
    }

    public void setMaxPrice(String value)
    {
        this.setValue("MaxPrice", value);
    }

    public String getMinPrice()
    {
        return this.getValueNoNull("MinPrice");
    }

    public void setMinPrice(String value)
    {
        this.setValue("MinPrice", value);
    }

    public String getProductID()
    {
        return this.getValueNoNull("ProductID");
    }

    public void setProductID(String value)
    {
        this.setValue("ProductID", value);
    }

    public String getProductStatus()
    {
        return this.getValueNoNull("ProductStatus");
    }

    public void setProductStatus(String value)
    {
        this.setValue("ProductStatus", value);
    }

    public String getStandPrice()
    {
        return this.getValueNoNull("StandPrice");
    }

    public void setStandPrice(String value)
    {
        this.setValue("StandPrice", value);
    }

    public String getTID()
    {
        return this.getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        this.setValue("TID", value);
    }
}
