// Stand-in for the backend's actions that the visit steps call: the customer's balance asked by the
// collection step (VehicleCall.VSFAData.GetCustomerBalance), computed from the store: the opening
// arrears and advance payment of the server-side table VehicleCall.CustomerBalance (seeded in
// tables_visit.json), plus the receivables of the sale notes the app has uploaded (MS31_SaleNote),
// minus the payments it has uploaded (MS38_CustomerTradeNote) and the fees written off against what the customer owes
// (MS223_FinanceFee with IsChargeAgainst 1, the fee a positive TotalMoney, as the collection step writes it). The visit start check of a template visit
// (JML.CusApp.CusCheck, when CM01 Enable.JML.CusApp.CusCheck is on): the visit is allowed, the customer counts as
// bound, and its grip-agreement rules (MP_WSXY_Rules) are the TIDs of the effective JML135_WSXYPromotion rows
// whose dates hold today, joined by commas (empty without one).
package vsfa.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class VisitHandlers {
    /** Server-side table (not synced to the app): CustomerID, CustomerBalance, CustomerAdvanceBalance. */
    static final String BALANCE = "VehicleCall.CustomerBalance";

    private VisitHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("VehicleCall.VSFAData.GetCustomerBalance", r -> customerBalance(store, r));
        map.put("JML.CusApp.CusCheck", r -> cusCheck(store, r));
        return map;
    }

    /** {CustomerID, WorkTemplateId} -> {IsCanVisit, IsBind, IsBindJinDui, JinDuiCode, MP_WSXY_Rules, IsJingPinJD}. */
    static JsonElement cusCheck(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        if (BackendServer.str(p, "CustomerID").isEmpty()) throw new IllegalArgumentException("缺少CustomerID");
        String today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).toString();
        StringBuilder rules = new StringBuilder();
        for (Map<String, String> row : store.rows("JML135_WSXYPromotion")) {
            if ("1".equals(row.get("IsDelete")) || !"1".equals(row.get("IsEffective"))) continue;
            String start = row.get("StartDate") == null ? "" : row.get("StartDate");
            String end = row.get("EndDate") == null ? "9999" : row.get("EndDate");
            if (start.compareTo(today) > 0 || end.substring(0, Math.min(10, end.length())).compareTo(today) < 0) continue;
            if (rules.length() > 0) rules.append(',');
            rules.append(row.get("TID"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("IsCanVisit", true);
        data.addProperty("IsBind", true);
        data.addProperty("IsBindJinDui", true);
        data.addProperty("JinDuiCode", "");
        data.addProperty("MP_WSXY_Rules", rules.toString());
        data.addProperty("IsJingPinJD", true);
        return data;
    }

    /** {CustomerID} -> {CustomerBalance, CustomerAdvanceBalance} (amounts as text, 2 decimals). */
    static JsonElement customerBalance(Store store, JsonObject request) {
        JsonObject p = request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
        String customer = BackendServer.str(p, "CustomerID");
        if (customer.isEmpty()) throw new IllegalArgumentException("缺少CustomerID");
        BigDecimal balance = BigDecimal.ZERO, advance = BigDecimal.ZERO;
        for (Map<String, String> row : store.rows(BALANCE)) {
            if (!customer.equalsIgnoreCase(row.get("CustomerID"))) continue;
            balance = balance.add(amount(row.get("CustomerBalance")));
            advance = advance.add(amount(row.get("CustomerAdvanceBalance")));
        }
        for (Map<String, String> row : store.rows("MS31_SaleNote"))
            if (customer.equalsIgnoreCase(row.get("Customer")) && !"1".equals(row.get("IsDelete"))) balance = balance.add(amount(row.get("Receivable")));
        for (Map<String, String> row : store.rows("MS38_CustomerTradeNote"))
            if (customer.equalsIgnoreCase(row.get("CustomerID")) && !"1".equals(row.get("IsDelete"))) balance = balance.subtract(amount(row.get("TradeSum")));
        for (Map<String, String> row : store.rows("MS223_FinanceFee"))
            if (customer.equalsIgnoreCase(row.get("CustomerID")) && "1".equals(row.get("IsChargeAgainst")) && !"1".equals(row.get("IsDelete"))) balance = balance.subtract(amount(row.get("TotalMoney")));
        JsonObject data = new JsonObject();
        data.addProperty("CustomerBalance", balance.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        data.addProperty("CustomerAdvanceBalance", advance.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        return data;
    }

    private static BigDecimal amount(String s) {
        try {
            return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
