/*
 * Holds one chosen schedule row as named column values in a BaseEntity: customer, plan date,
 * flight description and promotion flight. Its DAO loads such rows for the logged-in user over a
 * date range.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 已选排班数据实体类
 */

public class ScheduleInfoEntity extends BaseEntity {
    public String getCustomerID(){
        return getValue("CustomerID");
    }
    public void setCustomerID(String CustomerID){
        this.setValue("CustomerID", CustomerID);
    }

    public String getCustomerName(){
        return getValue("CustomerName");
    }
    public void setCustomerName(String CustomerName){
        this.setValue("CustomerName",CustomerName);
    }

    public String getFlightDesc(){
        return getValue("FlightDesc");
    }
    public void setFlightDesc(String flightDesc){
        this.setValue("FlightDesc",flightDesc);
    }

    public String getPlanDate(){
        return getValue("PlanDate");
    }
    public void setPlanDate(String planDate){
        this.setValue("PlanDate",planDate);
    }

    public String getPromotionFlightID(){
        return getValue("PromotionFlightID");
    }
    public void setPromotionFlightID(String promotionFlightID){
        this.setValue("PromotionFlightID",promotionFlightID);
    }

    public String getTID(){
        return getValue("TID");
    }
    public void setTID(String tid){
        this.setValue("TID", tid);
    }


    /**
     * Data access for these rows, with queries run through the base DAO using SQL stored as a
     * string resource.
     */
    public static class DAO extends BaseEntityDao<ScheduleInfoEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * 根据已选日期获取 对应行的 排班信息
         */
        public List<ScheduleInfoEntity> getSchedulePlanList(String startDate,String endDate) {
            // Binds four values to the query in this order: the last login's person ID, its
            // account ID, startDate and endDate. The SQL placeholders must follow the same order.
            return super.getList(R.string.sql_get_schedule_infos, new Object[]{
                    VSfaConfig.getLastLoginEntity().getPersonID(),
                    VSfaConfig.getLastLoginEntity().getAccountID(),
                    startDate,endDate
            });
        }
    }
}
