/*
 * An asset row extended with display columns (brand, theme and type names, and photo URL), which
 * the getters read by name from the entity's values. Its DAO loads one customer's asset list or
 * one asset's detail, with queries that also take the app's language code.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

@SuppressWarnings("CopyConstructorMissesField")
public class AssetMaintainEntity extends MS184_AssetEntity {
    /**
     * Column names read by the getters below through getValueNoNull.
     */
    public static String THEMETYPENAME = "ThemeTypeName";
    public static String BRANDTYPENAME = "BrandTypeName";
    public static String TYPENAME = "TypeName";
    public static String PHOTOURL = "PhotoURL";

    public AssetMaintainEntity() {
        super();
    }

    public String getBrandTypeName(){
        return getValueNoNull(BRANDTYPENAME);
    }

    public String getThemeTypeName(){
        return getValueNoNull(THEMETYPENAME);
    }

    public String getTypeName(){
        return getValueNoNull(TYPENAME);
    }

    public String getPhotoURL(){
        return getValueNoNull(PHOTOURL);
    }

    public static class DAO extends BaseEntityDao<AssetMaintainEntity>{
        public DAO(@NonNull Context context) {
            super(context);
        }

        @NonNull
        public List<AssetMaintainEntity> getList(String customerTID){
            return getListByArgs(R.string.sql_get_asset_list_v210702,customerTID, VSfaConfig.getLanguageCode());
        }

        @Nullable
        public AssetMaintainEntity getAssetDetail(String assetTID){
            return getItemByArgs(R.string.sql_get_asset_detail_v210702, assetTID,VSfaConfig.getLanguageCode());
        }
    }
}
