/*
 * Mirrors one product entry exchanged with the promotion H5 page as JSON, with every field a
 * string. It can look up the product group key of its product through the product unit DAO, keyed
 * by ProductID.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import androidx.annotation.Nullable;

import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

@SuppressWarnings("unused")
public class PromotionH5Product {
    /**ProductID*/
    public String ProductID;
    /**名称*/
    public String ProductName;
    /**规格*/
    public String Spec;
    /**SKU*/
    public String SKU;
    /**条形码*/
    public String BarCode;
    /**单位*/
    public String ProductUnit;
    /**促销价*/
    public String PromotionPrice;
    /**成本价*/
    public String CostPrice;
    /**售卖价*/
    public String Price;
    /**数量*/
    public String Count;
    /**促销活动ID*/
    public String SalesPromotionID;
    /**使用类型*/
    public String UseTypeKey;
    /**备注*/
    public String Remark;

    public @Nullable String getProductBelongKey() {//如果不存在返回null
        ProductUnitEntity entity = ProductUnitEntity.Dao.getDao()
                .getProductEntityByProductId(ProductID);
        // When no product unit entity matches ProductID, null is returned instead of a key.
        if(entity == null)return null;
        return entity.getProductBelongKey();
    }
}
