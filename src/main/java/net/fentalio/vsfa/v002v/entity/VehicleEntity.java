/*
 * Wraps a vehicle record whose fields are kept in BaseEntity's key-value storage. Each getter and
 * setter reads or writes a string value by key name. Every field is a string, including dates,
 * capacities, mileage and flags, so callers must parse them. The nested DAO runs queries named by
 * string resources and keeps only the first row returned. StatusKey has a getter but no setter
 * here.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class VehicleEntity extends BaseEntity {
    public String getTID() {
        // A getter and its setter use the same literal key; if the two differ, a value written by
        // the setter is not read back by the getter.
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID",TID);
    }

    public String getVehicleNumber() {
        return getValue("VehicleNumber");
    }

    public void setVehicleNumber(String VehicleNumber) {
        setValue("VehicleNumber",VehicleNumber);
    }

    public String getVehicleType() {
        return getValue("VehicleType");
    }

    public void setVehicleType(String VehicleType) {
        setValue("VehicleType",VehicleType);
    }

    public String getLoadCapacity() { return getValue("LoadCapacity"); }

    public void setLoadCapacity(String LoadCapacity) {
        setValue("LoadCapacity",LoadCapacity);
    }

    public String getCubage() {
        return getValue("Cubage");
    }

    public void setCubage(String Cubage) {
        setValue("Cubage",Cubage);
    }

    public String getDimensions() {
        return getValue("Dimensions");
    }

    public void setDimensions(String Dimensions) {
        setValue("Dimensions",Dimensions);
    }

    public String getBuyDate() { return getValue("BuyDate"); }

    public void setBuyDate(String BuyDate) {
        setValue("BuyDate",BuyDate);
    }

    public String getModelNumber() {
        return getValue("ModelNumber");
    }

    public void setModelNumber(String ModelNumber) {
        setValue("ModelNumber",ModelNumber);
    }

    //车辆标配人员
    public String getPassengers() {
        return getValue("Passengers");
    }

    public void setPassengers(String Passengers) {
        setValue("Passengers",Passengers);
    }

    public String getDriver() {
        return getValue("Driver");
    }

    public void setDriver(String Driver) {
        setValue("Driver",Driver);
    }

    public String getFuelType() {
        return getValue("FuelType");
    }

    public void setFuelType(String FuelType) { setValue("FuelType",FuelType); }

    public String getEngineNumber() {
        return getValue("EngineNumber");
    }

    public void setEngineNumber(String EngineNumber) { setValue("EngineNumber",EngineNumber); }

    public String getColor() {
        return getValue("Color");
    }

    public void setColor(String Color) {
        setValue("Color",Color);
    }

    public String getAnnualEffectiveDeadline() {
        return getValue("AnnualEffectiveDeadline");
    }

    public void setAnnualEffectiveDeadline(String AnnualEffectiveDeadline) {
        setValue("AnnualEffectiveDeadline",AnnualEffectiveDeadline);
    }

    /**
     * StatusKey comes only from loaded data, because nothing here writes it; getVehicleStatusKey
     * reads it from the first row.
     */
    public String getStatusKey() {
        return getValue("StatusKey");
    }

    /**
     * IsDelete and IsEnabled are flags kept as strings, so comparing them depends on the stored
     * text.
     */
    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete",IsDelete);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String Remark) { setValue("Remark",Remark); }

    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String WarehouseID) {
        setValue("WarehouseID",WarehouseID);
    }

    public String getWarehouseName() {
        return getValue("WarehouseName");
    }

    public void setWarehouseName(String WarehouseName) {
        setValue("WarehouseName",WarehouseName);
    }

    public String getInitialMileage() {
        return getValue("InitialMileage");
    }

    public void setInitialMileage(String InitialMileage) {
        setValue("InitialMileage",InitialMileage);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String IsEnabled) {
        setValue("IsEnabled",IsEnabled);
    }

    /**
     * Each query method takes its SQL from a string resource and loads a list through getList.
     * When several rows are returned, only the first is used, and a null or empty list yields
     * null.
     */
    public static class VehicleDao extends BaseEntityDao<VehicleEntity> {

        public VehicleDao(Context context) {
            super(context);
        }

        public VehicleEntity getVehicle(){
            // Runs the get_vehicle query and returns its first row.
            List<VehicleEntity> list = getList(R.string.get_vehicle);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }else{
                return null;
            }
        }

        public VehicleEntity getVehicleDetails(){
            // Runs a different query resource, sql_getVehicle, under the same first-row rule;
            // which fields are filled depends on that query.
            List<VehicleEntity> list = getList(R.string.sql_getVehicle);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }else{
                return null;
            }
        }

        public String getVehicleStatusKey(){
            // Returns only the StatusKey of the first row, or null when the query returns no rows.
            List<VehicleEntity> list = getList(R.string.get_vehicle_statuskey);
            if (list != null && !list.isEmpty()) {
                return list.get(0).getStatusKey();
            }else{
                return null;
            }
        }
    }
}
