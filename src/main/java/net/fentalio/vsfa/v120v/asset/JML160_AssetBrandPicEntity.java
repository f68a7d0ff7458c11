/*
 * Holds one row of JML160_AssetBrandPic, a brand type with a photo URL. Its DAO exposes a
 * BrandType-to-PhotoURL lookup over all non-deleted rows. The lookup is built with one query on
 * first use and then kept in WhenFullInitSyncThenAutoClearCache under a key that includes the
 * table name. Later calls return the stored map until that key is removed from the cache.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class JML160_AssetBrandPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML160_AssetBrandPic";

    public static class DAO extends BaseEntityDao<JML160_AssetBrandPicEntity> {
        public DAO(Context context) {
            super(context);
        }

        //品牌类型No,对应图片url的map
        @NonNull
        public static Map<String, String> getBrandTypeAndPhotoUrlMap() {
            // The cache key embeds TABLE_NAME. Code that wants the lookup rebuilt after new rows
            // are stored must remove this exact key.
            String key = "getBrandTypeAndPhotoUrlMap." + TABLE_NAME;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }else {
                // The map's key is the first selected column, BrandType, and its value is the
                // second, PhotoURL. Rows with IsDelete other than 0 are left out.
                return WhenFullInitSyncThenAutoClearCache.put(key,DBHelper.getStringMap(DBHelper.getCursorByArgs(
                        "select BrandType,PhotoURL " +
                                "  from "+TABLE_NAME+
                                "  where IsDelete=0", new String[0])));
            }
        }
    }

    public String getBrandType() {
        return getValueNoNull("BrandType");
    }

    public void setBrandType(String brandType) {
        setValue("BrandType", brandType);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String photoURL) {
        setValue("PhotoURL", photoURL);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }
}
