/*
 * Represents an order header row of the MS30_Order table as a key-value entity that can be passed
 * between components as a Parcelable. Accessors read and write columns by name, and two helpers
 * reparse stored date strings into other formats. OrderDao loads the review order list for the
 * current language and writes lists of orders back to TABLE_NAME.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class MS30_Order extends BaseObjectEntity implements Parcelable
{
    /**
     * Rebuilds an order by loading the parcel's stored values into a fresh instance through
     * setValues.
     */
    public static final Creator<MS30_Order> CREATOR = new Creator<MS30_Order>()
    {
        @Override
        public MS30_Order createFromParcel(Parcel source)
        {
            return (MS30_Order) new MS30_Order().setValues(source);
        }

        @Override
        public MS30_Order[] newArray(int size)
        {
            return new MS30_Order[size];
        }
    };

    /**
     * A plain transient field kept apart from the "TotalSum" column that getTotalSum and
     * setTotalSum use. Being transient, Java serialization skips it.
     */
    public transient double TotalSum = 0;


    public String getCustomerID() {
        return getValue("CustomerID");
    }
    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerName() {
        return getValue("CustomerName");
    }
    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    @NonNull
    public String getDealerID() {
        return getValueNoNull("DealerID");
    }
    public void setDealerID(String dealerID) {
        setValue("DealerID", dealerID);
    }

    public String getDealerName() {
        return getValue("DealerName");
    }

    public String getDiscount() {
        return getValue("Discount");
    }
    public void setDiscount(String discount) {
        setValue("Discount", discount);
    }


    /**
     * Reads OrderDate with the pattern "yyyy-MM-dd HH:mm:ss SSS" and reformats it with the
     * caller's pattern. If parsing throws, the stack trace is printed and formatting still runs,
     * with date left null.
     */
    public String getFormatedOrderDateTime(String format){
        Date date = null;
        try
        {
            date = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS",getOrderDate());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(format, date);
    }

    /**
     * These overrides keep IsDelete on the plain "IsDelete" column of this entity.
     */
    @Override
    public String getIsDelete() {
        return getValue("IsDelete");
    }
    @Override
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getOrderDate() {
        return getValue("OrderDate");
    }
    public void setOrderDate(String orderDate) {
        setValue("OrderDate", orderDate);
    }

    public String getOrderNumber() {
        return getValue("OrderNumber");
    }
    public void setOrderNumber(String orderNumber) {
        setValue("OrderNumber", orderNumber);
    }

    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }
    public void setOrderStatusKey(String orderStatusKey) {
        setValue("OrderStatusKey", orderStatusKey);
    }

    public String getOrderStatusValue() {
        return getValue("OrderStatusValue");
    }

    /**
     * 取REQDeliverDate中的“yyyy-MM-dd”部分；为空时返回“”，无法解析时返回原值
     * @return 取REQDeliverDate中的“yyyy-MM-dd”部分
     */
    public String getREQDeliverDate() {
        String str = "";
        // An empty stored value skips parsing and returns "".
        if(!TextUtils.isEmpty(getValue("REQDeliverDate")))
        {
            Date date = null;
            try
            {
                // The stored value must fit "yyyy-MM-dd HH:mm" to be trimmed to its date part.
                date = DateTimeUtils.parse("yyyy-MM-dd HH:mm",getValue("REQDeliverDate"));
            }
            catch (ParseException e)
            {
                // The parse failure is logged before the unchanged stored string is returned.
                LogEx.e(MS30_Order.class.getSimpleName(),e);
                return getValue("REQDeliverDate");
            }
            str = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", date);
        }
        return str;

    }
    public void setREQDeliverDate(String reqDeliverDate) {
        setValue("REQDeliverDate", reqDeliverDate);
    }

    public String getRemark() {
        return getValue("Remark");
    }
    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }
    public void setTotalSum(String totalSum) {
        setValue("TotalSum", totalSum);
    }

    public String getVisitRecordID() {
        return getValue("VisitRecordID");
    }
    public void setVisitRecordID(String visitRecordID) {
        setValue("VisitRecordID", visitRecordID);
    }

    public void setAccountID(String value)
    {
        setValue("AccountID",value);
    }

    public void setOrderSource(String value)
    {
        setValue("OrderSource",value);
    }

    public void setPersonID(String value)
    {
        setValue("PersonID",value);
    }

    /**
     * TotalSumByD is a column separate from TotalSum and has only a setter here.
     */
    public void setTotalSumByD(String value)
    {
        setValue("TotalSumByD",value);
    }

    public static final String TABLE_NAME = "MS30_Order";
    public static class OrderDao extends BaseEntityDao<MS30_Order>
    {
        public OrderDao(Context context) {
            super(context);
        }

        public List<MS30_Order> getListOrder() {
            // The review order list query is bound to the current language code.
            return getList(R.string.sql_get_review_order_list,VSfaConfig.getLanguageCode());
        }

        /**
         * Any exception from the base save reaches the caller, which must handle it.
         */
        public void saveOrder(List<MS30_Order> datas) throws Exception {
            super.save(TABLE_NAME, datas);
        }
    }
}
