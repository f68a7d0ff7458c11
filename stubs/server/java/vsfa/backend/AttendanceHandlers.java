// Stand-in for the backend's attendance actions (attendance reminder times, leave approval,
// promoter schedules and their approval) and the meeting service config, answered from the
// store's tables: the seeded CM03_AttendanceSetting, SCM03_SystemKey, MS208_PromotionFlight,
// Live_Config rows and what the app has uploaded (MS17_VacationRecord) or applied for here.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class AttendanceHandlers {
    /** Schedule applications (one per applied week) and their lines; store-only tables. */
    static final String PLAN_APPLY = "MS301_PromotionPlanApply";
    static final String PLAN_APPLY_DTL = "TS301_PromotionPlanApplyDtl";
    private static final int LEAVE_PAGE_SIZE = 20;

    private AttendanceHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("AttendanceManage.AttendanceConfig.AttendanceConfig", r -> attendanceConfig(store));
        map.put("AttendanceManage.LeaveAuditList.LeaveAuditList", r -> leaveAuditList(store, r));
        map.put("AttendanceManage.LeaveAudit.LeaveAudit", r -> leaveAudit(store, r));
        map.put("AttendanceManage.PromotionPlan.Save", r -> planSave(store, r));
        map.put("AttendanceManage.PromotionPlan.PromotionPlanListApplyer", r -> planList(store, r, true));
        map.put("AttendanceManage.PromotionPlan.PromotionPlanList", r -> planList(store, r, false));
        map.put("AttendanceManage.PromotionPlan.PromotionPlanDetails", r -> planDetails(store, r));
        map.put("AttendanceManage.PromotionPlan.PlanAudit", r -> planAudit(store, r));
        map.put("AttendanceManage.PromotionPlan.Calendar", r -> planCalendar(store, r));
        map.put("Live.Config.LiveConfig", r -> liveConfig(store));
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

    private static int integer(String s, int def) {
        try {
            return s == null || s.trim().isEmpty() ? def : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean deleted(Map<String, String> row) {
        return "1".equals(row.get("IsDelete")) || "true".equalsIgnoreCase(row.get("IsDelete"));
    }

    private static Map<String, String> row(Store store, String table, String tid) {
        for (Map<String, String> r : store.rows(table)) if (tid.equalsIgnoreCase(r.get("TID"))) return r;
        return null;
    }

    /** Whether the person belongs (RS01_Person_Org) to the org or to one below it (MS03_Organization's ParentID). */
    static boolean personInOrg(Store store, String personId, String orgId) {
        for (Map<String, String> po : store.rows("RS01_Person_Org")) {
            if (deleted(po) || !String.valueOf(personId).equalsIgnoreCase(po.get("PersonID"))) continue;
            String org = po.get("OrgID");
            for (int depth = 0; org != null && !org.isEmpty() && depth < 20; depth++) {
                if (orgId.equalsIgnoreCase(org)) return true;
                Map<String, String> o = row(store, "MS03_Organization", org);
                org = o == null ? null : o.get("ParentID");
            }
        }
        return false;
    }

    private static String keyName(Store store, String category, String key) {
        for (Map<String, String> k : store.rows("SCM03_SystemKey")) {
            if (category.equals(k.get("CodeCategory")) && String.valueOf(key).equals(k.get("Key")) && !deleted(k)) return k.get("Value");
        }
        return key;
    }

    private static String personName(Store store, String personId) {
        for (Store.Company c : store.companies) for (Store.Account a : c.accounts) {
            if (a.personID.equalsIgnoreCase(personId)) return a.personName;
        }
        return "";
    }

    private static String day(String dateTime) {
        return dateTime == null || dateTime.length() < 10 ? "" : dateTime.substring(0, 10);
    }

    /** The config's times are HH:mm:ss; the setting may keep HH:mm. */
    private static String clockTime(String time) {
        return time.length() == 5 ? time + ":00" : time;
    }

    /** Reminder times for today and the next six days from the enabled attendance setting. */
    private static JsonElement attendanceConfig(Store store) {
        JsonArray list = new JsonArray();
        for (Map<String, String> s : store.rows("CM03_AttendanceSetting")) {
            if (deleted(s) || "0".equals(s.get("IsEnabled"))) continue;
            java.time.LocalDate day = java.time.LocalDate.now(Store.ZONE);
            for (int i = 0; i < 7; i++) {
                JsonObject config = new JsonObject();
                config.addProperty("Date", day + " 00:00:00 000");
                JsonArray in = new JsonArray(), out = new JsonArray();
                if (s.get("SignInTime") != null) in.add(clockTime(s.get("SignInTime")));
                if (s.get("SignOutime") != null) out.add(clockTime(s.get("SignOutime")));
                config.add("AttendanceInList", in);
                config.add("AttendanceOutList", out);
                list.add(config);
                day = day.plusDays(1);
            }
        }
        JsonObject data = new JsonObject();
        data.add("ConfigList", list);
        return data;
    }

    /** Uploaded leave applications of the status asked ("" = all), newest first, 20 a page. */
    private static JsonElement leaveAuditList(Store store, JsonObject request) {
        JsonObject p = params(request);
        String status = str(p, "ApprovalStatus"), name = str(p, "PersonName");
        int page = Math.max(1, integer(str(p, "PageIndex"), 1));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> v : store.rows("MS17_VacationRecord")) {
            if (deleted(v)) continue;
            String s = v.get("ApprovalStatus") == null || v.get("ApprovalStatus").isEmpty() ? "0" : v.get("ApprovalStatus");
            if (!status.isEmpty() && !status.equals(s)) continue;
            if (!name.isEmpty() && !String.valueOf(v.get("PersonName")).contains(name)) continue;
            rows.add(v);
        }
        rows.sort(Comparator.comparing((Map<String, String> v) -> String.valueOf(v.get("ApplyDateTime"))).reversed());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * LEAVE_PAGE_SIZE; i < Math.min(rows.size(), page * LEAVE_PAGE_SIZE); i++) {
            Map<String, String> v = rows.get(i);
            String s = v.get("ApprovalStatus") == null || v.get("ApprovalStatus").isEmpty() ? "0" : v.get("ApprovalStatus");
            JsonObject o = new JsonObject();
            o.addProperty("TID", v.get("TID"));
            o.addProperty("PersonID", v.get("PersonID"));
            o.addProperty("PersonName", v.get("PersonName"));
            o.addProperty("VacationType", keyName(store, "C001", v.get("VacationTypeKey")));
            o.addProperty("ApplyDateTime", Store.shown(v.get("ApplyDateTime")));
            o.addProperty("StartDateTime", Store.shown(v.get("StartDateTime")));
            o.addProperty("EndDateTime", Store.shown(v.get("EndDateTime")));
            o.addProperty("Remark", v.get("Remark"));
            o.addProperty("ApprovalStatus", s);
            o.addProperty("ApprovalStatusName", "1".equals(s) ? "审批通过" : "2".equals(s) ? "审批不通过" : "待审批");
            o.addProperty("ApprovalRemark", v.get("ApprovalRemark"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("TotalCount", rows.size());
        data.add("LeaveAuditList", list);
        data.addProperty("PageIndex", page);
        data.addProperty("PageSize", LEAVE_PAGE_SIZE);
        data.addProperty("SearchDateTime", Store.now());
        return data;
    }

    /** Passes ("1") or rejects ("2") a pending leave; the record then syncs back with its result. */
    private static JsonElement leaveAudit(Store store, JsonObject request) {
        JsonObject p = params(request);
        String status = str(p, "ApprovalStatus");
        if (!"1".equals(status) && !"2".equals(status)) throw new IllegalArgumentException("审批状态无效:" + status);
        Map<String, String> v = row(store, "MS17_VacationRecord", str(p, "ID"));
        if (v == null || deleted(v)) throw new IllegalArgumentException("请假记录不存在");
        if ("1".equals(v.get("ApprovalStatus")) || "2".equals(v.get("ApprovalStatus"))) throw new IllegalArgumentException("该请假已审批");
        Map<String, String> changed = new LinkedHashMap<>(v);
        String now = Store.now();
        changed.put("ApprovalStatus", status);
        changed.put("ApprovalRemark", str(p, "ApprovalRemark"));
        changed.put("ApprovalPersonID", str(request, "PersonID"));
        changed.put("ApprovalPersonName", personName(store, str(request, "PersonID")));
        changed.put("ApprovalDateTime", Store.dbNow());
        store.put("MS17_VacationRecord", changed, now);
        return new JsonObject();
    }

    /** A week's schedule applied for: lines {PlanDate yyyy-MM-dd, CustomerID, PromotionFlightID}; an edit replaces EditMs301Tid. */
    private static JsonElement planSave(Store store, JsonObject request) {
        JsonObject p = params(request);
        JsonArray lines = p.has("NeedSavedList") && p.get("NeedSavedList").isJsonArray() ? p.getAsJsonArray("NeedSavedList") : new JsonArray();
        if (lines.size() == 0) throw new IllegalArgumentException("没有排班数据");
        String now = Store.now(), id = UUID.randomUUID().toString(), start = null, end = null;
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (str(l, "CustomerID").isEmpty() || str(l, "PromotionFlightID").isEmpty()) throw new IllegalArgumentException("门店或班次为空");
            String date = day(str(l, "PlanDate"));
            if (start == null || date.compareTo(start) < 0) start = date;
            if (end == null || date.compareTo(end) > 0) end = date;
            Map<String, String> d = new LinkedHashMap<>();
            d.put("TID", UUID.randomUUID().toString());
            d.put("Ms301Tid", id);
            d.put("PlanDate", date);
            d.put("CustomerID", str(l, "CustomerID"));
            d.put("CustomerName", str(l, "CustomerName"));
            d.put("PromotionFlightID", str(l, "PromotionFlightID"));
            store.put(PLAN_APPLY_DTL, d, now);
        }
        String edited = str(p, "EditMs301Tid");
        Map<String, String> old = edited.isEmpty() ? null : row(store, PLAN_APPLY, edited);
        if (old != null) {
            Map<String, String> dropped = new LinkedHashMap<>(old);
            dropped.put("ApprovalStatus", "4");
            store.put(PLAN_APPLY, dropped, now);
        }
        Map<String, String> h = new LinkedHashMap<>();
        h.put("TID", id);
        h.put("AccountID", str(request, "AccountID"));
        h.put("PersonID", str(request, "PersonID"));
        h.put("PersonName", personName(store, str(request, "PersonID")));
        h.put("PlanStartDate", start);
        h.put("PlanEndDate", end);
        h.put("ApplyDateTime", now);
        h.put("ApprovalStatus", old != null ? "3" : "0");
        store.put(PLAN_APPLY, h, now);
        return new JsonObject();
    }

    private static JsonObject planItem(Map<String, String> h) {
        JsonObject o = new JsonObject();
        o.addProperty("ms301Tid", h.get("TID"));
        o.addProperty("PersonName", h.get("PersonName"));
        o.addProperty("ApplyDateTime", h.get("ApplyDateTime"));
        o.addProperty("PlanStartDate", h.get("PlanStartDate"));
        o.addProperty("PlanEndDate", h.get("PlanEndDate"));
        o.addProperty("ApprovalStatus", h.get("ApprovalStatus"));
        o.addProperty("ApprovalPersonName", h.get("ApprovalPersonName"));
        o.addProperty("ApprovalDateTime", h.get("ApprovalDateTime"));
        return o;
    }

    /** Applications, newest first: the caller's own (mine) or all for approval, with the filters asked (dates: the days submitted; OrgID: the applicant's org or one above it). */
    private static JsonElement planList(Store store, JsonObject request, boolean mine) {
        JsonObject p = params(request);
        String status = str(p, "ApprovalStatus"), name = str(p, "PersonName"), begin = day(str(p, "BeginDate")), end = day(str(p, "EndDate")), org = str(p, "OrgID");
        int page = Math.max(1, integer(str(p, "PageIndex"), 1)), size = integer(str(p, "PageSize"), 20);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> h : store.rows(PLAN_APPLY)) {
            if (mine ? !str(request, "AccountID").equalsIgnoreCase(h.get("AccountID")) : "4".equals(h.get("ApprovalStatus"))) continue;
            if (!status.isEmpty() && !(',' + status + ',').contains(',' + h.get("ApprovalStatus") + ',')) continue;
            if (!name.isEmpty() && !String.valueOf(h.get("PersonName")).contains(name)) continue;
            if (!org.isEmpty() && !personInOrg(store, h.get("PersonID"), org)) continue;
            if (!begin.isEmpty() && day(h.get("ApplyDateTime")).compareTo(begin) < 0) continue;
            if (!end.isEmpty() && day(h.get("ApplyDateTime")).compareTo(end) > 0) continue;
            rows.add(h);
        }
        rows.sort(Comparator.comparing((Map<String, String> h) -> h.get("ApplyDateTime")).reversed());
        // the app leaves PageSize at 0 (its options never set it): one page of all rows then
        if (size <= 0) size = Math.max(1, rows.size());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) list.add(planItem(rows.get(i)));
        JsonObject data = new JsonObject();
        data.addProperty("Total", rows.size());
        data.add("listData", list);
        return data;
    }

    private static JsonElement planDetails(Store store, JsonObject request) {
        Map<String, String> h = row(store, PLAN_APPLY, str(params(request), "Ms301Tid"));
        if (h == null) throw new IllegalArgumentException("排班申请不存在");
        JsonObject head = planItem(h);
        head.addProperty("ApprovalRemark", h.get("ApprovalRemark"));
        JsonArray list = new JsonArray();
        for (Map<String, String> d : store.rows(PLAN_APPLY_DTL)) {
            if (!h.get("TID").equalsIgnoreCase(d.get("Ms301Tid"))) continue;
            Map<String, String> flight = row(store, "MS208_PromotionFlight", d.get("PromotionFlightID"));
            JsonObject o = new JsonObject();
            o.addProperty("PlanDate", d.get("PlanDate"));
            o.addProperty("CustomerID", d.get("CustomerID"));
            o.addProperty("CustomerName", d.get("CustomerName"));
            o.addProperty("PromotionFlightID", d.get("PromotionFlightID"));
            o.addProperty("FlightDesc", flight == null ? "" : flight.get("FlightDesc"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("Ms301Data", head);
        data.add("listData", list);
        return data;
    }

    /** Passes ("1") or rejects ("2") a pending application; a passed one becomes the person's MS207 plan rows. */
    private static JsonElement planAudit(Store store, JsonObject request) {
        JsonObject p = params(request);
        String status = str(p, "ApprovalStatus");
        if (!"1".equals(status) && !"2".equals(status)) throw new IllegalArgumentException("审批状态无效:" + status);
        Map<String, String> h = row(store, PLAN_APPLY, str(p, "Ms301Tid"));
        if (h == null) throw new IllegalArgumentException("排班申请不存在");
        if (!"0".equals(h.get("ApprovalStatus")) && !"3".equals(h.get("ApprovalStatus"))) throw new IllegalArgumentException("该排班已审批");
        String now = Store.now();
        Map<String, String> changed = new LinkedHashMap<>(h);
        changed.put("ApprovalStatus", status);
        changed.put("ApprovalRemark", str(p, "ApprovalRemark"));
        changed.put("ApprovalPersonName", str(p, "ApprovalPersonName"));
        changed.put("ApprovalDateTime", now);
        store.put(PLAN_APPLY, changed, now);
        if ("1".equals(status)) {
            for (Map<String, String> d : store.rows(PLAN_APPLY_DTL)) {
                if (!h.get("TID").equalsIgnoreCase(d.get("Ms301Tid"))) continue;
                Map<String, String> plan = new LinkedHashMap<>();
                plan.put("TID", d.get("TID"));
                plan.put("CustomerID", d.get("CustomerID"));
                plan.put("PersonID", h.get("PersonID"));
                plan.put("AccountID", h.get("AccountID"));
                plan.put("PlanDate", d.get("PlanDate") + " 00:00:00 000");
                plan.put("PromotionFlightID", d.get("PromotionFlightID"));
                plan.put("CreateDateTime", now);
                plan.put("IsDelete", "0");
                store.put("MS207_PromotionPlan", plan, now);
            }
        }
        return new JsonObject();
    }

    /** The caller's scheduled stores per day of the month asked (applications not rejected or dropped). */
    private static JsonElement planCalendar(Store store, JsonObject request) {
        JsonObject p = params(request);
        String month = String.format("%04d-%02d", integer(str(p, "Year"), 0), integer(str(p, "Month"), 0));
        Map<String, List<String>> byDay = new java.util.TreeMap<>();
        for (Map<String, String> h : store.rows(PLAN_APPLY)) {
            if (!str(request, "AccountID").equalsIgnoreCase(h.get("AccountID")) || "2".equals(h.get("ApprovalStatus")) || "4".equals(h.get("ApprovalStatus"))) continue;
            for (Map<String, String> d : store.rows(PLAN_APPLY_DTL)) {
                if (!h.get("TID").equalsIgnoreCase(d.get("Ms301Tid")) || !d.get("PlanDate").startsWith(month)) continue;
                byDay.computeIfAbsent(d.get("PlanDate"), k -> new ArrayList<>()).add(d.get("CustomerName"));
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<String>> e : byDay.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("date", e.getKey() + " 00:00:00 000");
            o.addProperty("info", String.join(",", e.getValue()));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("listData", list);
        return data;
    }

    /** The meeting service settings kept in the store (Live_Config). */
    private static JsonElement liveConfig(Store store) {
        for (Map<String, String> c : store.rows("Live_Config")) {
            JsonObject data = new JsonObject();
            for (String k : new String[]{"AppId", "AppKey", "ServerHost", "ServerSecret"}) data.addProperty(k, c.get(k));
            return data;
        }
        throw new IllegalArgumentException("未配置会议服务");
    }
}
