/*
 * Entity for rows of the MS30_Order table. Its fields are stored as named string values through
 * getValue and setValue from BaseObjectEntity. It is Parcelable, and CREATOR rebuilds instances
 * with setValues. onSave_getOrderEntity creates a new order from the current login, the current
 * time and fixed source and status codes. OrderDao loads orders through an SQL resource filtered
 * by language code and saves lists into the same table.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class MS30_Order extends BaseObjectEntity implements Parcelable
{
    public static final String TABLE_NAME = "MS30_Order";
    /**
     * Marked transient, so Java serialization skips it. It is separate from the "TotalSum" string
     * value that getTotalSum and setTotalSum use.
     */
    public transient double TotalSum = 0.0;
    public static final Creator<MS30_Order> CREATOR = new Creator<MS30_Order>()
    {
        @Override
        public MS30_Order createFromParcel(Parcel paramParcel)
        {
            // setValues is declared on the base type, hence the cast back to MS30_Order.
            return (MS30_Order) new MS30_Order().setValues(paramParcel);
        }

        @Override
        public MS30_Order[] newArray(int size)
        {
            return new MS30_Order[size];
        }
    };

    public static MS30_Order onSave_getOrderEntity(String visitRecordId, String customerId, String customerName, String dealerId, String orderNum, String totalSum, int serialNum) {

        // Serial numbers below 10 get a leading zero, and the result is appended to orderNum.
        // Example: orderNum "A1" with serial 7 gives "A107", and with 12 gives "A112". A serial of
        // 123 gives "A1123", since there is no truncation.
        String tailNum = serialNum < 10 ? ("0" + serialNum) : (serialNum + "");

        MS30_Order mainRecord = new MS30_Order();
        // Every built record gets a fresh random UUID as its TID.
        mainRecord.setTID(RandomUtils.getRrandomUUID());
        mainRecord.setIsDelete("0");
        mainRecord.setVisitRecordID(visitRecordId);
        mainRecord.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        mainRecord.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        mainRecord.setCustomerID(customerId);
        mainRecord.setCustomerName(customerName);
        mainRecord.setOrderNumber(orderNum + tailNum);
        mainRecord.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        mainRecord.setOrderSource("1");
        mainRecord.setOrderStatusKey("01");
        mainRecord.setDealerID(dealerId);
        mainRecord.setTotalSum(totalSum);
        // Delivery date and remark are set to null explicitly.
        mainRecord.setREQDeliverDate(null);
        mainRecord.setRemark(null);

        return mainRecord;
    }



    public String getCustomerID()
    {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value)
    {
        setValue("CustomerID", value);
    }

    public String getCustomerName()
    {
        return getValue("CustomerName");
    }

    public void setCustomerName(String value)
    {
        setValue("CustomerName", value);
    }

    @NonNull
    public String getDealerID()
    {
        return getValueNoNull("DealerID");
    }

    public void setDealerID(String value)
    {
        setValue("DealerID", value);
    }

    /**
     * This class only reads DealerName and has no setter for it.
     */
    public String getDealerName()
    {
        return getValue("DealerName");
    }

    public String getDiscount()
    {
        return getValue("Discount");
    }

    public void setDiscount(String value)
    {
        setValue("Discount", value);
    }

    /**
     * Parses the stored order date with a pattern that includes milliseconds. If parsing fails,
     * the stack trace is printed and a null date is passed to the formatter.
     */
    public String getFormatedOrderDateTime(String pattern)
    {
        Date localDate = null;
        try
        {
            localDate = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getOrderDate());
        }
        catch (ParseException localParseException)
        {
            localParseException.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(pattern, localDate);
    }

    @Override
    public String getIsDelete()
    {
        return getValue("IsDelete");
    }

    @Override
    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public String getOrderDate()
    {
        return getValue("OrderDate");
    }

    public void setOrderDate(String value)
    {
        setValue("OrderDate", value);
    }

    public String getOrderNumber()
    {
        return getValue("OrderNumber");
    }

    public void setOrderNumber(String value)
    {
        setValue("OrderNumber", value);
    }

    public String getOrderStatusKey()
    {
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String value)
    {
        setValue("OrderStatusKey", value);
    }

    public String getOrderStatusValue()
    {
        return getValue("OrderStatusValue");
    }


    /**
     * An empty value returns "". Otherwise a value in yyyy-MM-dd HH:mm form comes back as just its
     * yyyy-MM-dd part. If parsing fails, the error is logged and the raw stored value is returned.
     */
    public String getREQDeliverDate()
    {
        String str;
        if (TextUtils.isEmpty(getValue("REQDeliverDate"))) {
            return "";
        }
        try
        {
            str = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", DateTimeUtils.parse("yyyy-MM-dd HH:mm", getValue("REQDeliverDate")));
            return str;
        }
        catch (ParseException localParseException)
        {
            LogEx.e(MS30_Order.class.getSimpleName(), localParseException);
        }
        return getValue("REQDeliverDate");
    }

    public void setREQDeliverDate(String value)
    {
        setValue("REQDeliverDate", value);
    }

    public String getRemark()
    {
        return getValue("Remark");
    }

    public void setRemark(String value)
    {
        setValue("Remark", value);
    }

    /**
     * Returns the stored string value, not the transient TotalSum field.
     */
    public String getTotalSum()
    {
        return getValue("TotalSum");
    }

    public void setTotalSum(String value)
    {
        setValue("TotalSum", value);
    }

    public String getVisitRecordID()
    {
        return getValue("VisitRecordID");
    }

    public void setVisitRecordID(String value)
    {
        setValue("VisitRecordID", value);
    }

    public void setAccountID(String value)
    {
        setValue("AccountID", value);
    }

    public void setOrderSource(String value)
    {
        setValue("OrderSource", value);
    }

    public void setPersonID(String value)
    {
        setValue("PersonID", value);
    }

    public void setTotalSumByD(String value)
    {
        setValue("TotalSumByD", value);
    }

    public static class OrderDao extends BaseEntityDao<MS30_Order>
    {
        public OrderDao(Context context)
        {
            super(context);
        }

        public List<MS30_Order> getListOrder()
        {
            // The current language code is the only argument passed to the SQL resource.
            return getList(R.string.sql_get_review_order_list, new Object[]{VSfaConfig.getLanguageCode()});
        }

        public void saveOrder(List<MS30_Order> orderList) throws Exception
        {
            // The table name literal matches TABLE_NAME.
            save("MS30_Order", orderList);
        }
    }
}
