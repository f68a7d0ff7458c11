/*
 * Carries one delivery order of a delivery task as a Parcelable, so it can be passed between
 * Android components. It holds display strings, volume, weight and total, a row number, and the
 * list-selection flag. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order, or objects rebuilt from a parcel get their values shifted into the wrong fields.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DeliveryTaskOrderEntity implements Parcelable{
    public  DeliveryTaskOrderEntity(){

    }

    /**
     * Reads in exactly the order writeToParcel writes: row number, selection byte, six strings,
     * three doubles, then CustomerID. Adding or moving a field on only one side makes every later
     * read pick up the wrong value.
     */
    protected DeliveryTaskOrderEntity(Parcel in) {
        ___rn = in.readInt();
        // Any nonzero byte means selected, matching the 1/0 byte written in writeToParcel.
        isSelected = in.readByte() != 0;
        DeliveryOrderID = in.readString();
        OrderNumber = in.readString();
        CustomerName = in.readString();
        BlockName = in.readString();
        Address = in.readString();
        OrderDate = in.readString();
        Volume = in.readDouble();
        Weight = in.readDouble();
        TotalSum = in.readDouble();
        CustomerID = in.readString();
    }

    /**
     * Android rebuilds instances through this static field named CREATOR. newArray returns an
     * array of the requested size whose slots are all null.
     */
    public static final Creator<DeliveryTaskOrderEntity> CREATOR = new Creator<DeliveryTaskOrderEntity>() {
        @Override
        public DeliveryTaskOrderEntity createFromParcel(Parcel in) {
            return new DeliveryTaskOrderEntity(in);
        }

        @Override
        public DeliveryTaskOrderEntity[] newArray(int size) {
            return new DeliveryTaskOrderEntity[size];
        }
    };

    private String DeliveryOrderID;//订单id
    private String OrderNumber;//订单号
    private String CustomerName;//客户名称
    private String BlockName;// 街区名称
    private String Address;//地址
    private String OrderDate;//订单日期
    private double  Volume;//体积
    private double  Weight;//重量
    private double  TotalSum;//总额
    private String CustomerID; //客户id
    /**
     * This class has no setter for ___rn, and only the Parcel constructor assigns it, so an
     * instance made with the no-arg constructor reports 0.
     */
    private int ___rn;
    /**
     * The selection state is written into the parcel, so it survives the trip to another
     * component.
     */
    private boolean isSelected = false;//表示在列表中是否被选中

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getBlockName() {
        return BlockName;
    }

    public void setBlockName(String blockName) {
        BlockName = blockName;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getDeliveryOrderID() {
        return DeliveryOrderID;
    }

    public void setDeliveryOrderID(String deliveryOrderID) {
        DeliveryOrderID = deliveryOrderID;
    }

    public String getOrderDate() {
        return OrderDate;
    }

    public void setOrderDate(String orderDate) {
        OrderDate = orderDate;
    }

    public String getOrderNumber() {
        return OrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        OrderNumber = orderNumber;
    }

    public double getTotalSum() {
        return TotalSum;
    }

    public void setTotalSum(double totalSum) {
        TotalSum = totalSum;
    }

    public double getVolume() {
        return Volume;
    }

    public void setVolume(double volume) {
        Volume = volume;
    }

    public double getWeight() {
        return Weight;
    }

    public void setWeight(double weight) {
        Weight = weight;
    }

    public int get___rn() {
        return ___rn;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract the Parcel constructor reads back. Change both together.
        dest.writeInt(___rn);
        // A Parcel has no plain boolean write here, so the flag goes out as one byte, 1 or 0.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(DeliveryOrderID);
        dest.writeString(OrderNumber);
        dest.writeString(CustomerName);
        dest.writeString(BlockName);
        dest.writeString(Address);
        dest.writeString(OrderDate);
        dest.writeDouble(Volume);
        dest.writeDouble(Weight);
        dest.writeDouble(TotalSum);
        dest.writeString(CustomerID);
    }
}
