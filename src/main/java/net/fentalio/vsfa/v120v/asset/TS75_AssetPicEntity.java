/*
 * Reads asset photos from the TS75_AssetPic table. The DAO loads the rows for one asset, each row
 * exposes its PhotoURL, and save writes a list of rows back.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class TS75_AssetPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS75_AssetPic";

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

public static class DAO extends BaseEntityDao<TS75_AssetPicEntity> {
    public DAO(Context context) {
        super(context);
    }

    public List<TS75_AssetPicEntity> getList(String mAssetID) {
        // Runs the SQL kept in string resource sql_get_ts75_photo with the asset ID as its only
        // bound argument.
        return getListByArgs(R.string.sql_get_ts75_photo,new String[]{mAssetID});
    }

    public void save(List<TS75_AssetPicEntity> list) throws Exception {
        save(TABLE_NAME, list);
    }
}
}
