// Stand-in for the backend's van-sales actions (depart/return the vehicle, warehouse and vehicle
// stock, loading and unloading requests and their confirmation), answered from the store's tables:
// the seeded vehicles, warehouses, products and stock (MS09_Vehicle, MS10_Warehouse, MS06_Product,
// MS33_Stock) and the bills the app has sent, kept in the store under the action's bill name.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class VehicleHandlers {
    /** Server-side bill tables (not synced to the app). */
    static final String LOAD_PLAN = "VehicleCall.LoadVehiclePlan", UNLOAD_PLAN = "VehicleCall.UnloadVehiclePlan",
            IN_OR_OUT = "VehicleCall.VehicleInOrOut";
    /** Bill status: 01 applied, 02 done (loaded/unloaded), 03 void. */
    static final String APPLIED = "01", DONE = "02", VOID = "03";

    /**
     * WebApi actions: request envelope {DomainID, AccountID, PersonID, Parameters:{...}} -> reply Data.
     * An IllegalArgumentException is a refused request (ResultCode != 0, its message as Message).
     */
    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("VehicleCall.VehicleInOrOut.OutConfirm", r -> inOrOut(store, r, true));
        map.put("VehicleCall.VehicleInOrOut.InConfirm", r -> inOrOut(store, r, false));
        map.put("VehicleCall.VSFAData.Download", r -> download(store));
        map.put("VehicleCall.Warehouse.GetLastChangeTime", r -> lastChangeTime(store));
        map.put("VehicleCall.VSFAData.GetWarehouse", r -> warehouses(store));
        map.put("VehicleCall.VSFAData.GetWarehouseStock", r -> stock(store, str(params(r), "WarehouseID")));
        map.put("VehicleCall.VSFAData.GetVehicleStock", r -> vehicleStock(store, r));
        map.put("VehicleCall.LoadVehiclePlan.Apply", r -> saveBill(store, r, LOAD_PLAN, false));
        map.put("VehicleCall.LoadVehiclePlan.Modify", r -> saveBill(store, r, LOAD_PLAN, true));
        map.put("VehicleCall.LoadVehiclePlan.Cancel", r -> setStatus(store, r, LOAD_PLAN, VOID));
        map.put("VehicleCall.VSFAData.GetloadVehiclePlan", r -> listBills(store, r, LOAD_PLAN, "LoadVehiclePlans"));
        map.put("VehicleCall.VSFAData.GetloadVehiclePlanDetail", r -> billDetail(store, r, LOAD_PLAN, "LoadVehiclePlanDetails"));
        map.put("VehicleCall.LoadVehicle.Confirm", r -> confirm(store, r, LOAD_PLAN, true));
        map.put("VehicleCall.UnloadVehiclePlan.Apply", r -> saveBill(store, r, UNLOAD_PLAN, false));
        map.put("VehicleCall.UnloadVehiclePlan.Modify", r -> saveBill(store, r, UNLOAD_PLAN, true));
        map.put("VehicleCall.UnloadVehiclePlan.Cancel", r -> setStatus(store, r, UNLOAD_PLAN, VOID));
        map.put("VehicleCall.VSFAData.GetUnloadVehiclePlan", r -> listBills(store, r, UNLOAD_PLAN, "UnloadVehiclePlans"));
        map.put("VehicleCall.VSFAData.GetUnloadVehiclePlanDetail", r -> billDetail(store, r, UNLOAD_PLAN, "UnloadVehiclePlanDetails"));
        map.put("VehicleCall.UnloadVehicle.Confirm", r -> confirm(store, r, UNLOAD_PLAN, false));
        return map;
    }

    private static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static int integer(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> find(Store store, String table, String key, String value) {
        for (Map<String, String> row : store.rows(table)) if (value.equalsIgnoreCase(String.valueOf(row.get(key)))) return row;
        return null;
    }

    /** The vehicle of the person: the only enabled vehicle of this stand-in company. */
    private static Map<String, String> vehicle(Store store) {
        for (Map<String, String> v : store.rows("MS09_Vehicle")) if (!"1".equals(v.get("IsDelete"))) return v;
        throw new IllegalArgumentException("没有可用的车辆");
    }

    private static String personName(Store store, String personId) {
        Map<String, String> p = find(store, "MS02_Person", "TID", personId);
        return p == null ? "" : String.valueOf(p.get("PersonName"));
    }

    /** Depart (out) needs the vehicle in and opens a delivery task; return (in) closes it. */
    private static JsonElement inOrOut(Store store, JsonObject request, boolean out) {
        JsonObject p = params(request);
        Map<String, String> v = new LinkedHashMap<>(vehicle(store));
        boolean isOut = "02".equals(v.get("StatusKey"));
        if (out == isOut) throw new IllegalArgumentException(out ? "车辆已出车" : "车辆未出车");
        if (str(p, "Mileage").isEmpty()) throw new IllegalArgumentException("里程不能为空");
        String now = Store.now();
        String taskId = out ? UUID.randomUUID().toString() : str(p, "DeliveryTaskID");
        Map<String, String> record = new LinkedHashMap<>();
        record.put("TID", UUID.randomUUID().toString());
        record.put("VehicleID", v.get("TID"));
        record.put("Direction", out ? "Out" : "In");
        record.put("DeliveryTaskID", taskId);
        record.put("OilQuantity", str(p, "OilQuantity"));
        record.put("Mileage", str(p, "Mileage"));
        record.put("Pictures", str(p, "Pictures"));
        record.put("PersonID", str(request, "PersonID"));
        record.put("DateTime", now);
        store.put(IN_OR_OUT, record, now);
        v.put("StatusKey", out ? "02" : "01");
        store.put("MS09_Vehicle", v, now);
        JsonObject data = new JsonObject();
        data.addProperty("DeliveryTaskID", taskId);
        return data;
    }

    /** Warehouses a bill can load from or unload to: {WarehouseList: [{WarehouseID, WarehouseName}]}, vehicle warehouses left out. */
    private static JsonElement warehouses(Store store) {
        JsonArray list = new JsonArray();
        for (Map<String, String> w : store.rows("MS10_Warehouse")) {
            if ("1".equals(w.get("IsDelete")) || find(store, "MS09_Vehicle", "WarehouseID", String.valueOf(w.get("TID"))) != null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("WarehouseID", w.get("TID"));
            o.addProperty("WarehouseName", w.get("WarehouseName"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("WarehouseList", list);
        return data;
    }

    /** Newest change of the vehicle warehouse's stock rows (the time the app compares before refreshing its copy). */
    private static JsonElement lastChangeTime(Store store) {
        JsonObject data = new JsonObject();
        data.addProperty("LastChangeTime", lastChange(store, vehicle(store).get("WarehouseID")));
        return data;
    }

    private static String lastChange(Store store, String warehouseId) {
        String last = "";
        Map<String, Store.Row> rows = store.tables.get("MS33_Stock");
        if (rows != null) synchronized (rows) {
            for (Store.Row r : rows.values())
                if (warehouseId.equalsIgnoreCase(r.values.get("WarehouseID")) && r.updated.compareTo(last) > 0) last = r.updated;
        }
        return last;
    }

    /** Delivery data of the vehicle: the vehicle row, its stock rows (local MS33_Stock columns), the open task. */
    private static JsonElement download(Store store) {
        Map<String, String> v = vehicle(store);
        JsonObject vehicle = new JsonObject();
        for (String k : new String[]{"TID", "VehicleNumber", "WarehouseID", "StatusKey", "IsEnabled", "IsDelete"}) vehicle.addProperty(k, v.get(k));
        JsonArray stocks = new JsonArray();
        for (Map<String, String> s : store.rows("MS33_Stock")) {
            if (!v.get("WarehouseID").equalsIgnoreCase(s.get("WarehouseID")) || "1".equals(s.get("IsDelete"))) continue;
            JsonObject row = new JsonObject();
            for (String k : new String[]{"TID", "WarehouseID", "ProductID", "Quantity", "IsDelete"}) row.addProperty(k, s.get(k));
            row.addProperty("Count", integer(s.get("Quantity")));
            row.addProperty("IsGood", 1);
            row.addProperty("StockSatus", s.get("StockSatus") == null ? "01" : s.get("StockSatus"));
            stocks.add(row);
        }
        String taskId = "";
        for (Map<String, String> r : store.rows(IN_OR_OUT)) if (v.get("TID").equals(r.get("VehicleID"))) taskId = "Out".equals(r.get("Direction")) ? r.get("DeliveryTaskID") : "";
        JsonObject data = new JsonObject();
        data.addProperty("Vehicle", vehicle.toString());
        data.addProperty("VehicleStocks", stocks.toString());
        data.addProperty("DeliveryTaskID", taskId);
        data.addProperty("LastChangeTime", lastChange(store, v.get("WarehouseID")));
        return data;
    }

    /** Stock rows of a warehouse: {Stocks: "[{ProductID, SKU, ProductName, StockSatus, Count, VehicleCount (the vehicle's), StandardPrice...}]"}. */
    private static JsonElement stock(Store store, String warehouseId) {
        if (warehouseId.isEmpty()) throw new IllegalArgumentException("缺少WarehouseID");
        JsonArray rows = new JsonArray();
        for (Map<String, String> s : store.rows("MS33_Stock")) {
            if (!warehouseId.equalsIgnoreCase(s.get("WarehouseID")) || "1".equals(s.get("IsDelete"))) continue;
            Map<String, String> product = find(store, "MS06_Product", "TID", s.get("ProductID"));
            JsonObject row = new JsonObject();
            row.addProperty("ProductID", s.get("ProductID"));
            row.addProperty("SKU", s.get("ProductID"));
            row.addProperty("StockSatus", s.get("StockSatus") == null ? "01" : s.get("StockSatus"));
            row.addProperty("Count", String.valueOf(integer(s.get("Quantity"))));
            Map<String, String> onVehicle = stockRow(store, vehicle(store).get("WarehouseID"), s.get("ProductID"));
            row.addProperty("VehicleCount", String.valueOf(integer(onVehicle.get("Quantity"))));
            if (product != null) {
                row.addProperty("ProductName", product.get("ProductName"));
                row.addProperty("Spec", product.get("Spec"));
                row.addProperty("ProductUnit", product.get("ProductUnit"));
                row.addProperty("StandardPrice", product.get("StandardPrice"));
            }
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Stocks", rows.toString());
        data.addProperty("VehicleStocks", rows.toString());
        return data;
    }

    private static JsonElement vehicleStock(Store store, JsonObject request) {
        String warehouseId = str(params(request), "WarehouseID");
        return stock(store, warehouseId.isEmpty() ? vehicle(store).get("WarehouseID") : warehouseId);
    }

    /** Apply or modify a bill: its head (warehouse, vehicle, person) and its detail rows as sent. */
    private static JsonElement saveBill(Store store, JsonObject request, String table, boolean modify) {
        JsonObject p = params(request);
        boolean load = LOAD_PLAN.equals(table);
        String idKey = load ? "LoadVehiclePlanID" : "UnloadVehiclePlanID";
        JsonElement details = p.get(load ? "LoadVehiclePlanDetail" : "UnloadVehiclePlanDetail");
        if (details == null || !details.isJsonArray() || details.getAsJsonArray().size() == 0)
            throw new IllegalArgumentException("没有需要申请的产品");
        for (JsonElement d : details.getAsJsonArray())
            if (integer(str(d.getAsJsonObject(), "Count")) <= 0) throw new IllegalArgumentException("数量必须大于0");
        Map<String, String> bill;
        if (modify) {
            Map<String, String> old = find(store, table, "TID", str(p, idKey));
            if (old == null) throw new IllegalArgumentException("单据不存在");
            if (!APPLIED.equals(old.get("Status"))) throw new IllegalArgumentException("单据已审核或作废,不能修改");
            bill = new LinkedHashMap<>(old);
        } else {
            Map<String, String> v = vehicle(store);
            bill = new LinkedHashMap<>();
            String id = UUID.randomUUID().toString();
            bill.put("TID", id);
            bill.put(idKey, id);
            bill.put(load ? "LoadVehiclePlanNumber" : "UnloadVehiclePlanNumber",
                    (load ? "ZC" : "XC") + Store.now().replaceAll("\\D", "") + (store.rows(table).size() + 1));
            bill.put("AccountID", str(request, "AccountID"));
            bill.put("PersonID", str(request, "PersonID"));
            bill.put("PersonName", personName(store, str(request, "PersonID")));
            bill.put("VehicleID", str(p, "VehicleID").isEmpty() ? v.get("TID") : str(p, "VehicleID"));
            Map<String, String> vv = find(store, "MS09_Vehicle", "TID", bill.get("VehicleID"));
            bill.put("VehicleNumber", vv == null ? "" : vv.get("VehicleNumber"));
            bill.put("MakingPlanDateTime", Store.now());
            bill.put("Status", APPLIED);
        }
        String warehouseId = str(p, "WarehouseID");
        if (!warehouseId.isEmpty()) {
            bill.put("WarehouseID", warehouseId);
            Map<String, String> w = find(store, "MS10_Warehouse", "TID", warehouseId);
            bill.put("WarehouseName", w != null ? w.get("WarehouseName") : str(p, "WarehouseName"));
        }
        bill.put("Details", details.toString());
        store.put(table, bill, Store.now());
        JsonObject data = new JsonObject();
        data.addProperty(idKey, bill.get("TID"));
        return data;
    }

    private static JsonElement setStatus(Store store, JsonObject request, String table, String status) {
        JsonObject p = params(request);
        String id = str(p, LOAD_PLAN.equals(table) ? "LoadVehiclePlanID" : "UnloadVehiclePlanID");
        Map<String, String> old = find(store, table, "TID", id);
        if (old == null) throw new IllegalArgumentException("单据不存在");
        if (!APPLIED.equals(old.get("Status"))) throw new IllegalArgumentException("单据已审核或作废");
        Map<String, String> bill = new LinkedHashMap<>(old);
        bill.put("Status", status);
        bill.put("AuditDateTime", Store.now());
        store.put(table, bill, Store.now());
        return new JsonObject();
    }

    /** Bills of the asked status (and account when given), newest first, as a JSON text under listKey. */
    private static JsonElement listBills(Store store, JsonObject request, String table, String listKey) {
        JsonObject p = params(request);
        String status = str(p, "Status").isEmpty() ? APPLIED : str(p, "Status");
        String account = str(p, "BelongAccountID");
        List<Map<String, String>> rows = new ArrayList<>(store.rows(table));
        java.util.Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Map<String, String> bill : rows) {
            if (!status.equals(bill.get("Status"))) continue;
            if (!account.isEmpty() && !account.equalsIgnoreCase(bill.get("AccountID"))) continue;
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : bill.entrySet()) if (!"Details".equals(e.getKey())) o.addProperty(e.getKey(), e.getValue());
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty(listKey, list.toString());
        return data;
    }

    private static JsonElement billDetail(Store store, JsonObject request, String table, String detailKey) {
        JsonObject p = params(request);
        String id = str(p, LOAD_PLAN.equals(table) ? "LoadVehiclePlanID" : "UnloadVehiclePlanID");
        Map<String, String> bill = find(store, table, "TID", id);
        if (bill == null) throw new IllegalArgumentException("单据不存在");
        JsonObject data = new JsonObject();
        data.addProperty(detailKey, bill.get("Details"));
        return data;
    }

    /**
     * Load (warehouse -> vehicle) or unload (vehicle -> warehouse) the confirmed counts: each detail
     * row's Count moves between the two MS33_Stock rows; the bill (when given) becomes done.
     */
    private static JsonElement confirm(Store store, JsonObject request, String table, boolean load) {
        JsonObject p = params(request);
        String id = str(p, load ? "LoadVehiclePlanID" : "UnloadVehiclePlanID");
        Map<String, String> bill = id.isEmpty() ? null : find(store, table, "TID", id);
        if (!id.isEmpty() && bill == null) throw new IllegalArgumentException("单据不存在");
        if (bill != null && !APPLIED.equals(bill.get("Status"))) throw new IllegalArgumentException("单据已处理");
        String vehicleWarehouse = vehicle(store).get("WarehouseID");
        String warehouse = str(p, load ? "WarehouseID" : "TargetWarehouseID");
        if (warehouse.isEmpty()) warehouse = bill == null ? "" : bill.get("WarehouseID");
        if (warehouse == null || warehouse.isEmpty()) throw new IllegalArgumentException("缺少WarehouseID");
        JsonElement details = p.get(load ? "LoadVehicleDetail" : "UnloadVehicleDetail");
        if (details == null || !details.isJsonArray()) throw new IllegalArgumentException("没有需要确认的产品");
        String from = load ? warehouse : vehicleWarehouse, to = load ? vehicleWarehouse : warehouse;
        String now = Store.now();
        for (JsonElement d : details.getAsJsonArray()) {
            String productId = str(d.getAsJsonObject(), "ProductID");
            int count = integer(str(d.getAsJsonObject(), "Count"));
            if (count <= 0) continue;
            Map<String, String> source = stockRow(store, from, productId);
            if (integer(source.get("Quantity")) < count) throw new IllegalArgumentException("库存不足:" + productId);
            source.put("Quantity", String.valueOf(integer(source.get("Quantity")) - count));
            store.put("MS33_Stock", source, now);
            Map<String, String> target = stockRow(store, to, productId);
            target.put("Quantity", String.valueOf(integer(target.get("Quantity")) + count));
            store.put("MS33_Stock", target, now);
        }
        if (bill != null) {
            Map<String, String> done = new LinkedHashMap<>(bill);
            done.put("Status", DONE);
            done.put("AuditDateTime", now);
            store.put(table, done, now);
        }
        return new JsonObject();
    }

    private static Map<String, String> stockRow(Store store, String warehouseId, String productId) {
        for (Map<String, String> s : store.rows("MS33_Stock"))
            if (warehouseId.equalsIgnoreCase(s.get("WarehouseID")) && productId.equalsIgnoreCase(s.get("ProductID")))
                return new LinkedHashMap<>(s);
        Map<String, String> s = new LinkedHashMap<>();
        s.put("TID", UUID.randomUUID().toString());
        s.put("WarehouseID", warehouseId);
        s.put("ProductID", productId);
        s.put("Quantity", "0");
        s.put("IsDelete", "0");
        return s;
    }
}
