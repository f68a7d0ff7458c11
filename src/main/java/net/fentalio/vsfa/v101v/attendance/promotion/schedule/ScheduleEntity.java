package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import net.fentalio.framework.db.BaseEntity;

/**
 * 排班界面上选中的一个排班(门店+星期几+班次), 保存时转为MS207_PromotionPlanEntity
 */
public class ScheduleEntity extends BaseEntity {
    public String getTID() { return getValue("TID"); }

    public void setTID(String value) { setValue("TID", value); }

    public String getCustomerID() { return getValue("CustomerID"); }

    public void setCustomerID(String value) { setValue("CustomerID", value); }

    public String getCustomerName() { return getValue("CustomerName"); }

    public void setCustomerName(String value) { setValue("CustomerName", value); }

    public String getPlanDate() { return getValue("PlanDate"); }

    public void setPlanDate(String value) { setValue("PlanDate", value); }

    public String getPromotionFlightID() { return getValue("PromotionFlightID"); }

    public void setPromotionFlightID(String value) { setValue("PromotionFlightID", value); }

    public void setIsDelete(String value) { setValue("IsDelete", value); }

    public void setPersonID(String value) { setValue("PersonID", value); }

    public void setAccountID(String value) { setValue("AccountID", value); }
}
