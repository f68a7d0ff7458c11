// Stand-in for the backend's day-finish action (JML.WorkComplete.Confirm): marks the asking
// account's work dates (MS173_PersonDayDim) as completed in the store, so the next download
// carries IsCompleted = 1.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class ShellHandlers {
    static final String PERSON_DAY = "MS173_PersonDayDim";

    private ShellHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("JML.WorkComplete.Confirm", r -> workCompleteConfirm(store, r));
        return map;
    }

    /** Parameters.WorkDate is a JSON array of yyyy-MM-dd written into a string. */
    private static JsonElement workCompleteConfirm(Store store, JsonObject envelope) {
        JsonObject p = envelope.has("Parameters") && envelope.get("Parameters").isJsonObject() ? envelope.getAsJsonObject("Parameters") : new JsonObject();
        JsonElement dates = p.get("WorkDate");
        if (dates == null || dates.isJsonNull()) throw new IllegalArgumentException("没有工作日期");
        JsonArray list = dates.isJsonArray() ? dates.getAsJsonArray() : JsonParser.parseString(dates.getAsString()).getAsJsonArray();
        String accountId = envelope.has("AccountID") ? envelope.get("AccountID").getAsString() : "";
        String now = Store.now();
        for (JsonElement d : list) {
            String date = d.getAsString();
            boolean found = false;
            for (Map<String, String> row : store.rows(PERSON_DAY)) {
                String workDate = row.get("WorkDate");
                if (!accountId.equalsIgnoreCase(row.get("AccountID")) || "1".equals(row.get("IsDelete"))
                        || workDate == null || !workDate.startsWith(date)) continue;
                Map<String, String> done = new LinkedHashMap<>(row);
                done.put("IsCompleted", "1");
                store.put(PERSON_DAY, done, now);
                found = true;
            }
            if (!found) throw new IllegalArgumentException(date + " 不是工作日");
        }
        return new JsonObject();
    }
}
