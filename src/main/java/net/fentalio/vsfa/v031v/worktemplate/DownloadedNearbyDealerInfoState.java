/*
 * The list of downloaded nearby dealers is kept as one JSON string in a named BaseState store and
 * rebuilt into a list on demand. The setter stores or removes the string and commits right away.
 * The getter returns null for absent, blank, empty or unparseable data, so callers get either null
 * or a non-empty list.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class DownloadedNearbyDealerInfoState extends BaseState {
    public DownloadedNearbyDealerInfoState() {
        super("DownloadedNearbyDealerInfoState");
    }
    @NonNull
    private String getDownloadedJsonData(){
        return getString("DownloadedJsonData", "");
    }

    /**
     * Blank or whitespace-only input removes the key instead of storing it, and the getter then
     * reports no data.
     */
    public void setDownloadedJsonData(@Nullable String jsonData){
        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
            remove("DownloadedJsonData").commit();
        } else {
            putString("DownloadedJsonData", jsonData).commit();
        }
    }

    @Nullable
    public List<DownloadedNearbyDealerInfo> getDownloadedNearbyDealerInfoList(){
        try {
            String jsonData = getDownloadedJsonData();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
                return null;
            }
            // The TypeToken carries the generic element type so each JSON array item becomes a
            // DownloadedNearbyDealerInfo.
            List<DownloadedNearbyDealerInfo> result = JsonUtils.fromJson(jsonData, new TypeToken<ArrayList<DownloadedNearbyDealerInfo>>() {
            }.getType());
            if (result == null || result.size() == 0) {
                return null;
            } else {
                return result;
            }
        }catch (Exception ex){
            LogEx.e("DownloadedNearbyDealerInfoState", "getDownloadedNearbyDealerInfoList", ex);
            return null;
        }
    }

    /**
     * One dealer entry. Its field names act as the JSON keys when the stored string is parsed.
     */
    public static class DownloadedNearbyDealerInfo{
        public String DealerID;
        public String DealerName;
        public String OrgID;
        public String OrgName;
    }

}
