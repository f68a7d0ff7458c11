/*
 * Maps rows of the MS444_MorningMeetVideo table onto a BaseEntity whose accessors read and write
 * named column values. It is Parcelable, so an instance can travel in a Bundle; CREATOR rebuilds
 * it through setValues. getVideoDuration derives an hh:mm:ss string from the VideoSecondLength
 * column. The nested DAO lists rows not marked deleted, newest VideoStartDateTime first, and saves
 * entities under this table name.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.Utils;

public class MS444_MorningMeetVideoEntity extends BaseEntity implements Parcelable
{
    /**
     * Converts milliseconds to total seconds, minutes and hours, and padSmallThanTen reduces each
     * to its remainder modulo 60. For 3,725,000 ms, ss is 3725, mm is 62 and hh is 1, giving
     * "01:02:05". Hours also wrap at 60, so 61 hours show as "01".
     */
    public static String getDurationStringFromDiffLong(long diffLong){
        long ss = diffLong/1000L;
        long mm = ss/60L;
        long hh = mm/60L;
        return padSmallThanTen(hh)+":"+padSmallThanTen(mm)+":"+padSmallThanTen(ss);
    }

    /**
     * Takes value % 60 and prefixes a zero when that remainder is below ten, so 5 becomes "05" and
     * 62 becomes "02".
     */
    private static String padSmallThanTen(long value) {
        return value%60<10? "0"+value%60 : value%60+"";
    }

    public static final String TABLE_NAME = "MS444_MorningMeetVideo";
    /**
     * Getters go through getValueNoNull while setters hand the string straight to setValue under
     * the same column name, so each pair must use an identical key.
     */
    public String getFInt1(){return getValueNoNull("FInt1");}
    public void setFInt1(String value){setValue("FInt1",value);}
    public String getFInt2(){return getValueNoNull("FInt2");}
    public void setFInt2(String value){setValue("FInt2",value);}
    public String getFInt3(){return getValueNoNull("FInt3");}
    public void setFInt3(String value){setValue("FInt3",value);}
    public String getFInt4(){return getValueNoNull("FInt4");}
    public void setFInt4(String value){setValue("FInt4",value);}
    public String getFInt5(){return getValueNoNull("FInt5");}
    public void setFInt5(String value){setValue("FInt5",value);}
    public String getFTinyint1(){return getValueNoNull("FTinyint1");}
    public void setFTinyint1(String value){setValue("FTinyint1",value);}
    public String getFTinyint2(){return getValueNoNull("FTinyint2");}
    public void setFTinyint2(String value){setValue("FTinyint2",value);}
    public String getFTinyint3(){return getValueNoNull("FTinyint3");}
    public void setFTinyint3(String value){setValue("FTinyint3",value);}
    public String getFTinyint4(){return getValueNoNull("FTinyint4");}
    public void setFTinyint4(String value){setValue("FTinyint4",value);}
    public String getFTinyint5(){return getValueNoNull("FTinyint5");}
    public void setFTinyint5(String value){setValue("FTinyint5",value);}
    public String getFVarchar1(){return getValueNoNull("FVarchar1");}
    public void setFVarchar1(String value){setValue("FVarchar1",value);}
    public String getFVarchar2(){return getValueNoNull("FVarchar2");}
    public void setFVarchar2(String value){setValue("FVarchar2",value);}
    public String getFVarchar3(){return getValueNoNull("FVarchar3");}
    public void setFVarchar3(String value){setValue("FVarchar3",value);}
    public String getFVarchar4(){return getValueNoNull("FVarchar4");}
    public void setFVarchar4(String value){setValue("FVarchar4",value);}
    public String getFVarchar5(){return getValueNoNull("FVarchar5");}
    public void setFVarchar5(String value){setValue("FVarchar5",value);}
    public String getIsCheckCenter(){return getValueNoNull("IsCheckCenter");}
    public void setIsCheckCenter(String value){setValue("IsCheckCenter",value);}
    public String getIsCheckXCSZD(){return getValueNoNull("IsCheckXCSZD");}
    public void setIsCheckXCSZD(String value){setValue("IsCheckXCSZD",value);}
    public String getIsCheckXLB(){return getValueNoNull("IsCheckXLB");}
    public void setIsCheckXLB(String value){setValue("IsCheckXLB",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getIsLive(){return getValueNoNull("IsLive");}
    public void setIsLive(String value){setValue("IsLive",value);}
    public String getIsSing(){return getValueNoNull("IsSing");}
    public void setIsSing(String value){setValue("IsSing",value);}
    public String getMeetingDetailID(){return getValueNoNull("MeetingDetailID");}
    public void setMeetingDetailID(String value){setValue("MeetingDetailID",value);}
    public String getMeetingID(){return getValueNoNull("MeetingID");}
    public void setMeetingID(String value){setValue("MeetingID",value);}
    public String getOrgID(){return getValueNoNull("OrgID");}
    public void setOrgID(String value){setValue("OrgID",value);}
    public String getPersonCount(){return getValueNoNull("PersonCount");}
    public void setPersonCount(String value){setValue("PersonCount",value);}
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}
    public String getScore(){return getValueNoNull("Score");}
    public void setScore(String value){setValue("Score",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}
    public String getUploadDate(){return getValueNoNull("UploadDate");}
    public void setUploadDate(String value){setValue("UploadDate",value);}
    /**
     * Reads VideoSecondLength through obj2long and multiplies by 1000 to get the milliseconds
     * getDurationStringFromDiffLong expects. For "90" that is 90000 ms, which formats as
     * "00:01:30". There is no setter; the value always follows VideoSecondLength.
     */
    public CharSequence getVideoDuration(){
        long diffLong = Utils.obj2long(getVideoSecondLength())*1000;
        return getDurationStringFromDiffLong(diffLong);
    }
    public String getVideoEndDateTime(){return getValueNoNull("VideoEndDateTime");}
    public void setVideoEndDateTime(String value){setValue("VideoEndDateTime",value);}
    public String getVideoName(){return getValueNoNull("VideoName");}
    public void setVideoName(String value){setValue("VideoName",value);}
    public String getVideoSecondLength(){return getValueNoNull("VideoSecondLength");}
    public void setVideoSecondLength(String value){setValue("VideoSecondLength",value);}
    public String getVideoStartDateTime(){return getValueNoNull("VideoStartDateTime");}
    public void setVideoStartDateTime(String value){setValue("VideoStartDateTime",value);}
    public String getVideoUrl(){return getValueNoNull("VideoUrl");}
    public void setVideoUrl(String value){setValue("VideoUrl",value);}


    /**
     * Both methods use TABLE_NAME, so saved rows are the ones getAllList reads back.
     */
    public static class DAO extends BaseEntityDao<MS444_MorningMeetVideoEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Keeps rows with IsDelete 0 and sorts them by VideoStartDateTime descending, so the
         * latest start comes first.
         */
        public @NonNull List<MS444_MorningMeetVideoEntity> getAllList(){
            return super.getList("SELECT * FROM "+TABLE_NAME+" " +
                    "WHERE IsDelete=0 ORDER BY VideoStartDateTime DESC");
        }

        /**
         * Passes the table name to the base save, which needs it to know where to write.
         */
        public void save(MS444_MorningMeetVideoEntity object) {
            super.save(TABLE_NAME,object);
        }
    }
    /**
     * Rebuilds an entity by handing the parcel to setValues on a fresh instance. The cast is
     * needed because setValues is declared to return a wider type than this class.
     */
    public static final Parcelable.Creator<MS444_MorningMeetVideoEntity>
            CREATOR = new Parcelable.Creator<MS444_MorningMeetVideoEntity>() {
        @Override
        public MS444_MorningMeetVideoEntity createFromParcel(Parcel in) {
            return (MS444_MorningMeetVideoEntity)new MS444_MorningMeetVideoEntity().setValues(in);
        }
        @Override
        public MS444_MorningMeetVideoEntity[] newArray(int size) {
            return new MS444_MorningMeetVideoEntity[size];
        }
    };
}
