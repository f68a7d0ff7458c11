// Stand-in for the backend's day-finish action (JML.WorkComplete.Confirm): marks the asking
// account's work dates (MS173_PersonDayDim) as completed in the store, so the next download
// carries IsCompleted = 1. And for the e-learning platform's study-task list
// (DMS.api.YunXueTang.GetStudyTaskList): the person's tasks kept in the store's server-side
// table YunXueTang_StudyTask (PersonID, StatusKey, TaskDate), filtered by status and dates. And for
// the presale home figures (VehicleCall.VSFAData.GetTurnoverForPresale): today's planned customers
// (MS19_VisitPlan) against today's visits (MS23_Visit), and today's orders (CXOrderManage.Order,
// less returned and void ones) with their amount; and the personal visit card (Report.Personal.Visit):
// today's and this month's visited customers, share of planned customers visited, and share of
// visited customers that ordered the same day. And the push-command result / diagnosis log report
// (App.Push.CommandResult): kept with what reached the server, as table "App.Push.CommandResult".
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
        map.put("DMS.api.YunXueTang.GetStudyTaskList", r -> studyTaskList(store, r));
        map.put("VehicleCall.VSFAData.GetTurnoverForPresale", r -> turnoverForPresale(store, r));
        map.put("Report.Personal.Visit", r -> personalVisit(store, r));
        map.put("App.Push.CommandResult", r -> commandResult(store, r));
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

    static final String STUDY_TASK = "YunXueTang_StudyTask";

    /** Parameters: PersonID, statusKey ("01" unfinished), StartDate and EndDate (yyyy-MM-dd), page, pageSize. */
    private static JsonElement studyTaskList(Store store, JsonObject envelope) {
        JsonObject p = envelope.has("Parameters") && envelope.get("Parameters").isJsonObject() ? envelope.getAsJsonObject("Parameters") : new JsonObject();
        String person = BackendServer.str(p, "PersonID");
        String status = BackendServer.str(p, "statusKey");
        String start = BackendServer.str(p, "StartDate");
        String end = BackendServer.str(p, "EndDate");
        JsonArray all = new JsonArray();
        for (Map<String, String> row : store.rows(STUDY_TASK)) {
            String date = row.get("TaskDate") == null ? "" : row.get("TaskDate").substring(0, Math.min(10, row.get("TaskDate").length()));
            if (!person.equalsIgnoreCase(row.get("PersonID")) || "1".equals(row.get("IsDelete"))) continue;
            if (!status.isEmpty() && !status.equals(row.get("StatusKey"))) continue;
            if ((!start.isEmpty() && date.compareTo(start) < 0) || (!end.isEmpty() && date.compareTo(end) > 0)) continue;
            JsonObject task = new JsonObject();
            for (Map.Entry<String, String> e : row.entrySet()) task.addProperty(e.getKey(), e.getValue());
            all.add(task);
        }
        int page = p.has("page") ? p.get("page").getAsInt() : 1;
        int size = p.has("pageSize") ? p.get("pageSize").getAsInt() : all.size();
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) rows.add(all.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.add("rows", rows);
        return data;
    }

    /** The asking account's figures for today: TrueVisit, SurplusVisit, VisitRate (fraction), OrderNum, SumAmount. */
    private static JsonElement turnoverForPresale(Store store, JsonObject envelope) {
        String account = BackendServer.str(envelope, "AccountID");
        String today = java.time.LocalDate.now(Store.ZONE).toString();
        java.util.Set<String> planned = new java.util.HashSet<>();
        for (Map<String, String> p : store.rows("MS19_VisitPlan")) {
            if (account.equalsIgnoreCase(p.get("AccountID")) && !"1".equals(p.get("IsDelete")) && String.valueOf(p.get("VisitDate")).startsWith(today)) {
                planned.add(String.valueOf(p.get("CustomerID")).toLowerCase());
            }
        }
        java.util.Set<String> visited = new java.util.HashSet<>();
        for (Map<String, String> v : store.rows("MS23_Visit")) {
            if (account.equalsIgnoreCase(v.get("AccountID")) && !"1".equals(v.get("IsDelete")) && String.valueOf(v.get("StartDateTime")).startsWith(today)) {
                visited.add(String.valueOf(v.get("CustomerID")).toLowerCase());
            }
        }
        int plannedVisited = 0;
        for (String c : planned) if (visited.contains(c)) plannedVisited++;
        int orders = 0;
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
        for (Map<String, String> o : store.rows("CXOrderManage.Order")) {
            if (!account.equalsIgnoreCase(o.get("AccountID")) || "1".equals(o.get("IsDelete")) || !String.valueOf(o.get("OrderDate")).startsWith(today)
                    || "05".equals(o.get("OrderStatusKey")) || "06".equals(o.get("OrderStatusKey"))) continue;
            orders++;
            for (JsonElement sku : JsonParser.parseString(o.get("Details") == null ? "[]" : o.get("Details")).getAsJsonArray()) {
                for (JsonElement use : sku.getAsJsonObject().getAsJsonArray("UseTypes")) {
                    for (JsonElement unit : use.getAsJsonObject().getAsJsonArray("Units")) {
                        amount = amount.add(new java.math.BigDecimal(unit.getAsJsonObject().get("Price").getAsString())
                                .multiply(new java.math.BigDecimal(unit.getAsJsonObject().get("Count").getAsString())));
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("TrueVisit", String.valueOf(visited.size()));
        data.addProperty("SurplusVisit", String.valueOf(planned.size() - plannedVisited));
        data.addProperty("VisitRate", planned.isEmpty() ? "0" : String.valueOf((double) plannedVisited / planned.size()));
        data.addProperty("OrderNum", String.valueOf(orders));
        data.addProperty("SumAmount", amount.toPlainString());
        return data;
    }

    /** Customer ids (lower case) per day (yyyy-MM-dd) of the account's rows in the table, by the date column. */
    private static Map<String, java.util.Set<String>> customersByDay(Store store, String table, String dateColumn, String account) {
        Map<String, java.util.Set<String>> days = new java.util.HashMap<>();
        for (Map<String, String> r : store.rows(table)) {
            String date = r.get(dateColumn);
            if (!account.equalsIgnoreCase(r.get("AccountID")) || "1".equals(r.get("IsDelete")) || date == null || date.length() < 10) continue;
            if ("CXOrderManage.Order".equals(table) && ("05".equals(r.get("OrderStatusKey")) || "06".equals(r.get("OrderStatusKey")))) continue;
            days.computeIfAbsent(date.substring(0, 10), k -> new java.util.HashSet<>()).add(String.valueOf(r.get("CustomerID")).toLowerCase());
        }
        return days;
    }

    /** Counts over the days that start with the prefix (a day or a month): {visited, planned, planned visited, visited that ordered}. */
    private static int[] visitCounts(Map<String, java.util.Set<String>> visits, Map<String, java.util.Set<String>> plans,
                                     Map<String, java.util.Set<String>> orders, String prefix) {
        int[] n = new int[4];
        java.util.Set<String> days = new java.util.HashSet<>(visits.keySet());
        days.addAll(plans.keySet());
        for (String day : days) {
            if (!day.startsWith(prefix)) continue;
            java.util.Set<String> v = visits.getOrDefault(day, java.util.Collections.emptySet());
            java.util.Set<String> p = plans.getOrDefault(day, java.util.Collections.emptySet());
            java.util.Set<String> o = orders.getOrDefault(day, java.util.Collections.emptySet());
            n[0] += v.size();
            n[1] += p.size();
            for (String c : p) if (v.contains(c)) n[2]++;
            for (String c : v) if (o.contains(c)) n[3]++;
        }
        return n;
    }

    private static String share(int part, int whole) {
        return whole == 0 ? "0" : String.valueOf((double) part / whole);
    }

    private static JsonElement personalVisit(Store store, JsonObject envelope) {
        String account = BackendServer.str(envelope, "AccountID");
        Map<String, java.util.Set<String>> visits = customersByDay(store, "MS23_Visit", "StartDateTime", account);
        Map<String, java.util.Set<String>> plans = customersByDay(store, "MS19_VisitPlan", "VisitDate", account);
        Map<String, java.util.Set<String>> orders = customersByDay(store, "CXOrderManage.Order", "OrderDate", account);
        String today = java.time.LocalDate.now(Store.ZONE).toString();
        int[] day = visitCounts(visits, plans, orders, today);
        int[] month = visitCounts(visits, plans, orders, today.substring(0, 7));
        JsonObject data = new JsonObject();
        data.addProperty("TodayVisits", String.valueOf(day[0]));
        data.addProperty("MonthVisits", String.valueOf(month[0]));
        data.addProperty("TodayVisitRate", share(day[2], day[1]));
        data.addProperty("MonthVisitRate", share(month[2], month[1]));
        data.addProperty("TodayDealRate", share(day[3], day[0]));
        data.addProperty("MonthDealRate", share(month[3], month[0]));
        return data;
    }

    /** Parameters (SendMessageID, Command, Result, or FileUrl, FileName, FileLength of an uploaded log) are kept as a row. */
    private static JsonElement commandResult(Store store, JsonObject envelope) {
        JsonObject p = envelope.has("Parameters") && envelope.get("Parameters").isJsonObject() ? envelope.getAsJsonObject("Parameters") : new JsonObject();
        Map<String, String> row = new LinkedHashMap<>();
        row.put("AccountID", BackendServer.str(envelope, "AccountID"));
        for (Map.Entry<String, JsonElement> e : p.entrySet()) row.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        store.uploads.add(new Store.Upload("Push", "App.Push.CommandResult", row));
        return new JsonObject();
    }
}
