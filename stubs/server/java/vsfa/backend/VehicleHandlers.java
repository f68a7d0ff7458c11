// Stand-in for the backend's van-sales actions (depart/return the vehicle, warehouse and vehicle
// stock, loading and unloading requests and their confirmation), answered from the store's tables:
// the seeded vehicles, warehouses, products and stock (MS09_Vehicle, MS10_Warehouse, MS06_Product,
// MS33_Stock) and the bills the app has sent, kept in the store under the action's bill name; route
// applications and their audit (Route.Route.*); managed orders (CXOrderManage.Order.*, Order.OrderManage.*).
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
            IN_OR_OUT = "VehicleCall.VehicleInOrOut", STOCK_CHECK = "VehicleCall.StockCheck";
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
        map.put("VehicleCall.StockCheck.Confirm", r -> stockCheck(store, r));
        map.put("Route.Route.GetRouteList", r -> routes(store, "Routes", str(r, "PersonID"), null));
        map.put("Route.Route.GetRouteAuditList", r -> routes(store, "RoutesAuditList", null, str(params(r), "Status")));
        map.put("Route.Route.GetCustomerList", r -> routeCustomers(store, str(params(r), "RouteChangeID")));
        map.put("Route.Route.SaveRoute", r -> saveRoute(store, r));
        map.put("Route.Route.GetRouteAudit", r -> auditRoute(store, r));
        map.put("CXOrderManage.Order.GetOrderList", r -> orders(store, params(r)));
        map.put("Order.OrderManage.GetOrderList", r -> orders(store, params(r)));
        map.put("CXOrderManage.Order.GetOrderDetail_MPU", r -> orderDetail(store, params(r)));
        map.put("Order.OrderManage.GetOrderDetail", r -> orderDetail(store, params(r)));
        map.put("Order.OrderManage.CancelOrder", r -> cancelOrder(store, params(r)));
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

    /**
     * A stock count of one warehouse: {WarehouseID, StockCheckDetail:[{ProductID, StockSatus, Batch, CollectCount,
     * StockCount}]}. Each line with a difference (counted - server stock) is kept on a bill (STOCK_CHECK) and the
     * counted quantity becomes the warehouse stock.
     */
    private static JsonElement stockCheck(Store store, JsonObject request) {
        JsonObject p = params(request);
        String warehouse = str(p, "WarehouseID");
        if (warehouse.isEmpty()) throw new IllegalArgumentException("缺少WarehouseID");
        JsonElement details = p.get("StockCheckDetail");
        if (details == null || !details.isJsonArray() || details.getAsJsonArray().size() == 0) throw new IllegalArgumentException("没有盘点的产品");
        String now = Store.now(), billId = UUID.randomUUID().toString();
        for (JsonElement d : details.getAsJsonArray()) {
            String productId = str(d.getAsJsonObject(), "ProductID");
            int counted = integer(str(d.getAsJsonObject(), "CollectCount"));
            Map<String, String> stock = stockRow(store, warehouse, productId);
            int difference = counted - integer(stock.get("Quantity"));
            if (difference == 0) continue;
            Map<String, String> line = new LinkedHashMap<>();
            line.put("TID", UUID.randomUUID().toString());
            line.put("StockCheckID", billId);
            line.put("WarehouseID", warehouse);
            line.put("ProductID", productId);
            line.put("StockCount", stock.get("Quantity"));
            line.put("CollectCount", String.valueOf(counted));
            line.put("Difference", String.valueOf(difference));
            line.put("CreateDateTime", now);
            store.put(STOCK_CHECK, line, now);
            stock.put("Quantity", String.valueOf(counted));
            store.put("MS33_Stock", stock, now);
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

    /** Route applications (server side): one row per route change, CustomerIDs in visiting order. */
    static final String ROUTE = "Route.Route";

    private static String routeStatusName(String status) {
        return "01".equals(status) ? "待审核" : "02".equals(status) ? "审核通过" : "03".equals(status) ? "审核不通过" : "";
    }

    /** The person's routes (personId) or the routes of a status ("" or null: all) as {CycleID, key: [...]}. */
    private static JsonElement routes(Store store, String key, String personId, String status) {
        JsonArray list = new JsonArray();
        for (Map<String, String> r : store.rows(ROUTE)) {
            if (personId != null && !personId.equalsIgnoreCase(r.get("PersonID"))) continue;
            if (status != null && !status.isEmpty() && !status.equals(r.get("Status"))) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"RouteID", "RouteChangeID", "RouteName", "Status", "CycleID", "CreateDateTime", "PersonName"})
                o.addProperty(k, r.get(k));
            o.addProperty("StatusName", routeStatusName(r.get("Status")));
            o.addProperty("CusCount", r.get("CustomerIDs").isEmpty() ? 0 : r.get("CustomerIDs").split(",").length);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("CycleID", "");
        data.add(key, list);
        return data;
    }

    private static JsonObject routeCustomer(Map<String, String> c, int order) {
        JsonObject o = new JsonObject();
        o.addProperty("CustomerID", c.get("TID"));
        for (String k : new String[]{"CustomerName", "CustomerNumber", "Address", "LAT", "LNG", "Channel"}) o.addProperty(k, c.get(k));
        if (order > 0) o.addProperty("Order", String.valueOf(order));
        return o;
    }

    /** {UseCustomers: the route change's customers in order, Customers: the other enabled customers}. */
    private static JsonElement routeCustomers(Store store, String routeChangeId) {
        Map<String, String> route = routeChangeId.isEmpty() ? null : find(store, ROUTE, "RouteChangeID", routeChangeId);
        List<String> used = new ArrayList<>();
        if (route != null && !route.get("CustomerIDs").isEmpty()) for (String id : route.get("CustomerIDs").split(",")) used.add(id.toLowerCase());
        JsonArray useCustomers = new JsonArray(), customers = new JsonArray();
        for (String id : used) {
            Map<String, String> c = find(store, "MS07_Customer", "TID", id);
            if (c != null) useCustomers.add(routeCustomer(c, useCustomers.size() + 1));
        }
        for (Map<String, String> c : store.rows("MS07_Customer"))
            if (!"1".equals(c.get("IsDelete")) && !used.contains(String.valueOf(c.get("TID")).toLowerCase())) customers.add(routeCustomer(c, 0));
        JsonObject data = new JsonObject();
        data.add("Customers", customers);
        data.add("UseCustomers", useCustomers);
        return data;
    }

    /** Saves a new change of the route (a new route when RouteID is blank), waiting for audit. */
    private static JsonElement saveRoute(Store store, JsonObject request) {
        JsonObject p = params(request);
        String name = str(p, "RouteName");
        JsonElement ids = p.get("CustomerIDs");
        if (name.isEmpty()) throw new IllegalArgumentException("路线名称不能为空");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) throw new IllegalArgumentException("请选择客户");
        List<String> customerIds = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) customerIds.add(e.getAsString());
        String now = Store.now(), routeId = str(p, "RouteID");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", UUID.randomUUID().toString());
        row.put("RouteChangeID", row.get("TID"));
        row.put("RouteID", routeId.isEmpty() ? UUID.randomUUID().toString() : routeId);
        row.put("RouteName", name);
        row.put("CycleID", str(p, "CycleID"));
        row.put("CustomerIDs", String.join(",", customerIds));
        row.put("Status", APPLIED);
        row.put("PersonID", str(request, "PersonID"));
        row.put("PersonName", personName(store, str(request, "PersonID")));
        row.put("CreateDateTime", now);
        row.put("Remark", "");
        store.put(ROUTE, row, now);
        return new JsonObject();
    }

    /** Passes (02) or rejects (03) a route change that waits for audit. */
    private static JsonElement auditRoute(Store store, JsonObject request) {
        JsonObject p = params(request);
        Map<String, String> route = find(store, ROUTE, "RouteChangeID", str(p, "RouteChangeID"));
        if (route == null) throw new IllegalArgumentException("路线不存在");
        if (!APPLIED.equals(route.get("Status"))) throw new IllegalArgumentException("路线已审核");
        String status = str(p, "Status");
        if (!"02".equals(status) && !"03".equals(status)) throw new IllegalArgumentException("审核结果无效");
        Map<String, String> row = new LinkedHashMap<>(route);
        row.put("Status", status);
        row.put("Remark", str(p, "Remark"));
        row.put("AuditPersonID", str(request, "PersonID"));
        String now = Store.now();
        store.put(ROUTE, row, now);
        return new JsonObject();
    }

    /** Orders (server side): the order head, its lines (Details, the detail reply's OrderDetails as JSON). */
    static final String ORDER = "CXOrderManage.Order";
    /** Order status keys as the order filter offers them, with their names; 06 is void. */
    private static final String[][] ORDER_STATUS = {{"01", "待指派"}, {"02", "待指派配送"}, {"03", "待配送"}, {"04", "已配送"},
            {"05", "退单审核"}, {"06", "已作废"}, {"07", "待审核"}};

    private static String orderStatusName(String key) {
        for (String[] s : ORDER_STATUS) if (s[0].equals(key)) return s[1];
        return "";
    }

    private static JsonArray orderLines(Map<String, String> order) {
        return com.google.gson.JsonParser.parseString(order.get("Details")).getAsJsonArray();
    }

    /** Sum of price x count over every unit of every line. */
    private static double orderSum(JsonArray lines) {
        double sum = 0;
        for (JsonElement line : lines)
            for (JsonElement use : line.getAsJsonObject().getAsJsonArray("UseTypes"))
                for (JsonElement unit : use.getAsJsonObject().getAsJsonArray("Units"))
                    sum += Double.parseDouble(str(unit.getAsJsonObject(), "Price")) * Double.parseDouble(str(unit.getAsJsonObject(), "Count"));
        return sum;
    }

    /** One page of the orders, newest first, filtered by status keys (comma list) and customer name: {Total, PageMax, Orders}. */
    private static JsonElement orders(Store store, JsonObject p) {
        String statuses = str(p, "OrderStatusKey"), customer = str(p, "CustomerName");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> o : store.rows(ORDER)) {
            if (!statuses.isEmpty() && !("," + statuses + ",").contains("," + o.get("OrderStatusKey") + ",")) continue;
            if (!customer.isEmpty() && !String.valueOf(o.get("CustomerName")).contains(customer)) continue;
            found.add(o);
        }
        found.sort((a, b) -> String.valueOf(b.get("OrderNumber")).compareTo(String.valueOf(a.get("OrderNumber"))));
        int size = Math.max(1, integer(str(p, "PageSize"))), index = Math.max(1, integer(str(p, "PageIndex")));
        JsonArray list = new JsonArray();
        for (int i = (index - 1) * size; i < found.size() && i < index * size; i++) {
            Map<String, String> o = found.get(i);
            JsonObject row = new JsonObject();
            for (String k : new String[]{"AccountID", "CustomerID", "CustomerName", "OrderDate", "OrderNumber", "OrderSourceKey", "OrderStatusKey", "PersonName", "Remark"})
                row.addProperty(k, o.get(k));
            row.addProperty("OrderID", o.get("TID"));
            row.addProperty("OrderStatus", orderStatusName(o.get("OrderStatusKey")));
            JsonArray lines = orderLines(o);
            row.addProperty("ProductCount", lines.size());
            row.addProperty("TotalSum", orderSum(lines));
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Total", found.size());
        data.addProperty("PageMax", (found.size() + size - 1) / size);
        data.add("Orders", list);
        return data;
    }

    private static Map<String, String> order(Store store, JsonObject p) {
        Map<String, String> o = find(store, ORDER, "TID", str(p, "OrderID"));
        if (o == null) throw new IllegalArgumentException("订单不存在");
        return o;
    }

    /** The order with its lines (multi-unit form). */
    private static JsonElement orderDetail(Store store, JsonObject p) {
        Map<String, String> o = order(store, p);
        JsonObject data = new JsonObject();
        for (String k : new String[]{"CustomerID", "OrderNumber", "CustomerName", "OrderDate", "PersonName", "CustomerAddress", "OrderType", "Remark"})
            data.addProperty(k, o.get(k));
        JsonArray lines = orderLines(o);
        data.addProperty("TotalSum", String.valueOf(orderSum(lines)));
        data.add("OrderDetails", lines);
        return data;
    }

    /** Voids an order that is still to be assigned (01) or approved (07). */
    private static JsonElement cancelOrder(Store store, JsonObject p) {
        Map<String, String> o = new LinkedHashMap<>(order(store, p));
        if (!"01".equals(o.get("OrderStatusKey")) && !"07".equals(o.get("OrderStatusKey")))
            throw new IllegalArgumentException("订单状态为" + orderStatusName(o.get("OrderStatusKey")) + "，不能作废");
        o.put("OrderStatusKey", "06");
        store.put(ORDER, o, Store.now());
        return new JsonObject();
    }
}
