/*
 * Holds one product conversion row linking BigPackProductID and SamllPackProductID with a
 * ScaleFactor. Its DAO loads the rows of sql_get_all_product_convert into a map keyed by either
 * the big-pack or the small-pack product ID.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class RS06_ProductConvertEntity extends BaseEntity {

    public String getBigPackProductID() {
        return getValue("BigPackProductID");
    }
    public void setBigPackProductID(String value) {
        setValue("BigPackProductID", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getSamllPackProductID() {
        return getValue("SamllPackProductID");
    }
    public void setSamllPackProductID(String value) {
        setValue("SamllPackProductID", value);
    }

    public String getScaleFactor() {
        return getValue("ScaleFactor");
    }
    public void setScaleFactor(String value) {
        setValue("ScaleFactor", value);
    }

    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<RS06_ProductConvertEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Key:BigPackProductID<br />
         * value:RS06_ProductConvertEntity<br />
         */
        @NonNull
        public Map<String, RS06_ProductConvertEntity> getAllProductConvertsWithBigPid(){
            // Both map methods run the same query and differ only in the key column. A lookup from
            // the big-pack side needs this method, and one from the small-pack side needs
            // getAllProductConvertsWithSmallPid.
            return getMap("BigPackProductID", R.string.sql_get_all_product_convert);
        }

        /**
         * Key:SamllPackProductID<br />
         * value:RS06_ProductConvertEntity<br />
         */
        @NonNull
        public Map<String, RS06_ProductConvertEntity> getAllProductConvertsWithSmallPid(){
            // The key column name keeps the "Samll" spelling of the row's field, so it must match
            // the getter and setter above.
            return getMap("SamllPackProductID", R.string.sql_get_all_product_convert);
        }
    }
}
