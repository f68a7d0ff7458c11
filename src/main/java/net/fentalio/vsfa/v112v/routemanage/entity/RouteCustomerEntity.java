/*
 * Carries route customer data between screens: RouteCustomerEntity groups two lists of
 * RouteCustomers records, and each record holds a customer's text fields plus two view flags.
 * RouteCustomers implements Parcelable so a record or list can travel in an Android Intent or
 * Bundle. Its writeToParcel and its Parcel constructor must handle the same fields in the same
 * order: two flag bytes, then ten strings. Both lists stay null until their setters run.
 */
package net.fentalio.vsfa.v112v.routemanage.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RouteCustomerEntity {
    /**
     * The setters store the caller's list reference itself, so later changes to that list show
     * through the getters.
     */
    private List<RouteCustomers> Customers;
    private List<RouteCustomers> UseCustomers;

    public List<RouteCustomers> getCustomers() {
        return Customers;
    }

    public void setCustomers(List<RouteCustomers> customers) {
        Customers = customers;
    }

    public List<RouteCustomers> getUseCustomers() {
        return UseCustomers;
    }

    public void setUseCustomers(List<RouteCustomers> userCustomers) {
        UseCustomers = userCustomers;
    }

    /**
     * One customer on a route. The ten strings keep the raw text values as given, coordinates
     * included, and nothing here parses or checks them.
     */
    public static class RouteCustomers implements Parcelable {
        private String CustomerID;
        private String CustomerName;
        private String CustomerNumber;
        private String Address;
        private String LAT;
        private String LNG;
        private String CustomerType;
        private String Channel;
        private String CustomerStatus;
        private String Order;
        /**
         * The selection and show-only flags start false and are the first two values written to
         * the parcel.
         */
        private boolean isSelected = false;
        private boolean isOnlyShow = false;

        /**
         * Android looks up this static field by name to rebuild records. createFromParcel hands
         * the parcel to the protected constructor, and newArray builds typed arrays.
         */
        public static final Creator<RouteCustomers> CREATOR = new Creator<RouteCustomers>() {
            @Override
            public RouteCustomers createFromParcel(Parcel in) {
                return new RouteCustomers(in);
            }

            @Override
            public RouteCustomers[] newArray(int size) {
                return new RouteCustomers[size];
            }
        };

        public String getAddress() {
            return Address;
        }

        public void setAddress(String address) {
            Address = address;
        }

        public String getChannel() {
            return Channel;
        }

        public void setChannel(String channel) {
            Channel = channel;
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

        public String getCustomerNumber() {
            return CustomerNumber;
        }

        public void setCustomerNumber(String customerNumber) {
            CustomerNumber = customerNumber;
        }

        public String getCustomerStatus() {
            return CustomerStatus;
        }

        public void setCustomerStatus(String customerStatus) {
            CustomerStatus = customerStatus;
        }

        public String getCustomerType() {
            return CustomerType;
        }

        public void setCustomerType(String customerType) {
            CustomerType = customerType;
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

        public String getOrder() {
            return Order;
        }

        public void setOrder(String order) {
            Order = order;
        }

        public boolean isOnlyShow() {
            return isOnlyShow;
        }

        public void setOnlyShow(boolean onlyShow) {
            isOnlyShow = onlyShow;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * Leaves every string null and both flags false, and callers fill the record through the
         * setters.
         */
        public RouteCustomers() {

        }

        /**
         * Must read in exactly the write order of writeToParcel. For example, swapping CustomerID
         * and CustomerName on one side only would silently exchange the two values after a round
         * trip.
         */
        protected RouteCustomers(Parcel in) {
            isSelected = in.readByte() != 0;
            isOnlyShow = in.readByte() != 0;
            CustomerID = in.readString();
            CustomerName = in.readString();
            CustomerNumber = in.readString();
            Address = in.readString();
            LAT = in.readString();
            LNG = in.readString();
            CustomerType = in.readString();
            Channel = in.readString();
            CustomerStatus = in.readString();
            Order = in.readString();
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each flag becomes one byte, 1 for true and 0 for false, which the constructor turns
            // back into a boolean with != 0.
            dest.writeByte((byte) (isSelected ? 1 : 0));
            dest.writeByte((byte) (isOnlyShow ? 1 : 0));
            dest.writeString(CustomerID);
            dest.writeString(CustomerName);
            dest.writeString(CustomerNumber);
            dest.writeString(Address);
            dest.writeString(LAT);
            dest.writeString(LNG);
            dest.writeString(CustomerType);
            dest.writeString(Channel);
            dest.writeString(CustomerStatus);
            dest.writeString(Order);
        }
    }
}
