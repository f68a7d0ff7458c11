/*
 * Maps route use rows of MS169_RouteUseRecord to named BaseEntity values. The columns cover
 * account, block, duty group, person, route, visit date, work template and customer count, and
 * every getter reads through getValueNoNull. The nested class is named Dao rather than DAO, and it
 * exposes saveSelectRoute, which writes the entity to TABLE_NAME through the inherited save.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS169_RouteUseRecordEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS169_RouteUseRecord";

    public String getAccountID(){return getValueNoNull("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}
    public String getBlockID(){return getValueNoNull("BlockID");}
    public void setBlockID(String value){setValue("BlockID",value);}
    public String getDutyGroupID(){return getValueNoNull("DutyGroupID");}
    public void setDutyGroupID(String value){setValue("DutyGroupID",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}

    /**
     * The customer count is held as a string, so callers that need a number must convert it
     * themselves.
     */
    public String getLineCusCount(){return getValueNoNull("LineCusCount");}
    public void setLineCusCount(String value){setValue("LineCusCount",value);}
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}
    public String getPinXiangID(){return getValueNoNull("PinXiangID");}
    public void setPinXiangID(String value){setValue("PinXiangID",value);}
    public String getRouteID(){return getValueNoNull("RouteID");}
    public void setRouteID(String value){setValue("RouteID",value);}
    public String getRouteName(){return getValueNoNull("RouteName");}
    public void setRouteName(String value){setValue("RouteName",value);}
    public String getRouteType(){return getValueNoNull("RouteType");}
    public void setRouteType(String value){setValue("RouteType",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}
    public String getVisitDate(){return getValueNoNull("VisitDate");}
    public void setVisitDate(String value){setValue("VisitDate",value);}
    public String getWorkTemplateID(){return getValueNoNull("WorkTemplateID");}
    public void setWorkTemplateID(String value){setValue("WorkTemplateID",value);}
    /**
     * Named Dao, unlike the DAO classes of the other entities here, so references must use this
     * exact spelling.
     */
    public static class Dao extends BaseEntityDao<MS169_RouteUseRecordEntity>{

        public Dao(Context context) {super(context);}
        /**
         * The only write entry point of this DAO. It calls the inherited two-argument save
         * directly with TABLE_NAME.
         */
        public void saveSelectRoute(MS169_RouteUseRecordEntity entity){
            save(TABLE_NAME,entity);
        }
    }
}
