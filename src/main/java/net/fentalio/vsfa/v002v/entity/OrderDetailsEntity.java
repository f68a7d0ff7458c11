/*
 * Carries one line of an order (product, unit, count, price, amount, use type, stock status, batch
 * and bar code) between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel handle the same sixteen fields in the same sequence, followed by an optional
 * nested entity for the large-unit form of the same line. That nested entity is written and read
 * recursively through the same code. The remaining methods are plain accessors plus two derived
 * checks.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderDetailsEntity implements Parcelable {
    private String ProductTypeKey;//(商品类型状态值)
    private String ProductID;//(商品ID)
    private String SKU;//(平台商品编码)
    private int IsBig;//(是否大单位)
    private String ProductName;//(商品名称)
    private double Count;//(数量)
    private String ProductUnit;//(数量单位)
    private double Price;//(单价)
    /**
     * Stored as given; nothing in this class recomputes it from Count and Price.
     */
    private double Sum;//(总金额)
    private String UseTypeKey;//(用途键值)
    private String UseType;//(用途)
    private String spec;//(规格)
    private String StockSatus;//(库存状态)
    private String Remark;//(备注)
    private String BarCode;//(商品条码)
    private String Batch;//(商品批次)

    /**
     * Optional second line describing the same product in its large unit; it may be null.
     */
    private OrderDetailsEntity bigOrderDetailsEntity;
    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field in only one of the two places shifts every later value.
     */
    protected OrderDetailsEntity(Parcel in) {
        ProductTypeKey = in.readString();
        ProductID = in.readString();
        SKU = in.readString();
        IsBig = in.readInt();
        ProductName = in.readString();
        Count = in.readDouble();
        ProductUnit = in.readString();
        Price = in.readDouble();
        Sum = in.readDouble();
        UseTypeKey = in.readString();
        UseType = in.readString();
        spec = in.readString();
        StockSatus = in.readString();
        Remark = in.readString();
        BarCode = in.readString();
        Batch = in.readString();
        // Reads the nested entity with this class's own loader; a null written on the other side
        // comes back as null.
        bigOrderDetailsEntity = in.readParcelable(OrderDetailsEntity.class.getClassLoader());
    }

    /**
     * Required by Parcelable so the platform can rebuild instances and arrays of this type.
     */
    public static final Creator<OrderDetailsEntity> CREATOR = new Creator<OrderDetailsEntity>() {
        @Override
        public OrderDetailsEntity createFromParcel(Parcel in) {
            return new OrderDetailsEntity(in);
        }

        @Override
        public OrderDetailsEntity[] newArray(int size) {
            return new OrderDetailsEntity[size];
        }
    };

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public OrderDetailsEntity(){}

    public OrderDetailsEntity getBigOrderDetailsEntity() {
        return bigOrderDetailsEntity;
    }

    public void setBigOrderDetailsEntity(OrderDetailsEntity Big) {
        bigOrderDetailsEntity = Big;
    }

    public double getCount() {
        return Count;
    }

    public void setCount(double count) {
        Count = count;
    }

    public int getIsBig() {
        return IsBig;
    }

    public void setIsBig(int isBig) {
        IsBig = isBig;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        Price = price;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypekey) {
        this.ProductTypeKey = productTypekey;
    }

    public String getProductUnit() {
        return ProductUnit;
    }

    public void setProductUnit(String productUnit) {
        ProductUnit = productUnit;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getStockSatus() {
        return StockSatus;
    }

    public void setStockSatus(String status) {
        this.StockSatus = status;
    }

    public double getSum() {
        return Sum;
    }

    public void setSum(double sum) {
        Sum = sum;
    }

    public String getUseType() {
        return UseType;
    }

    public void setUseType(String useType) {
        UseType = useType;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String useTypekey) {
        this.UseTypeKey = useTypekey;
    }

    /**
     * Only the value 1 means large unit; 0 or any other number counts as small.
     */
    public boolean isBig() {
        return IsBig == 1;
    }

    /**
     * The result depends only on the use-type key and the product type key of this line.
     */
    public boolean isHadValidPriceAndNotGiftType() {
        return C042.isHadValidPriceAndNotGiftType(getUseTypeKey(), getProductTypeKey());
    }
    /**
     * No file descriptors are included in the parcel, so 0 is returned.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must mirror the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ProductTypeKey);
        dest.writeString(ProductID);
        dest.writeString(SKU);
        dest.writeInt(IsBig);
        dest.writeString(ProductName);
        dest.writeDouble(Count);
        dest.writeString(ProductUnit);
        dest.writeDouble(Price);
        dest.writeDouble(Sum);
        dest.writeString(UseTypeKey);
        dest.writeString(UseType);
        dest.writeString(spec);
        dest.writeString(StockSatus);
        dest.writeString(Remark);
        dest.writeString(BarCode);
        dest.writeString(Batch);
        // The nested entity goes last and is written with the same flags, matching the final read
        // in the constructor.
        dest.writeParcelable(bigOrderDetailsEntity, flags);
    }



}
