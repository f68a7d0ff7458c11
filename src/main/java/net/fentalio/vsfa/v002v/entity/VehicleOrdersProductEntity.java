/*
 * Product line of a vehicle order with all values held as strings. The class implements Parcelable
 * so instances can travel in an Android Parcel. writeToParcel and the Parcel constructor handle
 * the same twelve fields in the same order, and CREATOR lets the framework rebuild single
 * instances and arrays.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleOrdersProductEntity implements Parcelable {
    private String ProductID;

    private String ProductName;

    /**
     * Count, price and sum are text with no arithmetic or consistency check here, so a sum is not
     * derived from count times price.
     */
    private String Count;

    private String ProductUnit;

    private String Price;

    private String Sum;

    private String UseTypeKey;

    private String UseType;

    private String Spec;

    private String StockSatus;

    private String Remark;

    public String getCount() {
        return Count;
    }

    public void setCount(String Count) {
        this.Count = Count;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String Price) {
        this.Price = Price;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String ProductID) {
        this.ProductID = ProductID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String ProductName) {
        this.ProductName = ProductName;
    }

    public String getProductUnit() {
        return ProductUnit;
    }

    public void setProductUnit(String ProductUnit) {
        this.ProductUnit = ProductUnit;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String Remark) {
        this.Remark = Remark;
    }

    public String getSpec() {
        return Spec;
    }

    public void setSpec(String Spec) {
        this.Spec = Spec;
    }

    public String getStockSatus() {
        return StockSatus;
    }

    public void setStockSatus(String StockSatus) {
        this.StockSatus = StockSatus;
    }

    public String getSum() {
        return Sum;
    }

    public void setSum(String Sum) {
        this.Sum = Sum;
    }

    public String getUseType() {
        return UseType;
    }

    public void setUseType(String UseType) {
        this.UseType = UseType;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String UseTypeKey) {
        this.UseTypeKey = UseTypeKey;
    }

    /**
     * ProductNumber has a setter but no getter in this class, yet it is still written to and read
     * from the parcel.
     */
    public void setProductNumber(String productNumber) {
        ProductNumber = productNumber;
    }

    private String ProductNumber;

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors, only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format. The Parcel constructor must read back the same
        // twelve strings in the same order, or values land in the wrong fields.
        dest.writeString(this.ProductID);
        dest.writeString(this.ProductName);
        dest.writeString(this.Count);
        dest.writeString(this.ProductUnit);
        dest.writeString(this.Price);
        dest.writeString(this.Sum);
        dest.writeString(this.UseTypeKey);
        dest.writeString(this.UseType);
        dest.writeString(this.Spec);
        dest.writeString(this.StockSatus);
        dest.writeString(this.Remark);
        // ProductNumber is written last, so any new field must be appended after it in both
        // methods.
        dest.writeString(this.ProductNumber);
    }

    public VehicleOrdersProductEntity() {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them; strings written as null come
     * back as null.
     */
    protected VehicleOrdersProductEntity(Parcel in) {
        this.ProductID = in.readString();
        this.ProductName = in.readString();
        this.Count = in.readString();
        this.ProductUnit = in.readString();
        this.Price = in.readString();
        this.Sum = in.readString();
        this.UseTypeKey = in.readString();
        this.UseType = in.readString();
        this.Spec = in.readString();
        this.StockSatus = in.readString();
        this.Remark = in.readString();
        this.ProductNumber = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<VehicleOrdersProductEntity> CREATOR = new Parcelable.Creator<VehicleOrdersProductEntity>() {
        @Override
        public VehicleOrdersProductEntity createFromParcel(Parcel source) {
            return new VehicleOrdersProductEntity(source);
        }

        @Override
        public VehicleOrdersProductEntity[] newArray(int size) {
            // newArray returns an array of the requested size filled with nulls, for the framework
            // to populate.
            return new VehicleOrdersProductEntity[size];
        }
    };
}
