/*
 * Record for a vehicle loading plan, held in BaseEntity's key-value store: each accessor maps to
 * one string key through getValue and setValue. The plan ID and number have getters only. The
 * audit and plan times are truncated to 19 characters and parsed lazily into Calendars cached in
 * transient fields. Static helpers convert a whole entity to and from JSON through JsonUtils.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class VehicleLoadingBillEntity extends BaseEntity {
    /**
     * The caches stay null until their getter first parses successfully.
     */
    private transient Calendar mMakingPlanDateTimeCalendar;
    private transient Calendar mAuditDateTimeAsCalendar;

    public static String jsonVehicle2Json(VehicleLoadingBillEntity poItem){
        return JsonUtils.toJson(poItem);
    }

    public static VehicleLoadingBillEntity ojson2Vehicle(String poJsonStr){
        return JsonUtils.fromJson(poJsonStr, VehicleLoadingBillEntity.class);
    }

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    @NonNull
    public String getAuditDateTime() {
        // The first 19 characters match the pattern yyyy-MM-dd HH:mm:ss, so any extra precision is
        // cut before parsing.
        return TextUtils.substringSafely(getValueNoNull("AuditDateTime"), 19);
    }

    public Calendar getAuditDateTimeAsCalendar(){
        // Parses once. Later calls reuse the cached Calendar without rereading the stored value.
        if(mAuditDateTimeAsCalendar == null) {
            try {
                mAuditDateTimeAsCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss", getAuditDateTime());
            } catch (ParseException e) {
                // A parse failure yields null without filling the cache, so the next call parses
                // again.
                return null;
            }
        }
        return mAuditDateTimeAsCalendar;
    }

    /**
     * This class has no setter for the plan ID or number, so they come only from data already
     * loaded into the entity.
     */
    public String getLoadVehiclePlanID() {
        return getValue("LoadVehiclePlanID");
    }

    public String getLoadVehiclePlanNumber() {
        return getValue("LoadVehiclePlanNumber");
    }

    @NonNull
    public String getMakingPlanDateTime() {
        return TextUtils.substringSafely(getValueNoNull("MakingPlanDateTime"), 19);
    }

    @Nullable
    public Calendar getMakingPlanDateTimeAsCalendar(){
        // The plan time uses the same lazy parse and retry-on-failure behaviour as the audit time.
        if(mMakingPlanDateTimeCalendar == null) {
            try {
                mMakingPlanDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss", getMakingPlanDateTime());
            } catch (ParseException e){
                return null;
            }
        }
        return mMakingPlanDateTimeCalendar;
    }

    public String getPersonID() {
        return getValue("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }


    public String getVehicleID() {
        return getValue("VehicleID");
    }

    public void setVehicleID(String value) {
        setValue("VehicleID", value);
    }


    public String getVehicleNumber() {
        return getValue("VehicleNumber");
    }

    public void setVehicleNumber(String value) {
        setValue("VehicleNumber", value);
    }


    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String value) {
        setValue("WarehouseID", value);
    }


    public String getWarehouseName() {
        return getValue("WarehouseName");
    }

    public void setWarehouseName(String value) {
        setValue("WarehouseName", value);
    }

}
