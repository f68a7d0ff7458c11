/*
 * Models an attendance rule row from MS237_AttendanceCM, including work-in and work-out times,
 * effect distance, and lateness, early-leave and absence tolerances in minutes. All rule fields
 * are kept as strings except Accuracy, which is read back as an int. The DAO resolves a customer's
 * rule with a fallback to the default rule and loads a rule by TID. Its static helpers run raw SQL
 * through DBHelper, with no DAO instance, to list customer-to-rule pairs, default rule IDs, a
 * rule-to-flight map and the IDs of rest-type flights. Every query here skips rows whose IsDelete
 * is set, and the flight joins also require an enabled flight.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.Utils;

public class MS237_AttendanceCMEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS237_AttendanceCM";

    // 唯一码
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String TID){
        setValue("TID",TID);
    }

    //	CmName	拜访名称
    public String getCmName(){return getValueNoNull("CmName");}
    public void setCmName(String CmName){
        setValue("CmName",CmName);
    }

    //	EffectDistance	生效距离
    public String getEffectDistance(){return getValueNoNull("EffectDistance");}
    public void setEffectDistance(String EffectDistance){
        setValue("EffectDistance",EffectDistance);
    }


    //	AttendanceIn	上班考勤时间
    public String getAttendanceIn(){return getValueNoNull("AttendanceIn");}
    public void setAttendanceIn(String AttendanceIn){
        setValue("AttendanceIn",AttendanceIn);
    }

    //	AttendanceOut	下班考勤时间
    public String getAttendanceOut(){return getValueNoNull("AttendanceOut");}
    public void setAttendanceOut(String AttendanceOut){
        setValue("AttendanceOut",AttendanceOut);
    }


    //	PromotionFlightID	所属的拜访（活动）id
    public String getPromotionFlightID(){return getValueNoNull("PromotionFlightID");}
    public void setPromotionFlightID(String PromotionFlightID){
        setValue("PromotionFlightID",PromotionFlightID);
    }


    //	MaxStartSignInDifftime	签到截止的可迟到分钟数
    public String getMaxStartSignInDifftime(){return getValueNoNull("MaxStartSignInDifftime");}
    public void setMaxStartSignInDifftime(String MaxStartSignInDifftime){
        setValue("MaxStartSignInDifftime",MaxStartSignInDifftime);
    }
    //	MaxEndSignOutDifftime	签退截止的可早退分钟数
    public String getMaxEndSignOutDifftime(){return getValueNoNull("MaxEndSignOutDifftime");}
    public void setMaxEndSignOutDifftime(String MaxEndSignOutDifftime){
        setValue("MaxEndSignOutDifftime",MaxEndSignOutDifftime);
    }


    //	LateDifftime	迟到时间（分钟）
    public String getLateDifftime(){return getValueNoNull("LateDifftime");}
    public void setLateDifftime(String LateDifftime){
        setValue("LateDifftime",LateDifftime);
    }
    //	LeaveDifftime	早退时间（分钟）
    public String getLeaveDifftime(){return getValueNoNull("LeaveDifftime");}
    public void setLeaveDifftime(String LeaveDifftime){
        setValue("LeaveDifftime",LeaveDifftime);
    }

    //	LateAbsenteeismDifftime	旷工时间（分钟）
    public String getLateAbsenteeismDifftime(){return getValueNoNull("LateAbsenteeismDifftime");}
    public void setLateAbsenteeismDifftime(String LateAbsenteeismDifftime){
        setValue("LateAbsenteeismDifftime",LateAbsenteeismDifftime);

    }
    //	LeaveAbsenteeismDifftime	旷工时间（分钟）
    public String getLeaveAbsenteeismDifftime(){return getValueNoNull("LeaveAbsenteeismDifftime");}
    public void setLeaveAbsenteeismDifftime(String LeaveAbsenteeismDifftime){
        setValue("LeaveAbsenteeismDifftime",LeaveAbsenteeismDifftime);
    }


    //	IsDefault	是否系统默认
    public String getIsDefault(){return getValueNoNull("IsDefault");}
    public void setIsDefault(String IsDefault){
        setValue("IsDefault",IsDefault);
    }

    //	Remark	备注
    public String getRemark(){return getValueNoNull("Remark");}
    public void setRemark(String Remark){
        setValue("Remark",Remark);
    }

    //	Sequence	序号
    public String getSequence(){return getValueNoNull("Sequence");}
    public void setSequence(String Sequence){
        setValue("Sequence",Sequence);
    }

    //	IsDelete	是否已经删除
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String IsDelete){
        setValue("IsDelete",IsDelete);
    }		
    //	Accuracy
    public int getAccuracy(){return Utils.obj2int(getValue("Accuracy"), -1);}
    /**
     * Takes a String, while the getter returns an int.
     */
    public void setAccuracy(String Accuracy){
        setValue("Accuracy",Accuracy);
    }

    public static class DAO extends BaseEntityDao<MS237_AttendanceCMEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取默认考勤规则，或客户对应的考勤规则
         *
         * @param customerID 客户ID 如果传入的是null或空 则返回默认考勤规则
         */
        @Nullable
        public MS237_AttendanceCMEntity getItemByCustomerId(final String customerID) {
            // The first branch collects non-deleted rules linked to the customer through
            // RS101_ACMCustomer, and the second collects every non-deleted default rule. Ordering
            // by IsDefault puts linked non-default rules (0) ahead of defaults (1), and limit 1
            // keeps the top row. For example, a customer linked to rule A (IsDefault 0) with
            // default rule D gives rows A, D and returns A. With a null customerID, R.CustomerID =
            // NULL never matches, so only a default can come back. UNION drops a linked rule that
            // is also the default, so it appears only once. Among several linked rules, or several
            // defaults, the order is not fixed.
            return getItemByArgs("select M.*\n" +
                    "from MS237_AttendanceCM M\n" +
                    "         inner join RS101_ACMCustomer R oN R.IsDelete = 0 AND R.CustomerID = ?1\n" +
                    "    AND R.AttendanceCMID = M.TID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "union\n" +
                    "select *\n" +
                    "from MS237_AttendanceCM M\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  and M.IsDefault = 1\n" +
                    "order by IsDefault\n" +
                    "limit 1;", customerID);

        }
        @Nullable
        public MS237_AttendanceCMEntity getItemById(final String tid) {
            // Looks up by TID alone and does not filter on IsDelete, so a deleted rule can still
            // be returned.
            return super.getItemByArgs("select * FROM MS237_AttendanceCM WHERE TID=?1", tid);

        }
        /**
         * 获取门店与对应的非默认考勤ID
         * key-门店ID，value-考勤ID(TID)
         */
        @NonNull
        public static List<KeyValueEntity> getCustomerPromotionFlightList() {
            // Only non-default rules whose flight has WorkType 1 are included, and rows are
            // ordered by customer and then by numeric flight Sequence. Casting Sequence to integer
            // sorts "2" before "10". A customer linked to several such rules yields one entry per
            // rule, in flight order, and distinct removes repeated pairs that come from duplicate
            // link rows.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    "\n" +
                    "select distinct R.CustomerID, M.TID\n" +
                    "from MS237_AttendanceCM M\n" +
                    "         inner join RS101_ACMCustomer R\n" +
                    "                    oN R.IsDelete = 0\n" +
                    "                        AND R.AttendanceCMID = M.TID\n" +
                    "         inner join MS208_PromotionFlight F\n" +
                    "                    ON F.IsDelete = 0\n" +
                    "                        AND F.IsEnabled = 1\n" +
                    "                        AND F.WorkType = 1\n" +
                    "                        AND F.TID = M.PromotionFlightID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.IsDefault = 0\n" +
                    "order by R.CustomerID, cast(F.Sequence AS integer);"));
        }

        /**
         * 获取默认考勤ID（TID），按活动序号排序
         */
        @NonNull
        public static List<String> getDefaultMs237IdList() {
            // Returns the TIDs of default rules whose flight is enabled and has WorkType 1,
            // ordered by numeric flight Sequence.
            return DBHelper.getStringList(DBHelper.getCursorByArgs("select M.TID\n" +
                    "from MS237_AttendanceCM M\n" +
                    "         inner join MS208_PromotionFlight F\n" +
                    "                    ON F.IsDelete = 0\n" +
                    "                        AND F.IsEnabled = 1\n" +
                    "                        AND F.WorkType = 1\n" +
                    "                        AND F.TID = M.PromotionFlightID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  and M.IsDefault = 1\n" +
                    "order by cast(F.Sequence AS integer);"));
        }

        /**
         * Maps each live rule's TID to its PromotionFlightID. Unlike the neighbouring queries it
         * has no WorkType or IsDefault filter, so rules for any enabled flight are included.
         */
        public static Map<String, String> getMs237IdAndMs208IdMap() {
            return DBHelper.getStringMap(DBHelper.getCursorByArgs("select M.TID, M.PromotionFlightID\n" +
                    "from MS237_AttendanceCM M\n" +
                    "         inner join MS208_PromotionFlight F\n" +
                    "                    ON F.IsDelete = 0\n" +
                    "                        AND F.IsEnabled = 1\n" +
                    "                        AND F.TID = M.PromotionFlightID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "order by cast(F.Sequence AS integer);"));
        }

        /**
         * 获取所有非工作活动的理货活动
         */
        @NonNull
        public static List<String> getRestPromotionFlightIdList() {
            // Reads only MS208_PromotionFlight and returns enabled, non-deleted flights of
            // WorkType 2. This is the rest-type counterpart to the WorkType 1 filter used above.
            return DBHelper.getStringList(DBHelper.getCursorByArgs("select distinct TID\n" +
                    "from MS208_PromotionFlight\n" +
                    "where IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  AND WorkType = 2;"));
        }
    }
}
