/*
 * Holds one visit record as named string fields read and written through BaseObjectEntity's
 * getValue and setValue. Two DAOs go with it: VisitEntityDao saves a visit under the name
 * MS23_Visit, and VisitLastEntityDao loads the visit review list for the account of the last
 * login. Only getDeliveryTaskID reads through getValueNoNull; every other getter uses getValue.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

/**
 * Each accessor pair uses a key string equal to its method suffix; the key, not the method name,
 * is what gets stored, so renaming a method leaves the stored field unchanged.
 */
public class VisitEntity extends BaseObjectEntity {

    ///用户唯一标识
    public String getAccountID() { return getValue("AccountID");}
    public void setAccountID(String value) { setValue("AccountID", value);}

    ///精度
    public String getAccuracy() { return getValue("Accuracy");}
    public void setAccuracy(String value) { setValue("Accuracy", value);}

    ///客户 ID
    public String getCustomerID() { return getValue("CustomerID");}
    public void setCustomerID(String value) { setValue("CustomerID", value);}

    //客户名称
    public String getCustomerInfoName() { return getValue("CustomerInfoName");}
    public void setCustomerInfoName(String value) { setValue("CustomerInfoName", value);}

    ///配送任务 ID
    public String getDeliveryTaskID() { return getValueNoNull("DeliveryTaskID");}
    public void setDeliveryTaskID(String value) { setValue("DeliveryTaskID", value);}

    ///访销结束时间
    public String getEndDateTime() { return getValue("EndDateTime");}
    public void setEndDateTime(String value) { setValue("EndDateTime", value);}

    /**
     * Overrides the base accessors so that IsDelete is read and written under this exact key.
     */
    @Override
    public String getIsDelete() { return getValue("IsDelete");}
    @Override
    public void setIsDelete(String value) { setValue("IsDelete", value);}

    ///是否离线
    public String getIsOutLine() { return getValue("IsOutLine");}
    public void setIsOutLine(String value) { setValue("IsOutLine", value);}

    ///得分
    public String getJudge() { return getValue("Judge");}
    public void setJudge(String value) { setValue("Judge", value);}

    ///纬度
    public String getLAT() { return getValue("LAT");}
    public void setLAT(String value) { setValue("LAT", value);}

    ///经度
    public String getLNG() { return getValue("LNG");}
    public void setLNG(String value) { setValue("LNG", value);}

    ///位置名称
    public String getLocation() { return getValue("Location");}
    public void setLocation(String value) { setValue("Location", value);}

    public String getMS48ID() { return getValue("MS48ID");}
    public void setMS48ID(String value) { setValue("MS48ID", value);}

    ///人员 ID
    public String getPersonID() { return getValue("PersonID");}
    public void setPersonID(String value) { setValue("PersonID", value);}

    ///人员名称
    public String getPersonName() { return getValue("PersonName");}
    public void setPersonName(String value) { setValue("PersonName", value);}

    ///备注
    public String getRemark() { return getValue("Remark");}
    public void setRemark(String value) { setValue("Remark", value);}

    ///计划 ID
    public String getRoutePlanID() { return getValue("RoutePlanID");}
    public void setRoutePlanID(String value) { setValue("RoutePlanID", value);}

    ///访销开始时间
    public String getStartDateTime() { return getValue("StartDateTime");}
    public void setStartDateTime(String value) { setValue("StartDateTime", value);}

    ///编号
    @Override
    public String getTID() {return getValue("TID");}
    /**
     * Overrides the base TID accessors the same way, keyed by TID.
     */
    @Override
    public void setTID(String value) { setValue("TID", value);}

    ///车牌 ID
    public String getVehicleID() { return getValue("VehicleID");}
    public void setVehicleID(String value) { setValue("VehicleID", value);}

    public String getVisitActivityID() { return getValue("VisitActivityID");}
    public void setVisitActivityID(String value) { setValue("VisitActivityID", value);}

    ///拜访状态
    public String getVisitStatus() { return getValue("VisitStatus");}
    public void setVisitStatus(String value) { setValue("VisitStatus", value);}

    ///拜访类型 ID
    public String getVisitTypeID() { return getValue("VisitTypeID");}
    /**
     * RouteID and WorkTemplateID, which follow, have setters only, and nothing in this class reads
     * them back.
     */
    public void setVisitTypeID(String value) { setValue("VisitTypeID", value);}

    ///线路 ID
    public void setRouteID(String value) { setValue("RouteID", value);}
    ///模板ID
    public void setWorkTemplateID(String value) { setValue("WorkTemplateID", value);}

    /**
     * DAO for saving visits; the context is passed to the base class and also kept in mContext.
     */
    public static class VisitEntityDao extends BaseEntityDao<VisitEntity> {
        Context mContext;
        public VisitEntityDao(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * 保存一个拜访对象
         */
        public void save(VisitEntity entity) {
            // Saves through the base save under the fixed target name MS23_Visit, so callers
            // cannot choose where the visit is written.
            save("MS23_Visit",entity);
        }
    }

    /**
     * 获取“拜访历史信息”中的需要显示的拜访列表
     */
    public static class VisitLastEntityDao extends BaseEntityDao<VisitLastEntity>
    {
        /**
         * DAO for review rows mapped to VisitLastEntity; the context is passed to the base class
         * and also kept in mContext.
         */
        Context mContext;
        public VisitLastEntityDao(Context context) {
            super(context);mContext = context;
        }

        /**
         * Runs the SQL held in the string resource sql_get_review_visit_list with the last-login
         * account ID as its only parameter, so the list covers only that account; it relies on
         * getLastLoginEntity returning an entity.
         */
        public List<VisitLastEntity> getVisitList(){
            return getList(R.string.sql_get_review_visit_list, VSfaConfig.getLastLoginEntity().getAccountID());
        }
    }
}
