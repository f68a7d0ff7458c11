// Stand-in for the asset step's download of a store that is not the user's (JML.Asset.Download): the store's assets
// (MS184_Asset, its own or lent to it through RS164_Asset_Customer) and their pictures (TS75_AssetPic), from the store.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class AssetHandlers {
    private AssetHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("JML.Asset.Download", r -> download(store, r));
        return map;
    }

    /** {CustomerID} -> {MS184, TS75, RS164}: each the JSON text of that table's rows (not deleted) for the store. */
    static JsonElement download(Store store, JsonObject envelope) {
        String customer = FeeCoinHandlers.str(FeeCoinHandlers.params(envelope), "CustomerID");
        if (customer == null || customer.isEmpty()) throw new IllegalArgumentException("缺少CustomerID");
        JsonArray rs164 = new JsonArray(), ms184 = new JsonArray(), ts75 = new JsonArray();
        Set<String> assets = new HashSet<>();
        for (Map<String, String> r : store.rows("RS164_Asset_Customer")) {
            if ("1".equals(r.get("IsDelete")) || !customer.equalsIgnoreCase(r.get("CustomerID"))) continue;
            rs164.add(FeeCoinHandlers.toJson(r));
            assets.add(String.valueOf(r.get("AssetID")).toLowerCase());
        }
        for (Map<String, String> r : store.rows("MS184_Asset")) {
            if ("1".equals(r.get("IsDelete"))) continue;
            if (!customer.equalsIgnoreCase(r.get("CustomerID")) && !assets.contains(String.valueOf(r.get("TID")).toLowerCase())) continue;
            ms184.add(FeeCoinHandlers.toJson(r));
            assets.add(String.valueOf(r.get("TID")).toLowerCase());
        }
        for (Map<String, String> r : store.rows("TS75_AssetPic")) {
            if (!"1".equals(r.get("IsDelete")) && assets.contains(String.valueOf(r.get("AssetID")).toLowerCase())) ts75.add(FeeCoinHandlers.toJson(r));
        }
        JsonObject data = new JsonObject();
        data.addProperty("MS184", ms184.toString());
        data.addProperty("TS75", ts75.toString());
        data.addProperty("RS164", rs164.toString());
        return data;
    }
}
