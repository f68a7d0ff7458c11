/*
 * Represents a row of MS169_RouteUseRecord as name-keyed column values, with setters for the
 * route, route type, customer count, visit date and template columns. The nested Dao saves an
 * entity under its table_name. It also fetches one record for a given visit date and route id,
 * returning the first matching row or null.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class MS169_RouteUseRecordEntity extends BaseEntity {

    public String getRouteID() {
        return getValue("RouteID");
    }

    public void setRouteID(String mRouteID) {
        setValue("RouteID", mRouteID);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String mTID) {
        setValue("TID", mTID);
    }

    public void setLineCusCount(String mLineCusCount) {
        setValue("LineCusCount", mLineCusCount);
    }

    public void setRouteType(String mRouteType) {
        setValue("RouteType", mRouteType);
    }

    public void setVisitDate(String mVisitDate) {
        setValue("VisitDate", mVisitDate);
    }

    public void setWorkTemplateID(String mWorkTemplateID) {
        setValue("WorkTemplateID", mWorkTemplateID);
    }

    public static class Dao extends BaseEntityDao<MS169_RouteUseRecordEntity> {

        /**
         * The table name lives on the Dao rather than on the entity, and saveSelectRoute passes it
         * to the base save.
         */
        public static String table_name = "MS169_RouteUseRecord";

        public Dao(Context context) {
            super(context);
        }




        public void saveSelectRoute(MS169_RouteUseRecordEntity ms169_routeUseRecordEntity) {
            save(table_name, ms169_routeUseRecordEntity);

        }

        /**
         * Binds visitDate and then routeId to the getRouteUseRecord SQL, so the argument order
         * must follow its placeholders. When no row matches, the method returns null rather than
         * an empty entity.
         */
        public   MS169_RouteUseRecordEntity getLastRouteUseRecord(String visitDate,String routeId){
            List<MS169_RouteUseRecordEntity> getRouteUseRecord =  getListByArgs(R.string.getRouteUseRecord, new String[] {visitDate,routeId});
            if (getRouteUseRecord.size() > 0) {
                return getRouteUseRecord.get(0);
            }
            return null;
        }
    }
}
