/*
 * Wraps BaseEntity's key-value store for a sign-in or sign-out row, with one getter and one setter
 * per column name. Its Dao runs queries named by string resources and writes to the
 * MS45_VacationSign table. Each accessor reads or writes under the key it names, so a key must
 * match the column used by the queries and by save.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class ArrivedSignInOutEntity extends BaseEntity {
    public String getAccuracy(){
        return getValue("Accuracy");
    }
    public void setAccuracy(String value){
        setValue("Accuracy", value);
    }
    public String getAttendanceDateTime(){
        return getValue("AttendanceDateTime");
    }
    public void setAttendanceDateTime(String value){
        setValue("AttendanceDateTime", value);
    }
    public String getAttendanceType(){
        return getValue("AttendanceType");
    }
    public void setAttendanceType(String value){
        setValue("AttendanceType", value);
    }
    public String getIsDelete(){
        return getValue("IsDelete");
    }
    public void setIsDelete(String value){
        setValue("IsDelete", value);
    }
    public String getLAT(){
        return getValue("LAT");
    }
    public void setLAT(String value){
        setValue("LAT", value);
    }
    public String getLNG(){
        return getValue("LNG");
    }
    public void setLNG(String value){
        setValue("LNG", value);
    }
    public String getLocation(){
        return getValue("Location");
    }
    public void setLocation(String value){
        setValue("Location", value);
    }
    public String getRemark(){
        return getValue("Remark");
    }
    public void setRemark(String value){
        setValue("Remark", value);
    }
    public String getSignInID(){
        return getValue("SignInID");
    }
    public void setSignInID(String value){
        setValue("SignInID", value);
    }
    public String getStatusKey(){
        return getValue("StatusKey");
    }
    public void setStatusKey(String value){
        setValue("StatusKey", value);
    }
    public String getTID(){
        return getValue("TID");
    }
    public void setTID(String value){
        setValue("TID", value);
    }


    public static class Dao extends BaseEntityDao<ArrivedSignInOutEntity>{

        public Dao(Context context) {
            super(context);
        }

        /**
         * Returns the first matching row, or null when the query gives a null or empty list.
         */
        public ArrivedSignInOutEntity getArriAndDepartByTid(String tid) {
            List<ArrivedSignInOutEntity> entities = getList(R.string.getArriAndDepartByTid, tid);
            return entities == null || entities.isEmpty() ? null : entities.get(0);
        }

        public List<ArrivedSignInOutEntity> getArriList() {
            return getList(R.string.getArriList);
        }

        public List<ArrivedSignInOutEntity> getDepartList() {
            return getList(R.string.getDepartList);
        }

        /**
         * Returns the whole result list; ArrivedSignInActivity takes only its first row's TID.
         */
        public List<ArrivedSignInOutEntity> getDepartTID() {
            return getList(R.string.getDepartTID);
        }

        /**
         * Sets IsDelete to "0" and copies the person and account fields from the last login
         * entity. Any values the caller set for those keys are replaced. It then returns whatever
         * save gives for the MS45_VacationSign insert.
         */
        public String saveArrivedSign(ArrivedSignInOutEntity entity) {
            entity.setIsDelete("0");
            // These keys have no typed setter, so they are written directly through setValue.
            entity.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setValue("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            return save("MS45_VacationSign", entity);
        }

    }
}
