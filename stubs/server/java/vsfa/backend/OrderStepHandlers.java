// Stand-in for the backend's actions that the visit steps call: the customer's return limits
// (CustomerReturnLimit.ReturnLimit.ReturnLimit, asked by the return step when CM01 IsLimitReturnQuantity
// is on), answered from the server-side table of the same name (CustomerID, ProductID, Total: how many
// of the product the customer may still return), seeded in tables_visit2.json; the customer's credit
// (JML.CusCredit.Query, asked by the VOL order step when CM01 EnableVolCusCreditLimit is on), answered
// from the server-side table JML.CusCredit (CustomerID, CreditAmount, Msg): a customer without a row is
// not a credit customer.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class OrderStepHandlers {
    /** Server-side table (not synced to the app). */
    static final String RETURN_LIMIT = "CustomerReturnLimit.ReturnLimit";
    /** Server-side table (not synced to the app). */
    static final String CUS_CREDIT = "JML.CusCredit";

    private OrderStepHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("CustomerReturnLimit.ReturnLimit.ReturnLimit", r -> returnLimits(store, r));
        map.put("JML.CusCredit.Query", r -> cusCredit(store, r));
        return map;
    }

    /** {CustomerId, ProductIds:[...]} -> {ProductDetail:[{ProductID, Total}]} for the asked products that have a limit row. */
    static JsonElement returnLimits(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        String customer = p.has("CustomerId") && !p.get("CustomerId").isJsonNull() ? p.get("CustomerId").getAsString() : "";
        Set<String> asked = new HashSet<>();
        if (p.has("ProductIds") && p.get("ProductIds").isJsonArray()) for (JsonElement e : p.getAsJsonArray("ProductIds")) asked.add(e.getAsString().toLowerCase());
        JsonArray detail = new JsonArray();
        for (Map<String, String> row : store.rows(RETURN_LIMIT)) {
            if (!customer.equalsIgnoreCase(row.get("CustomerID")) || !asked.contains(String.valueOf(row.get("ProductID")).toLowerCase())) continue;
            JsonObject d = new JsonObject();
            d.addProperty("ProductID", row.get("ProductID"));
            d.addProperty("Total", Integer.parseInt(row.get("Total")));
            detail.add(d);
        }
        JsonObject data = new JsonObject();
        data.add("ProductDetail", detail);
        return data;
    }

    /** {CustomerID} -> {IsCredit, CreditAmount, Msg} from the customer's credit row; IsCredit false without one. */
    static JsonElement cusCredit(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        String customer = p.has("CustomerID") && !p.get("CustomerID").isJsonNull() ? p.get("CustomerID").getAsString() : "";
        JsonObject data = new JsonObject();
        data.addProperty("IsCredit", false);
        data.addProperty("CreditAmount", 0);
        for (Map<String, String> row : store.rows(CUS_CREDIT)) {
            if (!customer.equalsIgnoreCase(row.get("CustomerID"))) continue;
            data.addProperty("IsCredit", true);
            data.addProperty("CreditAmount", Double.parseDouble(row.get("CreditAmount")));
            data.addProperty("Msg", row.get("Msg"));
        }
        return data;
    }
}
