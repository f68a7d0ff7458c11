// Stand-in backend actions of the coin wallet's exchange and pay password (JML.Coin.VerifyPassword / SetPassword /
// ExchangeCancel, JML.CoinV2.CoinApplyList / CoinApplyDetail / ExchangeBalance): the pay password is kept per person in
// the server-side table CoinPayPassword (PersonID, Password); the exchange applications are the MS203_CoinApply rows the
// app uploaded (and seeds). The coin settings' real-name records and bank cards (Contract.IdentityManage.IdentityList,
// Person.BankCardManage.BankCardList / BankCardSave / BankCardDel, JML.CoinV2.BankCardNOVerification): the store's
// TS115_IdentityVerification and TS116_IdentityBankCard rows; a real-name record is added with its signed contract
// (Contract.ContractManage.ContractSign), deleted (Contract.IdentityManage.IdentityDel) or signed again
// (Contract.ContractManage.ContractReSign): its ECAddress, the contract's page, which the stand-in serves as an H5 page. And the monthly statements (JML.Coin.QueryMonthRecord, JML.SalePut.PaymentMonthlyOpt):
// the MS285_PaymentMonthly rows, whose status the action changes; an appeal or proof goes in with the next upload.
// The new-points exchange (JML.CoinV2.CheckCoinAccount, JML.Coin.QueryIDCardBalance, JML.CoinV2.CoinApplySave): the
// person's MS275_CoinAccountBalance account and the MS277_CoinApply applications it keeps.
// The V2 coin homes (JML.CoinV2.HomeSummary, QueryRecordList, QueryRecordDetail): each coin type's balance as ExchangeBalance
// gives it, its days with coins and a day's records: the earned coins', or the person's coin records (server-side table CoinRecord).
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class CoinHandlers {
    static final String PASSWORD = "CoinPayPassword";
    static final String MS203 = "MS203_CoinApply";
    static final String TS81 = "TS81_CoinApplyPics";

    private CoinHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("JML.Coin.VerifyPassword", r -> verifyPassword(store, r));
        map.put("JML.Coin.SetPassword", r -> setPassword(store, r));
        map.put("JML.CoinV2.CoinApplyList", r -> applyList(store, r));
        map.put("JML.CoinV2.CoinApplyDetail", r -> applyDetail(store, r));
        map.put("JML.Coin.ExchangeCancel", r -> cancel(store, r));
        map.put("JML.CoinV2.ExchangeBalance", r -> exchangeBalance(store, r));
        map.put("JML.CoinV2.HomeSummary", r -> homeSummary(store, r));
        map.put("JML.CoinV2.QueryRecordList", r -> recordList(store, r));
        map.put("JML.CoinV2.QueryRecordDetail", r -> recordDetail(store, r));
        map.put("Contract.IdentityManage.IdentityList", r -> identityList(store, r));
        map.put("Contract.ContractManage.ContractSign", r -> contractSign(store, r));
        map.put("Contract.IdentityManage.IdentityDel", r -> identityDel(store, r));
        map.put("Contract.ContractManage.ContractReSign", r -> contractReSign(store, r));
        map.put("Person.BankCardManage.BankCardList", r -> bankCardList(store, r));
        map.put("Person.BankCardManage.BankCardSave", r -> bankCardSave(store, r));
        map.put("Person.BankCardManage.BankCardDel", r -> bankCardDel(store, r));
        map.put("JML.CoinV2.BankCardNOVerification", r -> bankCardCheck(store, r));
        map.put("JML.Coin.QueryMonthRecord", r -> monthRecords(store, r));
        map.put("JML.SalePut.PaymentMonthlyOpt", r -> paymentMonthlyOpt(store, r));
        map.put("JML.CoinV2.CheckCoinAccount", r -> checkCoinAccount(store, r));
        map.put("JML.Coin.QueryIDCardBalance", r -> idCardBalance(store, r));
        map.put("JML.CoinV2.CoinApplySave", r -> coinApplySave(store, r));
        return map;
    }

    private static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> password(Store store, String personId) {
        for (Map<String, String> r : store.rows(PASSWORD)) {
            if (personId != null && personId.equalsIgnoreCase(r.get("PersonID"))) return r;
        }
        return null;
    }

    /** Parameters.Password against the person's pay password; the answer carries the new application's serial number. */
    private static JsonElement verifyPassword(Store store, JsonObject envelope) {
        Map<String, String> pw = password(store, BackendServer.str(envelope, "PersonID"));
        if (pw == null) throw new IllegalArgumentException("未设置支付密码");
        if (!BackendServer.str(params(envelope), "Password").equals(pw.get("Password"))) throw new IllegalArgumentException("支付密码错误");
        int n = 1;
        for (Map<String, String> r : store.rows(MS203)) if (r.get("ApplySerialNumber") != null) n++;
        for (Map<String, String> r : store.rows(MS277)) if (r.get("ApplySerialNumber") != null) n++;
        JsonObject data = new JsonObject();
        data.addProperty("SerialNumber", String.format("DH%s%04d", java.time.LocalDate.now(Store.ZONE).toString().replace("-", ""), n));
        return data;
    }

    /** Parameters: OldPassword (when one is set) and Password, six digits. */
    private static JsonElement setPassword(Store store, JsonObject envelope) {
        String person = BackendServer.str(envelope, "PersonID");
        JsonObject p = params(envelope);
        Map<String, String> pw = password(store, person);
        if (pw != null && p.has("OldPassword") && !BackendServer.str(p, "OldPassword").equals(pw.get("Password"))) {
            throw new IllegalArgumentException("原支付密码错误");
        }
        String next = BackendServer.str(p, "Password");
        if (!next.matches("\\d{6}")) throw new IllegalArgumentException("支付密码须为6位数字");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", pw != null ? pw.get("TID") : java.util.UUID.randomUUID().toString());
        row.put("PersonID", person);
        row.put("Password", next);
        store.put(PASSWORD, row, Store.now());
        return new JsonObject();
    }

    private static boolean mine(Map<String, String> r, JsonObject envelope) {
        String person = BackendServer.str(envelope, "PersonID");
        return person.equalsIgnoreCase(r.get("PersonID")) && !"1".equals(r.get("IsDelete"));
    }

    /** The person's applications, newest first: ApplyID, ApplyType, ApplyDate, StatusKey, ApplyRemark. */
    private static JsonElement applyList(Store store, JsonObject envelope) {
        java.util.List<Map<String, String>> rows = new java.util.ArrayList<>();
        for (Map<String, String> r : store.rows(MS203)) if (mine(r, envelope)) rows.add(r);
        rows.sort((a, b) -> String.valueOf(b.get("ApplyDate")).compareTo(String.valueOf(a.get("ApplyDate"))));
        JsonArray list = new JsonArray();
        for (Map<String, String> r : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("ApplyID", r.get("TID"));
            o.addProperty("ApplyType", r.get("ApplyType"));
            o.addProperty("ApplyDate", r.get("ApplyDate") == null ? "" : r.get("ApplyDate").substring(0, Math.min(10, r.get("ApplyDate").length())));
            o.addProperty("StatusKey", r.get("StatusKey"));
            o.addProperty("ApplyRemark", r.get("ApplyRemark"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("CoinApplyList", list);
        return data;
    }

    private static Map<String, String> apply(Store store, JsonObject envelope) {
        String id = BackendServer.str(params(envelope), "ApplyID");
        for (Map<String, String> r : store.rows(MS203)) if (id.equalsIgnoreCase(r.get("TID")) && mine(r, envelope)) return r;
        throw new IllegalArgumentException("未找到对应的兑换申请");
    }

    private static JsonElement applyDetail(Store store, JsonObject envelope) {
        Map<String, String> r = apply(store, envelope);
        JsonObject d = new JsonObject();
        d.addProperty("ApplyID", r.get("TID"));
        for (String f : new String[]{"ApplyDate", "ApplySerialNumber", "ApplyRemark", "AuditRemark", "BankCardNO", "PhoneNumber", "Cash", "StatusKey"}) {
            d.addProperty(f, r.get(f));
        }
        JsonArray pics = new JsonArray();
        for (Map<String, String> p : store.rows(TS81)) {
            if (r.get("TID").equalsIgnoreCase(p.get("ApplyID")) && !"1".equals(p.get("IsDelete"))) pics.add(p.get("ApplyPicURL"));
        }
        d.add("Pictures", pics);
        JsonObject data = new JsonObject();
        data.add("CoinApplyDetail", d);
        return data;
    }

    /** What the person's pending or passed ("01" / "03") exchange applications of the table (MS203 or MS277) cost: the available balance leaves it out. */
    static java.math.BigDecimal exchanged(Store store, JsonObject envelope, String table) {
        java.math.BigDecimal cost = java.math.BigDecimal.ZERO;
        for (Map<String, String> r : store.rows(table)) {
            if (mine(r, envelope) && ("01".equals(r.get("StatusKey")) || "03".equals(r.get("StatusKey"))) && r.get("CostCoin") != null) {
                cost = cost.add(new java.math.BigDecimal(r.get("CostCoin")));
            }
        }
        return cost;
    }

    /**
     * Parameters.CoinType, a comma list: type "01" holds the coins earned (JML.Coin.QueryBalance's BalanceOLD and
     * AvailableBalance); type "02" the new points (newPoints); the other types (the reserve, "05") the sum of the
     * person's coin records (CoinRecord) of that type.
     */
    private static JsonElement exchangeBalance(Store store, JsonObject envelope) {
        JsonObject earned = FeeCoinHandlers.actions(store).get("JML.Coin.QueryBalance").apply(envelope).getAsJsonObject();
        java.math.BigDecimal[] newPoints = newPoints(store, envelope);
        JsonArray records = new JsonArray();
        for (String type : BackendServer.str(params(envelope), "CoinType").split(",")) {
            JsonObject o = new JsonObject();
            o.addProperty("CoinType", type);
            o.addProperty("Balance", "01".equals(type) ? earned.get("BalanceOLD").getAsBigDecimal() : "02".equals(type) ? newPoints[0] : recorded(store, envelope, type));
            o.addProperty("AvailableBalance", "01".equals(type) ? earned.get("AvailableBalance").getAsBigDecimal() : "02".equals(type) ? newPoints[1] : recorded(store, envelope, type));
            records.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("Records", records);
        return data;
    }

    /** The person's coin records (server-side): PersonID, CoinType, RecordTime, Coin (a payout negative), Remark. */
    static final String RECORDS = "CoinRecord";

    /** The sum of the person's coin records of the type. */
    private static java.math.BigDecimal recorded(Store store, JsonObject envelope, String type) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (Map<String, String> r : store.rows(RECORDS)) if (mine(r, envelope) && type.equals(r.get("CoinType"))) sum = sum.add(new java.math.BigDecimal(r.get("Coin")));
        return sum;
    }

    /**
     * The person's coin records of the type (not "01"), {RecordId, Coin, RecordTime, TypeName (its Remark), HasDetail 0},
     * oldest first with the balance after each (AfterCoin).
     */
    private static java.util.List<JsonObject> records(Store store, JsonObject envelope, String type) {
        java.util.List<JsonObject> records = new java.util.ArrayList<>();
        for (Map<String, String> r : store.rows(RECORDS)) {
            if (!mine(r, envelope) || !type.equals(r.get("CoinType"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("RecordId", r.get("TID"));
            o.addProperty("Coin", r.get("Coin"));
            o.addProperty("RecordTime", r.get("RecordTime"));
            o.addProperty("TypeName", r.get("Remark"));
            o.addProperty("HasDetail", 0);
            records.add(o);
        }
        return FeeCoinHandlers.withAfterCoin(records);
    }

    /** Parameters.CoinType and OperateDate: the records of that day, as JML.Coin.QueryRecordDetail gives the earned coins' ("01"). */
    private static JsonElement recordDetail(Store store, JsonObject envelope) {
        String type = BackendServer.str(params(envelope), "CoinType");
        if ("01".equals(type)) return FeeCoinHandlers.actions(store).get("JML.Coin.QueryRecordDetail").apply(envelope);
        return FeeCoinHandlers.dayRecords(records(store, envelope, type), envelope);
    }

    /**
     * The person's days with coins of the type, newest first: {RecordDate (yyyy-MM-dd), Income, Payout (negative),
     * Total, HasRecord}; type "01" the days of JML.Coin.QueryRecordNew, the others those of the coin records.
     */
    private static java.util.List<JsonObject> days(Store store, JsonObject envelope, String type) {
        java.util.List<JsonObject> days = new java.util.ArrayList<>();
        if ("01".equals(type)) {
            JsonObject all = envelope.deepCopy();
            JsonObject p = new JsonObject();
            p.addProperty("Page", 1);
            p.addProperty("Row", 10000);
            all.add("Parameters", p);
            String records = FeeCoinHandlers.actions(store).get("JML.Coin.QueryRecordNew").apply(all).getAsJsonObject().get("Records").getAsString();
            for (JsonElement d : com.google.gson.JsonParser.parseString(records).getAsJsonArray()) days.add(d.getAsJsonObject());
            return days;
        }
        Map<String, java.math.BigDecimal[]> byDay = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        for (JsonObject r : records(store, envelope, type)) {
            java.math.BigDecimal coin = r.get("Coin").getAsBigDecimal();
            java.math.BigDecimal[] day = byDay.computeIfAbsent(r.get("RecordTime").getAsString().substring(0, 10), k -> new java.math.BigDecimal[]{java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO});
            day[coin.signum() > 0 ? 0 : 1] = day[coin.signum() > 0 ? 0 : 1].add(coin);
        }
        for (Map.Entry<String, java.math.BigDecimal[]> e : byDay.entrySet()) {
            JsonObject d = new JsonObject();
            d.addProperty("RecordDate", e.getKey());
            d.addProperty("Income", e.getValue()[0].toPlainString());
            d.addProperty("Payout", e.getValue()[1].toPlainString());
            d.addProperty("Total", e.getValue()[0].add(e.getValue()[1]).toPlainString());
            d.addProperty("HasRecord", 1);
            days.add(d);
        }
        return days;
    }

    /** Parameters.CoinType, Page (from 1) and Row: one page of the person's days with coins of that type; Records is a JSON string. */
    private static JsonElement recordList(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        int page = p.has("Page") ? Math.max(1, p.get("Page").getAsInt()) : 1;
        int rows = p.has("Row") ? Math.max(1, p.get("Row").getAsInt()) : 20;
        java.util.List<JsonObject> days = days(store, envelope, BackendServer.str(p, "CoinType"));
        JsonArray records = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(days.size(), page * rows); i++) records.add(days.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("Records", records.toString());
        return data;
    }

    /**
     * Parameters.RecordType, one coin type: its Balance and AvailableBalance (as JML.CoinV2.ExchangeBalance gives
     * them), and its income of yesterday (YesterdayProfit) and of last month (LastMonthProfit).
     */
    private static JsonElement homeSummary(Store store, JsonObject envelope) {
        String type = BackendServer.str(params(envelope), "RecordType");
        JsonObject request = envelope.deepCopy();
        JsonObject p = new JsonObject();
        p.addProperty("CoinType", type);
        request.add("Parameters", p);
        JsonObject data = exchangeBalance(store, request).getAsJsonObject().getAsJsonArray("Records").get(0).getAsJsonObject();
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        java.math.BigDecimal yesterday = java.math.BigDecimal.ZERO, lastMonth = java.math.BigDecimal.ZERO;
        for (JsonObject d : days(store, envelope, type)) {
            String day = d.get("RecordDate").getAsString();
            if (day.equals(today.minusDays(1).toString())) yesterday = yesterday.add(d.get("Income").getAsBigDecimal());
            if (day.startsWith(today.minusMonths(1).toString().substring(0, 7))) lastMonth = lastMonth.add(d.get("Income").getAsBigDecimal());
        }
        data.addProperty("YesterdayProfit", yesterday);
        data.addProperty("LastMonthProfit", lastMonth);
        return data;
    }

    static final String MS275 = "MS275_CoinAccountBalance";
    static final String MS277 = "MS277_CoinApply";

    /** The person's new-points account (MS275, OwerID = PersonID), or null. */
    private static Map<String, String> newPointsAccount(Store store, JsonObject envelope) {
        String person = BackendServer.str(envelope, "PersonID");
        for (Map<String, String> r : store.rows(MS275)) {
            if (person != null && person.equalsIgnoreCase(r.get("OwerID")) && !"1".equals(r.get("IsDelete"))) return r;
        }
        return null;
    }

    /**
     * The new points (for JML.Coin.QueryBalance's BalanceNEW / AvailableBalanceNEW): the balance of the person's
     * account, and that less what the person's pending or passed new-points applications (MS277 "01" / "03") cost.
     */
    static java.math.BigDecimal[] newPoints(Store store, JsonObject envelope) {
        Map<String, String> account = newPointsAccount(store, envelope);
        java.math.BigDecimal balance = account == null || account.get("Balance") == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(account.get("Balance"));
        return new java.math.BigDecimal[]{balance, balance.subtract(exchanged(store, envelope, MS277))};
    }

    /** A new-points exchange needs the person's account, not frozen. */
    private static JsonElement checkCoinAccount(Store store, JsonObject envelope) {
        Map<String, String> account = newPointsAccount(store, envelope);
        if (account == null) throw new IllegalArgumentException("未开通积分账户");
        if ("1".equals(account.get("IsFrozen"))) throw new IllegalArgumentException("积分账户已冻结:" + account.get("FreezeRemark"));
        return new JsonObject();
    }

    /**
     * Credentials, a JSON array in a string: the person's real-name records (TS115, pending or passed) with IdCardTid,
     * IdCardName, IdCardNo and Crashed, the cash of the person's pending or passed applications.
     */
    private static JsonElement idCardBalance(Store store, JsonObject envelope) {
        java.math.BigDecimal cashed = java.math.BigDecimal.ZERO;
        for (String table : new String[]{MS203, MS277}) {
            for (Map<String, String> r : store.rows(table)) {
                if (mine(r, envelope) && ("01".equals(r.get("StatusKey")) || "03".equals(r.get("StatusKey"))) && r.get("Cash") != null) {
                    cashed = cashed.add(new java.math.BigDecimal(r.get("Cash")));
                }
            }
        }
        JsonArray cards = new JsonArray();
        for (Map<String, String> r : store.rows(TS115)) {
            if (!mine(r, envelope) || !("01".equals(r.get("StatusKey")) || "02".equals(r.get("StatusKey")))) continue;
            JsonObject c = new JsonObject();
            c.addProperty("IdCardTid", r.get("TID"));
            c.addProperty("IdCardName", r.get("IDCardName"));
            c.addProperty("IdCardNo", r.get("IDCardNumber"));
            c.addProperty("Crashed", cashed.toPlainString());
            cards.add(c);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Credentials", cards.toString());
        return data;
    }

    /** Parameters MS277 (the application), TS81s (its pictures), TS82s (its details): kept when the new points cover its cost. */
    private static JsonElement coinApplySave(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        JsonObject apply = p.getAsJsonObject("MS277");
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : apply.entrySet()) row.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        if (!String.valueOf(BackendServer.str(envelope, "PersonID")).equalsIgnoreCase(row.get("PersonID"))) throw new IllegalArgumentException("申请人不符");
        if (row.get("ApplySerialNumber") == null) throw new IllegalArgumentException("缺少申请单号");
        java.math.BigDecimal cost = new java.math.BigDecimal(row.get("CostCoin") == null ? "0" : row.get("CostCoin"));
        if (cost.signum() <= 0) throw new IllegalArgumentException("兑换金额必须大于0");
        if (cost.compareTo(newPoints(store, envelope)[1]) > 0) throw new IllegalArgumentException("可用积分不足");
        store.put(MS277, row, Store.now());
        for (String list : new String[]{"TS81s", "TS82s"}) {
            JsonElement rows = p.get(list);
            if (rows == null || !rows.isJsonArray()) continue;
            for (JsonElement e : rows.getAsJsonArray()) {
                Map<String, String> r = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) r.put(f.getKey(), f.getValue().isJsonNull() ? null : f.getValue().getAsString());
                store.put("TS81s".equals(list) ? TS81 : "TS82_CoinApplyDetail", r, Store.now());
            }
        }
        return new JsonObject();
    }

    /** Only a pending application ("01") can be cancelled; it becomes "04". */
    private static JsonElement cancel(Store store, JsonObject envelope) {
        Map<String, String> r = new LinkedHashMap<>(apply(store, envelope));
        if (!"01".equals(r.get("StatusKey"))) throw new IllegalArgumentException("该申请已审核,不能取消");
        r.put("StatusKey", "04");
        store.put(MS203, r, Store.now());
        return new JsonObject();
    }

    static final String TS115 = "TS115_IdentityVerification";
    static final String TS116 = "TS116_IdentityBankCard";

    private static Map<String, String> identity(Store store, String tid) {
        for (Map<String, String> r : store.rows(TS115)) if (tid != null && tid.equalsIgnoreCase(r.get("TID")) && !"1".equals(r.get("IsDelete"))) return r;
        return null;
    }

    /** Records: the person's real-name records as a JSON string. */
    private static JsonElement identityList(Store store, JsonObject envelope) {
        JsonArray records = new JsonArray();
        for (Map<String, String> r : store.rows(TS115)) {
            if (!mine(r, envelope)) continue;
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : r.entrySet()) o.addProperty(e.getKey(), e.getValue());
            records.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Records", records.toString());
        return data;
    }

    /** The contract page of a real-name record (ECAddress, a path under the server) and its signing page (PageUrl, the server's full address). */
    private static JsonObject contract(Store store, Map<String, String> id) {
        Map<String, String> row = new LinkedHashMap<>(id);
        row.put("ECAddress", "/H5/Module/Contract/view.html?TS115=" + id.get("TID"));
        store.put(TS115, row, Store.now());
        JsonObject data = new JsonObject();
        data.addProperty("PageUrl", BackendServer.BASE_MARK + "/H5/Module/Contract/sign.html?TS115=" + id.get("TID"));
        return data;
    }

    /**
     * Parameters IDCardName, IDCardNumber, PhoneNumber, Address, IDCardZM / IDCardFM / IDCardSC (the photos' paths) and
     * StatusKey: the person's record of that number (a new one when none) takes them, with its contract.
     */
    private static JsonElement contractSign(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> row = null;
        for (Map<String, String> r : store.rows(TS115)) {
            if (mine(r, envelope) && BackendServer.str(p, "IDCardNumber").equalsIgnoreCase(r.get("IDCardNumber"))) row = new LinkedHashMap<>(r);
        }
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("TID", java.util.UUID.randomUUID().toString());
            row.put("PersonID", BackendServer.str(envelope, "PersonID"));
        }
        for (String f : new String[]{"IDCardName", "IDCardNumber", "PhoneNumber", "Address", "IDCardZM", "IDCardFM", "IDCardSC", "StatusKey"}) {
            row.put(f, p.has(f) && !p.get(f).isJsonNull() ? p.get(f).getAsString() : null);
        }
        row.put("VerifiedDateTime", Store.now());
        row.put("IsDelete", "0");
        return contract(store, row);
    }

    /** The requester's real-name record Parameters.IdentityID. */
    private static Map<String, String> myIdentity(Store store, JsonObject envelope) {
        Map<String, String> id = identity(store, BackendServer.str(params(envelope), "IdentityID"));
        if (id == null || !mine(id, envelope)) throw new IllegalArgumentException("未找到实名认证");
        return id;
    }

    /** Parameters.IdentityID, one of the person's records: IdentityList no longer gives it. */
    private static JsonElement identityDel(Store store, JsonObject envelope) {
        Map<String, String> row = new LinkedHashMap<>(myIdentity(store, envelope));
        row.put("IsDelete", "1");
        store.put(TS115, row, Store.now());
        return new JsonObject();
    }

    /** Parameters.IdentityID, one of the person's records: it gets its contract. */
    private static JsonElement contractReSign(Store store, JsonObject envelope) {
        return contract(store, myIdentity(store, envelope));
    }

    /** BankCardList: the cards of the person's real-name records. */
    private static JsonElement bankCardList(Store store, JsonObject envelope) {
        JsonArray list = new JsonArray();
        for (Map<String, String> c : store.rows(TS116)) {
            Map<String, String> id = identity(store, c.get("TS115ID"));
            if ("1".equals(c.get("IsDelete")) || id == null || !mine(id, envelope)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("BankCardID", c.get("TID"));
            o.addProperty("BankName", c.get("BankName"));
            o.addProperty("BankCardNO", c.get("BankCardNO"));
            o.addProperty("IDCardName", id.get("IDCardName"));
            o.addProperty("IDCardID", id.get("TID"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("BankCardList", list);
        return data;
    }

    /** A card number already bound (to anyone) is refused. */
    private static JsonElement bankCardCheck(Store store, JsonObject envelope) {
        String no = BackendServer.str(params(envelope), "BankCardNO");
        for (Map<String, String> c : store.rows(TS116)) {
            if (no.equals(c.get("BankCardNO")) && !"1".equals(c.get("IsDelete"))) throw new IllegalArgumentException("该银行卡已绑定");
        }
        return new JsonObject();
    }

    /** Parameters TS115ID (one of the person's passed real-name records), BankCardNO, BankName, BindPhoneNO. */
    private static JsonElement bankCardSave(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        Map<String, String> id = identity(store, BackendServer.str(p, "TS115ID"));
        if (id == null || !mine(id, envelope) || !"02".equals(id.get("StatusKey"))) throw new IllegalArgumentException("身份证未认证");
        bankCardCheck(store, envelope);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", java.util.UUID.randomUUID().toString());
        row.put("TS115ID", id.get("TID"));
        for (String f : new String[]{"BankCardNO", "BankName", "BindPhoneNO"}) row.put(f, BackendServer.str(p, f));
        row.put("IsDelete", "0");
        store.put(TS116, row, Store.now());
        return new JsonObject();
    }

    private static JsonElement bankCardDel(Store store, JsonObject envelope) {
        String tid = BackendServer.str(params(envelope), "BankCardID");
        for (Map<String, String> c : store.rows(TS116)) {
            if (!tid.equalsIgnoreCase(c.get("TID"))) continue;
            Map<String, String> id = identity(store, c.get("TS115ID"));
            if (id == null || !mine(id, envelope)) break;
            Map<String, String> row = new LinkedHashMap<>(c);
            row.put("IsDelete", "1");
            store.put(TS116, row, Store.now());
            return new JsonObject();
        }
        throw new IllegalArgumentException("未找到银行卡");
    }

    static final String MS285 = "MS285_PaymentMonthly";

    /** Parameters.MonthCode (yyyyMM): the days of that month with coins, as JML.Coin.QueryRecordNew gives them. */
    private static JsonElement monthRecords(Store store, JsonObject envelope) {
        String code = BackendServer.str(params(envelope), "MonthCode");
        String month = code.length() == 6 ? code.substring(0, 4) + "-" + code.substring(4) : code;
        JsonObject all = envelope.deepCopy();
        JsonObject p = new JsonObject();
        p.addProperty("Page", 1);
        p.addProperty("Row", 10000);
        all.add("Parameters", p);
        JsonObject data = FeeCoinHandlers.actions(store).get("JML.Coin.QueryRecordNew").apply(all).getAsJsonObject();
        JsonArray days = com.google.gson.JsonParser.parseString(data.get("Records").getAsString()).getAsJsonArray();
        JsonArray records = new JsonArray();
        for (JsonElement d : days) {
            if (d.getAsJsonObject().get("RecordDate").getAsString().startsWith(month)) records.add(d);
        }
        data.addProperty("Records", records.toString());
        return data;
    }

    /**
     * Parameters MS285ID, OptType, Remark: "01" the payee confirms receipt (ConfirmStatus 3), "04" appeals
     * (ConfirmStatus 2), "02" the payer refuses to pay (PayStatusKey 03 with the reason), "03" the payer's proof is in
     * (ProofStatus 2).
     */
    private static JsonElement paymentMonthlyOpt(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String id = BackendServer.str(p, "MS285ID");
        Map<String, String> row = null;
        for (Map<String, String> r : store.rows(MS285)) if (id.equalsIgnoreCase(r.get("TID")) && !"1".equals(r.get("IsDelete"))) row = new LinkedHashMap<>(r);
        if (row == null) throw new IllegalArgumentException("未找到月度账单");
        String person = BackendServer.str(envelope, "PersonID");
        String opt = BackendServer.str(p, "OptType");
        boolean payee = person.equalsIgnoreCase(row.get("PersonID"));
        switch (opt) {
            case "01":
            case "04":
                if (!payee) throw new IllegalArgumentException("不是本人的账单");
                row.put("ConfirmStatus", "01".equals(opt) ? "3" : "2");
                row.put("ConfirmDateTime", Store.now());
                break;
            case "02":
                if (BackendServer.str(p, "Remark").trim().isEmpty()) throw new IllegalArgumentException("请填写不发放原因");
                row.put("PayStatusKey", "03");
                row.put("RefuseRemark", BackendServer.str(p, "Remark"));
                row.put("LastPayStatusTime", Store.dbNow());
                row.put("PayPersonID", person);
                break;
            case "03":
                row.put("ProofStatus", "2");
                row.put("PayPersonID", person);
                break;
            default:
                throw new IllegalArgumentException("未知的操作:" + opt);
        }
        store.put(MS285, row, Store.now());
        return new JsonObject();
    }
}
