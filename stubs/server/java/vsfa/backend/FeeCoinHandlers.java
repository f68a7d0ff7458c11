// Stand-in backend actions of the daily coin report (JML.DayCoin.*), the coin balance and records
// computed from the passed reports (JML.Coin.QueryBalance / QueryRecordNew / QueryRecordDetail, JML.SalePut.IncomeMonth / IncomeDay / IncomeDtl), the
// sales-put totals per org and their confirmation (JML.SalePut.List / Create), and the staff account
// application (Account.AccountEntry.*), the fee agreement audit (FeeAgreement.*) and which agreements may be renewed
// (JML.FeeAgreement.RenewVerify): computed from the store, written to the same tables that
// the app downloads again (MS214_SalePut / TS87_SalePutProduct, the account applications).
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class FeeCoinHandlers {
    static final String MS214 = "MS214_SalePut";
    static final String TS87 = "TS87_SalePutProduct";
    /** Account applications kept by the stand-in (the app reads them online only). */
    static final String ACCOUNT_ENTRY = "AccountEntry";

    private FeeCoinHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("JML.DayCoin.Save", r -> dayCoinPricedSave(store, r));
        map.put("JML.DayCoin.Cancel", r -> dayCoinSetStatus(store, r, "04", null));
        map.put("JML.DayCoin.Audit", r -> dayCoinSetStatus(store, r, str(params(r), "Status"), str(params(r), "Remark")));
        map.put("JML.SalePut.Save", r -> salePutSave(store, r));
        map.put("JML.SalePut.AddAndEdit", r -> salePutAddAndEdit(store, r));
        map.put("JML.SalePut.Cancel", r -> dayCoinSetStatus(store, r, "04", null));
        map.put("JinMaiLang.SalePut.Audit", r -> dayCoinSetStatus(store, r, str(params(r), "Status"), str(params(r), "Remark")));
        map.put("JML.Coin.QueryBalance", r -> coinBalance(store, r));
        map.put("JML.Coin.QueryRecordNew", r -> coinRecords(store, r));
        map.put("JML.Coin.QueryRecordDetail", r -> dayRecords(coinRecordsOf(store, r), r));
        map.put("JML.SalePut.IncomeMonth", r -> incomeMonth(store, r));
        map.put("JML.SalePut.IncomeDay", r -> incomeDay(store, r));
        map.put("JML.SalePut.IncomeDtl", r -> incomeDtl(store, r));
        map.put("JML.SalePut.List", r -> salePutList(store, r));
        map.put("JML.SalePut.Create", r -> salePutCreate(store, r));
        map.put("FeeAgreement.GetFeeAgreement.FeeAgreementList", r -> feeAgreementList(store, r));
        map.put("FeeAgreement.GetFeeAgreement.FeeAgreementDetails", r -> feeAgreementDetails(store, r));
        map.put("FeeAgreement.Approval.FeeAgreement", r -> feeAgreementApproval(store, r));
        map.put("FeeAgreement.FeePlay.FeePlayRepeatCheck", r -> feePlayRepeatCheck(store, r));
        map.put("JML.FeeAgreement.FeePlayRepeatCheck", r -> feePlayRepeatCheck(store, r));
        map.put("FeeAgreement.PreCheck.TheSameItemInValidDateForJXPJ", r -> sameItemInValidDate(store, r));
        map.put("Account.AccountEntry.Apply", r -> accountApply(store, r));
        map.put("Account.AccountEntry.PagedQuery", r -> accountPagedQuery(store, r));
        map.put("Account.AccountEntry.GetByID", r -> accountGetById(store, r));
        map.put("Account.AccountEntry.Audit", r -> accountAudit(store, r));
        map.put("Account.Duty.QueryByCurrentRole", r -> accountDuties(store));
        map.put("Account.Role.QueryByCurrentRole", r -> accountRoles(store, r));
        map.put("Account.Dealer.IsJXC", r -> dealerIsJxc(store, r));
        map.put("JML.FeeAgreement.IdeaFeeCheck", r -> ideaFeeCheck(store, r));
        map.put("JML.FeeAgreement.FeeCheck", r -> feeCheck(store, r));
        map.put("JML.FeeAgreement.RenewVerify", r -> renewVerify(store, r));
        map.put("JML.FeeAgreement.Renew", r -> renew(store, r));
        map.put("JML.SendReward.SendRewardCheck", r -> sendRewardCheck(store, r));
        map.put("JML.SendReward.SendRewardApply", r -> sendRewardApply(store, r));
        map.put("JML.SendReward.SendRewardList", r -> sendRewardList(store, r));
        map.put("JML.SendReward.SendRewardDetailV2", r -> sendRewardDetail(store, r));
        map.put("JML.SendReward.SendRewardExecuteList", r -> sendRewardExecuteList(store, r));
        map.put("JML.SendReward.SendRewardTiaoMaPicture", r -> sendRewardExecutePhotos(store, r, "01", "条码进店", "TiaoMaPictureList"));
        map.put("JML.SendReward.SendRewardHuoDongPicture", r -> sendRewardExecutePhotos(store, r, "02", "派发活动", "HuoDongPictureList"));
        map.put("JML.SendReward.SendRewardExectFinish", r -> sendRewardExecuteFinish(store, r));
        // the stores near the user that the creative display and prize screens pick from
        map.put("BaseData.Customer.CusSearch", r -> cusSearch(store, r));
        // the fee page of a visit to a store that is not the user's
        map.put("JML.FeeAgreement.Download", r -> feeAgreementDownload(store, r));
        return map;
    }

    static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Store.Account account(Store store, JsonObject envelope) {
        String personId = str(envelope, "PersonID");
        for (Store.Company c : store.companies) {
            for (Store.Account a : c.accounts) {
                if (a.personID != null && a.personID.equalsIgnoreCase(personId)) return a;
            }
        }
        throw new IllegalArgumentException("未知的人员:" + personId);
    }

    private static Map<String, String> row(Store store, String table, String tid) {
        if (tid == null) return null;
        for (Map<String, String> r : store.rows(table)) {
            if (tid.equalsIgnoreCase(r.get("TID"))) return r;
        }
        return null;
    }

    /** New put (or edit of SalePut): one MS214 row pending audit, one TS87 row a product. */
    private static JsonElement dayCoinSave(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Store.Account a = account(store, envelope);
        String orgId = str(p, "OrgId");
        String putDate = str(p, "PutDate");
        if (orgId == null || orgId.isEmpty()) throw new IllegalArgumentException("请选择组织");
        if (putDate == null || putDate.isEmpty()) throw new IllegalArgumentException("请选择日期");
        JsonArray products = JsonParser.parseString(str(p, "ProductList") == null ? "[]" : str(p, "ProductList")).getAsJsonArray();
        if (products.size() == 0) throw new IllegalArgumentException("请填写商品数量");
        String now = Store.now();
        String salePutId = str(p, "SalePut");
        Map<String, String> head = salePutId == null ? null : row(store, MS214, salePutId);
        if (salePutId != null && head == null) throw new IllegalArgumentException("单据不存在:" + salePutId);
        if (head != null && !"01".equals(head.get("StatusKey"))) throw new IllegalArgumentException("单据已审核,不能修改");
        Map<String, String> m = head == null ? new LinkedHashMap<>() : new LinkedHashMap<>(head);
        if (head == null) m.put("TID", salePutId = UUID.randomUUID().toString());
        m.put("OrgID", orgId);
        m.put("PutDate", putDate);
        m.put("PutAccountID", a.accountID);
        m.put("PutPersonID", a.personID);
        m.put("PutPersonName", a.personName);
        m.put("StatusKey", "01");
        m.put("IsDelete", "0");
        store.put(MS214, m, now);
        // an edit replaces the product lines
        for (Map<String, String> old : store.rows(TS87)) {
            if (salePutId.equalsIgnoreCase(old.get("SalePutID")) && !"1".equals(old.get("IsDelete"))) {
                Map<String, String> d = new LinkedHashMap<>(old);
                d.put("IsDelete", "1");
                store.put(TS87, d, now);
            }
        }
        for (JsonElement e : products) {
            JsonObject item = e.getAsJsonObject();
            Map<String, String> d = new LinkedHashMap<>();
            d.put("TID", UUID.randomUUID().toString());
            d.put("SalePutID", salePutId);
            d.put("ProductID", str(item, "ProductID"));
            d.put("Count", str(item, "ProductCount"));
            d.put("IsDelete", "0");
            store.put(TS87, d, now);
        }
        JsonObject data = new JsonObject();
        data.addProperty("SalePut", salePutId);
        return data;
    }

    /** Daily coin report: the lines are priced by the rate of the putter's day-coin rule (RS115 > MS281 type 01 started > TS117). */
    private static JsonElement dayCoinPricedSave(Store store, JsonObject envelope) {
        JsonObject data = dayCoinSave(store, envelope).getAsJsonObject();
        String personId = account(store, envelope).personID;
        String putDate = str(params(envelope), "PutDate");
        priceLines(store, str(data, "SalePut"), productId -> {
            String rate = "0";
            for (Map<String, String> owner : store.rows("RS115_DayCoinRules_Ower")) {
                if (!personId.equalsIgnoreCase(owner.get("OwerID")) || "1".equals(owner.get("IsDelete"))) continue;
                Map<String, String> rule = row(store, "MS281_DayCoinRules", owner.get("DayCoinRulesID"));
                if (rule == null || "1".equals(rule.get("IsDelete")) || !"01".equals(rule.get("RuleType"))
                        || String.valueOf(rule.get("StartDate")).substring(0, 10).compareTo(putDate.substring(0, 10)) > 0) continue;
                for (Map<String, String> c : store.rows("TS117_DayCoinConfig")) {
                    if (rule.get("TID").equalsIgnoreCase(c.get("MS281ID")) && productId.equalsIgnoreCase(c.get("ProductID"))
                            && "01".equals(c.get("ConfigObject")) && !"1".equals(c.get("IsDelete"))) rate = c.get("Rate");
                }
            }
            return rate;
        });
        return data;
    }

    static final String TS121 = "TS121_SalePutFeeDetail";

    /**
     * Sales-put report (new, or edit of SalePut): the products' coins are count x the org's rate
     * (MS211_SalePutRate), the fees (TS121) add Coin x Operation; FactCoin is the whole.
     */
    private static JsonElement salePutSave(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String orgId = str(p, "OrgId");
        if (orgId == null || orgId.isEmpty()) throw new IllegalArgumentException("请选择组织");
        Map<String, String> edited = row(store, MS214, str(p, "SalePut"));
        p.addProperty("PutDate", edited == null ? Store.dbNow() : edited.get("PutDate"));
        JsonObject data = dayCoinSave(store, envelope).getAsJsonObject();
        String salePutId = str(data, "SalePut");
        String now = Store.now();
        java.math.BigDecimal total = priceLines(store, salePutId, productId -> {
            String rate = "0";
            for (Map<String, String> r : store.rows("MS211_SalePutRate")) {
                if (orgId.equalsIgnoreCase(r.get("OrgID")) && productId.equalsIgnoreCase(r.get("ProductID")) && !"1".equals(r.get("IsDelete"))) rate = r.get("Rate");
            }
            return rate;
        });
        for (Map<String, String> old : store.rows(TS121)) {
            if (salePutId.equalsIgnoreCase(old.get("MS214ID")) && !"1".equals(old.get("IsDelete"))) {
                Map<String, String> d = new LinkedHashMap<>(old);
                d.put("IsDelete", "1");
                store.put(TS121, d, now);
            }
        }
        JsonArray fees = JsonParser.parseString(str(p, "FeeList") == null ? "[]" : str(p, "FeeList")).getAsJsonArray();
        for (JsonElement e : fees) {
            JsonObject fee = e.getAsJsonObject();
            java.math.BigDecimal coin = new java.math.BigDecimal(str(fee, "Coin"));
            String operation = str(fee, "Operation");
            total = total.add(coin.multiply(new java.math.BigDecimal(operation == null || operation.isEmpty() ? "1" : operation)));
            Map<String, String> d = new LinkedHashMap<>();
            d.put("TID", UUID.randomUUID().toString());
            d.put("MS214ID", salePutId);
            d.put("SalePutFeeTypeKey", str(fee, "SalePutFeeTypeKey"));
            d.put("IsCash", str(fee, "IsCash"));
            d.put("Coin", coin.toPlainString());
            d.put("IsDelete", "0");
            store.put(TS121, d, now);
        }
        Map<String, String> head = new LinkedHashMap<>(row(store, MS214, salePutId));
        head.put("FactCoin", total.toPlainString());
        store.put(MS214, head, now);
        return data;
    }

    /** Sales-put of the income report: stored as JML.SalePut.Save stores it (an edit with SalePut), FactCoin as the user set it. */
    private static JsonElement salePutAddAndEdit(Store store, JsonObject envelope) {
        JsonObject data = salePutSave(store, envelope).getAsJsonObject();
        String factCoin = str(params(envelope), "FactCoin");
        if (factCoin != null && !factCoin.isEmpty()) {
            Map<String, String> head = new LinkedHashMap<>(row(store, MS214, str(data, "SalePut")));
            head.put("FactCoin", new java.math.BigDecimal(factCoin).toPlainString());
            store.put(MS214, head, Store.now());
        }
        return data;
    }

    /** Sets each product line's Rate (rateOf the product), Coin = Count x Rate and the product's name and prices; returns the coins. */
    private static java.math.BigDecimal priceLines(Store store, String salePutId, Function<String, String> rateOf) {
        String now = Store.now();
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (Map<String, String> d : store.rows(TS87)) {
            if (!salePutId.equalsIgnoreCase(d.get("SalePutID")) || "1".equals(d.get("IsDelete"))) continue;
            String rate = rateOf.apply(String.valueOf(d.get("ProductID")));
            Map<String, String> product = row(store, "MS06_Product", d.get("ProductID"));
            java.math.BigDecimal coin = new java.math.BigDecimal(d.get("Count")).multiply(new java.math.BigDecimal(rate));
            Map<String, String> m = new LinkedHashMap<>(d);
            m.put("Rate", rate);
            m.put("Coin", coin.toPlainString());
            if (product != null) {
                m.put("ProductName", product.get("ProductName"));
                m.put("ProductUnit", product.get("ProductUnit"));
                m.put("StandardPrice", product.get("StandardPrice"));
                m.put("CostPrice", product.get("CostPrice"));
            }
            store.put(TS87, m, now);
            total = total.add(coin);
        }
        return total;
    }

    /** Cancel (04) by the reporter, or audit (02 pass / 03 fail) of a pending put. */
    private static JsonElement dayCoinSetStatus(Store store, JsonObject envelope, String status, String remark) {
        JsonObject p = params(envelope);
        Map<String, String> head = row(store, MS214, str(p, "SalePut"));
        if (head == null) throw new IllegalArgumentException("单据不存在:" + str(p, "SalePut"));
        if (!"01".equals(head.get("StatusKey"))) throw new IllegalArgumentException("单据不是待审核状态");
        if (!"02".equals(status) && !"03".equals(status) && !"04".equals(status)) throw new IllegalArgumentException("无效的状态:" + status);
        Map<String, String> m = new LinkedHashMap<>(head);
        m.put("StatusKey", status);
        if (!"04".equals(status)) {
            Store.Account a = account(store, envelope);
            m.put("AuditAccountID", a.accountID);
            m.put("AuditPersonID", a.personID);
            m.put("AuditPersonName", a.personName);
            m.put("AuditDate", Store.dbNow());
            m.put("AuditRemark", remark);
        }
        store.put(MS214, m, Store.now());
        return new JsonObject();
    }

    /**
     * The caller's coin records: one per passed (02) daily put with coins, {RecordId (the put), Coin (its products'
     * coins), RecordTime (its PutDate), TypeName, Remark (its products and counts), HasDetail 0}, oldest first, each
     * with the balance after it (AfterCoin).
     */
    private static List<JsonObject> coinRecordsOf(Store store, JsonObject envelope) {
        Store.Account a = account(store, envelope);
        List<JsonObject> records = new ArrayList<>();
        for (Map<String, String> head : store.rows(MS214)) {
            if (!"02".equals(head.get("StatusKey")) || "1".equals(head.get("IsDelete")) || !a.personID.equalsIgnoreCase(head.get("PutPersonID"))) continue;
            java.math.BigDecimal coin = null;
            StringBuilder products = new StringBuilder();
            for (Map<String, String> d : store.rows(TS87)) {
                if (head.get("TID").equalsIgnoreCase(d.get("SalePutID")) && !"1".equals(d.get("IsDelete")) && d.get("Coin") != null) {
                    coin = (coin == null ? java.math.BigDecimal.ZERO : coin).add(new java.math.BigDecimal(d.get("Coin")));
                    products.append(products.length() == 0 ? "" : ", ").append(d.get("ProductName")).append(' ').append(d.get("Count")).append(d.get("ProductUnit") == null ? "" : d.get("ProductUnit"));
                }
            }
            if (coin == null) continue;
            String time = String.valueOf(head.get("PutDate"));
            JsonObject r = new JsonObject();
            r.addProperty("RecordId", head.get("TID"));
            r.addProperty("Coin", coin.toPlainString());
            r.addProperty("RecordTime", time.substring(0, Math.min(19, time.length())));
            r.addProperty("TypeName", "销量上报");
            r.addProperty("Remark", products.toString());
            r.addProperty("HasDetail", 0);
            records.add(r);
        }
        return withAfterCoin(records);
    }

    /** Sorts the records {Coin, RecordTime} oldest first and gives each the sum of the coins up to it (AfterCoin). */
    static List<JsonObject> withAfterCoin(List<JsonObject> records) {
        records.sort(java.util.Comparator.comparing(r -> r.get("RecordTime").getAsString()));
        java.math.BigDecimal after = java.math.BigDecimal.ZERO;
        for (JsonObject r : records) {
            after = after.add(r.get("Coin").getAsBigDecimal());
            r.addProperty("AfterCoin", after.toPlainString());
        }
        return records;
    }

    /** The records of the day (Parameters.OperateDate, yyyy-MM-dd): DetailRecords, a JSON string, newest first. */
    static JsonElement dayRecords(List<JsonObject> records, JsonObject envelope) {
        String day = String.valueOf(str(params(envelope), "OperateDate"));
        JsonArray list = new JsonArray();
        for (int i = records.size() - 1; i >= 0; i--) if (records.get(i).get("RecordTime").getAsString().startsWith(day)) list.add(records.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("DetailRecords", list.toString());
        return data;
    }

    /** Coins earned per day (yyyy-MM-dd, newest first): the sum of the caller's coin records of the day. */
    private static Map<String, Double> coinIncomeByDay(Store store, JsonObject envelope) {
        Map<String, Double> byDay = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        for (JsonObject r : coinRecordsOf(store, envelope)) {
            byDay.merge(r.get("RecordTime").getAsString().substring(0, 10), r.get("Coin").getAsDouble(), Double::sum);
        }
        return byDay;
    }

    /**
     * BalanceOLD (all coins earned), AvailableBalance (less what the exchange applications cost), the new points
     * (BalanceNEW, AvailableBalanceNEW), Balance (the earned coins and the new points), yesterday's and last month's earnings.
     */
    private static JsonElement coinBalance(Store store, JsonObject envelope) {
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        String yesterday = today.minusDays(1).toString();
        String lastMonth = today.minusMonths(1).toString().substring(0, 7);
        double balance = 0, yesterdayProfit = 0, lastMonthProfit = 0;
        for (Map.Entry<String, Double> e : coinIncomeByDay(store, envelope).entrySet()) {
            balance += e.getValue();
            if (e.getKey().equals(yesterday)) yesterdayProfit += e.getValue();
            if (e.getKey().startsWith(lastMonth)) lastMonthProfit += e.getValue();
        }
        JsonObject data = new JsonObject();
        java.math.BigDecimal[] newPoints = CoinHandlers.newPoints(store, envelope);
        data.addProperty("Balance", java.math.BigDecimal.valueOf(balance).add(newPoints[0]));
        data.addProperty("AvailableBalance", java.math.BigDecimal.valueOf(balance).subtract(CoinHandlers.exchanged(store, envelope, CoinHandlers.MS203)));
        data.addProperty("BalanceOLD", balance);
        data.addProperty("BalanceNEW", newPoints[0]);
        data.addProperty("AvailableBalanceNEW", newPoints[1]);
        data.addProperty("YesterdayProfit", yesterdayProfit);
        data.addProperty("LastMonthProfit", lastMonthProfit);
        return data;
    }

    /** This month's income (all coins, none paid out yet) and yesterday's. */
    private static JsonElement incomeMonth(Store store, JsonObject envelope) {
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        String yesterday = today.minusDays(1).toString();
        String month = today.toString().substring(0, 7);
        double monthTotal = 0, yesterdayIncome = 0;
        for (Map.Entry<String, Double> e : coinIncomeByDay(store, envelope).entrySet()) {
            if (e.getKey().startsWith(month)) monthTotal += e.getValue();
            if (e.getKey().equals(yesterday)) yesterdayIncome += e.getValue();
        }
        JsonObject data = new JsonObject();
        data.addProperty("MonthTotal", String.valueOf(monthTotal));
        data.addProperty("JiFeng", String.valueOf(monthTotal));
        data.addProperty("YiFa", "0");
        data.addProperty("WeiFa", String.valueOf(monthTotal));
        data.addProperty("Yesterday", String.valueOf(yesterdayIncome));
        return data;
    }

    /** The caller's passed (02) sales-puts that no summary holds yet (the stand-in marks a summarised one with SummaryDateTime). */
    private static List<Map<String, String>> unsummedPuts(Store store, JsonObject envelope, String orgId) {
        Store.Account a = account(store, envelope);
        List<Map<String, String>> puts = new ArrayList<>();
        for (Map<String, String> head : store.rows(MS214)) {
            if (!"02".equals(head.get("StatusKey")) || "1".equals(head.get("IsDelete")) || !a.accountID.equalsIgnoreCase(head.get("PutAccountID"))
                    || head.get("SummaryDateTime") != null || (orgId != null && !orgId.equalsIgnoreCase(head.get("OrgID")))) continue;
            puts.add(head);
        }
        return puts;
    }

    /**
     * Sales-put totals: per org of the caller's unsummarised passed puts, Records (a JSON string) of {OrgID, OrgName,
     * SaleAmount (count x standard price), TCAmount (the coins), ProList: per product {ProductID, ProductName, Rate,
     * Count, StandardPrice, CostPrice, ProductUnit, TCAmount}}.
     */
    private static JsonElement salePutList(Store store, JsonObject envelope) {
        Map<String, JsonObject> orgs = new LinkedHashMap<>();
        Map<String, JsonObject> lines = new LinkedHashMap<>();
        for (Map<String, String> head : unsummedPuts(store, envelope, null)) {
            String orgId = String.valueOf(head.get("OrgID"));
            JsonObject org = orgs.computeIfAbsent(orgId.toLowerCase(), k -> {
                Map<String, String> o = row(store, "MS03_Organization", orgId);
                JsonObject n = new JsonObject();
                n.addProperty("OrgID", orgId);
                n.addProperty("OrgName", o == null ? "" : o.get("OrgName"));
                n.addProperty("SaleAmount", "0");
                n.addProperty("TCAmount", "0");
                n.add("ProList", new JsonArray());
                return n;
            });
            for (Map<String, String> d : store.rows(TS87)) {
                if (!head.get("TID").equalsIgnoreCase(d.get("SalePutID")) || "1".equals(d.get("IsDelete"))) continue;
                Map<String, String> product = row(store, "MS06_Product", d.get("ProductID"));
                String price = d.get("StandardPrice") != null ? d.get("StandardPrice") : product == null ? "0" : product.get("StandardPrice");
                java.math.BigDecimal count = new java.math.BigDecimal(d.get("Count"));
                java.math.BigDecimal coin = new java.math.BigDecimal(d.get("Coin") == null ? "0" : d.get("Coin"));
                JsonObject line = lines.get(orgId.toLowerCase() + "/" + String.valueOf(d.get("ProductID")).toLowerCase());
                if (line == null) {
                    line = new JsonObject();
                    line.addProperty("ProductID", d.get("ProductID"));
                    line.addProperty("ProductName", product == null ? d.get("ProductName") : product.get("ProductName"));
                    line.addProperty("Rate", d.get("Rate"));
                    line.addProperty("Count", "0");
                    line.addProperty("StandardPrice", price);
                    line.addProperty("CostPrice", product == null ? d.get("CostPrice") : product.get("CostPrice"));
                    line.addProperty("ProductUnit", product == null ? d.get("ProductUnit") : product.get("ProductUnit"));
                    line.addProperty("TCAmount", "0");
                    lines.put(orgId.toLowerCase() + "/" + String.valueOf(d.get("ProductID")).toLowerCase(), line);
                    org.getAsJsonArray("ProList").add(line);
                }
                line.addProperty("Count", new java.math.BigDecimal(line.get("Count").getAsString()).add(count).toPlainString());
                line.addProperty("TCAmount", new java.math.BigDecimal(line.get("TCAmount").getAsString()).add(coin).toPlainString());
                org.addProperty("SaleAmount", new java.math.BigDecimal(org.get("SaleAmount").getAsString()).add(count.multiply(new java.math.BigDecimal(price))).toPlainString());
                org.addProperty("TCAmount", new java.math.BigDecimal(org.get("TCAmount").getAsString()).add(coin).toPlainString());
            }
        }
        JsonArray records = new JsonArray();
        for (JsonObject org : orgs.values()) records.add(org);
        JsonObject data = new JsonObject();
        data.addProperty("Records", records.toString());
        return data;
    }

    /** Confirms the totals of an org (OrgID): its puts in them are summarised and leave the totals. */
    private static JsonElement salePutCreate(Store store, JsonObject envelope) {
        List<Map<String, String>> puts = unsummedPuts(store, envelope, String.valueOf(str(params(envelope), "OrgID")));
        if (puts.isEmpty()) throw new IllegalArgumentException("没有可汇总的销量上报");
        String now = Store.now();
        for (Map<String, String> head : puts) {
            Map<String, String> m = new LinkedHashMap<>(head);
            m.put("SummaryDateTime", now);
            store.put(MS214, m, now);
        }
        return new JsonObject();
    }

    /** The month's (MonthCode yyyyMM) income, and each day's with coins, newest first: DayRecords is a JSON string of {DayDate, DayStr, Total, JiFeng, YiFa, WeiFa}. */
    private static JsonElement incomeDay(Store store, JsonObject envelope) {
        String code = String.valueOf(str(params(envelope), "MonthCode"));
        String month = code.length() < 6 ? "" : code.substring(0, 4) + "-" + code.substring(4, 6);
        double monthTotal = 0;
        JsonArray days = new JsonArray();
        for (Map.Entry<String, Double> e : coinIncomeByDay(store, envelope).entrySet()) {
            if (month.isEmpty() || !e.getKey().startsWith(month)) continue;
            monthTotal += e.getValue();
            JsonObject d = new JsonObject();
            d.addProperty("DayDate", e.getKey());
            d.addProperty("DayStr", e.getKey().substring(5, 7) + "月" + e.getKey().substring(8, 10) + "日");
            d.addProperty("Total", String.valueOf(e.getValue()));
            d.addProperty("JiFeng", String.valueOf(e.getValue()));
            d.addProperty("YiFa", "0");
            d.addProperty("WeiFa", String.valueOf(e.getValue()));
            days.add(d);
        }
        JsonObject data = new JsonObject();
        data.addProperty("MonthTotal", String.valueOf(monthTotal));
        data.addProperty("JiFeng", String.valueOf(monthTotal));
        data.addProperty("YiFa", "0");
        data.addProperty("WeiFa", String.valueOf(monthTotal));
        data.addProperty("DayRecords", days.toString());
        return data;
    }

    /**
     * One day's (DayDate, yyyy-MM-dd) income from the caller's coin records of the day (its passed puts): TiChengRecords
     * per product {ProductName, Count, FactCoin, BiaoZhun, SumCoin (its coins)}, ShiJi (the puts' FactCoin, else their
     * coins), BiaoZhun (their coins), JiFengRecords (one {Name, Coin, Direction 1} a put), no QiTaRecords, and Total, the
     * day's coins as IncomeDay gives them; the records are JSON strings.
     */
    private static JsonElement incomeDtl(Store store, JsonObject envelope) {
        String day = String.valueOf(str(params(envelope), "DayDate"));
        Map<String, JsonObject> products = new LinkedHashMap<>();
        JsonArray jiFeng = new JsonArray();
        java.math.BigDecimal shiJi = java.math.BigDecimal.ZERO, biaoZhun = java.math.BigDecimal.ZERO;
        for (JsonObject r : coinRecordsOf(store, envelope)) {
            if (!r.get("RecordTime").getAsString().startsWith(day)) continue;
            Map<String, String> head = row(store, MS214, r.get("RecordId").getAsString());
            java.math.BigDecimal coin = r.get("Coin").getAsBigDecimal();
            biaoZhun = biaoZhun.add(coin);
            shiJi = shiJi.add(head.get("FactCoin") == null ? coin : new java.math.BigDecimal(head.get("FactCoin")));
            JsonObject j = new JsonObject();
            j.addProperty("Name", r.get("TypeName").getAsString() + " " + r.get("Remark").getAsString());
            j.addProperty("Coin", coin.toPlainString());
            j.addProperty("Direction", 1);
            jiFeng.add(j);
            for (Map<String, String> d : store.rows(TS87)) {
                if (!head.get("TID").equalsIgnoreCase(d.get("SalePutID")) || "1".equals(d.get("IsDelete")) || d.get("Coin") == null) continue;
                JsonObject line = products.computeIfAbsent(String.valueOf(d.get("ProductID")).toLowerCase(), k -> {
                    JsonObject n = new JsonObject();
                    n.addProperty("ProductName", d.get("ProductName"));
                    n.addProperty("Count", "0");
                    n.addProperty("SumCoin", "0");
                    return n;
                });
                line.addProperty("Count", new java.math.BigDecimal(line.get("Count").getAsString()).add(new java.math.BigDecimal(d.get("Count"))).toPlainString());
                String sum = new java.math.BigDecimal(line.get("SumCoin").getAsString()).add(new java.math.BigDecimal(d.get("Coin"))).toPlainString();
                line.addProperty("SumCoin", sum);
                line.addProperty("BiaoZhun", sum);
                line.addProperty("FactCoin", sum);
            }
        }
        JsonArray tiCheng = new JsonArray();
        for (JsonObject line : products.values()) tiCheng.add(line);
        JsonObject data = new JsonObject();
        data.addProperty("TiChengRecords", tiCheng.toString());
        data.addProperty("ShiJi", shiJi.toPlainString());
        data.addProperty("BiaoZhun", biaoZhun.toPlainString());
        data.addProperty("JiFengRecords", jiFeng.toString());
        data.addProperty("QiTaRecords", "[]");
        data.addProperty("Total", biaoZhun.toPlainString());
        return data;
    }

    /** One page (Page from 1, Row) of the days with coins: Records is a JSON string of {RecordDate, Income, Payout, Total, HasRecord}. */
    private static JsonElement coinRecords(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        int page = p.has("Page") ? Math.max(1, p.get("Page").getAsInt()) : 1;
        int rows = p.has("Row") ? Math.max(1, p.get("Row").getAsInt()) : 20;
        List<Map.Entry<String, Double>> days = new ArrayList<>(coinIncomeByDay(store, envelope).entrySet());
        JsonArray records = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(days.size(), page * rows); i++) {
            JsonObject r = new JsonObject();
            r.addProperty("RecordDate", days.get(i).getKey());
            r.addProperty("Income", String.valueOf(days.get(i).getValue()));
            r.addProperty("Payout", "0");
            r.addProperty("Total", String.valueOf(days.get(i).getValue()));
            r.addProperty("HasRecord", 1);
            records.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Records", records.toString());
        return data;
    }

    /** A new staff account application (Parameters = the form), pending approval (01). */
    private static JsonElement accountApply(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Store.Account a = account(store, envelope);
        if (str(p, "PersonName") == null || str(p, "PersonName").isEmpty()) throw new IllegalArgumentException("请填写姓名");
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) m.put(e.getKey(), str(p, e.getKey()));
        m.put("TID", UUID.randomUUID().toString());
        m.put("StatusKey", "01");
        m.put("DutyName", lesseeKeyName(store, "C220", m.get("Duty")));
        m.put("RecruitTypeName", lesseeKeyName(store, "C289", m.get("RecruitTypeKey")));
        m.put("MakerPersonName", a.personName);
        m.put("MakerDateTime", Store.now());
        Map<String, String> dealer = row(store, "MS07_Customer", m.get("DealerID"));
        if (dealer != null) m.put("DealerName", dealer.get("CustomerName"));
        Map<String, String> role = row(store, "AccountRole", m.get("RoleID"));
        if (role != null) m.put("RoleName", role.get("RoleName"));
        store.put(ACCOUNT_ENTRY, m, Store.now());
        return new JsonObject();
    }

    /** The name the company gives a key of its code category (SCM04_LesseeKey); the key itself when it has none. */
    private static String lesseeKeyName(Store store, String category, String key) {
        return CustomerHandlers.keyName(store, "SCM04_LesseeKey", category, key);
    }

    static JsonObject toJson(Map<String, String> r) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : r.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static boolean inTime(String time, String begin, String end) {
        String t = time == null ? "" : time;
        return (begin == null || begin.isEmpty() || t.compareTo(begin) >= 0)
                && (end == null || end.isEmpty() || t.substring(0, Math.min(t.length(), end.length())).compareTo(end) <= 0);
    }

    /**
     * One page (PageIndex from 1, PageSize) of the applications, newest first: the applicant's own
     * (ApplyPersonID) or, for an approver (AuditPersonID), all; by Status (blank: all), maker time
     * and name.
     */
    private static JsonElement accountPagedQuery(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String applicant = str(p, "ApplyPersonID");
        String status = str(p, "Status");
        String name = str(p, "PersonName");
        int pageIndex = p.has("PageIndex") ? Math.max(1, p.get("PageIndex").getAsInt()) : 1;
        // the app leaves PageSize at 0 (its options never set it): one page of all rows then
        int pageSize = p.has("PageSize") ? p.get("PageSize").getAsInt() : 20;
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> r : store.rows(ACCOUNT_ENTRY)) {
            if (applicant != null && !applicant.isEmpty() && !applicant.equalsIgnoreCase(r.get("ApplyPersonID"))) continue;
            if (status != null && !status.isEmpty() && !status.equals(r.get("StatusKey"))) continue;
            if (name != null && !name.isEmpty() && !String.valueOf(r.get("PersonName")).contains(name)) continue;
            if (!inTime(r.get("MakerDateTime"), str(p, "BeginTime"), str(p, "EndTime"))) continue;
            all.add(r);
        }
        all.sort((x, y) -> String.valueOf(y.get("MakerDateTime")).compareTo(String.valueOf(x.get("MakerDateTime"))));
        JsonArray rows = new JsonArray();
        if (pageSize <= 0) pageSize = Math.max(1, all.size());
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(all.size(), pageIndex * pageSize); i++) rows.add(toJson(all.get(i)));
        JsonObject data = new JsonObject();
        data.addProperty("PageIndex", pageIndex);
        data.addProperty("PageSize", pageSize);
        data.addProperty("Total", all.size());
        data.add("Rows", rows);
        return data;
    }

    private static JsonElement accountGetById(Store store, JsonObject envelope) {
        Map<String, String> r = row(store, ACCOUNT_ENTRY, str(params(envelope), "TID"));
        if (r == null) throw new IllegalArgumentException("申请不存在");
        JsonObject data = new JsonObject();
        data.add("Account", toJson(r));
        return data;
    }

    /** Pass (03) or reject (04) a pending (01) application. */
    private static JsonElement accountAudit(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> r = row(store, ACCOUNT_ENTRY, str(p, "TID"));
        if (r == null) throw new IllegalArgumentException("申请不存在");
        if (!"01".equals(r.get("StatusKey"))) throw new IllegalArgumentException("申请不是待审核状态");
        String status = str(p, "Status");
        if (!"03".equals(status) && !"04".equals(status)) throw new IllegalArgumentException("无效的状态:" + status);
        Store.Account a = account(store, envelope);
        Map<String, String> m = new LinkedHashMap<>(r);
        m.put("StatusKey", status);
        m.put("ApprovalPersonName", a.personName);
        m.put("ApprovalDateTime", Store.now());
        store.put(ACCOUNT_ENTRY, m, Store.now());
        return new JsonObject();
    }

    static final String MS174 = "MS174_FeeAgreement";

    private static List<Map<String, String>> detailRows(Store store, String table, String agreementId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : store.rows(table)) {
            if (agreementId.equalsIgnoreCase(r.get("FeeAgreementID")) && !"1".equals(r.get("IsDelete"))) list.add(r);
        }
        return list;
    }

    private static String customerName(Store store, String customerId) {
        Map<String, String> c = row(store, "MS07_Customer", customerId);
        return c == null ? null : c.get("CustomerName");
    }

    /**
     * One page (PageIndex from 1, PageSize) of the agreements by FeeStatus, customer and maker name, sign date in
     * BeginTime..EndTime, the customer's channel (ChannelType) and the org (OrgID, or one below it) of the maker's person.
     */
    private static JsonElement feeAgreementList(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String status = str(p, "FeeStatus");
        String customer = str(p, "CustomerName");
        String person = str(p, "PersonName");
        String org = str(p, "OrgID"), channel = str(p, "ChannelType");
        int pageIndex = p.has("PageIndex") ? Math.max(1, p.get("PageIndex").getAsInt()) : 1;
        // the app leaves PageSize at 0 (its options never set it): one page of all rows then
        int pageSize = p.has("PageSize") ? p.get("PageSize").getAsInt() : 20;
        List<JsonObject> all = new ArrayList<>();
        for (Map<String, String> r : store.rows(MS174)) {
            if ("1".equals(r.get("IsDelete"))) continue;
            if (status != null && !status.isEmpty() && !status.equals(r.get("FeeStatus"))) continue;
            String name = customerName(store, r.get("CustomerID"));
            if (customer != null && !customer.isEmpty() && !String.valueOf(name).contains(customer)) continue;
            if (person != null && !person.isEmpty() && !String.valueOf(r.get("MakerPersonName")).contains(person)) continue;
            if (!inTime(r.get("SingDate"), str(p, "BeginTime"), str(p, "EndTime"))) continue;
            Map<String, String> c = row(store, "MS07_Customer", r.get("CustomerID")), a = row(store, "MS01_Account", r.get("AccountID"));
            if (channel != null && !channel.isEmpty() && (c == null || !channel.equals(c.get("Channel")))) continue;
            if (org != null && !org.isEmpty() && (a == null || !AttendanceHandlers.personInOrg(store, a.get("PersonID"), org))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("TID", r.get("TID"));
            o.addProperty("CustomerName", name);
            o.addProperty("Amount", r.get("Amount"));
            o.addProperty("FeeNumber", r.get("FeeNumber"));
            o.addProperty("StartDate", r.get("StartDate"));
            o.addProperty("EndDate", r.get("EndDate"));
            o.addProperty("SingDate", r.get("SingDate"));
            o.addProperty("PersonName", r.get("MakerPersonName"));
            o.addProperty("FeeStatusKey", r.get("FeeStatus"));
            all.add(o);
        }
        if (pageSize <= 0) pageSize = Math.max(1, all.size());
        JsonArray orders = new JsonArray();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(all.size(), pageIndex * pageSize); i++) orders.add(all.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("PageIndex", pageIndex);
        data.addProperty("PageSize", pageSize);
        data.addProperty("TotalCount", all.size());
        data.add("Orders", orders);
        return data;
    }

    /** The tables that hang on an agreement (FeeAgreementID), sent with the store's agreements by JML.FeeAgreement.Download. */
    private static final String[] AGREEMENT_TABLES = {"TS68_FeeAgreementDtl", "TS69_FeePaymentDtl", "TS70_FeeExChangeDtl", "TS71_FeeAgreementPic",
            "TS74_FeeExChangeRecord", "TS132_FeePlayApplyFeeID", "RS140_FeeBlock", "MS468_FeeAgreementDtl_PXAudit", "TS266_FeeAgreementDtl", "JML164_FeeAgreementDtlExt"};

    /**
     * {CustomerID} -> the store's agreements (MS174, not deleted) and their rows of each table above, its fee payout
     * applications (MS311) with their photos (TS133); each field the JSON text of those rows, named by the table's prefix.
     */
    private static JsonElement feeAgreementDownload(Store store, JsonObject envelope) {
        String customer = str(params(envelope), "CustomerID");
        if (customer == null || customer.isEmpty()) throw new IllegalArgumentException("缺少CustomerID");
        JsonObject data = new JsonObject();
        JsonArray fees = new JsonArray();
        List<String> ids = new ArrayList<>();
        for (Map<String, String> r : store.rows(MS174)) {
            if ("1".equals(r.get("IsDelete")) || !customer.equalsIgnoreCase(r.get("CustomerID"))) continue;
            fees.add(toJson(r));
            ids.add(r.get("TID"));
        }
        data.addProperty("MS174", fees.toString());
        for (String table : AGREEMENT_TABLES) {
            JsonArray rows = new JsonArray();
            for (String id : ids) for (Map<String, String> r : detailRows(store, table, id)) rows.add(toJson(r));
            data.addProperty(table.substring(0, table.indexOf('_')), rows.toString());
        }
        JsonArray applies = new JsonArray(), pics = new JsonArray();
        for (Map<String, String> a : store.rows("MS311_FeePlayApply")) {
            if ("1".equals(a.get("IsDelete")) || !customer.equalsIgnoreCase(a.get("CustomerID"))) continue;
            applies.add(toJson(a));
            for (Map<String, String> r : store.rows("TS133_FeePlayApplyPic")) {
                if (!"1".equals(r.get("IsDelete")) && String.valueOf(a.get("TID")).equalsIgnoreCase(r.get("FeePlayApplyID"))) pics.add(toJson(r));
            }
        }
        data.addProperty("MS311", applies.toString());
        data.addProperty("TS133", pics.toString());
        return data;
    }

    /** The agreement with its display items (TS110), fee items (TS68) and photos (TS71). */
    private static JsonElement feeAgreementDetails(Store store, JsonObject envelope) {
        String id = str(params(envelope), "AgreementID");
        Map<String, String> fee = row(store, MS174, id);
        if (fee == null) throw new IllegalArgumentException("费用协议不存在:" + id);
        JsonObject data = new JsonObject();
        data.add("FeeAgreementInfo", toJson(fee));
        JsonArray display = new JsonArray();
        for (Map<String, String> r : detailRows(store, "TS110_FeeAgreementPromotion", id)) display.add(toJson(r));
        data.add("DisplayItems", display);
        JsonArray items = new JsonArray();
        for (Map<String, String> r : detailRows(store, "TS68_FeeAgreementDtl", id)) items.add(toJson(r));
        data.add("FeeAgreementItems", items);
        JsonArray pics = new JsonArray();
        for (Map<String, String> r : detailRows(store, "TS71_FeeAgreementPic", id)) pics.add(toJson(r));
        data.add("FeeAgreementPic", pics);
        data.addProperty("CustomerName", customerName(store, fee.get("CustomerID")));
        return data;
    }

    /** Sets the audited status (first audit of 01: 03 pass / 02 fail; second of 03: 05 / 04) and logs it (TS73). */
    private static JsonElement feeAgreementApproval(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> fee = row(store, MS174, str(p, "AgreementID"));
        if (fee == null) throw new IllegalArgumentException("费用协议不存在:" + str(p, "AgreementID"));
        String status = str(p, "AgreementStatus");
        String before = fee.get("FeeStatus");
        boolean first = "01".equals(before) && ("02".equals(status) || "03".equals(status));
        boolean second = "03".equals(before) && ("04".equals(status) || "05".equals(status));
        if (!first && !second) throw new IllegalArgumentException("费用协议不是待审核状态");
        Store.Account a = account(store, envelope);
        String now = Store.now();
        Map<String, String> m = new LinkedHashMap<>(fee);
        m.put("FeeStatus", status);
        store.put(MS174, m, now);
        Map<String, String> log = new LinkedHashMap<>();
        log.put("TID", UUID.randomUUID().toString());
        log.put("FeeAgreementID", fee.get("TID"));
        log.put("AccountID", a.accountID);
        log.put("PersonID", a.personID);
        log.put("OptDateTime", now);
        log.put("BeforeStatus", before);
        log.put("AfterStatus", status);
        log.put("IsDelete", "0");
        store.put("TS73_FeeOperateLog", log, now);
        return new JsonObject();
    }

    /** A fee payout (MS311 with its TS132 agreement rows) may be applied once per agreement and month (MonthId yyyyMM; without one, the JML check's, this month). */
    private static JsonElement feePlayRepeatCheck(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String feeId = str(p, "FeeAgreementID");
        String month = p.has("MonthId") ? str(p, "MonthId") : java.time.LocalDate.now(Store.ZONE).format(java.time.format.DateTimeFormatter.ofPattern("yyyyMM"));
        for (Map<String, String> d : store.rows("TS132_FeePlayApplyFeeID")) {
            if (!String.valueOf(feeId).equalsIgnoreCase(d.get("FeeAgreementID")) || "1".equals(d.get("IsDelete"))) continue;
            Map<String, String> apply = row(store, "MS311_FeePlayApply", d.get("FeePlayApplyID"));
            if (apply != null && !"1".equals(apply.get("IsDelete")) && String.valueOf(month).equals(apply.get("MonthID"))) {
                throw new IllegalArgumentException("此协议本月已举证费用发放申请！");
            }
        }
        return new JsonObject();
    }

    /**
     * The fee items (TS68) of the customer's agreements (customerId) in force or on their way (FeeStatus 01, 02, 03, 05)
     * whose dates (the actual end date where there is one) overlap newStartDate..newEndDate, other than the one edited
     * (editMs174Tid); the app refuses a new agreement that holds one of these items.
     */
    private static JsonElement sameItemInValidDate(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String customerId = str(p, "customerId"), start = day(str(p, "newStartDate")), end = day(str(p, "newEndDate"));
        JsonArray items = new JsonArray();
        for (Map<String, String> fee : store.rows("MS174_FeeAgreement")) {
            String feeEnd = day(fee.get("FactEndDate") != null ? fee.get("FactEndDate") : fee.get("EndDate"));
            if ("1".equals(fee.get("IsDelete")) || !String.valueOf(customerId).equalsIgnoreCase(fee.get("CustomerID"))
                    || String.valueOf(fee.get("TID")).equalsIgnoreCase(str(p, "editMs174Tid"))
                    || !java.util.Arrays.asList("01", "02", "03", "05").contains(fee.get("FeeStatus"))
                    || start.compareTo(feeEnd) > 0 || end.compareTo(day(fee.get("StartDate"))) < 0) continue;
            for (Map<String, String> d : store.rows("TS68_FeeAgreementDtl")) {
                if ("1".equals(d.get("IsDelete")) || !String.valueOf(fee.get("TID")).equalsIgnoreCase(d.get("FeeAgreementID"))) continue;
                Map<String, String> feeItem = row(store, "MS175_FeeItem", d.get("FeeItemID"));
                JsonObject item = new JsonObject();
                item.addProperty("TID", fee.get("TID"));
                item.addProperty("FeeItemID", d.get("FeeItemID"));
                item.addProperty("FeeItemName", feeItem != null ? feeItem.get("FeeItemName") : d.get("FeeItemName"));
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("Items", items);
        return data;
    }

    /** The day (yyyy-MM-dd) of a date and time, "" when there is none. */
    private static String day(String dateTime) {
        return dateTime == null ? "" : dateTime.length() > 10 ? dateTime.substring(0, 10) : dateTime;
    }

    /** The duties a new staff account may take (lessee keys C220); Remark 1 marks those that need a dealer. */
    private static JsonElement accountDuties(Store store) {
        JsonArray rows = new JsonArray();
        for (Map<String, String> k : store.rows("SCM04_LesseeKey")) {
            if (!"C220".equals(k.get("CodeCategory")) || "1".equals(k.get("IsDelete"))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("value", k.get("Key"));
            row.addProperty("text", k.get("Value"));
            row.addProperty("selected", "1".equals(k.get("Remark")));
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("Rows", rows);
        return data;
    }

    /** The roles of the stand-in's AccountRole table, those of the dealer (DealerID) or of none. */
    private static JsonElement accountRoles(Store store, JsonObject envelope) {
        String dealerId = str(params(envelope), "DealerID");
        JsonArray rows = new JsonArray();
        for (Map<String, String> r : store.rows("AccountRole")) {
            String own = r.get("DealerID");
            if ("1".equals(r.get("IsDelete")) || (own != null && !own.isEmpty() && !own.equalsIgnoreCase(dealerId))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("value", r.get("TID"));
            row.addProperty("text", r.get("RoleName"));
            row.addProperty("selected", false);
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("Rows", rows);
        return data;
    }

    /** Whether the dealer keeps its stock in the dealer system (MS07_Customer.IsJXC = 1). */
    private static JsonElement dealerIsJxc(Store store, JsonObject envelope) {
        Map<String, String> dealer = row(store, "MS07_Customer", str(params(envelope), "TID"));
        if (dealer == null) throw new IllegalArgumentException("经销商不存在:" + str(params(envelope), "TID"));
        JsonObject data = new JsonObject();
        data.addProperty("Data", "1".equals(dealer.get("IsJXC")));
        return data;
    }

    /** A creative display may be reported for an active store that has none pending audit (MS343_IdeaFee FeeStatus 01). */
    private static JsonElement ideaFeeCheck(Store store, JsonObject envelope) {
        String customerId = str(params(envelope), "CustomerID");
        Map<String, String> customer = row(store, "MS07_Customer", customerId);
        if (customer == null || "1".equals(customer.get("IsDelete"))) throw new IllegalArgumentException("门店不存在:" + customerId);
        for (Map<String, String> fee : store.rows("MS343_IdeaFee")) {
            if (customerId.equalsIgnoreCase(fee.get("CustomerID")) && "01".equals(fee.get("FeeStatus")) && !"1".equals(fee.get("IsDelete"))) {
                throw new IllegalArgumentException("该门店已有待审核的创意堆头:" + fee.get("FeeNumber"));
            }
        }
        return new JsonObject();
    }

    /** Fee work may start for a store (CheckTypeKey CID, the check the app asks before a new agreement) that exists and is enabled. */
    private static JsonElement feeCheck(Store store, JsonObject envelope) {
        String customerId = str(params(envelope), "CustomerID");
        Map<String, String> customer = row(store, "MS07_Customer", customerId);
        if (customer == null || "1".equals(customer.get("IsDelete"))) throw new IllegalArgumentException("门店不存在:" + customerId);
        if ("0".equals(customer.get("IsEnabled"))) throw new IllegalArgumentException("门店已停用:" + customer.get("CustomerName"));
        return new JsonObject();
    }

    /**
     * Whether each agreement (FeeIDs) may be renewed: it is in force (FeeStatus 05 已生效 of the JML status list) and the store has no renewal of it
     * yet, i.e. no other agreement of the same customer and display tag that starts after it ends.
     */
    private static JsonElement renewVerify(Store store, JsonObject envelope) {
        JsonArray results = new JsonArray();
        JsonElement ids = params(envelope).get("FeeIDs");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Map<String, String> fee = row(store, "MS174_FeeAgreement", id.getAsString());
                boolean can = fee != null && !"1".equals(fee.get("IsDelete")) && "05".equals(fee.get("FeeStatus"));
                for (Map<String, String> other : can ? store.rows("MS174_FeeAgreement") : new ArrayList<Map<String, String>>()) {
                    if (other != fee && !"1".equals(other.get("IsDelete"))
                            && String.valueOf(fee.get("CustomerID")).equalsIgnoreCase(other.get("CustomerID"))
                            && String.valueOf(fee.get("FeeFlagKey")).equals(String.valueOf(other.get("FeeFlagKey")))
                            && other.get("StartDate") != null && fee.get("EndDate") != null
                            && other.get("StartDate").substring(0, 10).compareTo(fee.get("EndDate").substring(0, 10)) > 0) {
                        can = false;
                    }
                }
                JsonObject result = new JsonObject();
                result.addProperty("FeeID", id.getAsString());
                result.addProperty("IsCanRenewFee", can);
                results.add(result);
            }
        }
        JsonObject data = new JsonObject();
        data.add("Results", results);
        return data;
    }

    /**
     * The renewal page's renew (FeeId): an agreement that RenewVerify lets renew gets its next term, a copy of its row
     * and fee items (TS68) to be audited (01), its dates moved on by its length so it starts the day after it ends.
     */
    private static JsonElement renew(Store store, JsonObject envelope) {
        String id = str(params(envelope), "FeeId");
        JsonArray ids = new JsonArray();
        ids.add(String.valueOf(id));
        JsonObject verify = new JsonObject();
        verify.add("Parameters", new JsonObject());
        verify.getAsJsonObject("Parameters").add("FeeIDs", ids);
        if (!renewVerify(store, verify).getAsJsonObject().getAsJsonArray("Results").get(0).getAsJsonObject().get("IsCanRenewFee").getAsBoolean()) {
            throw new IllegalArgumentException("该协议不能续签:" + id);
        }
        Map<String, String> fee = row(store, MS174, id);
        Store.Account a = account(store, envelope);
        String now = Store.now();
        long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(fee.get("StartDate").substring(0, 10)),
                java.time.LocalDate.parse(fee.get("EndDate").substring(0, 10))) + 1;
        Map<String, String> next = new LinkedHashMap<>(fee);
        next.put("TID", UUID.randomUUID().toString());
        next.put("FeeNumber", fee.get("FeeNumber") + "-1");
        next.put("FeeStatus", "01");
        for (String date : new String[]{"StartDate", "EndDate", "FirstExChangeDate"}) {
            String v = fee.get(date);
            if (v != null && v.length() >= 10) next.put(date, java.time.LocalDate.parse(v.substring(0, 10)).plusDays(days) + v.substring(10));
        }
        next.put("SingDate", Store.dbNow());
        next.put("AccountID", a.accountID);
        next.put("MakerPersonName", a.personName);
        next.put("MakerDateTime", Store.dbNow());
        store.put(MS174, next, now);
        for (Map<String, String> d : detailRows(store, "TS68_FeeAgreementDtl", id)) {
            Map<String, String> item = new LinkedHashMap<>(d);
            item.put("TID", UUID.randomUUID().toString());
            item.put("FeeAgreementID", next.get("TID"));
            store.put("TS68_FeeAgreementDtl", item, now);
        }
        JsonObject data = new JsonObject();
        data.addProperty("FeeID", next.get("TID"));
        return data;
    }

    /** The customer search of CustomerHandlers, with the (here empty) product groups, dealers and tags that this answer also carries. */
    private static JsonElement cusSearch(Store store, JsonObject envelope) {
        JsonObject data = CustomerHandlers.search(store, envelope).getAsJsonObject();
        for (String list : new String[]{"Dealers", "ProductCustomerGroup", "TS99s", "FeeTags", "MS258s"}) {
            if (!data.has(list)) data.addProperty(list, "[]");
        }
        return data;
    }

    /** Prize distributions (reward applications) kept by the stand-in; the app reads them online only. */
    static final String SEND_REWARD = "SendReward";

    /** A store may get a prize distribution with a dealer when both are active. */
    private static JsonElement sendRewardCheck(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> customer = row(store, "MS07_Customer", str(p, "CustomerID"));
        if (customer == null || "1".equals(customer.get("IsDelete"))) throw new IllegalArgumentException("门店不存在:" + str(p, "CustomerID"));
        if (row(store, "MS07_Customer", str(p, "DealerID")) == null) throw new IllegalArgumentException("经销商不存在:" + str(p, "DealerID"));
        return new JsonObject();
    }

    /** The application (Entity: store, dealer, dates, range, people covered, counts per prize item) and its photo paths, pending approval. */
    private static JsonElement sendRewardApply(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        JsonElement e = p.get("Entity");
        JsonObject entity = e == null ? new JsonObject() : e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
        Map<String, String> customer = row(store, "MS07_Customer", str(entity, "CustomerID"));
        if (customer == null) throw new IllegalArgumentException("请选择门店");
        Store.Account a = account(store, envelope);
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> f : entity.entrySet()) m.put(f.getKey(), str(entity, f.getKey()));
        m.put("TID", UUID.randomUUID().toString());
        m.put("RewardNumber", "YJ" + (store.rows(SEND_REWARD).size() + 1001));
        m.put("Status", "01");
        m.put("StatusText", "待审批");
        m.put("CustomerNumber", customer.get("CustomerNumber"));
        m.put("CustomerName", customer.get("CustomerName"));
        m.put("ApplyPersonID", a.personID);
        m.put("ApplyDateTime", Store.now());
        m.put("BingXiangPictureList", str(p, "BingXiangPictureList"));
        m.put("HaiBaoPictureList", str(p, "HaiBaoPictureList"));
        store.put(SEND_REWARD, m, Store.now());
        return new JsonObject();
    }

    /** One application: its fields with the dealer, range and applicant names, a count per prize item (the items of setting C469) and its photo paths. */
    private static JsonElement sendRewardDetail(Store store, JsonObject envelope) {
        Map<String, String> r = row(store, SEND_REWARD, str(params(envelope), "TID"));
        if (r == null) throw new IllegalArgumentException("派发记录不存在");
        JsonObject detail = toJson(r);
        Map<String, String> dealer = row(store, "MS07_Customer", r.get("DealerID"));
        detail.addProperty("DealerName", dealer == null ? null : dealer.get("CustomerName"));
        for (Map<String, String> k : store.rows("SCM04_LesseeKey"))
            if ("C284".equals(k.get("CodeCategory")) && String.valueOf(k.get("Key")).equals(r.get("AreaRange"))) detail.addProperty("AreaRangeName", k.get("Value"));
        Map<String, String> person = row(store, "MS02_Person", r.get("ApplyPersonID"));
        detail.addProperty("ApplyPersonName", person == null ? null : person.get("PersonName"));
        JsonArray rewards = new JsonArray();
        for (Map<String, String> c : store.rows("CM01_LesseeCM")) {
            if (!"C469".equals(c.get("LesseeCMKey"))) continue;
            for (String item : c.get("LesseeCMValue").split(",")) {
                String key = item.split(":")[0];
                if (r.get(key) == null) continue;
                JsonObject reward = new JsonObject();
                reward.addProperty("key", key);
                reward.addProperty("value", (int) Double.parseDouble(r.get(key)));
                rewards.add(reward);
            }
        }
        detail.add("RewardList", rewards);
        JsonObject data = new JsonObject();
        data.add("Detail", detail);
        for (String list : new String[]{"BingXiangPictureList", "HaiBaoPictureList"})
            data.add(list, r.get(list) == null ? new JsonArray() : JsonParser.parseString(r.get(list)));
        return data;
    }

    /** One page (PageIndex from 1, PageSize) of the user's applications of the Status asked for (blank: all), newest first. */
    private static JsonElement sendRewardList(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String personId = str(envelope, "PersonID");
        String status = str(p, "Status");
        int pageIndex = p.has("PageIndex") ? Math.max(1, p.get("PageIndex").getAsInt()) : 1;
        // the app leaves PageSize at 0 (its options never set it): one page of all rows then
        int pageSize = p.has("PageSize") ? p.get("PageSize").getAsInt() : 20;
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> r : store.rows(SEND_REWARD)) {
            if (status != null && !status.isEmpty() && !status.equals(r.get("Status"))) continue;
            if (personId != null && personId.equalsIgnoreCase(r.get("ApplyPersonID"))) all.add(r);
        }
        all.sort((x, y) -> String.valueOf(y.get("ApplyDateTime")).compareTo(String.valueOf(x.get("ApplyDateTime"))));
        JsonArray records = new JsonArray();
        if (pageSize <= 0) pageSize = Math.max(1, all.size());
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(all.size(), pageIndex * pageSize); i++) records.add(toJson(all.get(i)));
        JsonObject data = new JsonObject();
        data.add("Records", records);
        return data;
    }

    /** The photo batches taken while executing an approved prize distribution (one row a save: its type, photo count and paths). */
    static final String SEND_REWARD_EXECUTE = "SendRewardExecute";

    /** The application, which must be approved (02) and not yet executed to take its execution. */
    private static Map<String, String> approvedSendReward(Store store, JsonObject p) {
        Map<String, String> r = row(store, SEND_REWARD, str(p, "TID"));
        if (r == null) throw new IllegalArgumentException("派发记录不存在");
        if (!"02".equals(r.get("Status"))) throw new IllegalArgumentException("派发记录未审核通过,不能执行");
        return r;
    }

    /** One save of execution photos of the type (01 barcode in store, 02 distribution activity), under its batch time. */
    private static JsonElement sendRewardExecutePhotos(Store store, JsonObject envelope, String type, String typeName, String listName) {
        JsonObject p = params(envelope);
        Map<String, String> r = approvedSendReward(store, p);
        String list = str(p, listName);
        JsonArray photos = list == null ? new JsonArray() : JsonParser.parseString(list).getAsJsonArray();
        if (photos.size() == 0) throw new IllegalArgumentException("请拍摄" + typeName + "的照片");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("TID", UUID.randomUUID().toString());
        m.put("SendRewardID", r.get("TID"));
        m.put("ExecuteBatch", str(p, "ExecuteBatch"));
        m.put("PhotoType", type);
        m.put("PhotoTypeName", typeName);
        m.put("ExecCount", String.valueOf(photos.size()));
        m.put("PictureList", photos.toString());
        m.put("ExecutePersonID", str(envelope, "PersonID"));
        store.put(SEND_REWARD_EXECUTE, m, Store.now());
        return new JsonObject();
    }

    /** The application's photo batches, newest first. */
    private static JsonElement sendRewardExecuteList(Store store, JsonObject envelope) {
        String tid = str(params(envelope), "TID");
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> e : store.rows(SEND_REWARD_EXECUTE)) {
            if (tid != null && tid.equalsIgnoreCase(e.get("SendRewardID"))) all.add(e);
        }
        all.sort((x, y) -> String.valueOf(y.get("ExecuteBatch")).compareTo(String.valueOf(x.get("ExecuteBatch"))));
        JsonArray records = new JsonArray();
        for (Map<String, String> e : all) records.add(toJson(e));
        JsonObject data = new JsonObject();
        data.add("Records", records);
        return data;
    }

    /** Ends the execution with the actual distribution rate: the application is executed (03). */
    private static JsonElement sendRewardExecuteFinish(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> r = new LinkedHashMap<>(approvedSendReward(store, p));
        String amount = str(p, "SendAmount");
        if (amount == null || Double.parseDouble(amount) <= 0) throw new IllegalArgumentException("实际派发率必须>0");
        r.put("SendAmount", amount);
        r.put("ExecuteDateTime", str(p, "ExecuteBatch"));
        r.put("Status", "03");
        r.put("StatusText", "已执行");
        store.put(SEND_REWARD, r, Store.now());
        return new JsonObject();
    }
}
