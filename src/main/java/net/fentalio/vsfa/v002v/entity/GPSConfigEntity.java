/*
 * Reads one GPS rule row and exposes its precision, timeout, collection and no-GPS settings as
 * ints, each parsed by Utils.obj2int with -1 as the fallback. The DAO returns the first row
 * loaded, or a new empty entity when none exists, so callers always get an object. Code reading a
 * setting must treat -1 as unset. The attendance timeout is a constant and is never read from the
 * row.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

//CM02_GPSConfig
public class GPSConfigEntity extends BaseObjectEntity {

    /**
     * These are the 1/2/3 codes for the no-GPS visit setting. The -1 fallback from the getters
     * matches none of them.
     */
    public static final int TYPE_CAN_NOT_VISIT = 1;//不能拜访
    public static final int TYPE_CAN_VISIT = 2;//可以拜访
    public static final int TYPE_CAN_VISIT_BY_TAKEPHOTO = 3;//拍照后拜访


    public GPSConfigEntity(){
    }
    /**
     * All precision getters share the -1 fallback, so a negative value must not be used as a
     * distance.
     */
    public int getVisitPrecision(){
        return Utils.obj2int(getValue("VisitPrecision"),-1);
    }
    public int getCustomerPrecision(){
        return Utils.obj2int(getValue("CustomerPrecision"),-1);
    }
    public int getAttendancePrecision(){
        return Utils.obj2int(getValue("AttendancePrecision"),-1);
    }
    public int getVisitGpsTimeout(){
        return Utils.obj2int(getValue("VisitGpsTimeout"),-1);
    }

    /**
     * Both collection values are in seconds. Check for -1 before using them as a duration or
     * interval.
     */
    public int getAutoGpsCollectSec() {
        return Utils.obj2int(getValue("GpsCollectSec"),-1);
    }

    public int getAutoGpsCollectIntervalSec() {
        return Utils.obj2int(getValue("CollectIntervalSec"),-1);
    }

    //是否启用自动采集GPS
    public String getAutoGpsIsEnabled() {
        // Unlike its neighbours, this returns the raw string with no int conversion, so the caller
        // interprets the flag itself.
        return getValue("IsAutoGpsEnabled");
    }

    /*取值 1 不能拜访 2 可以拜访 3 拍照后拜访*/
    public int getVisitNoGPSType(){
        return Utils.obj2int(getValue("VisitNoGPSType"),-1);
    }

    /**
     * Always returns 30 and never reads the entity, so an empty config still gives a usable
     * timeout.
     */
    public int getAttendanceTimeout(){//考勤没有这个字段,使用30作为超时时间
        return 30;
    }

    public int getAttendanceNoGPSType(){
        return Utils.obj2int(getValue("AttendanceNoGPSType"),-1);
    }

    public int getBasePrecision(){
        return Utils.obj2int(getValue("BasePrecision"),-1);
    }
    /**
     * Reads the CusNoGPSKey column, with the same -1 fallback.
     */
    public int getCustomerNoGPSKey(){
        return Utils.obj2int(getValue("CusNoGPSKey"),-1);
    }

    /*取值: 1 有效范围内拜访 0 无距离限制*/
    public int getVisitInValidDistanceType(){
        // A -1 result matches neither the 1 code nor the 0 code described above, so callers must
        // decide how to handle it.
        return Utils.obj2int(getValue("VisitInValidDistanceType"),-1);
    }
    //取值:有效拜访范围值（单位米）
    public int getVisitValidDistance(){
        return Utils.obj2int(getValue("VisitValidDistance"),-1);
    }




    public static class DAO extends BaseEntityDao<GPSConfigEntity> {

        public DAO(Context context) {
            super(context);
        }


        @NonNull
        public GPSConfigEntity getGPSConfig(){
            List<GPSConfigEntity> gpsConfigList = getList(R.string.get_gps_config);
            if(gpsConfigList.size()==0) {
                LogEx.w("GPSConfigEntity", "CM02_GPSConfig读取不到数据");
                return new GPSConfigEntity();
            }else {
                return gpsConfigList.get(0);
            }
        }
    }
}
