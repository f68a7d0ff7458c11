// Stand-in for the backend's level-4 region (BaseData.StateRegion.CreateNode), which a located screen (the work proofs
// first) asks for when the app's region tree (SS16_StateRegion) has no town for its fix: the fix's province, city,
// district and town are each found by name under their parent in the store's SS16_StateRegion, or created there (levels
// 1-4, ParentCode the parent's TID, the district coded by the fix's AdCode and the town by its TownCode), and the town
// goes back as Data.StateRegion, as Level4StateRegionEntity reads it; the rows made reach the app with the next sync too.
// A fix without an address (the stand-in location client geocodes nothing) names no region: the answer holds none.
// The app's report of a fix it could not match to its tree (BaseData.InfoReport.InfoReport) is kept in the store.
package vsfa.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class RegionHandlers {
    static final String REGION = "SS16_StateRegion";
    /** Server-side table (not synced to the app): the reports sent, with their Tags, ReportData, AccountID and time. */
    static final String INFO_REPORT = "BaseData.InfoReport";

    private RegionHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("BaseData.StateRegion.CreateNode", r -> createNode(store, r));
        map.put("BaseData.InfoReport.InfoReport", r -> infoReport(store, r));
        return map;
    }

    /** {Province, City, District, Town, AdCode, TownCode} -> {StateRegion: {TID, StateName, StateCode, StateNumber, Level, ParentCode, ParentStateCode}}. */
    static synchronized JsonElement createNode(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        String[] names = {BackendServer.str(p, "Province"), BackendServer.str(p, "City"), BackendServer.str(p, "District"), BackendServer.str(p, "Town")};
        JsonObject data = new JsonObject();
        for (String name : names) if (name.trim().isEmpty()) return data;
        String adCode = BackendServer.str(p, "AdCode");
        String[] codes = {adCode.length() == 6 ? adCode.substring(0, 2) + "0000" : "", adCode.length() == 6 ? adCode.substring(0, 4) + "00" : "", adCode, BackendServer.str(p, "TownCode")};
        Map<String, String> parent = null, node = null;
        for (int level = 1; level <= 4; level++) {
            node = child(store, parent, names[level - 1].trim());
            if (node == null) {
                node = new LinkedHashMap<>();
                String tid = UUID.randomUUID().toString();
                node.put("TID", tid);
                node.put("IsDelete", "0");
                node.put("StateNumber", codes[level - 1]);
                node.put("StateCode", codes[level - 1]);
                node.put("StateName", names[level - 1].trim());
                node.put("ParentCode", parent == null ? "" : parent.get("TID"));
                node.put("Level", String.valueOf(level));
                node.put("ID", tid);
                node.put("Name", names[level - 1].trim());
                node.put("ParentID", node.get("ParentCode"));
                store.put(REGION, node, Store.now());
            }
            if (level < 4) parent = node;
        }
        JsonObject region = new JsonObject();
        for (String f : new String[] {"TID", "StateName", "StateCode", "StateNumber", "Level", "ParentCode"}) region.addProperty(f, node.get(f));
        region.addProperty("ParentStateCode", parent.get("StateCode"));
        data.add("StateRegion", region);
        return data;
    }

    /** {Tags, ReportData} -> kept as a row of INFO_REPORT; answers OK with no data. */
    static JsonElement infoReport(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        if (BackendServer.str(p, "ReportData").isEmpty()) throw new IllegalArgumentException("缺少上报内容");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", UUID.randomUUID().toString());
        row.put("Tags", BackendServer.str(p, "Tags"));
        row.put("ReportData", BackendServer.str(p, "ReportData"));
        row.put("AccountID", BackendServer.str(request, "AccountID"));
        row.put("ReportDateTime", Store.now());
        store.put(INFO_REPORT, row, Store.now());
        return new JsonObject();
    }

    /** The region of that name under the parent (a province: under none), or null. */
    private static Map<String, String> child(Store store, Map<String, String> parent, String name) {
        String parentId = parent == null ? "" : parent.get("TID");
        for (Map<String, String> row : store.rows(REGION)) {
            if ("1".equals(row.get("IsDelete")) || !name.equals(row.get("StateName"))) continue;
            String rowParent = row.get("ParentCode") == null ? "" : row.get("ParentCode");
            if (rowParent.equalsIgnoreCase(parentId)) return row;
        }
        return null;
    }
}
