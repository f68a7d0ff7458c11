package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in backend: the WebApi envelope (POST {AccountID, DomainID, PersonID, Parameters} to
 * ...?type=Product&action=NAME, answer {ResultCode, Message, Data}). Each action that a job calls is
 * one entry of the map below (other areas add theirs with a class of their own, as AiHandlers),
 * computed from the store; any other action gets an honest error. A handler refuses a request by
 * throwing (IllegalArgumentException): ResultCode != 0 with its message.
 */
final class WebApiActions {
    private final BackendServer server;
    private final Map<String, Function<JsonObject, JsonElement>> handlers = new LinkedHashMap<>();

    WebApiActions(BackendServer server) {
        this.server = server;
        handlers.put("GetUpdatedTableData", this::getUpdatedTableData);
        handlers.put("BaseData.Pay.VerifyCode", this::payVerifyCode);
        handlers.putAll(AiHandlers.actions());
        handlers.putAll(HuaweiAiHandlers.actions(server.store));
        handlers.putAll(CustomerHandlers.actions(server.store));
        handlers.putAll(VehicleHandlers.actions(server.store));
        handlers.putAll(FeeCoinHandlers.actions(server.store));
        handlers.putAll(CoinHandlers.actions(server.store));
        handlers.putAll(AttendanceHandlers.actions(server.store));
        handlers.putAll(ShellHandlers.actions(server.store));
        handlers.putAll(VisitHandlers.actions(server.store));
        handlers.putAll(OrderStepHandlers.actions(server.store));
        handlers.putAll(TemplateHandlers.actions(server.store));
        handlers.putAll(RegionHandlers.actions(server.store));
        handlers.putAll(AssetHandlers.actions(server.store));
    }

    JsonObject invoke(String action, JsonObject request) {
        JsonObject r = new JsonObject();
        Function<JsonObject, JsonElement> h = action == null ? null : handlers.get(action);
        if (h == null) {
            r.addProperty("ResultCode", 404);
            r.addProperty("Message", "该接口在测试服务器上不可用:" + action);
            return r;
        }
        try {
            r.add("Data", h.apply(request));
            r.addProperty("ResultCode", 0);
            r.addProperty("Message", "OK");
        } catch (RuntimeException e) {
            r.addProperty("ResultCode", 500);
            r.addProperty("Message", String.valueOf(e.getMessage()));
        }
        return r;
    }

    private static JsonObject parameters(JsonObject request) {
        return request.has("Parameters") && request.get("Parameters").isJsonObject() ? request.getAsJsonObject("Parameters") : new JsonObject();
    }

    /** Parameters.phone: a fresh code sent to that phone (as SMS.ashx sends one; a test reads it with getSentSmsCode), answered as Code. */
    private JsonElement payVerifyCode(JsonObject request) {
        String phone = BackendServer.str(parameters(request), "phone");
        if (phone.isEmpty()) throw new IllegalArgumentException("缺少手机号");
        JsonObject data = new JsonObject();
        data.addProperty("Code", server.sendSmsCode(phone));
        return data;
    }

    /** Rows of each asked table changed since its LastSyncTime (of relation tables, the account's own), fields in the metadata order. */
    private JsonElement getUpdatedTableData(JsonObject request) {
        JsonObject info = parameters(request).getAsJsonObject("LastSyncInfo");
        JsonArray tables = new JsonArray();
        String now = Store.now();
        Store.Account account = server.store.account(BackendServer.str(request, "AccountID"));
        for (JsonElement t : info.getAsJsonArray("DownloadTables")) {
            String name = BackendServer.str(t.getAsJsonObject(), "TableName");
            if (!server.stream.tables.containsKey(name)) continue;
            JsonArray rows = new JsonArray();
            for (Map<String, String> row : server.ownRows(name, server.store.rowsSince(name, BackendServer.str(t.getAsJsonObject(), "LastSyncTime")), account)) {
                JsonArray values = new JsonArray();
                for (TableStream.Field f : server.stream.tables.get(name)) values.add(row.get(f.column));
                rows.add(values);
            }
            JsonObject table = new JsonObject();
            table.addProperty("TableName", name);
            table.addProperty("LastUpdateTime", now);
            table.add("Rows", rows);
            tables.add(table);
        }
        JsonObject data = new JsonObject();
        data.add("DownloadedTables", tables);
        return data;
    }
}
