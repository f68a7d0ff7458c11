/*
 * Each row ties a clock-out rule (ClockOutRuleID) to a role (RoleID) and a menu position
 * (MenuPosition). CM14_ClockOutRuleEntity.Dao joins these rows to decide which rules a role sees
 * at positions 1 and 2, counting only rows with IsDelete = 0.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class RS177_ClockOutRule_Role_MenuPositionEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS177_ClockOutRule_Role_MenuPosition";

    public String getClockOutRuleID() {
        return this.getValueNoNull("ClockOutRuleID");
    }

    public void setClockOutRuleID(String ClockOutRuleID) {
        this.setValue("ClockOutRuleID", ClockOutRuleID);
    }

    public String getIsDelete() {
        return this.getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        this.setValue("IsDelete", IsDelete);
    }

    public String getMenuPosition() {
        return this.getValueNoNull("MenuPosition");
    }

    public void setMenuPosition(String MenuPosition) {
        this.setValue("MenuPosition", MenuPosition);
    }

    public String getRoleID() {
        return this.getValueNoNull("RoleID");
    }

    public void setRoleID(String RoleID) {
        this.setValue("RoleID", RoleID);
    }

    public String getTID() {
        return this.getValueNoNull("TID");
    }

    public void setTID(String TID) {
        this.setValue("TID", TID);
    }

    /**
     * Adds nothing to the inherited DAO except the context constructor.
     */
    public static class DAO extends BaseEntityDao<RS177_ClockOutRule_Role_MenuPositionEntity> {
        public DAO(Context context) {
            super(context);
        }
    }
}
