// Stand-in for the backend's van-sales actions (depart/return the vehicle and the partners a departure may take
// (BaseData.Account.GetPartnerList), warehouse and vehicle
// stock, loading and unloading requests and their confirmation), answered from the store's tables:
// the seeded vehicles, warehouses, products and stock (MS09_Vehicle, MS10_Warehouse, MS06_Product,
// MS33_Stock) and the bills the app has sent, kept in the store under the action's bill name; route
// applications and their audit (Route.Route.*); managed orders (CXOrderManage.Order.*, Order.OrderManage.*, and the
// salesmen their filter offers, BaseData.Account.AccountList);
// delivery tasks over the orders waiting for delivery (DeliveryTask.*); purchase / stock-in bills
// (Purchase.PurchaseNote.*); the van-sales settlement, bill reversal and customers' balances and kept goods
// (VehicleCall.VSFAData.TabulatedData/DataDetails/VisitList/SalesDetails/GetCustomerStock*,
// VehicleCall.RedDocument.RedDocument) over seeded server-side bills and those the app uploads, with a customer's open bills and the
// collections against them (BaseData.Customer.CustomerBalance, CustomerBalanceBill); customer stock reports, receipt
// confirmations and sell-out reports (StockMgt.ReportStock.*, Delivery.DeliveredConfirm.*, Sales.ReportSalesVolume.*);
// stock counts V5 (DMS.api.StockCheck.*: begin, save, approve, give up, list and detail); the V5 order list over
// the same managed orders (DMS.api.OrderNote.ResuList, LoadData, AuditPass, Save; GetUserByAccountId: the persons an
// order may belong to).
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
        map.put("VehicleCall.VSFAData.GetVehicleAndDeliveryPerson", r -> vehicleAndDeliveryPersons(store));
        map.put("VehicleCall.VSFAData.GetFreeVehicle", r -> freeVehicles(store, str(r, "AccountID")));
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
        map.put("DMS.api.StockCheck.GetPages", r -> stockCheckPages(store, params(r)));
        map.put("DMS.api.StockCheck.GetDetail", r -> stockCheckDetail(store, str(params(r), "tid")));
        map.put("DMS.api.StockCheck.BeginCheck", r -> stockCheckBegin(store, r));
        map.put("DMS.api.StockCheck.Save", r -> stockCheckSave(store, params(r), false));
        map.put("DMS.api.StockCheck.Approve", r -> stockCheckSave(store, params(r), true));
        map.put("DMS.api.StockCheck.OnlyApprove", r -> stockCheckApprove(store, str(params(r), "TID")));
        map.put("DMS.api.StockCheck.destory", r -> stockCheckDestroy(store, str(params(r), "tid")));
        map.put("DMS.api.StockCheck.Destory", r -> stockCheckDestroy(store, str(params(r), "tid")));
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
        map.put("CXOrderManage.Order.CreateOrder", r -> saveOrder(store, r, false));
        map.put("CXOrderManage.Order.UpdateOrder", r -> saveOrder(store, r, true));
        map.put("CXOrderManage.Order.ApprovalOrder", r -> approveOrder(store, params(r)));
        map.put("DMS.api.MoveStock.GetPageList", r -> moveStockBills(store, params(r)));
        map.put("DMS.api.MoveStock.GetDetail", r -> moveStockDetail(store, str(params(r), "tid")));
        map.put("DMS.api.MoveStock.SaveMoveStock", r -> saveMoveStock(store, r));
        map.put("DMS.api.MoveStock.Destory", r -> voidMoveStock(store, str(params(r), "tid")));
        map.put("DMS.api.MoveStock.BackApprove", r -> backApproveMoveStock(store, str(params(r), "tid")));
        map.put("DeliveryTask.Vehicle.GetVehicleList", r -> deliveryVehicles(store, str(params(r), "DeliveryAccountID"), false));
        map.put("DeliveryTask.Vehicle.GetFreeVehicleList", r -> deliveryVehicles(store, "", true));
        map.put("DeliveryTask.Order.GetOrderList", r -> deliveryOrders(store, params(r)));
        map.put("DeliveryTask.Order.GetUnAssginOrderCount", r -> unassignedCount(store));
        map.put("DeliveryTask.Order.GetOrderDetail", r -> deliveryProducts(store, str(params(r), "OrderIds")));
        map.put("DeliveryTask.Task.CreateTask", r -> createTask(store, r, false));
        map.put("DeliveryTask.Task.NewCreateTask", r -> createTask(store, r, true));
        map.put("DeliveryTask.Task.GetTaskList", r -> tasks(store, params(r)));
        map.put("DeliveryTask.Task.GetDeliveryTaskList", r -> tasks(store, params(r)));
        map.put("DeliveryTask.Task.GetTaskDetail", r -> taskDetail(store, str(params(r), "DeliveryTaskID")));
        map.put("DeliveryTask.Account.GetAccountList", r -> deliveryAccounts(store, r));
        map.put("VehicleCall.VSFAData.TabulatedData", r -> tabulated(store, r));
        map.put("VehicleCall.VSFAData.DataDetails", r -> dayDetails(store, r));
        map.put("VehicleCall.VSFAData.DataDetails_MPU", r -> dayDetails(store, r));
        map.put("VehicleCall.VSFAData.VisitList", r -> saleVisits(store, r));
        map.put("VehicleCall.VSFAData.SalesDetails", r -> settlement(store, java.util.Collections.singletonList(sale(store, str(params(r), "visitID")))));
        map.put("VehicleCall.VSFAData.SalesDetails_MPU", r -> settlement(store, java.util.Collections.singletonList(sale(store, str(params(r), "visitID")))));
        map.put("VehicleCall.RedDocument.RedDocument", r -> reverseSale(store, str(params(r), "VisitID")));
        map.put("VehicleCall.VSFAData.GetCustomerStock", r -> customerBalances(store, r));
        map.put("VehicleCall.VSFAData.GetCustomerStockDetail", r -> customerStock(store, str(params(r), "warehouseID")));
        map.put("BaseData.Customer.CustomerBalance", r -> customerArrears(store, r));
        map.put("BaseData.Customer.CustomerBalanceBill", r -> collectArrear(store, r));
        map.put("StockMgt.ReportStock.CreateReportStock", r -> saveStockReport(store, r, "01"));
        map.put("Delivery.DeliveredConfirm.CreateDelivered", r -> saveStockReport(store, r, "02"));
        map.put("StockMgt.ReportStock.ReportStockList", r -> stockReports(store, r));
        map.put("Sales.ReportSalesVolume.CreateSalesVolume", r -> saveStockReport(store, r, "03"));
        map.put("Sales.ReportSalesVolume.SalesVolumeList", r -> salesVolumes(store, r));
        map.put("Sales.ReportSalesVolume.SalesVolumeDetail_v2", r -> salesVolumeDetail(store, r));
        map.put("StockMgt.ReportStock.ReportStockDetail", r -> stockReportDetail(store, r));
        map.put("Purchase.PurchaseNote.GetBaseData", r -> purchaseBaseData(store));
        map.put("Purchase.PurchaseNote.PurchaseNoteList", r -> purchaseNotes(store, params(r)));
        map.put("Purchase.PurchaseNote.PurchaseNoteDetail", r -> purchaseNoteDetail(store, str(params(r), "PurchaseNoteID")));
        map.put("Purchase.PurchaseNote.PurchaseNoteSave", r -> savePurchaseNote(store, r));
        map.put("Purchase.PurchaseNote.PurchaseNoteAudit", r -> auditPurchaseNote(store, r, str(params(r), "Ms29Tid"), str(params(r), "AuditType")));
        map.put("DMS.api.OrderNote.ResuList", r -> orderNotes(store, params(r)));
        map.put("BaseData.Account.AccountList", r -> accountList(store, r));
        map.put("BaseData.Account.GetPartnerList", r -> partners(store, r));
        map.put("DMS.api.OrderNote.LoadData", r -> orderNote(store, str(params(r), "tid")));
        map.put("DMS.api.OrderNote.AuditPass", r -> auditOrderNotes(store, r, str(params(r), "tids"), str(params(r), "Status")));
        map.put("DMS.api.OrderNote.Save", r -> saveOrderNote(store, params(r)));
        map.put("DMS.api.OrderNote.GetUserByAccountId", r -> orderNoteUsers(store, r));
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

    /** No-bill loading's pick lists: Data.VehicleAndDeliveryPerson is a JSON string {Vehicles:[VehicleID, VehicleNumber], DeliveryPersons:[AccountID, PersonID, PersonName]}. */
    private static JsonElement vehicleAndDeliveryPersons(Store store) {
        JsonArray vehicles = new JsonArray(), persons = new JsonArray();
        for (Map<String, String> v : store.rows("MS09_Vehicle")) {
            if ("1".equals(v.get("IsDelete"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("VehicleID", v.get("TID"));
            o.addProperty("VehicleNumber", v.get("VehicleNumber"));
            vehicles.add(o);
        }
        for (Store.Company c : store.companies) for (Store.Account a : c.accounts) {
            JsonObject o = new JsonObject();
            o.addProperty("AccountID", a.accountID);
            o.addProperty("PersonID", a.personID);
            o.addProperty("PersonName", a.personName);
            persons.add(o);
        }
        JsonObject both = new JsonObject();
        both.add("Vehicles", vehicles);
        both.add("DeliveryPersons", persons);
        JsonObject data = new JsonObject();
        data.addProperty("VehicleAndDeliveryPerson", both.toString());
        return data;
    }

    /** No-bill unloading's vehicle pick list: Data.FreeVehicles is a JSON string [VehicleID, VehicleNumber] of the requester's enabled vehicles on no open delivery task. */
    private static JsonElement freeVehicles(Store store, String accountId) {
        JsonArray vehicles = new JsonArray();
        for (Map<String, String> v : store.rows("MS09_Vehicle")) {
            if ("1".equals(v.get("IsDelete")) || !accountId.equalsIgnoreCase(v.get("DeliveryAccountID")) || onOpenTask(store, v.get("TID"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("VehicleID", v.get("TID"));
            o.addProperty("VehicleNumber", v.get("VehicleNumber"));
            vehicles.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("FreeVehicles", vehicles.toString());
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
        // The orders the departure carries (MS92, their lines TS34, their status MS93 and RS49 links to the departure's task):
        // those to deliver (03) on the departure's task or on a delivery task of this vehicle (added by templates2).
        JsonArray orders = new JsonArray(), details = new JsonArray(), states = new JsonArray(), links = new JsonArray();
        for (Map<String, String> o : store.rows(ORDER)) {
            Map<String, String> t = o.get("DeliveryTaskID") == null ? null : find(store, TASK, "TID", o.get("DeliveryTaskID"));
            if (taskId.isEmpty() || !TO_DELIVER.equals(o.get("OrderStatusKey")) || "1".equals(o.get("IsDelete"))
                    || !(taskId.equalsIgnoreCase(o.get("DeliveryTaskID")) || t != null && v.get("TID").equalsIgnoreCase(t.get("VehicleID")))) continue;
            JsonObject order = new JsonObject(), state = new JsonObject(), link = new JsonObject();
            for (String k : new String[]{"TID", "OrderNumber", "CustomerID", "CustomerName", "AccountID", "PersonID", "PersonName", "OrderDate", "OrderStatusKey", "OrderType", "Remark", "IsDelete"}) order.addProperty(k, o.get(k));
            order.addProperty("Address", o.get("CustomerAddress"));
            order.addProperty("TotalSum", orderSum(orderLines(o)));
            orders.add(order);
            for (JsonElement line : orderLines(o))
                for (JsonElement use : line.getAsJsonObject().getAsJsonArray("UseTypes"))
                    for (JsonElement u : use.getAsJsonObject().getAsJsonArray("Units")) {
                        JsonObject unit = u.getAsJsonObject(), d = new JsonObject();
                        d.addProperty("TID", UUID.nameUUIDFromBytes((o.get("TID") + str(unit, "ProductID") + str(use.getAsJsonObject(), "UseTypeKey")).getBytes()).toString());
                        d.addProperty("OrderID", o.get("TID"));
                        d.addProperty("ProductID", str(unit, "ProductID"));
                        d.addProperty("ProductName", str(line.getAsJsonObject(), "SKUName"));
                        d.addProperty("ProductUnit", str(unit, "Unit"));
                        d.addProperty("Count", str(unit, "Count"));
                        d.addProperty("Price", str(unit, "Price"));
                        d.addProperty("StockSatus", str(line.getAsJsonObject(), "StockStatus"));
                        d.addProperty("UseTypeKey", str(use.getAsJsonObject(), "UseTypeKey"));
                        d.addProperty("Sort", details.size() + 1);
                        d.addProperty("IsDelete", "0");
                        details.add(d);
                    }
            state.addProperty("TID", UUID.nameUUIDFromBytes(("MS93" + o.get("TID")).getBytes()).toString());
            state.addProperty("DeliveryOrderID", o.get("TID"));
            state.addProperty("OrderStatusKey", TO_DELIVER);
            state.addProperty("OperateDateTime", Store.now());
            state.addProperty("IsDelete", "0");
            states.add(state);
            link.addProperty("TID", UUID.nameUUIDFromBytes(("RS49" + o.get("TID")).getBytes()).toString());
            link.addProperty("DeliveryOrderID", o.get("TID"));
            link.addProperty("DeliveryTaskID", taskId);
            link.addProperty("IsDelete", "0");
            links.add(link);
        }
        data.addProperty("DeliveryOrders", orders.toString());
        data.addProperty("DeliveryOrderDetails", details.toString());
        data.addProperty("DeliveryOrdersStatus", states.toString());
        data.addProperty("DeliveryTaskDeliveryOrders", links.toString());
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

    /** Apply or modify a bill: its head (warehouse, vehicle, person) and its detail rows as sent, each with its product's SKU. */
    private static JsonElement saveBill(Store store, JsonObject request, String table, boolean modify) {
        JsonObject p = params(request);
        boolean load = LOAD_PLAN.equals(table);
        String idKey = load ? "LoadVehiclePlanID" : "UnloadVehiclePlanID";
        JsonElement details = p.get(load ? "LoadVehiclePlanDetail" : "UnloadVehiclePlanDetail");
        if (details == null || !details.isJsonArray() || details.getAsJsonArray().size() == 0)
            throw new IllegalArgumentException("没有需要申请的产品");
        for (JsonElement d : details.getAsJsonArray()) {
            if (integer(str(d.getAsJsonObject(), "Count")) <= 0) throw new IllegalArgumentException("数量必须大于0");
            // the app's lines carry the product only; the bill's lines are keyed by SKU as the stock rows are
            Map<String, String> product = find(store, "MS06_Product", "TID", str(d.getAsJsonObject(), "ProductID"));
            if (str(d.getAsJsonObject(), "SKU").isEmpty())
                d.getAsJsonObject().addProperty("SKU", product == null || product.get("SKU") == null ? str(d.getAsJsonObject(), "ProductID") : product.get("SKU"));
        }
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
     * row's Count moves between the two MS33_Stock rows, none if one falls short; the bill (when given) becomes done.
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
        moveStock(store, details.getAsJsonArray(), "Count", from, to, now);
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

    /**
     * Stock counts (V5, server side): TID, StockCheckNumber, WarehouseID, WarehouseName, AccountID, PersonName,
     * CheckDateTime, CheckStatu (0 counting, 2 given up, 3 approved: the codes the app's search offers), CheckResult
     * (1: a count differs from the stock) and Items, the counted lines as the app sent them (Batch, ProductID, StockStatus, StockCount, CheckCount).
     */
    static final String STOCK_CHECK_V5 = "DMS.StockCheck";

    private static Map<String, String> stockCheckV5(Store store, String tid) {
        Map<String, String> c = find(store, STOCK_CHECK_V5, "TID", tid);
        if (c == null) throw new IllegalArgumentException("盘点单不存在");
        return c;
    }

    /** Whether the date-time's day lies within begin..end (each a date or date-time; blank: open). */
    private static boolean inDays(String dateTime, String begin, String end) {
        String day = String.valueOf(dateTime);
        day = day.length() >= 10 ? day.substring(0, 10) : day;
        return !(begin.length() >= 10 && day.compareTo(begin.substring(0, 10)) < 0) && !(end.length() >= 10 && day.compareTo(end.substring(0, 10)) > 0);
    }

    /** One page (page from 1, pageSize) of the counts, newest first, by CheckStatu, warehouse, person name, bill number and check date. */
    private static JsonElement stockCheckPages(Store store, JsonObject p) {
        String status = str(p, "CheckStatu"), warehouse = str(p, "WarehouseID"), name = str(p, "PersonName");
        String begin = str(p, "BeginDate"), end = str(p, "EndDate"), number = str(p, "StockCheckNumber");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> c : store.rows(STOCK_CHECK_V5)) {
            if ((!status.isEmpty() && !status.equals(c.get("CheckStatu"))) || (!warehouse.isEmpty() && !warehouse.equalsIgnoreCase(c.get("WarehouseID")))
                    || (!name.isEmpty() && !String.valueOf(c.get("PersonName")).contains(name)) || (!number.isEmpty() && !String.valueOf(c.get("StockCheckNumber")).contains(number))
                    || !inDays(c.get("CheckDateTime"), begin, end)) continue;
            rows.add(c);
        }
        rows.sort((a, b) -> b.get("CheckDateTime").compareTo(a.get("CheckDateTime")));
        int page = Math.max(1, integer(str(p, "page"))), size = Math.max(1, str(p, "pageSize").isEmpty() ? 30 : integer(str(p, "pageSize")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            Map<String, String> c = rows.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("TID", c.get("TID"));
            o.addProperty("CheckDateTime", c.get("CheckDateTime"));
            o.addProperty("CheckNumber", c.get("StockCheckNumber"));
            o.addProperty("CheckStatu", integer(c.get("CheckStatu")));
            o.addProperty("CheckResult", "1".equals(c.get("CheckResult")));
            o.addProperty("PersonName", c.get("PersonName"));
            o.addProperty("WarehouseName", c.get("WarehouseName"));
            items.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", rows.size());
        data.add("items", items);
        return data;
    }

    /**
     * A count's lines by SKU, stock status and lot: the stock, counted and difference (counted - stock) in the
     * smallest unit and with the unit, and the counted units (ProductList: product id, unit, count).
     */
    private static JsonElement stockCheckDetail(Store store, String tid) {
        Map<String, String> c = stockCheckV5(store, tid);
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement e : com.google.gson.JsonParser.parseString(c.get("Items")).getAsJsonArray()) {
            JsonObject line = e.getAsJsonObject();
            Map<String, String> product = find(store, "MS06_Product", "TID", str(line, "ProductID"));
            String sku = product == null || product.get("SKU") == null ? str(line, "ProductID") : product.get("SKU");
            String unit = product == null ? "" : String.valueOf(product.get("ProductUnit"));
            String key = sku + "/" + str(line, "StockStatus") + "/" + str(line, "Batch");
            JsonObject item = groups.get(key);
            if (item == null) {
                item = new JsonObject();
                item.addProperty("SKU", sku);
                item.addProperty("ProductName", product == null ? "" : product.get("SKUName") != null ? product.get("SKUName") : product.get("ProductName"));
                item.addProperty("StockStatus", str(line, "StockStatus"));
                item.addProperty("Batch", str(line, "Batch"));
                item.addProperty("SkuUnitName", unit);
                item.addProperty("SkuStockCount", "0");
                item.addProperty("SkuCheckCount", 0);
                item.add("ProductList", new JsonArray());
                groups.put(key, item);
            }
            int stock = integer(item.get("SkuStockCount").getAsString()) + integer(str(line, "StockCount"));
            int counted = item.get("SkuCheckCount").getAsInt() + integer(str(line, "CheckCount"));
            item.addProperty("SkuStockCount", String.valueOf(stock));
            item.addProperty("SkuCheckCount", counted);
            item.addProperty("SkuDiffCount", String.valueOf(counted - stock));
            item.addProperty("StockPackageCountStr", stock + unit);
            item.addProperty("CheckStockPackageCountStr", counted > 0 ? counted + unit : "");
            item.addProperty("StockDiffCountStr", (counted - stock) + unit);
            JsonObject u = new JsonObject();
            u.addProperty("TID", str(line, "ProductID"));
            u.addProperty("ProductUnit", unit);
            u.addProperty("ProductUnitID", product == null ? "" : product.get("ProductUnitID"));
            u.addProperty("ConvertRatio", 1);
            u.addProperty("PackageLevel", 1);
            u.addProperty("ProductCount", str(line, "CheckCount"));
            item.getAsJsonArray("ProductList").add(u);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TID", c.get("TID"));
        data.addProperty("WarehouseID", c.get("WarehouseID"));
        data.addProperty("StockCheckNumber", c.get("StockCheckNumber"));
        data.addProperty("CheckStatu", integer(c.get("CheckStatu")));
        JsonArray items = new JsonArray();
        groups.values().forEach(items::add);
        data.add("StockCheckProductItems", items);
        return data;
    }

    /** Starts a count of a warehouse (none of it may be counting already). */
    private static JsonElement stockCheckBegin(Store store, JsonObject request) {
        String warehouse = str(params(request), "WarehouseID");
        Map<String, String> w = find(store, "MS10_Warehouse", "TID", warehouse);
        if (w == null) throw new IllegalArgumentException("仓库不存在");
        for (Map<String, String> c : store.rows(STOCK_CHECK_V5))
            if (warehouse.equalsIgnoreCase(c.get("WarehouseID")) && "0".equals(c.get("CheckStatu"))) throw new IllegalArgumentException("该仓库正在盘点:" + c.get("StockCheckNumber"));
        String now = Store.now();
        Map<String, String> c = new LinkedHashMap<>();
        c.put("TID", UUID.randomUUID().toString());
        c.put("StockCheckNumber", "PD" + now.replaceAll("\\D", "") + (store.rows(STOCK_CHECK_V5).size() + 1));
        c.put("WarehouseID", warehouse);
        c.put("WarehouseName", w.get("WarehouseName"));
        c.put("AccountID", str(request, "AccountID"));
        c.put("PersonName", personName(store, str(request, "PersonID")));
        c.put("CheckDateTime", now);
        c.put("CheckStatu", "0");
        c.put("CheckResult", "0");
        c.put("Items", "[]");
        store.put(STOCK_CHECK_V5, c, now);
        JsonObject data = new JsonObject();
        data.addProperty("TID", c.get("TID"));
        data.addProperty("StockCheckNumber", c.get("StockCheckNumber"));
        data.addProperty("WarehouseID", warehouse);
        data.addProperty("CheckStatu", "0");
        return data;
    }

    /** Keeps the counted lines (ProductItems) of a count in progress; approving also closes it (see stockCheckApprove). */
    private static JsonElement stockCheckSave(Store store, JsonObject p, boolean approve) {
        Map<String, String> c = new LinkedHashMap<>(stockCheckV5(store, str(p, "TID")));
        if (!"0".equals(c.get("CheckStatu"))) throw new IllegalArgumentException("盘点单已完成或已放弃");
        JsonElement items = p.get("ProductItems");
        if (items != null && items.isJsonPrimitive()) items = com.google.gson.JsonParser.parseString(items.getAsString());
        if (items == null || !items.isJsonArray()) throw new IllegalArgumentException("没有盘点的产品");
        boolean differs = false;
        for (JsonElement e : items.getAsJsonArray())
            differs |= integer(str(e.getAsJsonObject(), "CheckCount")) != integer(str(e.getAsJsonObject(), "StockCount"));
        c.put("Items", items.toString());
        c.put("CheckResult", differs ? "1" : "0");
        store.put(STOCK_CHECK_V5, c, Store.now());
        if (approve) return stockCheckApprove(store, c.get("TID"));
        return new com.google.gson.JsonPrimitive("暂存成功");
    }

    /** Approves a count in progress: each counted product's warehouse stock becomes its counted quantity (all its lots and statuses). */
    private static JsonElement stockCheckApprove(Store store, String tid) {
        Map<String, String> c = new LinkedHashMap<>(stockCheckV5(store, tid));
        if (!"0".equals(c.get("CheckStatu"))) throw new IllegalArgumentException("盘点单已完成或已放弃");
        Map<String, Integer> counted = new LinkedHashMap<>();
        for (JsonElement e : com.google.gson.JsonParser.parseString(c.get("Items")).getAsJsonArray())
            counted.merge(str(e.getAsJsonObject(), "ProductID"), integer(str(e.getAsJsonObject(), "CheckCount")), Integer::sum);
        String now = Store.now();
        for (Map.Entry<String, Integer> e : counted.entrySet()) {
            Map<String, String> stock = stockRow(store, c.get("WarehouseID"), e.getKey());
            stock.put("Quantity", String.valueOf(e.getValue()));
            store.put("MS33_Stock", stock, now);
        }
        c.put("CheckStatu", "3");
        store.put(STOCK_CHECK_V5, c, now);
        return new com.google.gson.JsonPrimitive("盘点完成");
    }

    /** Gives up a count in progress. */
    private static JsonElement stockCheckDestroy(Store store, String tid) {
        Map<String, String> c = new LinkedHashMap<>(stockCheckV5(store, tid));
        if (!"0".equals(c.get("CheckStatu"))) throw new IllegalArgumentException("盘点单已完成或已放弃");
        c.put("CheckStatu", "2");
        store.put(STOCK_CHECK_V5, c, Store.now());
        return new com.google.gson.JsonPrimitive("已放弃盘点");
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
        row.put("CreateDateTime", Store.dbNow());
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

    /** Orders (server side): the order head (with the WarehouseID it goes out from), its lines (Details, the detail reply's OrderDetails as JSON). */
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

    /** One page of the orders, newest first, filtered by status and source keys (comma lists), customer name, the salesman's account (PersonAccountId) and order date: {Total, PageMax, Orders}. */
    private static JsonElement orders(Store store, JsonObject p) {
        String statuses = str(p, "OrderStatusKey"), customer = str(p, "CustomerName"), sources = str(p, "OrderSourceKey"), account = str(p, "PersonAccountId");
        List<Map<String, String>> found = new ArrayList<>();
        String from = str(p, "StartDateTime"), to = str(p, "EndDateTime");
        for (Map<String, String> o : store.rows(ORDER)) {
            String day = String.valueOf(o.get("OrderDate"));
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.substring(0, Math.min(10, day.length())).compareTo(to) > 0) continue;
            if (!statuses.isEmpty() && !("," + statuses + ",").contains("," + o.get("OrderStatusKey") + ",")) continue;
            if (!customer.isEmpty() && !String.valueOf(o.get("CustomerName")).contains(customer)) continue;
            if (!sources.isEmpty() && !("," + sources + ",").contains("," + o.get("OrderSourceKey") + ",")) continue;
            if (!account.isEmpty() && !account.equalsIgnoreCase(o.get("AccountID"))) continue;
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

    /**
     * A new order (to approve, 07) or the lines of an order still to approve: Details is the editor's flat list
     * (one row per unit: ProductID, ProductName, ProductUnit, Price, Count, UseTypeKey, StockSatus, Remark), kept
     * grouped per product and use type as the detail reply gives it.
     */
    private static JsonElement saveOrder(Store store, JsonObject request, boolean update) {
        JsonObject p = params(request);
        JsonArray lines = groupLines(store, p.get("Details"), "Count", "Price");
        Map<String, String> o;
        if (update) {
            o = orderToSaveAgain(store, str(p, "OrderID"));
        } else {
            o = newOrder(store, p, "DD" + Store.now().replaceAll("\\D", "") + (store.rows(ORDER).size() + 1));
            o.put("AccountID", str(request, "AccountID"));
            o.put("PersonID", str(request, "PersonID"));
            o.put("PersonName", str(p, "PersonName"));
            o.put("OrderStatusKey", "07");
        }
        o.put("OrderType", str(p, "OrderType").isEmpty() ? "01" : str(p, "OrderType"));
        o.put("Remark", str(p, "Remark"));
        o.put("Details", lines.toString());
        store.put(ORDER, o, Store.now());
        return new JsonObject();
    }

    /** A copy of the order (TID) to save again: only an order to approve (07) may change. */
    private static Map<String, String> orderToSaveAgain(Store store, String tid) {
        Map<String, String> o = find(store, ORDER, "TID", tid);
        if (o == null) throw new IllegalArgumentException("订单不存在");
        if (!"07".equals(o.get("OrderStatusKey")))
            throw new IllegalArgumentException("订单状态为" + orderStatusName(o.get("OrderStatusKey")) + "，不能修改");
        return new LinkedHashMap<>(o);
    }

    /** A new order (number as given) of the customer asked (CustomerID, CustomerName), its address from the customer. */
    private static Map<String, String> newOrder(Store store, JsonObject p, String number) {
        Map<String, String> o = new LinkedHashMap<>();
        o.put("TID", UUID.randomUUID().toString());
        o.put("OrderNumber", number);
        o.put("CustomerID", str(p, "CustomerID"));
        o.put("CustomerName", str(p, "CustomerName"));
        Map<String, String> c = find(store, "MS07_Customer", "TID", str(p, "CustomerID"));
        o.put("CustomerAddress", c == null ? "" : String.valueOf(c.get("Address")));
        o.put("OrderDate", Store.now());
        o.put("OrderSourceKey", "01");
        o.put("IsDelete", "0");
        return o;
    }

    /**
     * An order's lines as kept (grouped per product and use type) from the editor's flat list (raw: an array or its
     * JSON text), one row per unit with its count and price under the keys given; units of no count are left out.
     */
    private static JsonArray groupLines(Store store, JsonElement raw, String countKey, String priceKey) {
        JsonArray flat = raw == null || raw.isJsonNull() ? new JsonArray()
                : raw.isJsonArray() ? raw.getAsJsonArray() : com.google.gson.JsonParser.parseString(raw.getAsString()).getAsJsonArray();
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement e : flat) {
            JsonObject d = e.getAsJsonObject();
            if (integer(str(d, countKey)) <= 0) continue;
            String sku = str(d, "ProductID");
            Map<String, String> product = find(store, "MS06_Product", "TID", sku);
            if (product != null && product.get("SKU") != null && !String.valueOf(product.get("SKU")).isEmpty()) sku = product.get("SKU");
            JsonObject g = groups.get(sku);
            if (g == null) {
                g = new JsonObject();
                g.addProperty("ProductTypeKey", "01");
                g.addProperty("SKU", sku);
                g.addProperty("SKUName", str(d, "ProductName").isEmpty() && product != null ? product.get("ProductName") : str(d, "ProductName"));
                g.addProperty("StockStatus", str(d, "StockSatus").isEmpty() ? "01" : str(d, "StockSatus"));
                g.add("UseTypes", new JsonArray());
                groups.put(sku, g);
            }
            JsonObject use = null;
            for (JsonElement u : g.getAsJsonArray("UseTypes"))
                if (str(u.getAsJsonObject(), "UseTypeKey").equals(str(d, "UseTypeKey"))) use = u.getAsJsonObject();
            if (use == null) {
                use = new JsonObject();
                use.addProperty("UseTypeKey", str(d, "UseTypeKey"));
                use.addProperty("Remark", str(d, "Remark"));
                use.add("Units", new JsonArray());
                g.getAsJsonArray("UseTypes").add(use);
            }
            JsonObject unit = new JsonObject();
            unit.addProperty("ProductID", str(d, "ProductID"));
            unit.addProperty("Unit", str(d, "ProductUnit"));
            unit.addProperty("Price", str(d, priceKey).isEmpty() ? "0.00" : str(d, priceKey));
            unit.addProperty("Count", String.valueOf(integer(str(d, countKey))));
            use.getAsJsonArray("Units").add(unit);
        }
        if (groups.isEmpty()) throw new IllegalArgumentException("没有订购的产品");
        JsonArray lines = new JsonArray();
        for (JsonObject g : groups.values()) lines.add(g);
        return lines;
    }

    /**
     * Move-stock bills (server side): OutWarehouseID, TargetWarehouseID, ApproveStatus (1 saved, 2 approved, 3 void: the app's list and detail), Details
     * (the saved MoveStockProductItems: ProductID, StockStatus, ProductCount). An approved bill moves the counts from
     * the out warehouse to the target one in MS33_Stock; its approval reversed (BackApprove) moves them back.
     */
    static final String MOVE_STOCK = "DMS.api.MoveStock";

    private static String warehouseName(Store store, String id) {
        Map<String, String> w = find(store, "MS10_Warehouse", "TID", id == null ? "" : id);
        return w == null ? "" : w.get("WarehouseName");
    }

    /** One page of the bills, newest first, by ApproveStatus, bill number, person name, warehouse (out or target) and bill date: {items, total}. */
    private static JsonElement moveStockBills(Store store, JsonObject p) {
        String status = str(p, "Statu"), number = str(p, "MoveStockNumber"), name = str(p, "PersonName"), warehouse = str(p, "WarehouseID");
        String begin = str(p, "BeginDate"), end = str(p, "EndDate");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> b : store.rows(MOVE_STOCK)) {
            if ((!status.isEmpty() && !status.equals(b.get("ApproveStatus"))) || (!number.isEmpty() && !String.valueOf(b.get("MoveStockNumber")).contains(number))
                    || (!name.isEmpty() && !String.valueOf(b.get("PersonName")).contains(name))
                    || (!warehouse.isEmpty() && !warehouse.equalsIgnoreCase(b.get("OutWarehouseID")) && !warehouse.equalsIgnoreCase(b.get("TargetWarehouseID")))
                    || !inDays(b.get("OptDate"), begin, end)) continue;
            found.add(b);
        }
        found.sort((a, b) -> String.valueOf(b.get("MoveStockNumber")).compareTo(String.valueOf(a.get("MoveStockNumber"))));
        int size = Math.max(1, integer(str(p, "pageSize"))), page = Math.max(1, integer(str(p, "page")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            Map<String, String> b = found.get(i);
            JsonObject o = new JsonObject();
            for (String k : new String[]{"TID", "MoveStockNumber", "PersonName", "CreateDateTime", "AuditPersonName", "AuditDateTime", "OptDate"})
                o.addProperty(k, b.get(k));
            o.addProperty("OutWarehouseName", warehouseName(store, b.get("OutWarehouseID")));
            o.addProperty("TargetWarehouseName", warehouseName(store, b.get("TargetWarehouseID")));
            o.addProperty("ApproveStatus", integer(b.get("ApproveStatus")));
            items.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", found.size());
        return data;
    }

    private static JsonElement moveStockDetail(Store store, String tid) {
        Map<String, String> b = find(store, MOVE_STOCK, "TID", tid);
        if (b == null) throw new IllegalArgumentException("单据不存在");
        JsonObject data = new JsonObject();
        for (String k : new String[]{"TID", "MoveStockNumber", "OutWarehouseID", "TargetWarehouseID", "Remark"}) data.addProperty(k, b.get(k));
        data.addProperty("MoveStockDate", b.get("OptDate"));
        data.addProperty("ApproveStatus", integer(b.get("ApproveStatus")));
        data.addProperty("MakerDateTime", b.get("CreateDateTime"));
        data.addProperty("MakerPersonName", b.get("PersonName"));
        data.addProperty("ApprovalDateTime", b.get("AuditDateTime"));
        data.addProperty("ApprovalPersonName", b.get("AuditPersonName"));
        JsonArray lines = new JsonArray();
        for (JsonElement e : com.google.gson.JsonParser.parseString(b.get("Details")).getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            Map<String, String> product = find(store, "MS06_Product", "TID", str(d, "ProductID"));
            JsonObject line = new JsonObject();
            line.addProperty("DetailTID", UUID.nameUUIDFromBytes((tid + str(d, "ProductID") + str(d, "StockStatus")).getBytes()).toString());
            line.addProperty("ProductID", str(d, "ProductID"));
            line.addProperty("SKU", product == null || product.get("SKU") == null ? str(d, "ProductID") : product.get("SKU"));
            line.addProperty("ProductName", product == null ? "" : product.get("ProductName"));
            line.addProperty("ProductNumber", product == null ? "" : product.get("ProductNumber"));
            line.addProperty("ProductUnit", product == null ? "" : product.get("ProductUnit"));
            line.addProperty("ProductCount", str(d, "ProductCount"));
            line.addProperty("StockStatus", str(d, "StockStatus"));
            lines.add(line);
        }
        data.add("ProductDetails", lines);
        return data;
    }

    /** Saves a bill (new, or one not yet approved); IsAudit approves it and moves the stock. */
    private static JsonElement saveMoveStock(Store store, JsonObject request) {
        JsonObject p = params(request);
        String out = str(p, "OutWarehouseID"), in = str(p, "InWarehouseID");
        if (out.isEmpty() || in.isEmpty()) throw new IllegalArgumentException("请选择移出和移入仓库");
        if (out.equalsIgnoreCase(in)) throw new IllegalArgumentException("移出和移入仓库不能相同");
        JsonElement items = p.get("MoveStockProductItems");
        if (items != null && items.isJsonPrimitive()) items = com.google.gson.JsonParser.parseString(items.getAsString());
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) throw new IllegalArgumentException("没有移库的产品");
        String now = Store.now();
        Map<String, String> bill;
        Map<String, String> old = str(p, "TID").isEmpty() ? null : find(store, MOVE_STOCK, "TID", str(p, "TID"));
        if (old != null) {
            if (!"1".equals(old.get("ApproveStatus"))) throw new IllegalArgumentException("单据已审核或作废,不能修改");
            bill = new LinkedHashMap<>(old);
        } else {
            bill = new LinkedHashMap<>();
            bill.put("TID", str(p, "TID").isEmpty() ? UUID.randomUUID().toString() : str(p, "TID"));
            bill.put("MoveStockNumber", "YK" + now.replaceAll("\\D", "") + (store.rows(MOVE_STOCK).size() + 1));
            bill.put("PersonName", personName(store, str(request, "PersonID")));
            bill.put("CreateDateTime", now);
            bill.put("ApproveStatus", "1");
        }
        bill.put("OutWarehouseID", out);
        bill.put("TargetWarehouseID", in);
        bill.put("OptDate", str(p, "MoveStockDate"));
        bill.put("Remark", str(p, "Remark"));
        bill.put("Details", items.toString());
        if ("true".equalsIgnoreCase(str(p, "IsAudit"))) {
            moveStock(store, items.getAsJsonArray(), "ProductCount", out, in, now);
            bill.put("ApproveStatus", "2");
            bill.put("AuditPersonName", personName(store, str(request, "PersonID")));
            bill.put("AuditDateTime", now);
        }
        store.put(MOVE_STOCK, bill, now);
        return new JsonObject();
    }

    /** The refusal of a product that its warehouse holds too few of, naming it by its ProductName. */
    private static IllegalArgumentException outOfStock(Store store, String productId) {
        Map<String, String> product = find(store, "MS06_Product", "TID", productId);
        return new IllegalArgumentException("库存不足:" + (product == null ? productId : product.get("ProductName")));
    }

    /** Moves the lines' counts (ProductID, and the count under countKey) in MS33_Stock from one warehouse to the other, none if one falls short. */
    private static void moveStock(Store store, JsonArray items, String countKey, String from, String to, String now) {
        for (JsonElement e : items) {
            String productId = str(e.getAsJsonObject(), "ProductID");
            int count = integer(str(e.getAsJsonObject(), countKey));
            if (count <= 0) continue;
            Map<String, String> source = stockRow(store, from, productId);
            if (integer(source.get("Quantity")) < count) throw outOfStock(store, productId);
        }
        for (JsonElement e : items) {
            String productId = str(e.getAsJsonObject(), "ProductID");
            int count = integer(str(e.getAsJsonObject(), countKey));
            if (count <= 0) continue;
            Map<String, String> source = stockRow(store, from, productId);
            source.put("Quantity", String.valueOf(integer(source.get("Quantity")) - count));
            store.put("MS33_Stock", source, now);
            Map<String, String> target = stockRow(store, to, productId);
            target.put("Quantity", String.valueOf(integer(target.get("Quantity")) + count));
            store.put("MS33_Stock", target, now);
        }
    }

    /** Reverses an approved bill (2): its stock moves back from the target warehouse to the out one, and it is to audit (1) again, unaudited. */
    private static JsonElement backApproveMoveStock(Store store, String tid) {
        Map<String, String> old = find(store, MOVE_STOCK, "TID", tid);
        if (old == null) throw new IllegalArgumentException("单据不存在");
        if (!"2".equals(old.get("ApproveStatus"))) throw new IllegalArgumentException("单据未审核,不能反审核");
        String now = Store.now();
        moveStock(store, com.google.gson.JsonParser.parseString(old.get("Details")).getAsJsonArray(), "ProductCount", old.get("TargetWarehouseID"), old.get("OutWarehouseID"), now);
        Map<String, String> bill = new LinkedHashMap<>(old);
        bill.put("ApproveStatus", "1");
        bill.remove("AuditPersonName");
        bill.remove("AuditDateTime");
        store.put(MOVE_STOCK, bill, now);
        return new JsonObject();
    }

    /** Voids a saved bill (1), the only one the app opens for editing and voiding; its stock has not moved. */
    private static JsonElement voidMoveStock(Store store, String tid) {
        Map<String, String> old = find(store, MOVE_STOCK, "TID", tid);
        if (old == null) throw new IllegalArgumentException("单据不存在");
        if (!"1".equals(old.get("ApproveStatus"))) throw new IllegalArgumentException("单据已审核或作废,不能作废");
        Map<String, String> bill = new LinkedHashMap<>(old);
        bill.put("ApproveStatus", "3");
        store.put(MOVE_STOCK, bill, Store.now());
        return new JsonObject();
    }

    /** Approval of an order to approve (07): passed, it waits to be assigned (01); not passed, it is void (06). */
    private static JsonElement approveOrder(Store store, JsonObject p) {
        Map<String, String> o = new LinkedHashMap<>(order(store, p));
        if (!"07".equals(o.get("OrderStatusKey")))
            throw new IllegalArgumentException("订单状态为" + orderStatusName(o.get("OrderStatusKey")) + "，不能审核");
        o.put("OrderStatusKey", "true".equalsIgnoreCase(str(p, "IsThrough")) ? "01" : "06");
        store.put(ORDER, o, Store.now());
        return new JsonObject();
    }

    /**
     * Delivery tasks (server side): orders waiting for delivery (status 02) go on a task with a vehicle and its
     * driver; they become 03 (to deliver). Row: TID, DeliveryTaskNumber, VehicleID, VehicleNumber, WarehouseID,
     * DeliveryAccountID, DeliveryPersonID, DeliveryPersonName, OrderIds, StatusKey (01 new), CreateDateTime.
     */
    static final String TASK = "DeliveryTask.Task";
    private static final String TO_ASSIGN = "02", TO_DELIVER = "03";

    private static boolean onOpenTask(Store store, String vehicleId) {
        for (Map<String, String> t : store.rows(TASK)) if (vehicleId.equalsIgnoreCase(t.get("VehicleID")) && "01".equals(t.get("StatusKey"))) return true;
        return false;
    }

    /** Enabled vehicles with their driver (the seeded DeliveryAccountID), of one driver when asked, or only those on no open task. */
    private static JsonElement deliveryVehicles(Store store, String accountId, boolean freeOnly) {
        JsonArray list = new JsonArray();
        for (Map<String, String> v : store.rows("MS09_Vehicle")) {
            if ("1".equals(v.get("IsDelete"))) continue;
            String driver = v.get("DeliveryAccountID") == null ? "" : v.get("DeliveryAccountID");
            if (!accountId.isEmpty() && !accountId.equalsIgnoreCase(driver)) continue;
            if (freeOnly && onOpenTask(store, v.get("TID"))) continue;
            Store.Account a = store.account(driver);
            JsonObject o = new JsonObject();
            o.addProperty("VehicleID", v.get("TID"));
            o.addProperty("VehicleNumber", v.get("VehicleNumber"));
            o.addProperty("DeliveryAccountID", driver);
            o.addProperty("DeliveryPersonID", a == null ? "" : a.personID);
            o.addProperty("DeliveryPersonName", a == null ? "" : a.personName);
            o.addProperty("Volume", v.get("Volume"));
            o.addProperty("Weight", v.get("Weight"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("VehicleList", list.toString());
        return data;
    }

    private static List<Map<String, String>> ordersToAssign(Store store, String number) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> o : store.rows(ORDER))
            if (TO_ASSIGN.equals(o.get("OrderStatusKey")) && (number.isEmpty() || number.equalsIgnoreCase(o.get("OrderNumber")))) found.add(o);
        found.sort((a, b) -> String.valueOf(a.get("OrderNumber")).compareTo(String.valueOf(b.get("OrderNumber"))));
        return found;
    }

    /** Sum over the order's lines of count x the product's Volume/Weight field (seeded per product, 0 when absent). */
    private static double orderMeasure(Store store, JsonArray lines, String field) {
        double sum = 0;
        for (JsonElement line : lines)
            for (JsonElement use : line.getAsJsonObject().getAsJsonArray("UseTypes"))
                for (JsonElement unit : use.getAsJsonObject().getAsJsonArray("Units")) {
                    Map<String, String> product = find(store, "MS06_Product", "TID", str(unit.getAsJsonObject(), "ProductID"));
                    String m = product == null ? null : product.get(field);
                    sum += (m == null || m.isEmpty() ? 0 : Double.parseDouble(m)) * Double.parseDouble(str(unit.getAsJsonObject(), "Count"));
                }
        return sum;
    }

    private static JsonObject deliveryOrder(Store store, Map<String, String> o) {
        JsonObject row = new JsonObject();
        row.addProperty("DeliveryOrderID", o.get("TID"));
        row.addProperty("OrderNumber", o.get("OrderNumber"));
        row.addProperty("CustomerID", o.get("CustomerID"));
        row.addProperty("CustomerName", o.get("CustomerName"));
        row.addProperty("Address", o.get("CustomerAddress"));
        row.addProperty("BlockName", "");
        row.addProperty("OrderDate", o.get("OrderDate"));
        JsonArray lines = orderLines(o);
        row.addProperty("TotalSum", orderSum(lines));
        row.addProperty("Volume", orderMeasure(store, lines, "Volume"));
        row.addProperty("Weight", orderMeasure(store, lines, "Weight"));
        return row;
    }

    /** One page of the orders waiting for a delivery task (optionally one order number): {OrderList, PageMax, Total}. */
    private static JsonElement deliveryOrders(Store store, JsonObject p) {
        List<Map<String, String>> found = ordersToAssign(store, str(p, "OrderNumber"));
        int size = Math.max(1, integer(str(p, "PageSize"))), index = Math.max(1, integer(str(p, "PageIndex")));
        JsonArray list = new JsonArray();
        for (int i = (index - 1) * size; i < found.size() && i < index * size; i++) list.add(deliveryOrder(store, found.get(i)));
        JsonObject data = new JsonObject();
        data.addProperty("OrderList", list.toString());
        data.addProperty("PageMax", (found.size() + size - 1) / size);
        data.addProperty("Total", found.size());
        return data;
    }

    private static JsonElement unassignedCount(Store store) {
        JsonObject data = new JsonObject();
        data.addProperty("Count", String.valueOf(ordersToAssign(store, "").size()));
        return data;
    }

    private static List<Map<String, String>> ordersOf(Store store, String ids) {
        List<Map<String, String>> orders = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            Map<String, String> o = find(store, ORDER, "TID", id.trim());
            if (o == null) throw new IllegalArgumentException("订单不存在:" + id);
            orders.add(o);
        }
        if (orders.isEmpty()) throw new IllegalArgumentException("请选择订单");
        return orders;
    }

    /** The orders' lines summed per product and stock status: {Products: "[{SKU, ProductName, SmallUnit, SmallCount, SmallTotalSum, StockSatus}]"}. */
    private static JsonElement deliveryProducts(Store store, String ids) {
        Map<String, JsonObject> products = new LinkedHashMap<>();
        for (Map<String, String> o : ordersOf(store, ids))
            for (JsonElement line : orderLines(o))
                for (JsonElement use : line.getAsJsonObject().getAsJsonArray("UseTypes"))
                    for (JsonElement u : use.getAsJsonObject().getAsJsonArray("Units")) {
                        JsonObject unit = u.getAsJsonObject();
                        String status = str(line.getAsJsonObject(), "StockStatus").isEmpty() ? "01" : str(line.getAsJsonObject(), "StockStatus");
                        JsonObject p = products.computeIfAbsent(str(unit, "ProductID") + status, k -> {
                            JsonObject n = new JsonObject();
                            Map<String, String> product = find(store, "MS06_Product", "TID", str(unit, "ProductID"));
                            n.addProperty("SKU", str(unit, "ProductID"));
                            n.addProperty("ProductName", product == null ? str(line.getAsJsonObject(), "SKUName") : product.get("ProductName"));
                            n.addProperty("SmallUnit", str(unit, "Unit"));
                            n.addProperty("SmallCount", "0");
                            n.addProperty("SmallTotalSum", "0");
                            n.addProperty("StockSatus", status);
                            return n;
                        });
                        double count = Double.parseDouble(str(unit, "Count")), price = Double.parseDouble(str(unit, "Price"));
                        p.addProperty("SmallCount", String.valueOf(integer(str(p, "SmallCount")) + (int) count));
                        p.addProperty("SmallTotalSum", String.valueOf(Double.parseDouble(str(p, "SmallTotalSum")) + count * price));
                    }
        JsonArray list = new JsonArray();
        for (JsonObject p : products.values()) list.add(p);
        JsonObject data = new JsonObject();
        data.addProperty("Products", list.toString());
        return data;
    }

    /**
     * A task over orders still waiting for one. The first form (warehouse operator "02" or self "01") sends only the
     * orders: the vehicle is the asking driver's (the operator's: the only vehicle); the newer form names the vehicle
     * and the warehouse, and the task goes to the asking account.
     */
    private static JsonElement createTask(Store store, JsonObject request, boolean named) {
        JsonObject p = params(request);
        List<Map<String, String>> orders = ordersOf(store, str(p, "OrderIds"));
        for (Map<String, String> o : orders)
            if (!TO_ASSIGN.equals(o.get("OrderStatusKey"))) throw new IllegalArgumentException("订单" + o.get("OrderNumber") + "已指派");
        Map<String, String> v = null;
        String accountId = str(request, "AccountID");
        if (named) {
            v = find(store, "MS09_Vehicle", "TID", str(p, "VehicleID"));
            if (v == null) throw new IllegalArgumentException("车辆不存在");
            if (onOpenTask(store, v.get("TID"))) throw new IllegalArgumentException("车辆已有配送任务");
        } else {
            if (!"01".equals(str(p, "Operation")) && !"02".equals(str(p, "Operation"))) throw new IllegalArgumentException("操作类型无效");
            for (Map<String, String> c : store.rows("MS09_Vehicle"))
                if (!"1".equals(c.get("IsDelete")) && accountId.equalsIgnoreCase(c.get("DeliveryAccountID"))) v = c;
            if (v == null && "02".equals(str(p, "Operation"))) v = vehicle(store);
            if (v == null) throw new IllegalArgumentException("没有可用的车辆");
            if (v.get("DeliveryAccountID") != null) accountId = v.get("DeliveryAccountID");
        }
        Store.Account driver = store.account(accountId);
        String now = Store.now();
        Map<String, String> task = new LinkedHashMap<>();
        task.put("TID", UUID.randomUUID().toString());
        task.put("DeliveryTaskNumber", "PS" + now.replaceAll("\\D", "") + (store.rows(TASK).size() + 1));
        task.put("VehicleID", v.get("TID"));
        task.put("VehicleNumber", v.get("VehicleNumber"));
        task.put("WarehouseID", str(p, "WarehouseID"));
        task.put("DeliveryAccountID", accountId);
        task.put("DeliveryPersonID", driver == null ? "" : driver.personID);
        task.put("DeliveryPersonName", driver == null ? "" : driver.personName);
        List<String> ids = new ArrayList<>();
        for (Map<String, String> o : orders) {
            ids.add(o.get("TID"));
            Map<String, String> assigned = new LinkedHashMap<>(o);
            assigned.put("OrderStatusKey", TO_DELIVER);
            assigned.put("DeliveryTaskID", task.get("TID"));
            store.put(ORDER, assigned, now);
        }
        task.put("OrderIds", String.join(",", ids));
        task.put("StatusKey", "01");
        task.put("CreateDateTime", Store.dbNow());
        store.put(TASK, task, now);
        JsonObject data = new JsonObject();
        data.addProperty("DeliveryTaskID", task.get("TID"));
        return data;
    }

    /**
     * Tasks, newest first, of the delivery account (when given), of the filter's State (01 all, 02 in delivery: still
     * open, StatusKey 01; 03 delivered) and made within StartDate..EndDate: {TaskList, Total, PageMax}.
     */
    private static JsonElement tasks(Store store, JsonObject p) {
        String accountId = str(p, "DeliveryAccountID"), state = str(p, "State"), begin = str(p, "StartDate"), end = str(p, "EndDate");
        List<Map<String, String>> rows = new ArrayList<>(store.rows(TASK));
        java.util.Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Map<String, String> t : rows) {
            if (!accountId.isEmpty() && !accountId.equalsIgnoreCase(t.get("DeliveryAccountID"))) continue;
            if (("02".equals(state) && !"01".equals(t.get("StatusKey"))) || ("03".equals(state) && "01".equals(t.get("StatusKey")))) continue;
            if (!inDays(t.get("CreateDateTime"), begin, end)) continue;
            List<Map<String, String>> orders = ordersOf(store, t.get("OrderIds"));
            java.util.Set<String> customers = new java.util.HashSet<>();
            double sum = 0;
            for (Map<String, String> o : orders) {
                customers.add(o.get("CustomerID"));
                sum += orderSum(orderLines(o));
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"DeliveryTaskNumber", "DeliveryPersonName", "VehicleNumber", "StatusKey", "CreateDateTime"}) o.addProperty(k, t.get(k));
            o.addProperty("DeliveryTaskID", t.get("TID"));
            o.addProperty("Status", "01".equals(t.get("StatusKey")) ? "待配送" : "已完成");
            o.addProperty("PlanDateTime", t.get("CreateDateTime"));
            o.addProperty("OrderNum", String.valueOf(orders.size()));
            o.addProperty("CustomerNum", String.valueOf(customers.size()));
            o.addProperty("OrderSum", String.valueOf(sum));
            o.add("DeliveryTaskDetails", new JsonArray());
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TaskList", list.toString());
        data.addProperty("Total", String.valueOf(list.size()));
        data.addProperty("PageMax", "1");
        return data;
    }

    /** The task's vehicle, driver, warehouse, its orders and their products summed. */
    private static JsonElement taskDetail(Store store, String taskId) {
        Map<String, String> t = find(store, TASK, "TID", taskId);
        if (t == null) throw new IllegalArgumentException("配送任务不存在");
        JsonArray orders = new JsonArray();
        for (Map<String, String> o : ordersOf(store, t.get("OrderIds"))) orders.add(deliveryOrder(store, o));
        JsonObject data = deliveryProducts(store, t.get("OrderIds")).getAsJsonObject();
        Map<String, String> v = find(store, "MS09_Vehicle", "TID", t.get("VehicleID"));
        Map<String, String> w = find(store, "MS10_Warehouse", "TID", String.valueOf(t.get("WarehouseID")));
        data.addProperty("Orders", orders.toString());
        data.addProperty("DeliveryPersonName", t.get("DeliveryPersonName"));
        data.addProperty("VehicleID", t.get("VehicleID"));
        data.addProperty("VehicleNumber", t.get("VehicleNumber"));
        data.addProperty("Volume", v == null ? "" : v.get("Volume"));
        data.addProperty("Weight", v == null ? "" : v.get("Weight"));
        data.addProperty("WareHouseID", t.get("WarehouseID"));
        data.addProperty("WareHouseName", w == null ? "" : w.get("WarehouseName"));
        return data;
    }

    /**
     * Purchase / stock-in bills (server side): head fields as the app sends them (PurchaseInStoreDTO), the lines
     * (Details, JSON), LastStauts 4 new, 1 passed (the stock moved), 2 not passed. Type 01 purchase (stock in),
     * 02 purchase return (stock out). Suppliers: the seeded Purchase.Supplier rows.
     */
    static final String PURCHASE = "Purchase.PurchaseNote", SUPPLIER = "Purchase.Supplier";

    private static String purchaseStatusName(String status) {
        return "1".equals(status) ? "审核通过" : "2".equals(status) ? "审核不通过" : "3".equals(status) ? "已红冲" : "4".equals(status) ? "新建" : "";
    }

    private static String purchaseTypeName(String type) {
        return "01".equals(type) ? "采购进货" : "02".equals(type) ? "采购退货" : "";
    }

    /** Suppliers, the warehouses (IsDefault, IsVehicle as numbers) and each product's purchase prices. */
    private static JsonElement purchaseBaseData(Store store) {
        JsonArray brands = new JsonArray(), warehouses = new JsonArray(), products = new JsonArray();
        for (Map<String, String> b : store.rows(SUPPLIER)) {
            if ("1".equals(b.get("IsDelete"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", b.get("TID"));
            o.addProperty("SupplierName", b.get("SupplierName"));
            brands.add(o);
        }
        for (Map<String, String> w : store.rows("MS10_Warehouse")) {
            if ("1".equals(w.get("IsDelete"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", w.get("TID"));
            o.addProperty("WarehouseName", w.get("WarehouseName"));
            o.addProperty("IsDefault", integer(w.get("IsDefault")));
            o.addProperty("IsVehicle", integer(w.get("IsVehicle")));
            warehouses.add(o);
        }
        for (Map<String, String> p : store.rows("MS06_Product")) {
            if ("1".equals(p.get("IsDelete"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", p.get("TID"));
            o.addProperty("CostPrice", p.get("CostPrice"));
            o.addProperty("PurchasePrice", p.get("CostPrice"));
            o.addProperty("LastPurchasePrice", p.get("CostPrice"));
            products.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("BrandList", brands);
        data.add("WarehouseList", warehouses);
        data.add("ProductList", products);
        return data;
    }

    private static JsonObject purchaseHead(Map<String, String> n) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"TID", "PurchaseNumber", "WarehouseID", "WarehouseName", "SupplierID", "SupplierName", "PurchaseDateTime",
                "LastStauts", "ApprovalPersonName", "ApprovalDateTime", "PurchaseNoteTypeKey", "Remark", "MakerPersonName", "MakerDateTime", "TotalAmount"})
            o.addProperty(k, n.get(k));
        o.addProperty("LastStautsName", purchaseStatusName(n.get("LastStauts")));
        o.addProperty("PurchaseNoteTypeName", purchaseTypeName(n.get("PurchaseNoteTypeKey")));
        return o;
    }

    /** One page, newest first, of the bills of a status (blank: any), type (InType), number, warehouse, supplier (Supper), maker or approver name and bill date. */
    private static JsonElement purchaseNotes(Store store, JsonObject p) {
        String status = str(p, "Status"), type = str(p, "InType"), number = str(p, "Number"), warehouse = str(p, "Warehouse");
        String supplier = str(p, "Supper"), name = str(p, "PersonName"), begin = str(p, "BeginTime"), end = str(p, "EndTime");
        List<Map<String, String>> rows = new ArrayList<>(store.rows(PURCHASE));
        java.util.Collections.reverse(rows);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> n : rows) {
            if (!status.isEmpty() && !status.equals(n.get("LastStauts"))) continue;
            if (!type.isEmpty() && !type.equals(n.get("PurchaseNoteTypeKey"))) continue;
            if (!number.isEmpty() && !String.valueOf(n.get("PurchaseNumber")).contains(number)) continue;
            if (!warehouse.isEmpty() && !warehouse.equalsIgnoreCase(n.get("WarehouseID"))) continue;
            if (!supplier.isEmpty() && !supplier.equalsIgnoreCase(n.get("SupplierID"))) continue;
            if (!name.isEmpty() && !String.valueOf(n.get("MakerPersonName")).contains(name) && !String.valueOf(n.get("ApprovalPersonName")).contains(name)) continue;
            if (!inDays(n.get("PurchaseDateTime"), begin, end)) continue;
            found.add(n);
        }
        int size = Math.max(1, integer(str(p, "PageSize")) == 0 ? 20 : integer(str(p, "PageSize"))), index = Math.max(1, integer(str(p, "PageIndex")));
        JsonArray list = new JsonArray();
        for (int i = (index - 1) * size; i < found.size() && i < index * size; i++) list.add(purchaseHead(found.get(i)));
        JsonObject data = new JsonObject();
        data.addProperty("PageIndex", index);
        data.addProperty("PageSize", size);
        data.addProperty("TotalCount", found.size());
        data.add("PurchaseNoteList", list);
        return data;
    }

    private static Map<String, String> purchaseNote(Store store, String id) {
        Map<String, String> n = id.isEmpty() ? null : find(store, PURCHASE, "TID", id);
        if (n == null) throw new IllegalArgumentException("单据不存在");
        return n;
    }

    /** The bill with its lines, each with the product's name, unit and spec. */
    private static JsonElement purchaseNoteDetail(Store store, String id) {
        Map<String, String> n = purchaseNote(store, id);
        JsonObject head = purchaseHead(n);
        JsonArray details = new JsonArray();
        for (JsonElement e : com.google.gson.JsonParser.parseString(n.get("Details")).getAsJsonArray()) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            Map<String, String> product = find(store, "MS06_Product", "TID", str(line, "ProductID"));
            if (product != null) {
                line.addProperty("ProductName", product.get("ProductName"));
                line.addProperty("ProductUnitName", product.get("ProductUnit"));
                line.addProperty("ProductUnitID", product.get("ProductUnitID"));
                line.addProperty("Spec", product.get("Spec"));
                line.addProperty("BarCode", product.get("BarCode"));
                line.addProperty("ProductNumber", product.get("ProductNumber"));
            }
            if (str(line, "Batch").isEmpty()) line.addProperty("Batch", "");
            details.add(line);
        }
        head.add("Details", details);
        head.add("OrderPics", new JsonArray());
        JsonObject data = new JsonObject();
        data.add("PurchaseNoteDetail", head);
        return data;
    }

    /**
     * Saves a new bill or changes one still new (TID given); AuditType "1" passes it at once. Needs a supplier, a
     * warehouse and at least one line with a count above 0.
     */
    private static JsonElement savePurchaseNote(Store store, JsonObject request) {
        JsonElement m = params(request).get("PurchaseNoteMess");
        if (m == null || !m.isJsonObject()) throw new IllegalArgumentException("缺少PurchaseNoteMess");
        JsonObject dto = m.getAsJsonObject();
        if (str(dto, "WarehouseID").isEmpty() || find(store, "MS10_Warehouse", "TID", str(dto, "WarehouseID")) == null) throw new IllegalArgumentException("请选择入库仓库");
        if (str(dto, "SupplierID").isEmpty()) throw new IllegalArgumentException("请选择供应商");
        JsonElement lines = dto.get("ProductList");
        if (lines == null || !lines.isJsonArray() || lines.getAsJsonArray().size() == 0) throw new IllegalArgumentException("请添加采购产品");
        for (JsonElement l : lines.getAsJsonArray())
            if (Double.parseDouble(str(l.getAsJsonObject(), "InSum").isEmpty() ? "0" : str(l.getAsJsonObject(), "InSum")) <= 0) throw new IllegalArgumentException("数量必须大于0");
        String now = Store.now(), id = str(dto, "TID");
        Map<String, String> n;
        if (!id.isEmpty()) {
            n = new LinkedHashMap<>(purchaseNote(store, id));
            if (!"4".equals(n.get("LastStauts"))) throw new IllegalArgumentException("单据已审核,不能修改");
        } else {
            n = new LinkedHashMap<>();
            n.put("TID", UUID.randomUUID().toString());
            n.put("PurchaseNumber", str(dto, "InStoreNumber").isEmpty() ? "CG" + now.replaceAll("\\D", "") : str(dto, "InStoreNumber"));
            n.put("MakerPersonName", personName(store, str(request, "PersonID")));
            n.put("MakerDateTime", now);
        }
        n.put("PurchaseNoteTypeKey", str(dto, "PurchaseNoteTypeKey").isEmpty() ? "01" : str(dto, "PurchaseNoteTypeKey"));
        n.put("PurchaseDateTime", str(dto, "PurchaseDate").length() >= 10 ? str(dto, "PurchaseDate").substring(0, 10) : now.substring(0, 10));
        for (String k : new String[]{"WarehouseID", "WarehouseName", "SupplierID", "SupplierName", "Remark", "TotalAmount"}) n.put(k, str(dto, k));
        n.put("Details", lines.toString());
        n.put("LastStauts", "4");
        store.put(PURCHASE, n, now);
        if ("1".equals(str(dto, "AuditType"))) auditPurchaseNote(store, request, n.get("TID"), "1");
        JsonObject data = new JsonObject();
        data.addProperty("PurchaseNoteID", n.get("TID"));
        return data;
    }

    /** Passes (1: a purchase adds its counts to the warehouse, a return takes them out, none if one falls short) or refuses (2) a new bill. */
    private static JsonElement auditPurchaseNote(Store store, JsonObject request, String id, String auditType) {
        Map<String, String> n = new LinkedHashMap<>(purchaseNote(store, id));
        if (!"4".equals(n.get("LastStauts"))) throw new IllegalArgumentException("单据已审核");
        if (!"1".equals(auditType) && !"2".equals(auditType)) throw new IllegalArgumentException("审核类型无效");
        String now = Store.now();
        if ("1".equals(auditType)) {
            int sign = "02".equals(n.get("PurchaseNoteTypeKey")) ? -1 : 1;
            JsonArray lines = com.google.gson.JsonParser.parseString(n.get("Details")).getAsJsonArray();
            for (JsonElement e : lines)
                if (integer(stockRow(store, n.get("WarehouseID"), str(e.getAsJsonObject(), "ProductID")).get("Quantity")) + sign * integer(str(e.getAsJsonObject(), "InSum")) < 0)
                    throw outOfStock(store, str(e.getAsJsonObject(), "ProductID"));
            for (JsonElement e : lines) {
                Map<String, String> stock = stockRow(store, n.get("WarehouseID"), str(e.getAsJsonObject(), "ProductID"));
                stock.put("Quantity", String.valueOf(integer(stock.get("Quantity")) + sign * integer(str(e.getAsJsonObject(), "InSum"))));
                store.put("MS33_Stock", stock, now);
            }
        }
        n.put("LastStauts", auditType);
        n.put("ApprovalPersonName", personName(store, str(request, "PersonID")));
        n.put("ApprovalDateTime", now);
        store.put(PURCHASE, n, now);
        return new JsonObject();
    }

    /**
     * Van-sales bills of the stand-in company (server side, seeded): TID (the bill's visit, as the app's bills take
     * theirs), SaleNumber, PersonID, SaleDate (yyyy-MM-dd), CustomerName, PaidMoney, Details (JSON [{ProductID, Count,
     * Price, StockSatus}]). The daily settlement (summary) adds them up per day of the asking person, with the bills
     * made in the app (appSales).
     */
    static final String SALE = "VehicleCall.SaleNote";

    private static double saleSum(Map<String, String> bill) {
        double sum = 0;
        for (JsonElement e : com.google.gson.JsonParser.parseString(bill.get("Details")).getAsJsonArray())
            sum += Double.parseDouble(str(e.getAsJsonObject(), "Price")) * Double.parseDouble(str(e.getAsJsonObject(), "Count"));
        return sum;
    }

    private static List<Map<String, String>> salesOf(Store store, String personId, String fromDay, String toDay) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> b : store.rows(SALE)) {
            String day = String.valueOf(b.get("SaleDate"));
            if (personId.equalsIgnoreCase(b.get("PersonID")) && day.compareTo(fromDay) >= 0 && day.compareTo(toDay) <= 0 && !"1".equals(b.get("IsDelete")))
                found.add(b);
        }
        for (Map<String, String> b : appSales(store).values())
            if (personId.equalsIgnoreCase(b.get("PersonID")) && b.get("SaleDate").compareTo(fromDay) >= 0 && b.get("SaleDate").compareTo(toDay) <= 0) found.add(b);
        return found;
    }

    /**
     * The bills made in the app, one per visit (keyed by its id, lower case), in the seeded bills' form: the visit's
     * sale notes (MS31_SaleNote) with their lines (TS09_SaleNoteDetail), and the money paid on its bill
     * (MS99_CustomerBill, whose TID is the visit's).
     */
    private static Map<String, Map<String, String>> appSales(Store store) {
        Map<String, Map<String, String>> bills = new LinkedHashMap<>();
        for (Map<String, String> n : store.rows("MS31_SaleNote")) {
            if ("1".equals(n.get("IsDelete")) || n.get("Visit") == null || String.valueOf(n.get("SaleDate")).length() < 10) continue;
            Map<String, String> b = bills.computeIfAbsent(n.get("Visit").toLowerCase(), visit -> {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("TID", n.get("Visit"));
                for (String k : new String[]{"SaleNumber", "PersonID", "CustomerName"}) m.put(k, n.get(k));
                m.put("SaleDate", n.get("SaleDate").substring(0, 10));
                double paid = 0;
                for (Map<String, String> bill : store.rows("MS99_CustomerBill"))
                    if (visit.equalsIgnoreCase(bill.get("VisitID")) && !"1".equals(bill.get("IsDelete"))) paid += CustomerHandlers.num(bill.get("PaidMoney"));
                m.put("PaidMoney", String.valueOf(paid));
                m.put("Details", "[]");
                return m;
            });
            JsonArray lines = com.google.gson.JsonParser.parseString(b.get("Details")).getAsJsonArray();
            for (Map<String, String> d : store.rows("TS09_SaleNoteDetail")) {
                if (!String.valueOf(n.get("TID")).equalsIgnoreCase(d.get("SaleNoteID")) || "1".equals(d.get("IsDelete"))) continue;
                JsonObject line = new JsonObject();
                for (String k : new String[]{"ProductID", "Count", "Price", "StockSatus"}) line.addProperty(k, d.get(k));
                lines.add(line);
            }
            b.put("Details", lines.toString());
        }
        return bills;
    }

    /** The fees written off against a bill: the MS223_FinanceFee rows of its visit charged against it (IsChargeAgainst 1), each fee a positive TotalMoney as the app writes it. */
    private static double writtenOff(Store store, Map<String, String> bill) {
        double sum = 0;
        for (Map<String, String> f : store.rows("MS223_FinanceFee"))
            if ("1".equals(f.get("IsChargeAgainst")) && !"1".equals(f.get("IsDelete")) && String.valueOf(bill.get("TID")).equalsIgnoreCase(f.get("VisitID"))) sum += CustomerHandlers.num(f.get("TotalMoney"));
        return sum;
    }

    /** Days with sales of the term (01 today, 02 this month, 03 last month), newest first: {TabulatedQuery: "[{OptDateTime, ReceivableMoney, PaidMoney, CurrentArrears}]"}; the arrears are what was paid and written off less the sales. */
    private static JsonElement tabulated(Store store, JsonObject request) {
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        String term = str(params(request), "Term");
        java.time.LocalDate from = "02".equals(term) ? today.withDayOfMonth(1) : "03".equals(term) ? today.minusMonths(1).withDayOfMonth(1) : today;
        java.time.LocalDate to = "03".equals(term) ? today.withDayOfMonth(1).minusDays(1) : today;
        java.util.TreeMap<String, double[]> days = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (Map<String, String> b : salesOf(store, str(request, "PersonID"), from.toString(), to.toString())) {
            double[] d = days.computeIfAbsent(b.get("SaleDate"), k -> new double[3]);
            d[0] += saleSum(b);
            d[1] += Double.parseDouble(b.get("PaidMoney"));
            d[2] += writtenOff(store, b);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, double[]> d : days.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("OptDateTime", d.getKey());
            o.addProperty("ReceivableMoney", d.getValue()[0]);
            o.addProperty("PaidMoney", d.getValue()[1]);
            o.addProperty("CurrentArrears", d.getValue()[1] + d.getValue()[2] - d.getValue()[0]);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TabulatedQuery", list.toString());
        return data;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** One day's settlement (both forms, multi-unit and not) of the asking person's bills. */
    private static JsonElement dayDetails(Store store, JsonObject request) {
        String day = str(params(request), "datetime");
        if (day.length() < 10) throw new IllegalArgumentException("缺少日期");
        day = day.substring(0, 10);
        return settlement(store, salesOf(store, str(request, "PersonID"), day, day));
    }

    /**
     * The vehicle, the goods sold per product and stock status (count text and money, and per unit for the
     * multi-unit screens), their total, the bill (receivable, paid, fees written off against it or not, balance),
     * the fee lines (the MS223_FinanceFee rows of the bills' visits, whose TotalMoney holds the fee, named by their C411
     * type) and the money received (one cash payment line, module 10, when any was paid) of the given bills.
     */
    private static JsonObject settlement(Store store, List<Map<String, String>> bills) {
        Map<String, JsonObject> goods = new LinkedHashMap<>();
        double receivable = 0, paid = 0;
        for (Map<String, String> b : bills) {
            receivable += saleSum(b);
            paid += Double.parseDouble(b.get("PaidMoney"));
            for (JsonElement e : com.google.gson.JsonParser.parseString(b.get("Details")).getAsJsonArray()) {
                JsonObject line = e.getAsJsonObject();
                String status = str(line, "StockSatus").isEmpty() ? "01" : str(line, "StockSatus");
                Map<String, String> product = find(store, "MS06_Product", "TID", str(line, "ProductID"));
                String unitName = product == null ? "" : product.get("ProductUnit");
                JsonObject g = goods.computeIfAbsent(str(line, "ProductID") + status, k -> {
                    JsonObject n = new JsonObject();
                    n.addProperty("ProductName", product == null ? "" : product.get("ProductName"));
                    n.addProperty("StockSatusName", "01".equals(status) ? "正常" : "残损");
                    n.addProperty("StockStatusName", "01".equals(status) ? "正常" : "残损");
                    n.addProperty("Count", 0);
                    n.addProperty("SalesMoney", 0.0);
                    return n;
                });
                int count = integer(str(g, "Count")) + integer(str(line, "Count"));
                double money = g.get("SalesMoney").getAsDouble() + Double.parseDouble(str(line, "Price")) * Double.parseDouble(str(line, "Count"));
                g.addProperty("Count", count);
                g.addProperty("CountText", count + unitName);
                g.addProperty("SalesMoney", money);
                JsonObject unit = new JsonObject();
                unit.addProperty("ProductUnit", unitName);
                unit.addProperty("Count", String.valueOf(count));
                unit.addProperty("Price", str(line, "Price"));
                unit.addProperty("Amount", String.valueOf(money));
                g.add("Units", one(unit));
            }
        }
        JsonArray sales = new JsonArray();
        for (JsonObject g : goods.values()) sales.add(g);
        JsonArray chargedFees = new JsonArray(), otherFees = new JsonArray();
        double charged = 0, notCharged = 0;
        for (Map<String, String> f : store.rows("MS223_FinanceFee")) {
            if ("1".equals(f.get("IsDelete")) || bills.stream().noneMatch(b -> String.valueOf(b.get("TID")).equalsIgnoreCase(f.get("VisitID")))) continue;
            double amount = CustomerHandlers.num(f.get("TotalMoney"));
            JsonObject fee = new JsonObject();
            fee.addProperty("FeeTypeName", CustomerHandlers.keyName(store, "SCM04_LesseeKey", "C411", f.get("FeeType")));
            fee.addProperty("Paymoney", money(amount));
            if ("1".equals(f.get("IsChargeAgainst"))) {
                chargedFees.add(fee);
                charged += amount;
            } else {
                otherFees.add(fee);
                notCharged += amount;
            }
        }
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("VehicleNumber", vehicle(store).get("VehicleNumber"));
        JsonObject total = new JsonObject();
        total.addProperty("salesTotalSum", receivable);
        total.addProperty("Privilege", 0);
        JsonObject bill = new JsonObject();
        bill.addProperty("ReceivableMoney", receivable);
        bill.addProperty("PaidMoney", paid);
        bill.addProperty("Privilege", 0);
        bill.addProperty("ChargeAgainstSum", charged);
        bill.addProperty("NoChargeAgainstSum", notCharged);
        bill.addProperty("CurrentArrears", paid + charged - receivable);
        JsonObject data = new JsonObject();
        data.addProperty("VehicleNumber", one(vehicle).toString());
        data.addProperty("DetailsQuerySales", sales.toString());
        data.addProperty("salesTotalSum", one(total).toString());
        data.addProperty("DetailsQueryBill", one(bill).toString());
        data.addProperty("DetailsQueryChargeAgainstFinanceFee", chargedFees.toString());
        data.addProperty("DetailsQueryNoChargeAgainstFinanceFee", otherFees.toString());
        if (paid > 0) {
            JsonObject cash = new JsonObject();
            cash.addProperty("CashTypeDesc", "现金");
            cash.addProperty("TradeSum", paid);
            cash.addProperty("ModuleKey", "10");
            data.addProperty("DetailsQueryTradeNote", one(cash).toString());
        }
        return data;
    }

    /** The person's bills (visits) of the term, or of the customer (name or number) and dates searched: {ListDate: "[{TID, CustomerInfoName, StartDateTime, PaidMoney}]"}. */
    private static JsonElement saleVisits(Store store, JsonObject request) {
        JsonObject p = params(request);
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        String term = str(p, "Term"), from, to;
        if (term.isEmpty() && !str(p, "StartDate").isEmpty()) {
            from = str(p, "StartDate").substring(0, 10);
            to = str(p, "EndDate").isEmpty() ? today.toString() : str(p, "EndDate").substring(0, 10);
        } else {
            from = ("02".equals(term) ? today.withDayOfMonth(1) : "03".equals(term) ? today.minusMonths(1).withDayOfMonth(1) : today).toString();
            to = ("03".equals(term) ? today.withDayOfMonth(1).minusDays(1) : today).toString();
        }
        String customer = str(p, "CustomerNameOrNumber");
        JsonArray list = new JsonArray();
        for (Map<String, String> b : salesOf(store, str(request, "PersonID"), from, to)) {
            Map<String, String> c = find(store, "MS07_Customer", "CustomerName", String.valueOf(b.get("CustomerName")));
            if (!customer.isEmpty() && !String.valueOf(b.get("CustomerName")).contains(customer)
                    && (c == null || !String.valueOf(c.get("CustomerNumber")).contains(customer))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", b.get("TID"));
            o.addProperty("CustomerInfoName", b.get("CustomerName"));
            o.addProperty("StartDateTime", b.get("SaleDate"));
            o.addProperty("PaidMoney", Double.parseDouble(b.get("PaidMoney")));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("ListDate", list.toString());
        return data;
    }

    private static Map<String, String> sale(Store store, String visitId) {
        Map<String, String> b = visitId.isEmpty() ? null : find(store, SALE, "TID", visitId);
        if (b == null) b = appSales(store).get(visitId.toLowerCase());
        if (b == null || "1".equals(b.get("IsDelete"))) throw new IllegalArgumentException("单据不存在或已红冲");
        return b;
    }

    /** Reverses (red-dashes) a whole bill: it leaves the lists and the settlement with its visit's sale notes, bill, payments and fees, and its goods go back onto the vehicle. */
    private static JsonElement reverseSale(Store store, String visitId) {
        Map<String, String> b = new LinkedHashMap<>(sale(store, visitId));
        String now = Store.now(), vehicleWarehouse = vehicle(store).get("WarehouseID");
        for (JsonElement e : com.google.gson.JsonParser.parseString(b.get("Details")).getAsJsonArray()) {
            Map<String, String> stock = stockRow(store, vehicleWarehouse, str(e.getAsJsonObject(), "ProductID"));
            stock.put("Quantity", String.valueOf(integer(stock.get("Quantity")) + integer(str(e.getAsJsonObject(), "Count"))));
            store.put("MS33_Stock", stock, now);
        }
        for (String[] t : new String[][]{{"MS31_SaleNote", "Visit"}, {"MS99_CustomerBill", "VisitID"}, {"MS38_CustomerTradeNote", "CustomerBillID"}, {"MS223_FinanceFee", "VisitID"}})
            for (Map<String, String> r : store.rows(t[0])) {
                if (!visitId.equalsIgnoreCase(r.get(t[1]))) continue;
                Map<String, String> reversed = new LinkedHashMap<>(r);
                reversed.put("IsDelete", "1");
                store.put(t[0], reversed, now);
            }
        if (find(store, SALE, "TID", visitId) == null) return new JsonObject();
        b.put("IsDelete", "1");
        b.put("RedDateTime", now);
        store.put(SALE, b, now);
        return new JsonObject();
    }

    /**
     * Customers' goods kept for them (server side, seeded): TID, CustomerID, ProductID, Count, StockSatus; a customer's
     * warehouse is keyed by the customer's ID. The balance of a customer is paid (at the sale and collected later) and
     * written off minus owed over the van-sales bills.
     */
    static final String CUSTOMER_STOCK = "VehicleCall.CustomerStock";

    /** Customers with goods kept or a balance on the asking person's bills: {Customers: "[{CustomerID, CustomerNumber, CustomerName, WarehouseID, Balance}]"}. */
    private static JsonElement customerBalances(Store store, JsonObject request) {
        Map<String, Double> balances = new LinkedHashMap<>();
        for (Map<String, String> b : salesOf(store, str(request, "PersonID"), "", "9999")) {
            Map<String, String> c = find(store, "MS07_Customer", "CustomerName", String.valueOf(b.get("CustomerName")));
            if (c != null) balances.merge(c.get("TID"), -owed(store, b), Double::sum);
        }
        for (Map<String, String> k : store.rows(CUSTOMER_STOCK)) balances.putIfAbsent(k.get("CustomerID"), 0.0);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Double> e : balances.entrySet()) {
            Map<String, String> c = find(store, "MS07_Customer", "TID", e.getKey());
            if (c == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("CustomerID", c.get("TID"));
            o.addProperty("CustomerNumber", c.get("CustomerNumber"));
            o.addProperty("CustomerName", c.get("CustomerName"));
            o.addProperty("WarehouseID", c.get("TID"));
            o.addProperty("Balance", String.valueOf(e.getValue()));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Customers", list.toString());
        return data;
    }

    /** The goods kept in a customer's warehouse: {CustomerStocks: "[{ProductID, ProductName, ProductNumber, ProductUnitID, ProductUnit_Text, StockSatus, WarehouseID, Count}]"}. */
    private static JsonElement customerStock(Store store, String warehouseId) {
        if (warehouseId.isEmpty()) throw new IllegalArgumentException("缺少warehouseID");
        JsonArray list = new JsonArray();
        for (Map<String, String> k : store.rows(CUSTOMER_STOCK)) {
            if (!warehouseId.equalsIgnoreCase(k.get("CustomerID")) || integer(k.get("Count")) == 0) continue;
            Map<String, String> product = find(store, "MS06_Product", "TID", k.get("ProductID"));
            JsonObject o = new JsonObject();
            o.addProperty("ProductID", k.get("ProductID"));
            o.addProperty("ProductName", product == null ? "" : product.get("ProductName"));
            o.addProperty("ProductNumber", product == null ? "" : product.get("ProductNumber"));
            o.addProperty("ProductTypeKey", product == null ? "" : product.get("ProductTypeKey"));
            o.addProperty("ProductUnitID", product == null ? "" : product.get("ProductUnitID"));
            o.addProperty("ProductUnit_Text", product == null ? "" : product.get("ProductUnit"));
            o.addProperty("StockSatus", k.get("StockSatus"));
            o.addProperty("WarehouseID", warehouseId);
            o.addProperty("Count", integer(k.get("Count")));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("CustomerStocks", list.toString());
        return data;
    }

    /** Collections against the van-sales bills (server side): TID, ReceivableID (the bill's TID), BillSum, PersonID, DateTime. */
    static final String COLLECTION = "BaseData.Customer.CustomerBalanceBill";

    /** What a bill has been paid: at the sale and by the collections against it since. */
    private static double paid(Store store, Map<String, String> bill) {
        double paid = Double.parseDouble(bill.get("PaidMoney"));
        for (Map<String, String> c : store.rows(COLLECTION))
            if (String.valueOf(bill.get("TID")).equalsIgnoreCase(c.get("ReceivableID"))) paid += Double.parseDouble(c.get("BillSum"));
        return paid;
    }

    /** What is still owed on a bill: its sum less what has been paid and the fees written off against it. */
    private static double owed(Store store, Map<String, String> bill) {
        return saleSum(bill) - paid(store, bill) - writtenOff(store, bill);
    }

    private static String money(double amount) {
        return java.math.BigDecimal.valueOf(amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** The customer's bills (of the asking person) not settled in full (paid or written off): {list: [{TID, DateTime, SourceNumber, TradeSum, Verification, NoVerification}], totalSum}. */
    private static JsonElement customerArrears(Store store, JsonObject request) {
        Map<String, String> customer = find(store, "MS07_Customer", "TID", str(params(request), "CustomerID"));
        if (customer == null) throw new IllegalArgumentException("客户不存在");
        JsonArray list = new JsonArray();
        double total = 0;
        for (Map<String, String> b : salesOf(store, str(request, "PersonID"), "", "9999")) {
            if (!String.valueOf(customer.get("CustomerName")).equals(b.get("CustomerName"))) continue;
            double sum = saleSum(b), owed = owed(store, b);
            if (owed < 0.005) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", b.get("TID"));
            o.addProperty("DateTime", b.get("SaleDate"));
            o.addProperty("SourceNumber", b.get("SaleNumber"));
            o.addProperty("TradeSum", money(sum));
            o.addProperty("Verification", money(sum - owed));
            o.addProperty("NoVerification", money(owed));
            list.add(o);
            total += owed;
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("totalSum", money(total));
        return data;
    }

    /** Collects BillSum against the open bill ReceivableID: at most what is still owed on it. */
    private static JsonElement collectArrear(Store store, JsonObject request) {
        JsonObject p = params(request);
        Map<String, String> bill = sale(store, str(p, "ReceivableID"));
        double amount;
        try {
            amount = Double.parseDouble(str(p, "BillSum"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("收款金额无效");
        }
        if (amount <= 0 || amount - owed(store, bill) > 0.005) throw new IllegalArgumentException("收款金额超出欠款");
        String now = Store.now();
        Map<String, String> c = new LinkedHashMap<>();
        c.put("TID", UUID.randomUUID().toString());
        c.put("ReceivableID", bill.get("TID"));
        c.put("BillSum", money(amount));
        c.put("PersonID", str(request, "PersonID"));
        c.put("DateTime", now);
        store.put(COLLECTION, c, now);
        return new JsonObject();
    }

    /**
     * Customer stock reports (RptType 01), receipt confirmations (02) and sell-out reports (03) the app sends (server side): one row per
     * report, its lines (ProductDetails as sent: ReportStockProduct rows) kept as JSON; a sell-out report's sales date
     * (SalesDate) and photos (OrderPics: [{PhotoUrl}], the uploaded files' paths) as sent.
     */
    static final String STOCK_REPORT = "StockMgt.ReportStock";

    private static double reportAmount(JsonArray lines) {
        double sum = 0;
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            for (String unit : new String[]{"Small", "Big"}) {
                String count = str(l, "ProductCount" + unit), price = str(l, "ProductPrice" + unit);
                if (!count.isEmpty() && !price.isEmpty()) sum += Double.parseDouble(count) * Double.parseDouble(price);
            }
        }
        return sum;
    }

    /** Keeps a report of a customer's stock (or of goods received) with at least one counted line. */
    private static JsonElement saveStockReport(Store store, JsonObject request, String type) {
        JsonObject p = params(request);
        if (str(p, "CustomerId").isEmpty()) throw new IllegalArgumentException("请选择客户");
        JsonElement parsed = p.get("ProductDetails");
        JsonArray lines = parsed == null ? new JsonArray() : parsed.isJsonArray() ? parsed.getAsJsonArray() : com.google.gson.JsonParser.parseString(parsed.getAsString()).getAsJsonArray();
        JsonArray counted = new JsonArray();
        for (JsonElement e : lines)
            if (integer(str(e.getAsJsonObject(), "ProductCountSmall")) > 0 || integer(str(e.getAsJsonObject(), "ProductCountBig")) > 0) counted.add(e);
        if (counted.size() == 0) throw new IllegalArgumentException("请填写产品数量");
        String now = Store.now();
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", UUID.randomUUID().toString());
        row.put("RptType", type);
        row.put("CustomerID", str(p, "CustomerId"));
        row.put("CustomerName", str(p, "CustomerName"));
        row.put("PersonID", str(request, "PersonID"));
        row.put("PersonName", str(p, "PersonName"));
        row.put("ReportDateTime", now);
        row.put("TotalAmount", String.valueOf(reportAmount(counted)));
        row.put("Details", counted.toString());
        row.put("SalesDate", str(p, "SalesDate"));
        row.put("OrderPics", str(p, "OrderPics"));
        store.put(STOCK_REPORT, row, now);
        return new JsonObject();
    }

    /** The asking person's reports of a type, newest first: {PageIndex, PageSize, TotalCount, ReportStockList: [{CustomerID, CustomerName, TotalAmount, ReportDateTime}]}. */
    private static JsonElement stockReports(Store store, JsonObject request) {
        JsonObject p = params(request);
        String type = str(p, "RptType").isEmpty() ? "01" : str(p, "RptType");
        List<Map<String, String>> rows = new ArrayList<>(store.rows(STOCK_REPORT));
        java.util.Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Map<String, String> r : rows) {
            if (!type.equals(r.get("RptType")) || !str(request, "PersonID").equalsIgnoreCase(r.get("PersonID"))) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"TID", "CustomerID", "CustomerName", "TotalAmount", "ReportDateTime"}) o.addProperty(k, r.get(k));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("PageIndex", Math.max(1, integer(str(p, "PageIndex"))));
        data.addProperty("PageSize", integer(str(p, "PageSize")));
        data.addProperty("TotalCount", list.size());
        data.add("ReportStockList", list);
        return data;
    }

    /** The asking person's sell-out reports of the term (01 today, 02 this month, 03 last month): {ReportList: [{ID, CustomerName, ReportDateTime, TotalAmount}]}. */
    private static JsonElement salesVolumes(Store store, JsonObject request) {
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        String term = str(params(request), "Term");
        String from = ("02".equals(term) ? today.withDayOfMonth(1) : "03".equals(term) ? today.minusMonths(1).withDayOfMonth(1) : today).toString();
        String to = ("03".equals(term) ? today.withDayOfMonth(1).minusDays(1) : today).toString();
        List<Map<String, String>> rows = new ArrayList<>(store.rows(STOCK_REPORT));
        java.util.Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Map<String, String> r : rows) {
            String day = r.get("ReportDateTime").substring(0, 10);
            if (!"03".equals(r.get("RptType")) || !str(request, "PersonID").equalsIgnoreCase(r.get("PersonID")) || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", r.get("TID"));
            for (String k : new String[]{"CustomerName", "ReportDateTime", "TotalAmount"}) o.addProperty(k, r.get(k));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("ReportList", list);
        return data;
    }

    /** A report's counted units, the big unit before the small one: [product line, "Big"|"Small"] for each count above 0. */
    private static List<Object[]> reportUnits(Map<String, String> report) {
        List<Object[]> units = new ArrayList<>();
        for (JsonElement e : com.google.gson.JsonParser.parseString(report.get("Details")).getAsJsonArray())
            for (String unit : new String[]{"Big", "Small"})
                if (integer(str(e.getAsJsonObject(), "ProductCount" + unit)) > 0) units.add(new Object[]{e.getAsJsonObject(), unit});
        return units;
    }

    /** One sell-out report (ID): {ReportData: {ReportDate, SalesDate, OrderPics: [{PhotoUrl}], CustomerName, StatusGroups: [product and stock status > use type > lot > units (name, price, count)]}}. */
    private static JsonElement salesVolumeDetail(Store store, JsonObject request) {
        Map<String, String> report = null;
        for (Map<String, String> r : store.rows(STOCK_REPORT))
            if ("03".equals(r.get("RptType")) && r.get("TID").equalsIgnoreCase(str(params(request), "ID"))) report = r;
        if (report == null) throw new IllegalArgumentException("上报记录不存在");
        Map<String, JsonObject> groups = new LinkedHashMap<>(), useTypes = new LinkedHashMap<>(), lots = new LinkedHashMap<>();
        for (Object[] u : reportUnits(report)) {
            JsonObject l = (JsonObject) u[0];
            String groupKey = str(l, "ProductIDSmall") + "|" + str(l, "ProductStatusKey");
            JsonObject group = groups.computeIfAbsent(groupKey, k -> {
                JsonObject g = new JsonObject();
                g.addProperty("ProductName", str(l, "ProductNameSmall"));
                g.addProperty("ProductStatusKey", str(l, "ProductStatusKey"));
                g.add("UseTypeGroups", new JsonArray());
                return g;
            });
            JsonObject useType = useTypes.computeIfAbsent(groupKey + "|" + str(l, "UseTypeKey"), k -> {
                JsonObject t = new JsonObject();
                t.addProperty("UseTypeKey", str(l, "UseTypeKey"));
                t.add("LotNumberList", new JsonArray());
                group.getAsJsonArray("UseTypeGroups").add(t);
                return t;
            });
            JsonObject lot = lots.computeIfAbsent(groupKey + "|" + str(l, "UseTypeKey") + "|" + str(l, "LotNumber"), k -> {
                JsonObject n = new JsonObject();
                n.addProperty("LotNumber", str(l, "LotNumber"));
                n.add("UnitList", new JsonArray());
                useType.getAsJsonArray("LotNumberList").add(n);
                return n;
            });
            JsonObject unit = new JsonObject();
            unit.addProperty("UnitName", str(l, "ProductUnitName" + u[1]));
            unit.addProperty("Price", str(l, "ProductPrice" + u[1]));
            unit.addProperty("Count", str(l, "ProductCount" + u[1]));
            lot.getAsJsonArray("UnitList").add(unit);
        }
        JsonObject data = new JsonObject();
        data.addProperty("ReportDate", report.get("ReportDateTime"));
        data.addProperty("SalesDate", report.get("SalesDate"));
        JsonArray pics = new JsonArray();
        if (!report.get("OrderPics").isEmpty())
            for (JsonElement e : com.google.gson.JsonParser.parseString(report.get("OrderPics")).getAsJsonArray()) {
                JsonObject pic = new JsonObject();
                pic.addProperty("PhotoUrl", str(e.getAsJsonObject(), "PhotoUrl"));
                pics.add(pic);
            }
        data.add("OrderPics", pics);
        data.addProperty("CustomerName", report.get("CustomerName"));
        JsonArray statusGroups = new JsonArray();
        groups.values().forEach(statusGroups::add);
        data.add("StatusGroups", statusGroups);
        JsonObject result = new JsonObject();
        result.add("ReportData", data);
        return result;
    }

    /** The customer's stock as last reported (its newest stock report): {DeliveredDetail: [one line a counted unit: SKU, product, status, use type, lot, unit, count, price; IsSku 1 for the small unit]}. */
    private static JsonElement stockReportDetail(Store store, JsonObject request) {
        Map<String, String> report = null;
        for (Map<String, String> r : store.rows(STOCK_REPORT))
            if ("01".equals(r.get("RptType")) && str(params(request), "CustomerID").equalsIgnoreCase(r.get("CustomerID"))) report = r;
        JsonArray lines = new JsonArray();
        for (Object[] u : report == null ? new ArrayList<Object[]>() : reportUnits(report)) {
            JsonObject l = (JsonObject) u[0];
            JsonObject line = new JsonObject();
            line.addProperty("IsSku", "Small".equals(u[1]) ? "1" : "0");
            line.addProperty("SKU", str(l, "ProductIDSmall"));
            line.addProperty("ProductName", str(l, "ProductName" + u[1]));
            line.addProperty("ProductStatusKey", str(l, "ProductStatusKey"));
            line.addProperty("UseTypeKey", str(l, "UseTypeKey"));
            line.addProperty("LotNumber", str(l, "LotNumber"));
            line.addProperty("ProductUnitName", str(l, "ProductUnitName" + u[1]));
            line.addProperty("ProductCount", str(l, "ProductCount" + u[1]));
            line.addProperty("Price", str(l, "ProductPrice" + u[1]));
            lines.add(line);
        }
        JsonObject data = new JsonObject();
        data.add("DeliveredDetail", lines);
        return data;
    }

    /**
     * One page of the orders (V5 list), newest first: order date within StartDate..EndDate, of one status ("0" or
     * none: all), number and customer / person name containing the asked text, of a warehouse in WarehouseID (a list;
     * none: any): {total, items}.
     */
    private static JsonElement orderNotes(Store store, JsonObject p) {
        String from = str(p, "StartDate"), to = str(p, "EndDate"), status = str(p, "Status");
        JsonArray warehouses = p.get("WarehouseID") != null && p.get("WarehouseID").isJsonArray() ? p.getAsJsonArray("WarehouseID") : new JsonArray();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> o : store.rows(ORDER)) {
            String day = String.valueOf(o.get("OrderDate"));
            day = day.substring(0, Math.min(10, day.length()));
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            if (!status.isEmpty() && !"0".equals(status) && !status.equals(o.get("OrderStatusKey"))) continue;
            if (!String.valueOf(o.get("OrderNumber")).contains(str(p, "OrderNumber"))
                    || !String.valueOf(o.get("CustomerName")).contains(str(p, "CustomerName"))
                    || !String.valueOf(o.get("PersonName")).contains(str(p, "SalesPersonName"))) continue;
            boolean inWarehouse = warehouses.size() == 0;
            for (JsonElement w : warehouses) inWarehouse |= w.isJsonPrimitive() && w.getAsString().equalsIgnoreCase(o.get("WarehouseID"));
            if (!inWarehouse) continue;
            found.add(o);
        }
        found.sort((a, b) -> String.valueOf(b.get("OrderNumber")).compareTo(String.valueOf(a.get("OrderNumber"))));
        int size = Math.max(1, integer(str(p, "pageSize"))), page = Math.max(1, integer(str(p, "page")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            Map<String, String> o = found.get(i);
            JsonObject row = new JsonObject();
            for (String k : new String[]{"TID", "OrderNumber", "OrderType", "CustomerID", "CustomerName", "PersonID", "PersonName", "Remark", "OrderStatusKey"})
                row.addProperty(k, o.get(k));
            row.addProperty("OrderStatusName", orderStatusName(o.get("OrderStatusKey")));
            row.addProperty("Address", o.get("CustomerAddress"));
            row.addProperty("MakerDateTime", o.get("OrderDate"));
            row.addProperty("TotalSum", orderSum(orderLines(o)));
            items.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("items", items);
        return data;
    }

    /** The order (V5 detail): {OrderNote, OrderDetail: one row per unit of each line, SalesPromotionUseRecords}. */
    private static JsonElement orderNote(Store store, String tid) {
        Map<String, String> o = find(store, ORDER, "TID", tid);
        if (o == null) throw new IllegalArgumentException("订单不存在");
        JsonObject note = new JsonObject();
        for (String k : new String[]{"TID", "AccountID", "CustomerID", "CustomerName", "OrderDate", "OrderNumber", "OrderStatusKey", "PersonID", "PersonName", "Remark",
                "ApprovalPersonName", "ApprovalDateTime"})
            note.addProperty(k, o.get(k));
        note.addProperty("OrderSource", o.get("OrderSourceKey"));
        note.addProperty("DeliveryAddress", o.get("CustomerAddress"));
        note.addProperty("MakerDateTime", o.get("OrderDate"));
        JsonArray lines = orderLines(o), details = new JsonArray();
        note.addProperty("TotalSum", String.valueOf(orderSum(lines)));
        for (JsonElement line : lines)
            for (JsonElement use : line.getAsJsonObject().getAsJsonArray("UseTypes"))
                for (JsonElement u : use.getAsJsonObject().getAsJsonArray("Units")) {
                    JsonObject unit = u.getAsJsonObject(), d = new JsonObject();
                    Map<String, String> product = find(store, "MS06_Product", "TID", str(unit, "ProductID"));
                    d.addProperty("TID", UUID.nameUUIDFromBytes((tid + str(unit, "ProductID") + str(use.getAsJsonObject(), "UseTypeKey")).getBytes()).toString());
                    d.addProperty("OrderID", tid);
                    d.addProperty("ProductID", str(unit, "ProductID"));
                    d.addProperty("ProductName", str(line.getAsJsonObject(), "SKUName"));
                    d.addProperty("ProductNumber", product == null ? "" : product.get("ProductNumber"));
                    d.addProperty("SKU", str(line.getAsJsonObject(), "SKU"));
                    d.addProperty("StockStatus", str(line.getAsJsonObject(), "StockStatus"));
                    d.addProperty("UseTypeKey", str(use.getAsJsonObject(), "UseTypeKey"));
                    d.addProperty("Remark", str(use.getAsJsonObject(), "Remark"));
                    d.addProperty("ProductUnit", str(unit, "Unit"));
                    d.addProperty("InSum", str(unit, "Count"));
                    d.addProperty("InPrice", Double.parseDouble(str(unit, "Price")));
                    d.addProperty("TotalSum", Double.parseDouble(str(unit, "Price")) * Double.parseDouble(str(unit, "Count")));
                    details.add(d);
                }
        JsonObject data = new JsonObject();
        data.add("OrderNote", note);
        data.add("OrderDetail", details);
        data.add("SalesPromotionUseRecords", new JsonArray());
        return data;
    }

    /**
     * Sets the orders (comma list) to Status: approved (01) or void (06) from to-approve (07), by the asking person now;
     * back to approve (07) from 01, no longer approved by anyone.
     */
    private static JsonElement auditOrderNotes(Store store, JsonObject request, String tids, String status) {
        String from = "07".equals(status) ? "01" : "07";
        if (!"01".equals(status) && !"06".equals(status) && !"07".equals(status)) throw new IllegalArgumentException("状态不正确:" + status);
        List<Map<String, String>> orders = new ArrayList<>();
        for (String tid : tids.split(",")) {
            Map<String, String> o = find(store, ORDER, "TID", tid.trim());
            if (o == null) throw new IllegalArgumentException("订单不存在");
            if (!from.equals(o.get("OrderStatusKey")))
                throw new IllegalArgumentException("订单" + o.get("OrderNumber") + "状态为" + orderStatusName(o.get("OrderStatusKey")) + "，不能操作");
            orders.add(new LinkedHashMap<>(o));
        }
        String now = Store.now();
        for (Map<String, String> o : orders) {
            o.put("OrderStatusKey", status);
            o.put("ApprovalPersonName", "07".equals(status) ? null : personName(store, str(request, "PersonID")));
            o.put("ApprovalDateTime", "07".equals(status) ? null : now);
            store.put(ORDER, o, now);
        }
        return new JsonObject();
    }

    /**
     * A new V5 order (OrderNumber as the app numbered it; approved (01) with IsAutoAudit, else to approve (07)) or, with
     * TID, an order still to approve saved again: its lines from ProductList (one row per unit: SKU, ProductID,
     * ProductUnit, InSum, InPrice, UseTypeKey, StockSatus, Remark), the belong person and the warehouse asked.
     */
    private static JsonElement saveOrderNote(Store store, JsonObject p) {
        JsonArray lines = groupLines(store, p.get("ProductList"), "InSum", "InPrice");
        Map<String, String> o;
        if (!str(p, "TID").isEmpty()) {
            o = orderToSaveAgain(store, str(p, "TID"));
        } else {
            o = newOrder(store, p, str(p, "OrderNumber"));
            o.put("OrderType", "01");
        }
        o.put("AccountID", str(p, "AccountID"));
        o.put("PersonID", str(p, "PersonID"));
        o.put("PersonName", str(p, "PersonName"));
        o.put("WarehouseID", str(p, "WarehouseID"));
        o.put("WarehouseName", str(p, "WarehouseName"));
        o.put("OrderStatusKey", "true".equals(str(p, "IsAutoAudit")) ? "01" : "07");
        o.put("Remark", str(p, "Remark"));
        o.put("Details", lines.toString());
        store.put(ORDER, o, Store.now());
        return new JsonObject();
    }

    /** The salesmen the order filter offers: the enabled accounts of the asking account's company: {AccountList: [{TID (the account), AccountID, AccountName, PersonID, PersonName}]}. */
    private static JsonElement accountList(Store store, JsonObject request) {
        JsonArray list = new JsonArray();
        Store.Account me = store.account(str(request, "AccountID"));
        for (Store.Company c : store.companies)
            if (c.accounts.contains(me)) for (Store.Account a : c.accounts) if (a.enabled) {
                JsonObject row = new JsonObject();
                row.addProperty("TID", a.accountID);
                row.addProperty("AccountID", a.accountID);
                row.addProperty("AccountName", a.accountName);
                row.addProperty("PersonID", a.personID);
                row.addProperty("PersonName", a.personName);
                list.add(row);
            }
        JsonObject data = new JsonObject();
        data.add("AccountList", list);
        return data;
    }

    /** The persons the delivery task filter offers: the same accounts, AccountList as JSON text. */
    private static JsonElement deliveryAccounts(Store store, JsonObject request) {
        JsonObject data = accountList(store, request).getAsJsonObject();
        data.addProperty("AccountList", data.get("AccountList").toString());
        return data;
    }

    /** The partners a departure may take: the persons of the other enabled accounts of the asking account's company: {PersonList: [{ID, Name}]}. */
    private static JsonElement partners(Store store, JsonObject request) {
        JsonArray list = new JsonArray();
        Store.Account me = store.account(str(request, "AccountID"));
        for (Store.Company c : store.companies)
            if (c.accounts.contains(me)) for (Store.Account a : c.accounts) if (a.enabled && a != me) {
                JsonObject row = new JsonObject();
                row.addProperty("ID", a.personID);
                row.addProperty("Name", a.personName);
                list.add(row);
            }
        JsonObject data = new JsonObject();
        data.add("PersonList", list);
        return data;
    }

    /** The persons an order of the asking account may belong to: the enabled accounts of its company, one page: {total, items}. */
    private static JsonElement orderNoteUsers(Store store, JsonObject request) {
        JsonObject p = params(request);
        List<Store.Account> found = new ArrayList<>();
        Store.Account me = store.account(str(request, "AccountID"));
        for (Store.Company c : store.companies)
            if (c.accounts.contains(me)) for (Store.Account a : c.accounts) if (a.enabled) found.add(a);
        int size = Math.max(1, integer(str(p, "pageSize"))), page = Math.max(1, integer(str(p, "page")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            Store.Account a = found.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("PersonID", a.personID);
            row.addProperty("PersonName", a.personName);
            row.addProperty("AccountID", a.accountID);
            row.addProperty("AccountName", a.accountName);
            items.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("items", items);
        return data;
    }
}
