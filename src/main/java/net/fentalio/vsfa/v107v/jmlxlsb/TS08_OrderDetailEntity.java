/*
 * Order detail line for the table TS08_OrderDetail, storing count, price, sum, product, promotion
 * id and use type as string columns in the inherited value store. OrderDetailEntityDao loads
 * details either by order ID or through a last-order query, and saves a whole list in one call.
 * CREATOR rebuilds a detail from a Parcel.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class TS08_OrderDetailEntity extends BaseObjectEntity implements Parcelable {

    public String getCount()
    {
        return getValue("Count");
    }

    public void setCount(String value)
    {
        this.setValue("Count", value);
    }

    public String getOrderID()
    {
        return getValue("OrderID");
    }

    public void setOrderID(String value)
    {
        this.setValue("OrderID", value);
    }

    public String getPrice()
    {
        return getValue("Price");
    }

    public void setPrice(String value)
    {
        this.setValue("Price", value);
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
     * ProductUnit is the only field here read through getValueNoNull; every other getter in this
     * class uses getValue.
     */
    public String getProductUnit()
    {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String value)
    {
        this.setValue("ProductUnit", value);
    }

    public String getSalePromotionID()
    {
        return getValue("SalePromotionID");
    }

    public void setSalePromotionID(String value)
    {
        this.setValue("SalePromotionID", value);
    }

    public String getSpec()
    {
        return getValue("Spec");
    }

    public void setSpec(String value)
    {
        this.setValue("Spec", value);
    }

    /**
     * Sum is a column of its own, set separately; nothing here recomputes it from Count and Price.
     */
    public String getSum()
    {
        return getValue("Sum");
    }

    public void setSum(String value)
    {
        this.setValue("Sum", value);
    }

    public String getUseTypeKey()
    {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String value)
    {
        this.setValue("UseTypeKey", value);
    }

    //region 静态数据访问对象
    public static class OrderDetailEntityDao extends BaseEntityDao<TS08_OrderDetailEntity> {

        public OrderDetailEntityDao(Context context) {
            super(context);
        }

        /**
         * Runs the resource query with an empty argument array, so the SQL takes no parameters.
         */
        public List<TS08_OrderDetailEntity> getLastOrderDetails() {
            return getList(R.string.sql_get_last_order_detail,new Object[]{});
        }

        public List<TS08_OrderDetailEntity> getListDetailByOrderID(String id) {
            return getList(R.string.sql_get_order_detail_by_orderID,new Object[]{id});
        }

        /**
         * A null or empty list returns at once, with no database call. Otherwise the two-argument
         * save inherited from BaseEntityDao writes the list into TABLE_NAME, and any exception it
         * throws reaches the caller.
         */
        public void save(List<TS08_OrderDetailEntity> mProductList) throws Exception {
            if(mProductList == null || mProductList.size() == 0)
                return;

            save(TABLE_NAME, mProductList);
        }
    }
    //endregion

    public static final String TABLE_NAME="TS08_OrderDetail";

    //region 序列化支持

    public static final Creator<TS08_OrderDetailEntity> CREATOR = new Creator<TS08_OrderDetailEntity>() {

        @Override
        public TS08_OrderDetailEntity createFromParcel(Parcel in) {
            // Only setValues restores data from the Parcel, into a fresh instance.
            return (TS08_OrderDetailEntity)new TS08_OrderDetailEntity().setValues(in);
        }

        @Override
        public TS08_OrderDetailEntity[] newArray(int size) {
            return new TS08_OrderDetailEntity[size];
        }
    };

    //endregion

}
