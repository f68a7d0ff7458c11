/*
 * Holds an order header (customer, dealer, dates, contacts, type, total, remark) together with its
 * detail lines, photo records and shipping address. Apart from the public Receive field, it is
 * exposed through getters only. Photo records are turned into PhotoPanelEntity objects once, on
 * the first getOrderPhotos call, and that list is cached.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.WebApi4ShippingAddress;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class Order_MPU {
    private String CustomerID;
    private String OrderNumber;
    private String CustomerName;
    private String DealerID;
    private String DealerName;
    private String OrderDate;
    private String REQDeliverDate;
    private String PersonName;
    private String ContactsPerson;
    private String ContactsPhone;
    private String CustomerAddress;
    private String OrderType;
    private String TotalSum;
    private String Remark;
    
    /**
     * Read through getOrderDetailsEntity, which creates and stores an empty list when this is
     * null.
     */
    private List<OrderDetail_MPU> OrderDetails;

    private List<OrderPhoto> OrderPhotos;

    /**
     * Public and possibly null. getShippingAddress returns it as is.
     */
    public WebApi4ShippingAddress.ShippingAddress Receive;

    /**
     * Marked transient so serializers that honour the keyword skip this derived list. It is filled
     * only by getOrderPhotos.
     */
    private transient List<PhotoPanelEntity> mTempOrderPhotoEntityList;

    public String getContactsPerson() {
        return ContactsPerson;
    }

    public String getContactsPhone() {
        return ContactsPhone;
    }

    public String getCustomerAddress() {
        return CustomerAddress;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public String getCustomerName() {
        return CustomerName;
    }
    public String getDealerID() {
        return DealerID;
    }

    public String getDealerName() {
        return DealerName;
    }

    public String getOrderDate() {
        return OrderDate;
    }

    @NonNull
    public List<OrderDetail_MPU> getOrderDetailsEntity() {
        // The new list is stored in the field, so lines added to the returned list stay with the
        // order.
        if (OrderDetails == null)
            OrderDetails = new ArrayList<>();
        return OrderDetails;
    }

    public String getOrderNumber() {
        return OrderNumber;
    }

    @NonNull
    public List<PhotoPanelEntity> getOrderPhotos(){
        // Built only once, so changes to OrderPhotos afterwards are not reflected. A null or empty
        // OrderPhotos gives an empty list.
        if(mTempOrderPhotoEntityList ==null){
            mTempOrderPhotoEntityList = new ArrayList<>();
            if(OrderPhotos!=null && OrderPhotos.size()>0){
                for (OrderPhoto orderPhoto : OrderPhotos) {
                    // Each photo URL is turned into the absolute path of the local image file from
                    // VSfaConfig, paired with its recorded time.
                    mTempOrderPhotoEntityList.add(new PhotoPanelEntity(VSfaConfig.getImageSDFile(orderPhoto.PhotoUrl).getAbsolutePath(), orderPhoto.PhotoDateTime));
                }
            }
        }
        return mTempOrderPhotoEntityList;
    }

    public String getOrderType() {
        return OrderType;
    }

    public String getPersonName() {
        return PersonName;
    }

    public String getREQDeliverDate() {
        return REQDeliverDate;
    }

    public String getRemark() {
        return Remark;
    }

    @Nullable
    public WebApi4ShippingAddress.ShippingAddress getShippingAddress() {
        return Receive;
    }

    public String getTotalSum() {
        return TotalSum;
    }

    public static class OrderPhoto {
        public String PhotoDateTime;
        public String PhotoUrl;
    }
}
