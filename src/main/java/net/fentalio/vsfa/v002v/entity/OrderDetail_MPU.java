/*
 * Holds one order line as read back for display: a SKU at a stock status, divided into use types.
 * Each use type carries a remark and its units with product ID, unit name, price and count, all
 * kept as text. Only getters are present, and both list getters create an empty list when none was
 * set, so callers can iterate them without a null check.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 叫货单据明细
 */

public class OrderDetail_MPU {
    private String ProductTypeKey; // 商品类型状态值

    private String SKU; // 商品SKU
    private String SKUName; // SKU名称
    private String StockStatus; // 库存状态

    /**
     * May stay null until getUseTypes is first called.
     */
    private List<UseType> UseTypes;

    public String getProductTypeKey() {
    return ProductTypeKey;
    }
    public String getSKU() {
        return SKU;
    }
    public Object getSKUName() {
        return SKUName;
    }
    public String getStockStatus() {
        return StockStatus;
    }
    @NonNull
    public List<UseType> getUseTypes() {
        if(UseTypes == null){
            UseTypes = new ArrayList<>();
        }
        return UseTypes;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing OrderDetail_MPU object.
     */
    public class UseType
    {
        private String UseTypeKey;
        private String Remark;

        private List<Unit> Units;

        public String getRemark() {
            return Remark;
        }

        @NonNull
        public List<Unit> getUnits() {
            if(Units == null){
                Units = new ArrayList<>();
            }
            return Units;
        }

        public String getUseTypeKey() {
            return UseTypeKey;
        }
    }

    /**
     * Price and Count are kept as strings; any arithmetic on them needs parsing by the caller.
     */
    public class Unit
    {
        private String ProductID;
        private String Unit;
        private String Price;
        private String Count;

        public String getCount() {
            return Count;
        }

        public String getPrice() {
            return Price;
        }

        public String getProductID() {
            return ProductID;
        }

        public String getUnit() {
            return Unit;
        }
    }
}
