/*
 * Persists the state of the current customer visit as key-value pairs through BaseState's
 * preferences and editor, under the state name "LastVisit". Most setters commit at once. The
 * chainable customer setters return this so several values can be set in one expression. The score
 * map is cached in memory after its first load and rewritten in full as JSON on every put.
 */
package net.fentalio.vsfa.v104v.work;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;

/** 最后一次拜访——工作流程中本次拜访中使用的状态 */
public class LastVisitState extends BaseState {
    public LastVisitState() {
        super("LastVisit");
    }

    /**
     * Returns -1 when no page index has been stored.
     */
    public int getLastPageSelectedIndex(){
        return mPreferences.getInt("LastPageSelectedIndex",-1);
    }
    public void setLastPageSelectedIndex(int lastPageSelectedIndex) {
        mEditor.putInt("LastPageSelectedIndex", lastPageSelectedIndex).commit();
    }

    public String getLastTakePhotoType(){
        return mPreferences.getString("LastTakePhotoType",null);
    }
    public void setLastTakePhotoType(String lastVisitTakePhotoType) {
        mEditor.putString("LastTakePhotoType", lastVisitTakePhotoType).commit();
    }

    public String getLastVisitCustomerID(){
        return getString("LastVisitCustomerID", null);
    }
    /**
     * Stores the given value under LastVisitCustomerID.
     */
    public LastVisitState setLastVisitCustomerID(String visitRecord){
        putString("LastVisitCustomerID", visitRecord);
        return this;
    }

    public boolean getLastVisitCustomerIsOutLine() {
        return mPreferences.getBoolean("LastVisitCustomerIsOutLine", false);
    }
    /**
     * No commit is called here. The boolean stays pending in the editor until a later commit on
     * that editor, such as one made by another setter.
     */
    public LastVisitState setLastVisitCustomerIsOutLine(boolean isOutLine) {
        mEditor.putBoolean("LastVisitCustomerIsOutLine", isOutLine);
        return this;
    }

    public String getLastVisitCustomerName() {
        return getString("LastVisitCustomerName", null);
    }
    public LastVisitState setLastVisitCustomerName(String customerName) {
        putString("LastVisitCustomerName", customerName);
        return this;
    }

    public String getLastVisitCustomerType(){
        return mPreferences.getString("LastVisitCustomerType",null);
    }
    public LastVisitState setLastVisitCustomerType(String customerType){
        putString("LastVisitCustomerType", customerType);
        return this;
    }

    public LocationEx getLocatedLocation(){
        return getLocation("LocatedLocation");
    }
    public void setLocatedLocation(LocationEx location){
        putLocation("LocatedLocation", location).commit();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getNewOrderCount() {
        return mPreferences.getInt("NewOrderCount", 0);
    }
    public void setNewOrderCount( int i){
        putInt("NewOrderCount", i).commit();
    }

    /**
     * The caller's from value is itself the preference key, with null mapped through
     * valueOfNoNull, and -1 is returned when nothing is stored. It shares one key space with the
     * fixed keys of this class.
     */
    public int getStepHadShowed(String from){
        return mPreferences.getInt(TextUtils.valueOfNoNull(from), -1);
    }
    public void putStepHadShowed(String from, int indexHadShowed) {
        mEditor.putInt(TextUtils.valueOfNoNull(from), indexHadShowed).commit();
    }

    /**
     * The photo entity is stored as JSON and rebuilt as a TS05_BLLPicEntity on every read.
     */
    public TS05_BLLPicEntity getTakedDoorPhotoEntity() {
        return getObjectFromJson("TakedDoorPhotoEntity",TS05_BLLPicEntity.class);
    }
    public void setTakedDoorPhotoEntity( TS05_BLLPicEntity takedDoorPhotoEntity ){
        putObjectAsJson("TakedDoorPhotoEntity", takedDoorPhotoEntity).commit();
    }

    public TS05_BLLPicEntity getTakedGpsPhotoEntity() {
        return getObjectFromJson("TakedGpsPhotoEntity",TS05_BLLPicEntity.class);

    }
    public void setTakedGpsPhotoEntity( TS05_BLLPicEntity takedGpsPhotoEntity ){
        putObjectAsJson("TakedGpsPhotoEntity", takedGpsPhotoEntity).commit();
    }

    public String getVisitEvaluation() {
        return mPreferences.getString("VisitEvaluation",null);
    }
    public  void setVisitEvaluation(String evaluation) {
        mEditor.putString("VisitEvaluation",evaluation).commit();
    }

    public String getVisitNote() {
        return mPreferences.getString("VisitNote",null);
    }
    public  void setVisitNote(String visitNote) {
        mEditor.putString("VisitNote",visitNote).commit();
    }

    public String getVisitRecordId(){
        return mPreferences.getString("VisitRecordId",null);
    }
    public void setVisitRecordId(String visitRecordId) {
        mEditor.putString("VisitRecordId", visitRecordId).commit();
    }

    public String getVisitStartTime() {
        return mPreferences.getString("VisitStartTime",null);
    }
    public void setVisitStartTime(String visitStartTime) {
        mEditor.putString("VisitStartTime", visitStartTime).commit();
    }

    private Map<String,String> mCprGroupAndItemScoreMap = null;
    public Map<String,String> getCprGroupAndItemScoreMap() {
        // The first call reads the JSON. If nothing comes back, an empty HashMap is used, so
        // callers never receive null.
        if(mCprGroupAndItemScoreMap==null){
            mCprGroupAndItemScoreMap = getObjectFromJson("mCprGroupAndItemScoreMap",new TypeToken<HashMap<String, String>>(){}.getType());
        }
        if (mCprGroupAndItemScoreMap == null) {
            mCprGroupAndItemScoreMap = new HashMap<>();
        }
        return mCprGroupAndItemScoreMap;
    }
    /**
     * Updates the cached map, then writes the whole map back as JSON and commits. For example,
     * putting ("g1", "5") into an empty map stores {"g1":"5"}.
     */
    public void putCprGroupAndItemScoreMap(String key, String value) {
        getCprGroupAndItemScoreMap().put(key,value);
        putObjectAsJson("mCprGroupAndItemScoreMap", getCprGroupAndItemScoreMap()).commit();
    }

    @Override
    @NonNull
    public String toString() {
        // Dumps every stored preference as JSON. If that throws, it falls back to the superclass's
        // toString.
        try {
            return JsonUtils.toJson(mPreferences.getAll());
        } catch (Throwable ex) {
            ex.printStackTrace();
            return super.toString();
        }
    }
}
