/*
 * Plain holder for one vehicle: its ID and number, the delivery account and person, volume and
 * weight, and a selection flag. All values except the flag are kept as raw strings with no parsing
 * or checks.
 */
package net.fentalio.vsfa.v002v.entity;

public class VehicleInfoEntity {
    private String VehicleID;
    private String VehicleNumber;

    /**
     * These three fields describe the delivery person tied to the vehicle, and each has its own
     * getter and setter.
     */
    private String DeliveryAccountID;
    private String DeliveryPersonName;
    private String DeliveryPersonID;

    /**
     * Volume and weight stay strings, so any caller that needs numbers must parse them and handle
     * blank or bad text.
     */
    private String Volume;
    private String Weight;

    /**
     * The selection flag starts false for every new instance and changes only through setSelected.
     */
    private boolean isSelected = false;

    public String getDeliveryAccountID() {
        return DeliveryAccountID;
    }

    public void setDeliveryAccountID(String DeliveryAccountID) {
        this.DeliveryAccountID = DeliveryAccountID;
    }

    public String getDeliveryPersonID() {
        return DeliveryPersonID;
    }

    public void setDeliveryPersonID(String DeliveryPersonID) {
        this.DeliveryPersonID = DeliveryPersonID;
    }

    public String getDeliveryPersonName() {
        return DeliveryPersonName;
    }

    public void setDeliveryPersonName(String DeliveryPersonName) {
        this.DeliveryPersonName = DeliveryPersonName;
    }

    public String getVehicleID() {
        return VehicleID;
    }

    public void setVehicleID(String VehicleID) {
        this.VehicleID = VehicleID;
    }

    public String getVehicleNumber() {
        return VehicleNumber;
    }

    public void setVehicleNumber(String VehicleNumber) {
        this.VehicleNumber = VehicleNumber;
    }

    public String getVolume() {
        return Volume;
    }

    public void setVolume(String Volume) {
        this.Volume = Volume;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String Weight) {
        this.Weight = Weight;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only the flag changes; the vehicle data fields are left untouched.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
