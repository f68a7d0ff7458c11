/*
 * Persists the downloaded nearby dealer list as one JSON string in a named state store and parses
 * it back into dealer entries. A blank string removes the stored key. Reading gives null when
 * nothing is stored, or when the JSON is empty or cannot be parsed. Entries compare and hash by
 * dealer id alone, which lets list operations such as removeAll match dealers from different
 * sources.
 */
package net.fentalio.vsfa.v102v.customer;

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
    private String getDownloadedJsonData() {
        return getString("DownloadedJsonData", "");
    }

    public void setDownloadedJsonData(@Nullable String jsonData) {
        // Blank or null input removes the key instead of storing it, so readers get null rather
        // than an empty list.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
            this.remove("DownloadedJsonData").commit();
            return;
        } else {
            this.putString("DownloadedJsonData", jsonData).commit();
        }
    }

    @Nullable
    public List<DownloadedNearbyDealerInfo> getDownloadedNearbyDealerInfoList() {
        try {
            final String jsonData = getDownloadedJsonData();
            // Returns null instead of an empty list, and also when parsing yields no entries or
            // throws, so callers must check for null.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
                return null;
            }

            // The TypeToken carries the generic list type, so the parser can build
            // DownloadedNearbyDealerInfo elements.
            List<DownloadedNearbyDealerInfo> list = JsonUtils.fromJson(jsonData, new TypeToken<ArrayList<DownloadedNearbyDealerInfo>>() {
            }.getType());
            return (list == null || list.size() == 0) ? null : list;
        } catch (Exception ex) {
            LogEx.e("DownloadedNearbyDealerInfoState", "getDownloadedNearbyDealerInfoList", ex);
            return null;
        }
    }

    public static class DownloadedNearbyDealerInfo {
        /**
         * Public fields filled from the stored JSON; the dialog copies DealerID and DealerName
         * into its picker entries.
         */
        public String DealerID;
        public String DealerName;
        public String OrgID;
        public String OrgName;

        @NonNull
        public String getDealerID() {
            return TextUtils.valueOfNoNull(DealerID);
        }

        @NonNull
        public String getDealerName() {
            return TextUtils.valueOfNoNull(DealerName);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownloadedNearbyDealerInfo that = (DownloadedNearbyDealerInfo) o;
            return getDealerID().equals(that.getDealerID());
        }

        @Override
        public int hashCode() {
            return getDealerID().hashCode();
        }
    }
}
