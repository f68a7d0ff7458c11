// Stand-in for the backend's day-finish action (JML.WorkComplete.Confirm): marks the asking
// account's work dates (MS173_PersonDayDim) as completed in the store, so the next download
// carries IsCompleted = 1. And for the e-learning platform's study-task list
// (DMS.api.YunXueTang.GetStudyTaskList): the person's tasks kept in the store's server-side
// table YunXueTang_StudyTask (PersonID, StatusKey, TaskDate), filtered by status and dates. And for
// the presale home figures (VehicleCall.VSFAData.GetTurnoverForPresale): today's planned customers
// (MS19_VisitPlan) against today's visits (MS23_Visit), and today's orders (CXOrderManage.Order,
// less returned and void ones, and the app's MS92_DeliveryOrder with its TS34_DeliveryOrderDetail lines) with their amount; and the personal visit card (Report.Personal.Visit):
// today's and this month's visited customers, share of planned customers visited, and share of
// visited customers that ordered the same day; the other Info-tab cards: the account's customers' balance
// (Report.Personal.GetCustomerBalance, each customer's as the collection step's), its sales today and this month with its rank in its team
// (ReportForMN.Person.PersonalSale), today's van-sale money due and received (Report.Personal.CustomerBill, with the app's sale notes and payments), and
// for a manager his team's (the enabled accounts of his organization) visits, deliveries, sign-ins (MS16_Attendance)
// and sales against the month's target kept in the server-side table ReportForMN.SalesTarget (Report.Manager.Visit,
// Delivery, Attendance, ReportForMN.Person.ManagerSale). And the push-command result / diagnosis log report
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
        map.put("Report.Personal.GetCustomerBalance", r -> personalCustomerBalance(store, r));
        map.put("ReportForMN.Person.PersonalSale", r -> personalSale(store, r));
        map.put("Report.Personal.CustomerBill", r -> personalCustomerBill(store, r));
        map.put("Report.Manager.Visit", r -> managerVisit(store, r));
        map.put("Report.Manager.Delivery", r -> managerDelivery(store, r));
        map.put("Report.Manager.Attendance", r -> managerAttendance(store, r));
        map.put("ReportForMN.Person.ManagerSale", r -> managerSale(store, r));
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
        java.util.List<Map<String, String>> orders = orders(store, java.util.Collections.singleton(account.toLowerCase()), today);
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
        for (Map<String, String> o : orders) amount = amount.add(orderAmount(store, o));
        JsonObject data = new JsonObject();
        data.addProperty("TrueVisit", String.valueOf(visited.size()));
        data.addProperty("SurplusVisit", String.valueOf(planned.size() - plannedVisited));
        data.addProperty("VisitRate", planned.isEmpty() ? "0" : String.valueOf((double) plannedVisited / planned.size()));
        data.addProperty("OrderNum", String.valueOf(orders.size()));
        data.addProperty("SumAmount", amount.toPlainString());
        return data;
    }

    /** Price x count over every unit of every line of an order, and over the lines (TS34_DeliveryOrderDetail) of an order the app uploaded. */
    private static java.math.BigDecimal orderAmount(Store store, Map<String, String> o) {
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
        for (Map<String, String> line : store.rows("TS34_DeliveryOrderDetail")) {
            if (String.valueOf(o.get("TID")).equalsIgnoreCase(line.get("OrderID")) && !"1".equals(line.get("IsDelete")))
                amount = amount.add(new java.math.BigDecimal(line.get("Price")).multiply(new java.math.BigDecimal(line.get("Count"))));
        }
        for (JsonElement sku : JsonParser.parseString(o.get("Details") == null ? "[]" : o.get("Details")).getAsJsonArray()) {
            for (JsonElement use : sku.getAsJsonObject().getAsJsonArray("UseTypes")) {
                for (JsonElement unit : use.getAsJsonObject().getAsJsonArray("Units")) {
                    amount = amount.add(new java.math.BigDecimal(unit.getAsJsonObject().get("Price").getAsString())
                            .multiply(new java.math.BigDecimal(unit.getAsJsonObject().get("Count").getAsString())));
                }
            }
        }
        return amount;
    }

    /** Customer ids (lower case) per day (yyyy-MM-dd) of the account's rows in the table (the orders with the app's MS92_DeliveryOrder), by the date column. */
    private static Map<String, java.util.Set<String>> customersByDay(Store store, String table, String dateColumn, String account) {
        Map<String, java.util.Set<String>> days = new java.util.HashMap<>();
        java.util.List<Map<String, String>> rows = new java.util.ArrayList<>(store.rows(table));
        if ("CXOrderManage.Order".equals(table)) rows.addAll(store.rows("MS92_DeliveryOrder"));
        for (Map<String, String> r : rows) {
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

    /** The team of an account: the enabled accounts of its company in its organization (itself included). */
    private static java.util.List<Store.Account> team(Store store, String accountId) {
        java.util.List<Store.Account> team = new java.util.ArrayList<>();
        Store.Account me = store.account(accountId);
        for (Store.Company c : store.companies) {
            if (!c.accounts.contains(me)) continue;
            for (Store.Account a : c.accounts) if (a.enabled && String.valueOf(a.orgID).equalsIgnoreCase(me.orgID)) team.add(a);
        }
        return team;
    }

    private static java.util.Set<String> accountIds(java.util.List<Store.Account> accounts) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Store.Account a : accounts) ids.add(a.accountID.toLowerCase());
        return ids;
    }

    /** The accounts' orders (less returned and void ones) dated with the prefix (a day or a month), and the orders the app uploaded (MS92_DeliveryOrder). */
    private static java.util.List<Map<String, String>> orders(Store store, java.util.Set<String> accounts, String prefix) {
        java.util.List<Map<String, String>> list = new java.util.ArrayList<>();
        for (Map<String, String> o : store.rows("CXOrderManage.Order")) {
            if (!accounts.contains(String.valueOf(o.get("AccountID")).toLowerCase()) || "1".equals(o.get("IsDelete"))
                    || !String.valueOf(o.get("OrderDate")).startsWith(prefix) || "05".equals(o.get("OrderStatusKey")) || "06".equals(o.get("OrderStatusKey"))) continue;
            list.add(o);
        }
        for (Map<String, String> o : store.rows("MS92_DeliveryOrder")) {
            if (accounts.contains(String.valueOf(o.get("AccountID")).toLowerCase()) && !"1".equals(o.get("IsDelete")) && String.valueOf(o.get("OrderDate")).startsWith(prefix)) list.add(o);
        }
        return list;
    }

    private static java.math.BigDecimal sales(Store store, java.util.Set<String> accounts, String prefix) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (Map<String, String> o : orders(store, accounts, prefix)) sum = sum.add(orderAmount(store, o));
        return sum;
    }

    /** A share as a percent text, e.g. "50%". */
    private static String percent(double part, double whole) {
        return (whole == 0 ? "0" : new java.math.BigDecimal(part * 100 / whole).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()) + "%";
    }

    /** Balance: what the account's customers (RS07_Customer_User) owe, each as the collection step's arrears (VisitHandlers.customerBalance). */
    private static JsonElement personalCustomerBalance(Store store, JsonObject envelope) {
        String account = BackendServer.str(envelope, "AccountID");
        java.util.Set<String> customers = new java.util.HashSet<>();
        for (Map<String, String> r : store.rows("RS07_Customer_User")) {
            if (account.equalsIgnoreCase(r.get("AccountID")) && !"1".equals(r.get("IsDelete"))) customers.add(String.valueOf(r.get("CustomerID")).toLowerCase());
        }
        java.math.BigDecimal balance = java.math.BigDecimal.ZERO;
        for (String customer : customers) {
            JsonObject request = new JsonObject(), p = new JsonObject();
            p.addProperty("CustomerID", customer);
            request.add("Parameters", p);
            balance = balance.add(new java.math.BigDecimal(VisitHandlers.customerBalance(store, request).getAsJsonObject().get("CustomerBalance").getAsString()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("Balance", balance.toPlainString());
        return data;
    }

    /** The account's sales (order amounts) today and this month, its rank by this month's sales in its team, and the share of this month's visited customers that ordered (Rate, a percent text). */
    private static JsonElement personalSale(Store store, JsonObject envelope) {
        String account = BackendServer.str(envelope, "AccountID");
        String today = java.time.LocalDate.now(Store.ZONE).toString(), month = today.substring(0, 7);
        java.util.Set<String> me = java.util.Collections.singleton(account.toLowerCase());
        java.math.BigDecimal monthSales = sales(store, me, month);
        int rank = 1;
        for (Store.Account a : team(store, account)) {
            if (sales(store, java.util.Collections.singleton(a.accountID.toLowerCase()), month).compareTo(monthSales) > 0) rank++;
        }
        int[] n = visitCounts(customersByDay(store, "MS23_Visit", "StartDateTime", account), customersByDay(store, "MS19_VisitPlan", "VisitDate", account),
                customersByDay(store, "CXOrderManage.Order", "OrderDate", account), month);
        JsonObject data = new JsonObject();
        data.addProperty("Ranking", String.valueOf(rank));
        data.addProperty("TodaySales", sales(store, me, today).toPlainString());
        data.addProperty("MonthSales", monthSales.toPlainString());
        data.addProperty("Rate", percent(n[3], n[0]));
        return data;
    }

    /**
     * Today's van sales of the person (VehicleCall.SaleNote, and the sale notes MS31_SaleNote made in the app, whose money
     * due is their Receivable, with the payments MS38_CustomerTradeNote it took, TradeSum): Receivable (price x count),
     * TradeNote (money received) and Rate (received share).
     */
    private static JsonElement personalCustomerBill(Store store, JsonObject envelope) {
        String person = BackendServer.str(envelope, "PersonID");
        String today = java.time.LocalDate.now(Store.ZONE).toString();
        java.math.BigDecimal receivable = java.math.BigDecimal.ZERO, received = java.math.BigDecimal.ZERO;
        for (Map<String, String> n : store.rows("VehicleCall.SaleNote")) {
            if (!person.equalsIgnoreCase(n.get("PersonID")) || "1".equals(n.get("IsDelete")) || !String.valueOf(n.get("SaleDate")).startsWith(today)) continue;
            for (JsonElement line : JsonParser.parseString(n.get("Details") == null ? "[]" : n.get("Details")).getAsJsonArray()) {
                JsonObject l = line.getAsJsonObject();
                if (l.has("Price") && l.has("Count")) receivable = receivable.add(new java.math.BigDecimal(l.get("Price").getAsString()).multiply(new java.math.BigDecimal(l.get("Count").getAsString())));
            }
            if (n.get("PaidMoney") != null) received = received.add(new java.math.BigDecimal(n.get("PaidMoney")));
        }
        for (Map<String, String> n : store.rows("MS31_SaleNote")) {
            if (person.equalsIgnoreCase(n.get("PersonID")) && !"1".equals(n.get("IsDelete")) && String.valueOf(n.get("SaleDate")).startsWith(today) && n.get("Receivable") != null)
                receivable = receivable.add(new java.math.BigDecimal(n.get("Receivable")));
        }
        for (Map<String, String> t : store.rows("MS38_CustomerTradeNote")) {
            if (person.equalsIgnoreCase(t.get("OptPersonID")) && !"1".equals(t.get("IsDelete")) && String.valueOf(t.get("TradeDate")).startsWith(today) && t.get("TradeSum") != null)
                received = received.add(new java.math.BigDecimal(t.get("TradeSum")));
        }
        JsonObject data = new JsonObject();
        data.addProperty("Receivable", receivable.toPlainString());
        data.addProperty("TradeNote", received.toPlainString());
        data.addProperty("Rate", receivable.signum() == 0 ? "0" : String.valueOf(received.doubleValue() / receivable.doubleValue()));
        return data;
    }

    /** The team's visit figures: Report.Personal.Visit's, summed over the team's accounts. */
    private static JsonElement managerVisit(Store store, JsonObject envelope) {
        String today = java.time.LocalDate.now(Store.ZONE).toString();
        int[] day = new int[4], month = new int[4];
        for (Store.Account a : team(store, BackendServer.str(envelope, "AccountID"))) {
            Map<String, java.util.Set<String>> visits = customersByDay(store, "MS23_Visit", "StartDateTime", a.accountID);
            Map<String, java.util.Set<String>> plans = customersByDay(store, "MS19_VisitPlan", "VisitDate", a.accountID);
            Map<String, java.util.Set<String>> orders = customersByDay(store, "CXOrderManage.Order", "OrderDate", a.accountID);
            int[] d = visitCounts(visits, plans, orders, today), m = visitCounts(visits, plans, orders, today.substring(0, 7));
            for (int i = 0; i < 4; i++) {
                day[i] += d[i];
                month[i] += m[i];
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("TodayVisits", String.valueOf(day[0]));
        data.addProperty("MonthVisits", String.valueOf(month[0]));
        data.addProperty("TodayVisitRate", share(day[2], day[1]));
        data.addProperty("MonthVisitRate", share(month[2], month[1]));
        data.addProperty("TodayDealRate", share(day[3], day[0]));
        data.addProperty("MonthDealRate", share(month[3], month[0]));
        return data;
    }

    /** The team's orders today and this month, those delivered (04) and the delivered share (fractions). */
    private static JsonElement managerDelivery(Store store, JsonObject envelope) {
        java.util.Set<String> team = accountIds(team(store, BackendServer.str(envelope, "AccountID")));
        String today = java.time.LocalDate.now(Store.ZONE).toString();
        JsonObject data = new JsonObject();
        for (String[] term : new String[][]{{"Today", today}, {"Month", today.substring(0, 7)}}) {
            int all = 0, delivered = 0;
            for (Map<String, String> o : orders(store, team, term[1])) {
                all++;
                if ("04".equals(o.get("OrderStatusKey"))) delivered++;
            }
            data.addProperty(term[0] + "OrderNum", String.valueOf(all));
            data.addProperty(term[0] + "DeliveryNum", String.valueOf(delivered));
            data.addProperty(term[0] + "DeliveryRate", share(delivered, all));
        }
        return data;
    }

    /**
     * The team's sign-ins (MS16_Attendance, type 0) today: on time (05), late (01), absent (the rest of the team),
     * and the shares of the team signed in today and of the team's days signed in this month so far (fractions).
     */
    private static JsonElement managerAttendance(Store store, JsonObject envelope) {
        java.util.List<Store.Account> team = team(store, BackendServer.str(envelope, "AccountID"));
        java.util.Set<String> ids = accountIds(team);
        java.time.LocalDate date = java.time.LocalDate.now(Store.ZONE);
        String today = date.toString();
        Map<String, String> todayStatus = new java.util.HashMap<>();
        java.util.Set<String> monthDays = new java.util.HashSet<>();
        for (Map<String, String> r : store.rows("MS16_Attendance")) {
            String account = String.valueOf(r.get("AccountID")).toLowerCase(), time = String.valueOf(r.get("AttendanceDateTime"));
            if (!ids.contains(account) || "1".equals(r.get("IsDelete")) || !"0".equals(r.get("AttendanceType")) || time.length() < 10) continue;
            if (time.startsWith(today.substring(0, 7))) monthDays.add(account + "/" + time.substring(0, 10));
            if (time.startsWith(today)) todayStatus.putIfAbsent(account, String.valueOf(r.get("StatusKey")));
        }
        int normal = 0, late = 0;
        for (String status : todayStatus.values()) {
            if ("05".equals(status)) normal++;
            else if ("01".equals(status)) late++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("NormalCount", String.valueOf(normal));
        data.addProperty("LateCount", String.valueOf(late));
        data.addProperty("AbsenteCount", String.valueOf(team.size() - normal - late));
        data.addProperty("TotalPerson", String.valueOf(team.size()));
        data.addProperty("TodayCount", String.valueOf(todayStatus.size()));
        data.addProperty("TodayAttendanceRate", share(todayStatus.size(), team.size()));
        data.addProperty("MonthAttendanceRate", share(monthDays.size(), team.size() * date.getDayOfMonth()));
        return data;
    }

    /** Server-side sales targets: OrgID, TargetMonth (a date in the month), TargetSale. */
    static final String SALES_TARGET = "ReportForMN.SalesTarget";

    /** The team's sales (order amounts) today and this month, the org's target for the month and the month's share of it (Rate, a percent). */
    private static JsonElement managerSale(Store store, JsonObject envelope) {
        String account = BackendServer.str(envelope, "AccountID");
        java.util.List<Store.Account> team = team(store, account);
        String today = java.time.LocalDate.now(Store.ZONE).toString(), month = today.substring(0, 7);
        java.math.BigDecimal monthSales = sales(store, accountIds(team), month), target = java.math.BigDecimal.ZERO;
        String org = team.isEmpty() ? "" : team.get(0).orgID;
        for (Map<String, String> t : store.rows(SALES_TARGET)) {
            if (org.equalsIgnoreCase(t.get("OrgID")) && !"1".equals(t.get("IsDelete")) && String.valueOf(t.get("TargetMonth")).startsWith(month)) {
                target = target.add(new java.math.BigDecimal(t.get("TargetSale")));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("TodaySales", sales(store, accountIds(team), today).toPlainString());
        data.addProperty("MonthSales", monthSales.toPlainString());
        data.addProperty("TargetSale", target.toPlainString());
        data.addProperty("Rate", percent(monthSales.doubleValue(), target.doubleValue()));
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
