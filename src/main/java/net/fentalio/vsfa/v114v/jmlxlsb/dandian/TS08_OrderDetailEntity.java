/*
 * Models one order detail row of the TS08_OrderDetail table. Each getter and setter reads or
 * writes a named column through the base entity's value store, so every field is handled as a
 * string. The static factory builds a new row from a product, a count and a price. The nested DAO
 * loads rows through SQL kept in string resources and saves lists of rows.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class TS08_OrderDetailEntity extends BaseObjectEntity implements Parcelable
{
	public final static String TABLE_NAME = "TS08_OrderDetail";

	/**
	 * Count, Price and Sum are kept as strings, so callers parse them; for example, the edit
	 * screen turns Count into a BigDecimal.
	 */
	public String getCount()
	{
		return getValue("Count");
	}

	public void setCount(String value)
	{
		setValue("Count", value);
	}

	public String getOrderID()
	{
		return getValue("OrderID");
	}

	public void setOrderID(String value)
	{
		setValue("OrderID", value);
	}

	public String getPrice()
	{
		return getValue("Price");
	}

	public void setPrice(String value)
	{
		setValue("Price", value);
	}

	public String getProductID()
	{
		return getValue("ProductID");
	}

	public void setProductID(String value)
	{
		setValue("ProductID", value);
	}

	public String getProductName()
	{
		return getValue("ProductName");
	}

	public void setProductName(String value)
	{
		setValue("ProductName", value);
	}

	public String getProductUnit()
	{
		return getValueNoNull("ProductUnit");
	}

	public void setProductUnit(String value)
	{
		setValue("ProductUnit", value);
	}

	public String getSalePromotionID()
	{
		return getValue("SalePromotionID");
	}

	public void setSalePromotionID(String value)
	{
		setValue("SalePromotionID", value);
	}

	public String getSpec()
	{
		return getValue("Spec");
	}

	public void setSpec(String value)
	{
		setValue("Spec", value);
	}

	public String getSum()
	{
		return getValue("Sum");
	}

	public void setSum(String value)
	{
		setValue("Sum", value);
	}

    public String getUseTypeKey()
    {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String value)
    {
        setValue("UseTypeKey", value);
    }

	//region Parcelable基本实现
	public TS08_OrderDetailEntity()
	{
		super();
	}

	public static final Creator<TS08_OrderDetailEntity> CREATOR = new Creator<TS08_OrderDetailEntity>()
	{

		@Override
		public TS08_OrderDetailEntity createFromParcel(Parcel in)
		{
			// The Parcel is restored through the base setValues, and the result is cast back
			// because setValues returns the base type.
			return (TS08_OrderDetailEntity) new TS08_OrderDetailEntity().setValues(in);
		}

		@Override
		public TS08_OrderDetailEntity[] newArray(int size)
		{
			return new TS08_OrderDetailEntity[size];
		}
	};
	//endregion

    public static TS08_OrderDetailEntity onSave_getOrderDetailEntity(ProductEntity p, int count, double price)
    {
        // A fresh UUID is made on every call, so saving an edited order always inserts new rows
        // rather than updating the old ones.
        TS08_OrderDetailEntity orderDetailEntity = new TS08_OrderDetailEntity();
        orderDetailEntity.setTID(RandomUtils.getRrandomUUID());
        orderDetailEntity.setIsDelete("0");
        // OrderID is left null here. The caller must set it to the header's TID before saving, as
        // the edit screen does.
        orderDetailEntity.setOrderID(null);//留给外层指定

        orderDetailEntity.setProductID(p.getTID());
        orderDetailEntity.setProductName(p.getProductName());
        orderDetailEntity.setProductUnit(p.getProductUnit());
        orderDetailEntity.setSpec(p.getSpec());
        orderDetailEntity.setCount(NumberUtils.getInt(count));
        orderDetailEntity.setPrice(NumberUtils.getPrice(price));
        // Sum is the count times the price; for example, a count of 3 at a price of 2.5 gives 7.5
        // before NumberUtils formats it.
        orderDetailEntity.setSum(NumberUtils.getPrice(count*price));

        // Every row made by this factory is marked as a sale, never as a promotion.
        orderDetailEntity.setUseTypeKey(ProductUseTypes.AsSale);
		return orderDetailEntity;
	}

	public static class OrderDetailEntityDao extends BaseEntityDao<TS08_OrderDetailEntity>
	{
		public OrderDetailEntityDao(Context context)
		{
			super(context);
		}

		public List<TS08_OrderDetailEntity> getLastOrderDetails()
		{
			return getList(R.string.sql_get_last_order_detail);
		}

		/**
		 * Returns the detail rows of one order header, matched by its TID.
		 */
		public List<TS08_OrderDetailEntity> getListDetailByOrderID(String orderID)
		{
			return getList(R.string.sql_get_order_detail_by_orderID, orderID);
		}

		public void save(List<TS08_OrderDetailEntity> visitRecordEntities) throws Exception
		{
			// A null or empty list returns without touching the database, so an order with no
			// detail rows saves only its header.
			if (visitRecordEntities == null || visitRecordEntities.size() == 0)
				return;
			save(TS08_OrderDetailEntity.TABLE_NAME, visitRecordEntities);
		}
	}
}
