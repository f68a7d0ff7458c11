/*
 * Holds a customer list with PageMax and Total counts. Each nested CustomersEntity carries contact
 * details, coordinates as text, image references and a few display flags; its fields are public
 * and also have getters and setters. CustomerInfoAdapter parses LAT and LNG, uses the first
 * comma-separated entry of CustomerImages, and writes the user's position into CurrentLocation on
 * every bind.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import java.util.List;

import net.fentalio.framework.gps.LocationEx;

public class CustomersMapListEntity {

    /**
     * The outer class defines no setters, so code using it can only read PageMax, Total and
     * Customers. The ints default to 0 and the list to null.
     */
    private int PageMax;
    private int Total;
    private List<CustomersEntity> Customers;

    public List<CustomersEntity> getCustomers() {
        return Customers;
    }

    public int getPageMax() {
        return PageMax;
    }

    public int getTotal() {
        return Total;
    }

    public static class CustomersEntity {

        /**
         * The fields are public, so they can be read or changed directly as well as through the
         * accessors, and both routes reach the same value.
         */
        public String Address;
        public String Channel;
        public String Contactor;
        public String ContactorPhone;
        public String ContactorTel;
        public String CustomerID;
        public String CustomerImages;
        public String CustomerName;
        public String CustormerImage;
        /**
         * Latitude and longitude are text. The adapter treats a value that parses to 0, or does
         * not parse, as missing and shows the unknown distance.
         */
        public String LAT;
        public String LNG;
        public String LastVisitTime;
        public String Remark;
        public String Color;
        /**
         * A primitive boolean, so it is false unless set.
         */
        public boolean OutLine;

        /**
         * Not part of the customer's own data. The adapter overwrites it on every bind with the
         * user's current location, using the same reference for every item, and it stays null
         * until then.
         */
        public LocationEx CurrentLocation;

        public String getAddress() {
            return Address;
        }

        public void setAddress(String Address) {
            this.Address = Address;
        }

        public String getChannel() {
            return Channel;
        }

        public void setChannel(String Channel) {
            this.Channel = Channel;
        }

        public String getColor() {
            return Color;
        }

        public void setColor(String Color) {
            this.Color = Color;
        }

        public String getContactor() {
            return Contactor;
        }

        public void setContactor(String Contactor) {
            this.Contactor = Contactor;
        }

        public String getContactorPhone() {
            return ContactorPhone;
        }

        public void setContactorPhone(String ContactorPhone) {
            this.ContactorPhone = ContactorPhone;
        }

        public String getContactorTel() {
            return ContactorTel;
        }

        public void setContactorTel(String ContactorTel) {
            this.ContactorTel = ContactorTel;
        }

        public LocationEx getCurrentLocation() {
            return CurrentLocation;
        }

        public void setCurrentLocation(LocationEx currentLocation) {
            CurrentLocation = currentLocation;
        }

        public String getCustomerID() {
            return CustomerID;
        }

        public void setCustomerID(String CustomerID) {
            this.CustomerID = CustomerID;
        }

        public String getCustomerImages() {
            return CustomerImages;
        }

        public void setCustomerImages(String CustomerImages) {
            this.CustomerImages = CustomerImages;
        }

        public String getCustomerName() {
            return CustomerName;
        }

        public void setCustomerName(String CustomerName) {
            this.CustomerName = CustomerName;
        }

        public String getCustormerImage() {
            return CustormerImage;
        }

        public void setCustormerImage(String CustormerImage) {
            this.CustormerImage = CustormerImage;
        }

        public String getLAT() {
            return LAT;
        }

        public void setLAT(String LAT) {
            this.LAT = LAT;
        }

        public String getLNG() {
            return LNG;
        }

        public void setLNG(String LNG) {
            this.LNG = LNG;
        }

        public String getLastVisitTime() {
            return LastVisitTime;
        }

        public void setLastVisitTime(String LastVisitTime) {
            this.LastVisitTime = LastVisitTime;
        }

        public String getRemark() {
            return Remark;
        }

        public void setRemark(String Remark) {
            this.Remark = Remark;
        }

        public boolean isOutLine() {
            return OutLine;
        }

        /**
         * The parameter's name differs from the field's, but the value is stored in OutLine and
         * read back by isOutLine.
         */
        public void setOutLine(boolean isNonMoveStore) {
            this.OutLine = isNonMoveStore;
        }
    }
}
