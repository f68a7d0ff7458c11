/*
 * Holds a customer summary: four totals kept as text, plus a list of per-customer records in the
 * nested CustomerInfoBean. Both classes are plain get/set carriers with no validation, so every
 * field starts null and keeps whatever value the caller last set. The totals and the coordinates
 * are Strings, so any arithmetic needs the caller to parse them first.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import java.util.List;

public class CustomersListEntity {

    /**
     * Balance and the three sums are stored unparsed, and an empty or non-numeric value is
     * accepted as it is.
     */
    private String Balance;
    private String DisplaySum;
    private String ReturnSum;
    private String SalesSum;
    /**
     * Null until setCustomerInfo is called. The setter stores the given list reference, so later
     * changes to that list show through the getter.
     */
    private List<CustomerInfoBean> CustomerInfo;

    public String getBalance() {
        return Balance;
    }

    /**
     * The parameter has the field's exact name and shadows it, so the this. qualifier is required;
     * without it the parameter would be assigned to itself.
     */
    public void setBalance(String Balance) {
        this.Balance = Balance;
    }

    public List<CustomerInfoBean> getCustomerInfo() {
        return CustomerInfo;
    }

    public void setCustomerInfo(List<CustomerInfoBean> CustomerInfo) {
        this.CustomerInfo = CustomerInfo;
    }

    public String getDisplaySum() {
        return DisplaySum;
    }

    public void setDisplaySum(String DisplaySum) {
        this.DisplaySum = DisplaySum;
    }

    public String getReturnSum() {
        return ReturnSum;
    }

    public void setReturnSum(String ReturnSum) {
        this.ReturnSum = ReturnSum;
    }

    public String getSalesSum() {
        return SalesSum;
    }

    public void setSalesSum(String SalesSum) {
        this.SalesSum = SalesSum;
    }

    /**
     * One customer record with the same searchable fields as
     * CustomersMapListEntity.CustomersEntity, but without its CurrentLocation, LastVisitTime,
     * Remark, Color or OutLine fields.
     */
    public static class CustomerInfoBean {

        private String Address;
        private String Channel;
        private String Contactor;
        private String ContactorPhone;
        private String ContactorTel;
        private String CustomerID;
        private String CustomerName;
        private String CustomerNumber;
        /**
         * Latitude and longitude are separate Strings, and nothing here checks that they parse or
         * that both are present.
         */
        private String LAT;
        private String LNG;
        private String CustomerImages;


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

        public String getCustomerID() {
            return CustomerID;
        }

        public void setCustomerID(String CustomerID) {
            this.CustomerID = CustomerID;
        }

        public String getCustomerImages() {
            return CustomerImages;
        }

        /**
         * Unlike the other setters, this one needs no this. qualifier, because the parameter
         * starts lowercase and so does not shadow the field CustomerImages.
         */
        public void setCustomerImages(String customerImages) {
            CustomerImages = customerImages;
        }

        public String getCustomerName() {
            return CustomerName;
        }

        public void setCustomerName(String CustomerName) {
            this.CustomerName = CustomerName;
        }

        public String getCustomerNumber() {
            return CustomerNumber;
        }

        public void setCustomerNumber(String CustomerNumber) {
            this.CustomerNumber = CustomerNumber;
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
    }
}
