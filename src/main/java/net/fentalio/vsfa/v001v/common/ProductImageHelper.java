/*
 * Looks up a product's photo URL in the local TS01_ProductPic table, keeps each answer in a static
 * map, and loads that URL into an ImageView. The map is emptied whenever its marker is missing
 * from WhenFullInitSyncThenAutoClearCache, which ties the map's lifetime to that cache.
 */
package net.fentalio.vsfa.v001v.common;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class ProductImageHelper {
    /**
     * Maps product ID to URL. An empty string is stored for products with no photo, so they are
     * not queried again.
     */
    private static final Map<String, String> mProductIdAndImageUrlMap = new HashMap<>();

    @NonNull
    public static String getImageUrlByProductId(@NonNull String productId) {
        // A blank ID returns "" without touching the cache or the database.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(productId)) {
            return "";
        }
        // A missing marker, as on first use or after that cache has been cleared, means the cached
        // URLs may be stale, so the map is cleared and the marker is set again.
        if(WhenFullInitSyncThenAutoClearCache.get(ProductImageHelper.class.getSimpleName()) == null) {
            WhenFullInitSyncThenAutoClearCache.put(ProductImageHelper.class.getSimpleName(), "HadCached");
            mProductIdAndImageUrlMap.clear();
        }
        String imageUrl = mProductIdAndImageUrlMap.get(productId);
        if (imageUrl == null) {
            imageUrl = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("select PhotoURL from TS01_ProductPic where ProductID=?1 and IsDelete=0 LIMIT 1 ", new String[]{productId}));
            mProductIdAndImageUrlMap.put(productId, imageUrl);
        }
        return imageUrl;
    }
    public static void showProductImage(@NonNull String productId, @NonNull ImageView view){
        // With this setting off, the view is left as it is; when the setting is unset, the default
        // is on.
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowProductImage", true)){
            return;
        }
        view.setVisibility(View.VISIBLE);
        SyncServiceDwonCustomerImage.setImage(view.getContext(), view, getImageUrlByProductId(productId));
    }
}
