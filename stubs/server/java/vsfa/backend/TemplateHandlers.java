// Stand-in for the backend's actions that the visit steps call (filled by the area that needs them).
package vsfa.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class TemplateHandlers {
    private TemplateHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        // Inspection (template 04) lists the stores around the user's fix: the same answer as the customer search.
        map.put("BaseData.Customer.CusSearch", r -> cusSearch(store, r));
        // Accompanied visit (template 05): the stores of the colleague picked in its settings (PersonID; with IsOnlyPlan
        // only those on a route): the customer search's answer filtered by the person.
        map.put("BaseData.Customer.CusSearchSP", r -> cusSearch(store, r));
        // Task visit (template 09): the stores of an assigned task.
        map.put("VSFA.WorkTask.WorkTaskDetail", r -> taskStores(store, r));
        // Co-worker share step (企划行为令): the colleagues a visit's share can go to.
        map.put("Account.Person.Query", r -> persons(store));
        return map;
    }

    /** {Data: [{PersonID, PersonName}]} of the active staff. */
    static JsonElement persons(Store store) {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Map<String, String> p : store.rows("MS02_Person")) {
            if ("1".equals(p.get("IsDelete"))) continue;
            JsonObject item = new JsonObject();
            item.addProperty("PersonID", p.get("TID"));
            item.addProperty("PersonName", p.get("PersonName"));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("Data", list);
        return data;
    }

    /** The task's stores (TS102 rows of WorkTaskID), each with the customer's fields. */
    static JsonElement taskStores(Store store, JsonObject envelope) {
        JsonObject p = envelope.has("Parameters") && envelope.get("Parameters").isJsonObject() ? envelope.getAsJsonObject("Parameters") : new JsonObject();
        String task = p.has("WorkTaskID") ? p.get("WorkTaskID").getAsString() : "";
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (Map<String, String> d : store.rows("TS102_WorkTaskDetail")) {
            if (!task.equalsIgnoreCase(d.get("WorkTaskID")) || "1".equals(d.get("IsDelete"))) continue;
            JsonObject item = new JsonObject();
            for (Map<String, String> c : store.rows("MS07_Customer")) {
                if (!String.valueOf(c.get("TID")).equalsIgnoreCase(d.get("CustomerID"))) continue;
                for (Map.Entry<String, String> e : c.entrySet()) item.addProperty(e.getKey(), e.getValue());
            }
            item.addProperty("CustomerID", d.get("CustomerID"));
            item.addProperty("CustomerName", d.get("CustomerName"));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("WorkTaskItemList", items);
        return data;
    }

    /** The customer search's answer, with the product groups of the found customers (none here) that the app reads with them. */
    static JsonElement cusSearch(Store store, JsonObject envelope) {
        JsonObject data = CustomerHandlers.search(store, envelope).getAsJsonObject();
        data.addProperty("ProductCustomerGroup", "[]");
        return data;
    }
}
