// Stand-in for the backend's customer actions (download customers online, nearby stores and their detail,
// new-store approval, store-close approval, sun-project customers, part-time duty customers, a customer's
// detail by id and its activation, taking over or sharing another salesman's store, an organization's customers for offline use, Meituan stores near a
// customer, my organization's customers, one store by its id, the dealers with their organizations), answered from the store's tables: the seeded customers and what the app has uploaded
// (MS07_Customer, MS206_DisableCustomerApply, BAIXIANG01_CustomerClose); activations are kept in CustomerActivate.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class CustomerHandlers {
    private static final int CHECK_PAGE_SIZE = 20;

    /**
     * WebApi actions: request envelope {DomainID, AccountID, PersonID, Parameters:{...}} -> reply Data.
     * An IllegalArgumentException is a refused request (ResultCode != 0, its message as Message).
     */
    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("BaseData.Customer.Search", r -> search(store, r));
        map.put("BaseData.Customer.SearchNew", r -> search(store, r));
        map.put("BaseData.Customer.CustomerList", r -> nearbyList(store, r));
        map.put("BaseData.Customer.GetCustomerDetail", r -> nearbyDetail(store, r));
        map.put("BaseData.Customer.RepeatCheck", r -> repeatCheck(store, r));
        map.put("BaseData.Customer.GetCustomerForCheck", r -> addedForCheck(store, r));
        map.put("BaseData.Customer.CheckCustomer", r -> checkAdded(store, r));
        map.put("BaseData.Customer.CheckCustomerList", r -> checkAdded(store, r));
        map.put("BaseData.Customer.GetCloseCustomerList", r -> closeForCheck(store, r));
        map.put("BaseData.Customer.CheckCloseCustomerList", r -> checkClose(store, r));
        map.put("BaseData.Customer.BlockParttimeCus", r -> blockParttime(store, r));
        map.put("BaseData.Customer.GetCustomerInfoByID", r -> infoById(store, r));
        map.put("BaseData.Customer.CusActivate", r -> activate(store, r));
        map.put("BaseData.Customer.CusTakeOver", r -> takeOver(store, r));
        map.put("BaseData.Customer.CusOfflineSearch", r -> offlineByOrg(store, r));
        map.put("BaseData.Customer.GetCustomerByAccountId", r -> orgCustomers(store, r));
        map.put("BaseData.Customer.CusSearchSPByCustomerId", r -> searchById(store, r));
        map.put("BaseData.Customer.GetDealerAndOrg", r -> dealersAndOrgs(store));
        map.put("JML.CustomerRSRC_MeiTuan.APIListRSRC", r -> meiTuanNearby(store, r));
        map.put("JML.LittleSun.Query", r -> sunQuery(store, r));
        map.put("JML.LittleSun.Add", r -> sunSet(store, r, true));
        map.put("JML.LittleSun.Delete", r -> sunSet(store, r, false));
        return map;
    }

    private static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    static double num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int integer(String s, int def) {
        try {
            return s == null || s.trim().isEmpty() ? def : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static boolean isActive(Map<String, String> customer) {
        return !"1".equals(customer.get("IsDelete")) && !"0".equals(customer.get("IsEnabled"));
    }

    private static Map<String, String> row(Store store, String table, String tid) {
        for (Map<String, String> r : store.rows(table)) if (tid.equalsIgnoreCase(r.get("TID"))) return r;
        return null;
    }

    private static JsonObject toJson(Map<String, String> row) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : row.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    /** Accounts of the person (RS07_Customer_User links customers to accounts). */
    private static List<String> accountsOfPerson(Store store, String personId) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> a : store.rows("MS01_Account")) if (personId.equalsIgnoreCase(a.get("PersonID"))) ids.add(a.get("TID"));
        return ids;
    }

    private static boolean belongsTo(Store store, String customerId, List<String> accountIds) {
        for (Map<String, String> r : store.rows("RS07_Customer_User")) {
            if (!"1".equals(r.get("IsDelete")) && customerId.equalsIgnoreCase(r.get("CustomerID"))) {
                for (String a : accountIds) if (a.equalsIgnoreCase(r.get("AccountID"))) return true;
            }
        }
        return false;
    }

    /** The accounts the customer belongs to (its live RS07_Customer_User rows). */
    private static List<String> owners(Store store, String customerId) {
        List<String> owners = new ArrayList<>();
        for (Map<String, String> r : store.rows("RS07_Customer_User")) {
            if (!"1".equals(r.get("IsDelete")) && customerId.equalsIgnoreCase(r.get("CustomerID"))) owners.add(String.valueOf(r.get("AccountID")).toLowerCase());
        }
        return owners;
    }

    /**
     * The customer's fields for the asking account, with IsMyCustomer (it belongs to the account) and IsAbleToTakeOver (it
     * belongs to another salesman only: the account may take it over or share it).
     */
    private static JsonObject forAccount(Store store, Map<String, String> c, String accountId) {
        List<String> owners = owners(store, String.valueOf(c.get("TID")));
        boolean mine = owners.contains(accountId.toLowerCase());
        JsonObject o = toJson(c);
        o.addProperty("IsMyCustomer", mine ? "1" : "0");
        o.addProperty("IsAbleToTakeOver", !mine && !owners.isEmpty() ? "1" : "0");
        return o;
    }

    private static boolean isOnRoute(Store store, String customerId) {
        for (Map<String, String> r : store.rows("RS14_Route_Customer")) {
            if (!"1".equals(r.get("IsDelete")) && customerId.equalsIgnoreCase(r.get("CustomerID"))) return true;
        }
        return false;
    }

    /**
     * Download customers online: by name and radius (metres) around the given point, or by the
     * person in charge (only customers on a route when IsOnlyPlan), each marked for the asking account and with the names
     * of its persons in charge (PersonInCharge, a JSON array). Data.Customers = JSON text.
     */
    static JsonElement search(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String name = str(p, "CustomerName");
        double lat = num(str(p, "Latitude")), lng = num(str(p, "Longitude"));
        int range = integer(str(p, "DistanceRange"), 0);
        String personId = str(p, "PersonID");
        boolean onlyPlan = "true".equalsIgnoreCase(str(p, "IsOnlyPlan")) || "1".equals(str(p, "IsOnlyPlan"));
        List<String> accounts = personId.isEmpty() ? null : accountsOfPerson(store, personId);
        JsonArray customers = new JsonArray();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            if (!isActive(c)) continue;
            String tid = String.valueOf(c.get("TID"));
            if (!name.isEmpty() && !String.valueOf(c.get("CustomerName")).contains(name)) continue;
            if (range > 0 && (lat != 0 || lng != 0)) {
                double cLat = num(c.get("LAT")), cLng = num(c.get("LNG"));
                if (cLat == 0 && cLng == 0) continue;
                if (distance(lat, lng, cLat, cLng) > range) continue;
            }
            if (accounts != null && !belongsTo(store, tid, accounts)) continue;
            if (onlyPlan && !isOnRoute(store, tid)) continue;
            customers.add(found(store, c, str(envelope, "AccountID")));
        }
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        return data;
    }

    /** One customer as the search answers it: marked for the asking account, with the names of its persons in charge. */
    private static JsonObject found(Store store, Map<String, String> c, String accountId) {
        JsonObject o = forAccount(store, c, accountId);
        JsonArray persons = new JsonArray();
        for (String owner : owners(store, String.valueOf(c.get("TID")))) {
            Map<String, String> a = row(store, "MS01_Account", owner);
            Map<String, String> person = a == null ? null : row(store, "MS02_Person", String.valueOf(a.get("PersonID")));
            if (person != null) persons.add(person.get("PersonName"));
        }
        o.addProperty("PersonInCharge", persons.toString());
        return o;
    }

    /** The organizations the person belongs to (RS01_Person_Org). */
    private static List<String> orgsOfPerson(Store store, String personId) {
        List<String> orgs = new ArrayList<>();
        for (Map<String, String> po : store.rows("RS01_Person_Org")) {
            if (!"1".equals(po.get("IsDelete")) && personId.equalsIgnoreCase(po.get("PersonID"))) orgs.add(po.get("OrgID"));
        }
        return orgs;
    }

    /** The active customers of the accounts whose persons belong (RS01_Person_Org) to one of the organizations. */
    private static List<Map<String, String>> customersOfOrgs(Store store, List<String> orgs) {
        List<String> accounts = new ArrayList<>();
        for (Map<String, String> po : store.rows("RS01_Person_Org")) {
            if (!"1".equals(po.get("IsDelete")) && orgs.stream().anyMatch(o -> o.equalsIgnoreCase(po.get("OrgID")))) accounts.addAll(accountsOfPerson(store, String.valueOf(po.get("PersonID"))));
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            if (isActive(c) && belongsTo(store, String.valueOf(c.get("TID")), accounts)) list.add(c);
        }
        return list;
    }

    /**
     * My organization's customers (the V5 order's customer choice): the active customers of the accounts whose persons share
     * an organization with the asking person, one page (page, pageSize), in the customer search's shape.
     */
    static JsonElement orgCustomers(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        int pageSize = Math.max(1, integer(str(p, "pageSize"), 9999));
        int page = Math.max(1, integer(str(p, "page"), 1));
        List<Map<String, String>> list = customersOfOrgs(store, orgsOfPerson(store, str(envelope, "PersonID")));
        JsonArray customers = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) customers.add(found(store, list.get(i), str(envelope, "AccountID")));
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        data.addProperty("ProductCustomerGroup", "[]");
        return data;
    }

    /** One store by its id (CustomerID), e.g. another salesman's, in the shape of the accompanied visit's search (CusSearchSP). */
    static JsonElement searchById(Store store, JsonObject envelope) {
        String tid = str(params(envelope), "CustomerID");
        Map<String, String> c = row(store, "MS07_Customer", tid);
        if (c == null || "1".equals(c.get("IsDelete"))) throw new IllegalArgumentException("客户不存在:" + tid);
        JsonArray customers = new JsonArray();
        customers.add(found(store, c, str(envelope, "AccountID")));
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        data.addProperty("ProductCustomerGroup", "[]");
        return data;
    }

    /**
     * The company's dealers (customers of category 01, 03 or 04) with their organizations (List of DealerID, OrgID): the
     * dealer's own OrgID and those of the persons whose accounts it belongs to.
     */
    static JsonElement dealersAndOrgs(Store store) {
        JsonArray list = new JsonArray();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            String tid = String.valueOf(c.get("TID"));
            if ("1".equals(c.get("IsDelete")) || !java.util.Arrays.asList("01", "03", "04").contains(c.get("CustormerCategoryKey"))) continue;
            List<String> orgs = new ArrayList<>();
            if (c.get("OrgID") != null && !c.get("OrgID").isEmpty()) orgs.add(c.get("OrgID"));
            for (String owner : owners(store, tid)) {
                Map<String, String> a = row(store, "MS01_Account", owner);
                if (a != null) for (String org : orgsOfPerson(store, String.valueOf(a.get("PersonID")))) if (orgs.stream().noneMatch(org::equalsIgnoreCase)) orgs.add(org);
            }
            for (String org : orgs) {
                JsonObject item = new JsonObject();
                item.addProperty("DealerID", tid);
                item.addProperty("OrgID", org);
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("List", list);
        return data;
    }

    /**
     * Duplicate check before a new customer is saved: Code 303 when an active customer already has
     * the name, else 301 with the number the new customer gets.
     */
    static JsonElement repeatCheck(Store store, JsonObject envelope) {
        String name = str(params(envelope), "CustomerName");
        String tid = str(params(envelope), "TID");
        int count = 0;
        JsonObject data = new JsonObject();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            count++;
            if (isActive(c) && name.equals(c.get("CustomerName")) && !tid.equalsIgnoreCase(c.get("TID"))) {
                data.addProperty("Code", "303");
                return data;
            }
        }
        data.addProperty("Code", "301");
        data.addProperty("NewCustomerNumber", String.format("C%03d", count + 1));
        return data;
    }

    /** Nearby stores: the customers with coordinates, nearest first, one page of PageSize. */
    static JsonElement nearbyList(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        final double lat = num(str(p, "Lat")), lng = num(str(p, "Lng"));
        int pageSize = Math.max(1, integer(str(p, "PageSize"), 30));
        int pageIndex = Math.max(1, integer(str(p, "PageIndex"), 1));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            if (isActive(c) && (num(c.get("LAT")) != 0 || num(c.get("LNG")) != 0)) list.add(c);
        }
        list.sort(Comparator.comparingDouble(c -> distance(lat, lng, num(c.get("LAT")), num(c.get("LNG")))));
        JsonArray page = new JsonArray();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(list.size(), pageIndex * pageSize); i++) {
            Map<String, String> c = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("CustomerID", c.get("TID"));
            o.addProperty("CustomerName", c.get("CustomerName"));
            o.addProperty("Address", c.get("Address"));
            o.addProperty("Channel", c.get("Channel"));
            o.addProperty("Contactor", c.get("Linkman"));
            o.addProperty("ContactorPhone", c.get("Phone"));
            o.addProperty("LAT", c.get("LAT"));
            o.addProperty("LNG", c.get("LNG"));
            page.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Total", list.size());
        data.addProperty("PageMax", (list.size() + pageSize - 1) / pageSize);
        data.add("Customers", page);
        return data;
    }

    /** One nearby store's detail: its fields and the sums the store page shows (none kept here: 0). */
    static JsonElement nearbyDetail(Store store, JsonObject envelope) {
        String tid = str(params(envelope), "CustomerID");
        Map<String, String> c = row(store, "MS07_Customer", tid);
        if (c == null) throw new IllegalArgumentException("客户不存在:" + tid);
        JsonObject o = new JsonObject();
        o.addProperty("CustomerID", c.get("TID"));
        o.addProperty("CustomerName", c.get("CustomerName"));
        o.addProperty("CustomerNumber", c.get("CustomerNumber"));
        o.addProperty("Address", c.get("Address"));
        o.addProperty("Channel", c.get("Channel"));
        o.addProperty("Contactor", c.get("Linkman"));
        o.addProperty("ContactorPhone", c.get("Phone"));
        o.addProperty("LAT", c.get("LAT"));
        o.addProperty("LNG", c.get("LNG"));
        JsonArray info = new JsonArray();
        info.add(o);
        JsonObject data = new JsonObject();
        data.add("CustomerInfo", info);
        data.addProperty("SalesSum", "0");
        data.addProperty("DisplaySum", "0");
        data.addProperty("ReturnSum", "0");
        data.addProperty("Balance", "0");
        return data;
    }

    private static String statusName(String key) {
        switch (key) {
            case "01": return "待审核";
            case "02": return "审核通过";
            case "03": return "审核不通过";
            default: return "";
        }
    }

    /**
     * New stores waiting for (01) or past (02 passed, 03 not passed) approval; an empty StatusKey
     * lists all three. Paged by PageIndex.
     */
    static JsonElement addedForCheck(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String status = str(p, "StatusKey");
        int pageIndex = Math.max(1, integer(str(p, "PageIndex"), 1));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            String key = String.valueOf(c.get("StatusKey"));
            if ("1".equals(c.get("IsDelete")) || statusName(key).isEmpty()) continue;
            if (!status.isEmpty() && !status.equals(key)) continue;
            list.add(c);
        }
        JsonArray page = new JsonArray();
        for (int i = (pageIndex - 1) * CHECK_PAGE_SIZE; i < Math.min(list.size(), pageIndex * CHECK_PAGE_SIZE); i++) {
            Map<String, String> c = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("TID", c.get("TID"));
            o.addProperty("CustomerName", c.get("CustomerName"));
            o.addProperty("Address", c.get("Address"));
            o.addProperty("Channel", c.get("Channel"));
            o.addProperty("LAT", c.get("LAT"));
            o.addProperty("LNG", c.get("LNG"));
            o.addProperty("StatusKey", c.get("StatusKey"));
            o.addProperty("StatusName", statusName(String.valueOf(c.get("StatusKey"))));
            o.addProperty("ApplyDate", Store.shown(c.get("AddDate")));
            o.add("listPhoto", photosOf(store, String.valueOf(c.get("TID"))));
            page.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TotalCount", list.size());
        data.addProperty("PageIndex", pageIndex);
        data.addProperty("SearchDateTime", Store.now());
        data.add("Customers", page);
        return data;
    }

    /** Paths of the customer's uploaded photos (TS25_CustomerPic). */
    private static JsonArray photosOf(Store store, String customerId) {
        JsonArray photos = new JsonArray();
        for (Map<String, String> p : store.rows("TS25_CustomerPic")) {
            if (!"1".equals(p.get("IsDelete")) && customerId.equalsIgnoreCase(p.get("CustomerID")) && p.get("PhotoURL") != null) photos.add(p.get("PhotoURL"));
        }
        return photos;
    }

    /** Passes (02) or rejects (03) one new store or a JSON array of them; only pending ones. */
    static JsonElement checkAdded(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String status = str(p, "StatusKey");
        if (!"02".equals(status) && !"03".equals(status)) throw new IllegalArgumentException("审核状态不正确:" + status);
        List<String> ids = new ArrayList<>();
        JsonElement id = p.get("CustomerID");
        if (id != null && id.isJsonArray()) for (JsonElement e : id.getAsJsonArray()) ids.add(e.getAsString());
        else if (id != null && !id.isJsonNull()) ids.add(id.getAsString());
        if (ids.isEmpty()) throw new IllegalArgumentException("请选择要审核的客户");
        String now = Store.now();
        for (String tid : ids) {
            Map<String, String> c = row(store, "MS07_Customer", tid);
            if (c == null) throw new IllegalArgumentException("客户不存在:" + tid);
            if (!"01".equals(c.get("StatusKey"))) throw new IllegalArgumentException(c.get("CustomerName") + " 不是待审核状态");
        }
        for (String tid : ids) {
            Map<String, String> c = new LinkedHashMap<>(row(store, "MS07_Customer", tid));
            c.put("StatusKey", status);
            store.put("MS07_Customer", c, now);
            Map<String, String> audit = new LinkedHashMap<>();
            audit.put("TID", java.util.UUID.randomUUID().toString());
            audit.put("CustomerID", tid);
            audit.put("AuditStatusKey", status);
            audit.put("AuditRemark", str(p, "AuditRemark"));
            audit.put("AuditAccountID", str(envelope, "AccountID"));
            audit.put("AuditPersonID", str(envelope, "PersonID"));
            audit.put("AuditDateTime", now);
            audit.put("IsDelete", "0");
            store.put("MS295_AddCustomerAudit", audit, now);
        }
        return new JsonObject();
    }

    static final String CUSTOMER_CLOSE = "BAIXIANG01_CustomerClose";

    /** Close requests: MS206 rows, and the app's uploads (module CloseCustomer) read in MS206's columns. */
    private static List<Map<String, String>> closeRequests(Store store) {
        List<Map<String, String>> all = new ArrayList<>(store.rows("MS206_DisableCustomerApply"));
        for (Map<String, String> c : store.rows(CUSTOMER_CLOSE)) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("TID", c.get("TID"));
            a.put("IsDelete", c.get("IsDelete"));
            a.put("ApplyCustomerID", c.get("CustomerID"));
            a.put("ApplyDateTime", c.get("SubmitDate"));
            a.put("ApplyPersonID", c.get("SubmitPersonID"));
            a.put("ApplyReasonKey", c.get("CloseKey"));
            a.put("ApplyRemark", c.get("CheckRemark"));
            a.put("StatusKey", c.get("IsCheck"));
            all.add(a);
        }
        return all;
    }

    /** Close requests (MS206 and BAIXIANG01) by CheckType: 0 pending, 1 passed, 2 not passed, empty all. */
    static JsonElement closeForCheck(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String type = str(p, "CheckType");
        int pageIndex = Math.max(1, integer(str(p, "PageIndex"), 1));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> a : closeRequests(store)) {
            if ("1".equals(a.get("IsDelete"))) continue;
            String status = String.valueOf(integer(a.get("StatusKey"), 0));
            if (!type.isEmpty() && !type.equals(status)) continue;
            list.add(a);
        }
        JsonArray page = new JsonArray();
        for (int i = (pageIndex - 1) * CHECK_PAGE_SIZE; i < Math.min(list.size(), pageIndex * CHECK_PAGE_SIZE); i++) {
            Map<String, String> a = list.get(i);
            Map<String, String> c = row(store, "MS07_Customer", String.valueOf(a.get("ApplyCustomerID")));
            Map<String, String> person = row(store, "MS02_Person", String.valueOf(a.get("ApplyPersonID")));
            int status = integer(a.get("StatusKey"), 0);
            JsonObject o = new JsonObject();
            o.addProperty("TID", a.get("TID"));
            o.addProperty("CustomerName", c == null ? "" : c.get("CustomerName"));
            o.addProperty("ChannelName", c == null ? "" : keyName(store, "SCM05_LesseeTreeKey", "C403", c.get("Channel")));
            o.addProperty("Address", c == null ? "" : c.get("Address"));
            o.addProperty("ApplyDate", Store.shown(a.get("ApplyDateTime")));
            o.addProperty("SubmitPersonID", a.get("ApplyPersonID"));
            o.addProperty("SubmitPersonName", person == null ? "" : person.get("PersonName"));
            o.addProperty("CloseKey", a.get("ApplyReasonKey"));
            o.addProperty("CloseName", keyName(store, "SCM04_LesseeKey", "C224", a.get("ApplyReasonKey")));
            o.addProperty("CheckRemark", a.get("ApplyRemark"));
            o.addProperty("StatusKey", status);
            o.addProperty("StatusName", status == 0 ? "待审核" : status == 1 ? "已审核" : "审核不通过");
            page.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TotalCount", list.size());
        data.addProperty("PageIndex", pageIndex);
        data.addProperty("SearchDateTime", Store.now());
        data.add("Customers", page);
        return data;
    }

    /** The name of a key of the code category in the code table (SCM04_LesseeKey, SCM05_LesseeTreeKey); the key itself when it has none. */
    static String keyName(Store store, String table, String category, String key) {
        for (Map<String, String> k : store.rows(table))
            if (category.equals(k.get("CodeCategory")) && String.valueOf(key).equals(k.get("Key")) && !"1".equals(k.get("IsDelete"))) return k.get("Value");
        return key;
    }

    /** Approves (CheckType 1: the customer is closed) or rejects (2) a pending close request (MS206 or BAIXIANG01). */
    static JsonElement checkClose(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String type = str(p, "CheckType");
        if (!"1".equals(type) && !"2".equals(type)) throw new IllegalArgumentException("审核类型不正确:" + type);
        Map<String, String> apply = row(store, "MS206_DisableCustomerApply", str(p, "CloseID"));
        Map<String, String> upload = apply == null ? row(store, CUSTOMER_CLOSE, str(p, "CloseID")) : null;
        if (apply == null && upload == null) throw new IllegalArgumentException("闭店申请不存在");
        if (integer(apply != null ? apply.get("StatusKey") : upload.get("IsCheck"), 0) != 0) throw new IllegalArgumentException("该申请已审核");
        String now = Store.now();
        if (apply != null) {
            Map<String, String> a = new LinkedHashMap<>(apply);
            a.put("StatusKey", type);
            a.put("AuditRemark", str(p, "Reason"));
            a.put("AuditAccountID", str(envelope, "AccountID"));
            a.put("AuditPersonID", str(envelope, "PersonID"));
            a.put("AuditDateTime", now);
            store.put("MS206_DisableCustomerApply", a, now);
        } else {
            Map<String, String> u = new LinkedHashMap<>(upload);
            u.put("IsCheck", type);
            u.put("AuditRemark", str(p, "Reason"));
            store.put(CUSTOMER_CLOSE, u, now);
        }
        String customerId = apply != null ? apply.get("ApplyCustomerID") : upload.get("CustomerID");
        Map<String, String> c = row(store, "MS07_Customer", String.valueOf(customerId));
        if ("1".equals(type) && c != null) {
            Map<String, String> closed = new LinkedHashMap<>(c);
            closed.put("IsEnabled", "0");
            store.put("MS07_Customer", closed, now);
        }
        return new JsonObject();
    }

    /**
     * Part-time duty (and baby-mom) customers: the active customers of other accounts, each with the
     * name of its person in charge (PersonInCharge, a JSON array) and its route (RouteName).
     * Data.Customers = JSON text.
     */
    static JsonElement blockParttime(Store store, JsonObject envelope) {
        String account = str(envelope, "AccountID");
        JsonArray customers = new JsonArray();
        for (Map<String, String> c : store.rows("MS07_Customer")) {
            if (!isActive(c)) continue;
            String tid = String.valueOf(c.get("TID"));
            String owner = null;
            boolean mine = false;
            for (Map<String, String> r : store.rows("RS07_Customer_User")) {
                if ("1".equals(r.get("IsDelete")) || !tid.equalsIgnoreCase(r.get("CustomerID"))) continue;
                if (account.equalsIgnoreCase(r.get("AccountID"))) mine = true;
                else owner = r.get("AccountID");
            }
            if (mine || owner == null) continue;
            JsonArray persons = new JsonArray();
            Map<String, String> a = row(store, "MS01_Account", owner);
            Map<String, String> person = a == null ? null : row(store, "MS02_Person", String.valueOf(a.get("PersonID")));
            if (person != null) persons.add(person.get("PersonName"));
            String routeName = "";
            for (Map<String, String> rc : store.rows("RS14_Route_Customer")) {
                if ("1".equals(rc.get("IsDelete")) || !tid.equalsIgnoreCase(rc.get("CustomerID"))) continue;
                Map<String, String> route = row(store, "MS20_Route", String.valueOf(rc.get("RouteID")));
                if (route != null) routeName = route.get("RouteName");
            }
            JsonObject o = toJson(c);
            o.addProperty("PersonInCharge", persons.toString());
            o.addProperty("RouteName", routeName);
            customers.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        data.addProperty("ProductCustomerGroup", "[]");
        return data;
    }

    /**
     * One customer's fields as JSON text (Data.CustomerInfo), for a customer outside the user's
     * list; a closed one (IsEnabled 0) may be activated again (IsAllowActivate 1), another salesman's
     * taken over (IsAbleToTakeOver 1).
     */
    static JsonElement infoById(Store store, JsonObject envelope) {
        String tid = str(params(envelope), "CustomerID");
        Map<String, String> c = row(store, "MS07_Customer", tid);
        if (c == null || "1".equals(c.get("IsDelete"))) throw new IllegalArgumentException("客户不存在:" + tid);
        JsonObject o = forAccount(store, c, str(envelope, "AccountID"));
        o.addProperty("IsAllowActivate", "0".equals(c.get("IsEnabled")) ? "1" : "0");
        JsonObject data = new JsonObject();
        data.addProperty("CustomerInfo", o.toString());
        return data;
    }

    /**
     * Activates a closed customer again (IsEnabled 1) for the reason given; only a closed one. The reason and remark
     * are kept with the activation (server-side table CustomerActivate), as a close request keeps its own.
     */
    static JsonElement activate(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String tid = str(p, "CustomerID");
        Map<String, String> c = row(store, "MS07_Customer", tid);
        if (c == null || "1".equals(c.get("IsDelete"))) throw new IllegalArgumentException("客户不存在:" + tid);
        if (!"0".equals(c.get("IsEnabled"))) throw new IllegalArgumentException(c.get("CustomerName") + " 未闭店");
        if (str(p, "ActivateReasonKey").isEmpty()) throw new IllegalArgumentException("请选择激活原因");
        String now = Store.now();
        Map<String, String> active = new LinkedHashMap<>(c);
        active.put("IsEnabled", "1");
        store.put("MS07_Customer", active, now);
        Map<String, String> activation = new LinkedHashMap<>();
        activation.put("TID", java.util.UUID.randomUUID().toString());
        activation.put("CustomerID", tid);
        activation.put("ActivateReasonKey", str(p, "ActivateReasonKey"));
        activation.put("ActivateOtherReason", str(p, "ActivateOtherReason"));
        activation.put("ActivateAccountID", str(envelope, "AccountID"));
        activation.put("ActivatePersonID", str(envelope, "PersonID"));
        activation.put("ActivateDateTime", now);
        activation.put("IsDelete", "0");
        store.put("CustomerActivate", activation, now);
        return new JsonObject();
    }

    /**
     * Takes another salesman's store over (C423 1 or 4: his links to it end) or shares it with him (C423 2): the asking
     * account is linked to it with the dealer chosen (DealerID), the direct-sales type chosen (F18) goes onto the store, and
     * with IsJoinRoute it joins the route (RouteID). The store goes out again with the account's next sync.
     */
    static JsonElement takeOver(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String tid = str(p, "CustomerID"), account = str(envelope, "AccountID"), dealerId = str(p, "DealerID");
        Map<String, String> c = row(store, "MS07_Customer", tid);
        if (c == null || !isActive(c)) throw new IllegalArgumentException("客户不存在:" + tid);
        if (!"1".equals(forAccount(store, c, account).get("IsAbleToTakeOver").getAsString())) throw new IllegalArgumentException(c.get("CustomerName") + " 不能接管或共享");
        if (!dealerId.isEmpty() && row(store, "MS07_Customer", dealerId) == null) throw new IllegalArgumentException("经销商不存在:" + dealerId);
        boolean share = false;
        for (Map<String, String> cm : store.rows("CM01_LesseeCM")) share |= "C423".equals(cm.get("LesseeCMKey")) && "2".equals(cm.get("LesseeCMValue")) && !"1".equals(cm.get("IsDelete"));
        String now = Store.now();
        for (Map<String, String> r : store.rows("RS07_Customer_User")) {
            if (share || "1".equals(r.get("IsDelete")) || !tid.equalsIgnoreCase(r.get("CustomerID"))) continue;
            Map<String, String> ended = new LinkedHashMap<>(r);
            ended.put("IsDelete", "1");
            store.put("RS07_Customer_User", ended, now);
        }
        Map<String, String> link = new LinkedHashMap<>();
        link.put("TID", java.util.UUID.randomUUID().toString());
        link.put("CustomerID", tid);
        link.put("AccountID", account);
        link.put("DealerID", dealerId.isEmpty() ? null : dealerId);
        link.put("IsDelete", "0");
        store.put("RS07_Customer_User", link, now);
        Map<String, String> taken = new LinkedHashMap<>(c);
        if (!str(p, "F18").isEmpty()) taken.put("F18", str(p, "F18"));
        store.put("MS07_Customer", taken, now);
        String routeId = str(p, "RouteID");
        if ("true".equalsIgnoreCase(str(p, "IsJoinRoute")) && !routeId.isEmpty()) {
            boolean onRoute = false;
            for (Map<String, String> r : store.rows("RS14_Route_Customer"))
                onRoute |= !"1".equals(r.get("IsDelete")) && tid.equalsIgnoreCase(r.get("CustomerID")) && routeId.equalsIgnoreCase(r.get("RouteID"));
            if (!onRoute) {
                Map<String, String> stop = new LinkedHashMap<>();
                stop.put("TID", java.util.UUID.randomUUID().toString());
                stop.put("RouteID", routeId);
                stop.put("CustomerID", tid);
                stop.put("IsDelete", "0");
                store.put("RS14_Route_Customer", stop, now);
            }
        }
        return new JsonObject();
    }

    /**
     * Customers of an organization for offline use (OrgID): the active customers whose accounts'
     * persons belong to it (RS01_Person_Org). Data.Customers and Data.ProductCustomerGroup = JSON text.
     */
    static JsonElement offlineByOrg(Store store, JsonObject envelope) {
        JsonArray customers = new JsonArray();
        for (Map<String, String> c : customersOfOrgs(store, java.util.Collections.singletonList(str(params(envelope), "OrgID")))) {
            // The same keys for every customer: the app makes its table from the first one's.
            JsonObject o = new JsonObject();
            for (String key : new String[]{"TID", "CustomerName", "CustomerNumber", "CustomerTypeKey", "CustormerCategoryKey",
                    "Channel", "Address", "Phone", "Linkman", "LNG", "LAT", "StatusKey", "IsEnabled", "IsDelete"}) {
                o.addProperty(key, c.get(key));
            }
            customers.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        data.addProperty("ProductCustomerGroup", "[]");
        return data;
    }

    /**
     * Meituan's stores near a customer (the stand-in's own list, JML_MeiTuanPOI): those within
     * DistanceRange metres of Latitude/Longitude, nearest first, each with its Distance.
     */
    static JsonElement meiTuanNearby(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        final double lat = num(str(p, "Latitude")), lng = num(str(p, "Longitude"));
        int range = integer(str(p, "DistanceRange"), 1000);
        List<Map<String, String>> near = new ArrayList<>();
        for (Map<String, String> poi : store.rows("JML_MeiTuanPOI")) {
            if (!"1".equals(poi.get("IsDelete")) && distance(lat, lng, num(poi.get("LAT")), num(poi.get("LNG"))) <= range) near.add(poi);
        }
        near.sort(Comparator.comparingDouble(poi -> distance(lat, lng, num(poi.get("LAT")), num(poi.get("LNG")))));
        JsonArray customers = new JsonArray();
        for (Map<String, String> poi : near) {
            JsonObject o = toJson(poi);
            o.remove("IsDelete");
            o.addProperty("Distance", String.valueOf(Math.round(distance(lat, lng, num(poi.get("LAT")), num(poi.get("LNG"))))));
            customers.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("IsBind", 0);
        data.add("Customers", customers);
        return data;
    }

    /** Sun-project customers of the calling account: Data.Customers = JSON text. */
    static JsonElement sunQuery(Store store, JsonObject envelope) {
        String account = str(envelope, "AccountID");
        JsonArray customers = new JsonArray();
        for (Map<String, String> s : store.rows("JML_LittleSun")) {
            if ("1".equals(s.get("IsDelete")) || !account.equalsIgnoreCase(s.get("AccountID"))) continue;
            Map<String, String> c = row(store, "MS07_Customer", String.valueOf(s.get("CustomerID")));
            if (c == null || !isActive(c)) continue;
            JsonObject o = toJson(c);
            o.addProperty("IsLittleSun", "1");
            customers.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Customers", customers.toString());
        return data;
    }

    /** Adds the customer to (or removes it from) the calling account's sun-project list. */
    static JsonElement sunSet(Store store, JsonObject envelope, boolean add) {
        String customerId = str(params(envelope), "CustomerID");
        String account = str(envelope, "AccountID");
        if (row(store, "MS07_Customer", customerId) == null) throw new IllegalArgumentException("客户不存在:" + customerId);
        Map<String, String> s = new LinkedHashMap<>();
        String tid = (account + "|" + customerId).toLowerCase();
        // The account's existing row for the customer (e.g. a seeded one) is the one changed.
        for (Map<String, String> r : store.rows("JML_LittleSun")) {
            if (account.equalsIgnoreCase(r.get("AccountID")) && customerId.equalsIgnoreCase(r.get("CustomerID"))) tid = r.get("TID");
        }
        s.put("TID", tid);
        s.put("AccountID", account);
        s.put("CustomerID", customerId);
        s.put("IsDelete", add ? "0" : "1");
        store.put("JML_LittleSun", s, Store.now());
        return new JsonObject();
    }
}
