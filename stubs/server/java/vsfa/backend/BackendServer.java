package vsfa.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's backend: login (/API/Api/*.ashx), table sync (download/upload on the sync
 * URL), file upload (FileUploadHandler.ashx), the WebApi envelope (Gateway.ashx?type=Product&action=...) and the
 * meeting app's version file, all answered from a Store seeded from the data directory. Seed values and WebApi answers that point at the
 * server itself (the company's OCR and meeting hosts, a contract's signing page) hold ${base}, filled in with the address the app reached it by.
 * Usage: BackendServer PORT DATA_DIR [APP_MAIN_DIR (default src/main)]; PORT 0 picks a free port.
 */
public final class BackendServer {
    static final String SYNC_PATH = "/API/Sync/DataSync.ashx";
    static final String FILE_PATH = "/API/Sync/FileUploadHandler.ashx";
    static final String API_PATH = "/API/Api/Gateway.ashx";
    /** The meeting app's version file (CM01 JYMeetingApkVersionInfoUrl = server base + this). */
    static final String MEETING_VERSION_PATH = "/Android/JYMeeting/LAST_VERSION_INFO.JSON";
    /** Marks the server's own base URL in seed values (settings that point at the server); filled in as rows are downloaded. */
    static final String BASE_MARK = "${base}";

    final Store store;
    final TableStream stream;
    final ZstdDicts dicts;
    final WebApiActions actions;
    /** Plain paths other areas answer: (raw query, body) -> JSON reply. */
    final Map<String, java.util.function.BiFunction<String, byte[], String>> paths = new LinkedHashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    public BackendServer(int port, Path dataDir, Path appMainDir) throws IOException {
        store = new Store(dataDir);
        stream = new TableStream(appMainDir.resolve("assets/sync/main_server_sync_schema.txt"));
        dicts = new ZstdDicts(appMainDir.resolve("res/raw"));
        actions = new WebApiActions(this);
        paths.putAll(AiHandlers.paths());
        paths.put(MEETING_VERSION_PATH, (q, b) -> meetingVersion());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args.length > 2 ? args[2] : "src/main"));
        s.start();
        System.out.println("backend listening on 127.0.0.1:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Rows the app has uploaded to the table (tests read what reached the server). */
    public List<Map<String, String>> getUploadedRows(String table) {
        List<Map<String, String>> rows = new java.util.ArrayList<>();
        synchronized (store.uploads) {
            for (Store.Upload u : store.uploads) if (u.table.equals(table)) rows.add(u.row);
        }
        return rows;
    }

    /** The rows the stand-in keeps in the table (what its handlers stored), e.g. the vehicle's departures. */
    public List<Map<String, String>> getRows(String table) {
        return store.rows(table);
    }

    /** Puts a row into the store as changed now, so the next download carries it (rows only one test's job needs). */
    public void putRow(String table, Map<String, String> row) {
        store.put(table, new LinkedHashMap<>(row), Store.now());
    }

    /** Keeps bytes under the path as an uploaded file; GET /<path> serves them (the image host, CM01 C303). */
    public void putFile(String path, byte[] bytes) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.writeBytes(bytes);
        store.files.put(path, f);
    }

    /** The bytes uploaded under the path the app sent, or null. */
    public byte[] getUploadedFile(String path) {
        ByteArrayOutputStream f = store.files.get(path);
        return f == null ? null : f.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            switch (path) {
                case "/API/Api/Login.ashx":
                    login(ex, body);
                    return;
                case "/API/Api/SMS.ashx":
                    sms(ex, body);
                    return;
                case "/API/Api/TestIsExist.ashx": {
                    Store.Company c = store.company(json(body).has("DomainCode") ? json(body).get("DomainCode").getAsString() : null);
                    JsonObject r = new JsonObject();
                    r.addProperty("isExisted", c != null);
                    if (c != null) r.addProperty("companyName", c.name);
                    send(ex, 200, r);
                    return;
                }
                case "/API/Api/ChangePassword.ashx":
                    changePassword(ex, body);
                    return;
                case "/API/Api/Cancel.ashx": {
                    JsonObject r = new JsonObject();
                    r.addProperty("ErrorCode", "0");
                    r.addProperty("ErrorInfo", "");
                    send(ex, 200, r);
                    return;
                }
                case "/API/Api/UpgradeValidate.ashx": {
                    // the version check of Settings: 1 must / 0 may upgrade to the newest published version, 2 up to date
                    JsonObject r = new JsonObject();
                    JsonObject login = new JsonObject();
                    upgrade(json(body), login);
                    if (login.has("statusCode")) {
                        r.addProperty("statusCode", login.get("statusCode").getAsInt() == 7 ? 1 : 0);
                        r.add("message", login.get("message"));
                        r.add("appVersion", login.get("appVersionName"));
                        r.add("downloadURL", login.get("downloadURL"));
                    } else {
                        r.addProperty("statusCode", 2);//已是最新版本
                        r.addProperty("message", "");
                    }
                    send(ex, 200, r);
                    return;
                }
                case SYNC_PATH:
                    if (query.containsKey("action")) {
                        send(ex, 200, actions.invoke(query.get("action"), json(body)));
                    } else {
                        sync(ex, body);
                    }
                    return;
                case FILE_PATH:
                    file(ex, query, body);
                    return;
                case API_PATH:
                    // a page of the server that an answer names (e.g. a contract's) goes out with the server's base URL
                    sendBytes(ex, 200, gson.toJson(actions.invoke(query.get("action"), json(body))).replace(BASE_MARK, base(ex)).getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    if (paths.containsKey(path)) {
                        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                        sendBytes(ex, 200, paths.get(path).apply(ex.getRequestURI().getRawQuery(), body).getBytes(StandardCharsets.UTF_8));
                    } else if (H5Pages.isH5Path(path)) {
                        ex.getResponseHeaders().set("Content-Type", H5Pages.CONTENT_TYPE);
                        sendBytes(ex, 200, H5Pages.page(path, ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                    } else if (store.files.containsKey(path.substring(1))) {
                        sendBytes(ex, 200, store.files.get(path.substring(1)).toByteArray());
                    } else {
                        sendBytes(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendBytes(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- login

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1";
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        return "http://" + host + ":" + ex.getLocalAddress().getPort();
    }

    /** Checks company, account and password; sets status and message, returns the account or null. */
    private Store.Account check(JsonObject req, JsonObject res) {
        Store.Company c = store.company(str(req, "DomainCode"));
        if (c == null) {
            res.addProperty("statusCode", 1);
            res.addProperty("message", "公司代码错误");
            return null;
        }
        if (!c.enabled) {
            res.addProperty("statusCode", 12);
            res.addProperty("message", "公司已被禁用");
            return null;
        }
        for (Store.Account a : c.accounts) {
            if (!a.accountName.equalsIgnoreCase(str(req, "AccountName"))) continue;
            if (!(a.passwordMd5 != null ? a.passwordMd5 : md5(a.password)).equalsIgnoreCase(str(req, "Password"))) break;
            if (!a.enabled) {
                res.addProperty("statusCode", 9);
                res.addProperty("message", "账号不可用");
                return null;
            }
            if (!a.appAccount) {
                res.addProperty("statusCode", 11);
                res.addProperty("message", "非手机账号");
                return null;
            }
            res.addProperty("statusCode", 0);
            res.addProperty("message", "");
            return a;
        }
        res.addProperty("statusCode", 2);
        res.addProperty("message", "账号或密码错误");
        res.addProperty("EnabledResetPassword", c.enabledResetPassword ? "1" : "0");
        return null;
    }

    private void login(HttpExchange ex, byte[] body) throws IOException {
        boolean zstd = ZstdDicts.isZstd(body);
        JsonObject req = json(zstd ? ZstdDicts.decompress(body, dicts.login) : body);
        JsonObject res = new JsonObject();
        Store.Account a = check(req, res);
        res.addProperty("serverDateTime", java.time.LocalDateTime.now(Store.ZONE).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS")));
        if (a != null) {
            Store.Company c = store.company(str(req, "DomainCode"));
            String base = base(ex);
            res.addProperty("accountID", a.accountID);
            res.addProperty("personID", a.personID);
            res.addProperty("personName", a.personName);
            res.addProperty("orgID", a.orgID);
            res.addProperty("roleID", a.roleID);
            res.addProperty("domainID", c.domainID);
            res.addProperty("CompanyName", c.name);
            res.addProperty("Token", store.newToken(a));
            res.addProperty("syncUrl", base + SYNC_PATH);
            res.addProperty("apiUrl", base + API_PATH);
            res.addProperty("webUrl2", base);
            res.addProperty("DaysOfCacheValidity", 7);
            res.addProperty("isEnabledDualServerMode", false);
            upgrade(req, res);
        }
        byte[] out = gson.toJson(res).getBytes(StandardCharsets.UTF_8);
        sendBytes(ex, 200, zstd ? ZstdDicts.compress(out, dicts.login) : out);
    }

    /**
     * A newer app version published in the server-side table AppVersion (VersionCode, VersionName, ForceUpgrade,
     * DownloadURL, Note; none in the seeds) than the one logging in: status 7 (forced) or 6 (optional) with its details.
     */
    private void upgrade(JsonObject req, JsonObject res) {
        Map<String, String> newest = null;
        for (Map<String, String> v : store.rows("AppVersion")) {
            if ("1".equals(v.get("IsDelete"))) continue;
            if (newest == null || Integer.parseInt(v.get("VersionCode")) > Integer.parseInt(newest.get("VersionCode"))) newest = v;
        }
        String current = str(req, "AppVersionCode");
        if (newest == null || current.isEmpty() || Integer.parseInt(newest.get("VersionCode")) <= Integer.parseInt(current)) return;
        res.addProperty("statusCode", "1".equals(newest.get("ForceUpgrade")) ? 7 : 6);
        res.addProperty("message", newest.get("Note"));
        res.addProperty("appVersion", newest.get("VersionCode"));
        res.addProperty("appVersionName", newest.get("VersionName"));
        res.addProperty("downloadURL", newest.get("DownloadURL"));
    }

    /** The last code sent to each phone number (the stand-in's SMS gateway). */
    private final Map<String, String> smsCodes = new java.util.concurrent.ConcurrentHashMap<>();

    /** The code last sent by SMS to the phone number, or null (what the phone received). */
    public String getSentSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Sends a new 6-digit code to the phone number (kept as the text message it receives) and returns it. */
    String sendSmsCode(String phone) {
        String code = String.format("%06d", new java.util.Random().nextInt(1_000_000));
        smsCodes.put(phone, code);
        return code;
    }

    /** Without a code: sends a new 6-digit code to PhoneNumber (status 15, enter it); with one: 0 if it is the one sent, else 16. */
    private void sms(HttpExchange ex, byte[] body) throws IOException {
        JsonObject req = json(body);
        JsonObject res = new JsonObject();
        if (check(req, res) != null) {
            String phone = str(req, "PhoneNumber");
            if (str(req, "SMSVerificationCode").isEmpty()) {
                sendSmsCode(phone);
                res.addProperty("statusCode", 15);
                res.addProperty("message", "请输入短信验证码");
            } else if (!str(req, "SMSVerificationCode").equals(smsCodes.get(phone))) {
                res.addProperty("statusCode", 16);
                res.addProperty("message", "短信验证码错误");
            }
        }
        send(ex, 200, res);
    }

    private void changePassword(HttpExchange ex, byte[] body) throws IOException {
        JsonObject req = json(body);
        JsonObject res = new JsonObject();
        JsonObject login = new JsonObject();
        login.addProperty("DomainCode", str(req, "DomainCode"));
        login.addProperty("AccountName", str(req, "AccountName"));
        login.addProperty("Password", str(req, "OldPassword"));
        Store.Account a = check(login, new JsonObject());
        if (a == null) {
            res.addProperty("ErrorCode", 9);
            res.addProperty("ErrorInfo", "原密码错误");
        } else {
            a.passwordMd5 = str(req, "NewPassword");
            res.addProperty("ErrorCode", 0);
            res.addProperty("ErrorInfo", "");
        }
        send(ex, 200, res);
    }

    // ---------------------------------------------------------------- sync

    private static JsonObject syncResponse(int code, String message, String downloadData) {
        JsonObject r = new JsonObject();
        r.addProperty("Code", code);
        r.addProperty("Message", message);
        r.addProperty("DownloadData", downloadData);
        r.addProperty("LastSyncTime", Store.now());
        return r;
    }

    private void sync(HttpExchange ex, byte[] body) throws IOException {
        boolean zstd = ZstdDicts.isZstd(body);
        String text = new String(zstd ? ZstdDicts.decompress(body, dicts.upload) : body, StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        JsonObject req = json((newline < 0 ? text : text.substring(0, newline)).getBytes(StandardCharsets.UTF_8));
        if (!store.tokens.containsKey(str(req, "Token"))) {
            send(ex, 200, syncResponse(101, "令牌无效,请重新登录", ""));
            return;
        }
        if (newline < 0) {
            download(ex, req, zstd);
        } else {
            upload(ex, req, text.substring(newline + 1).trim());
        }
    }

    private void download(HttpExchange ex, JsonObject req, boolean zstd) throws IOException {
        String now = Store.now();
        Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
        JsonArray tables = req.has("DownloadTables") && req.get("DownloadTables").isJsonArray() ? req.getAsJsonArray("DownloadTables") : new JsonArray();
        for (JsonElement t : tables) {
            String name = str(t.getAsJsonObject(), "TableName");
            if (stream.tables.containsKey(name)) data.put(name, withBase(ownRows(name, store.rowsSince(name, str(t.getAsJsonObject(), "LastSyncTime")), store.tokens.get(str(req, "Token"))), base(ex)));
        }
        byte[] bytes = stream.encode(data);
        JsonObject r = syncResponse(0, "OK", Base64.getEncoder().encodeToString(zstd ? ZstdDicts.compress(bytes, null) : bytes));
        r.addProperty("LastSyncTime", now);
        send(ex, 200, r);
    }

    /**
     * Of a relation table that ties rows to a user (RS... with AccountID, such as RS07_Customer_User and
     * RS22_Message_Recipient), only the account's own rows; of the customers, those the account is linked to or nobody is
     * (another salesman's stores stay his); RS02_Account_Role (every account's role) and other tables whole.
     */
    List<Map<String, String>> ownRows(String table, List<Map<String, String>> rows, Store.Account account) {
        if (account != null && "MS07_Customer".equals(table)) {
            java.util.Set<String> linked = new java.util.HashSet<>(), mine = new java.util.HashSet<>();
            for (Map<String, String> r : store.rows("RS07_Customer_User")) {
                if ("1".equals(r.get("IsDelete"))) continue;
                linked.add(String.valueOf(r.get("CustomerID")).toLowerCase());
                if (account.accountID.equalsIgnoreCase(r.get("AccountID"))) mine.add(String.valueOf(r.get("CustomerID")).toLowerCase());
            }
            List<Map<String, String>> own = new java.util.ArrayList<>();
            for (Map<String, String> c : rows) {
                String tid = String.valueOf(c.get("TID")).toLowerCase();
                if (mine.contains(tid) || !linked.contains(tid)) own.add(c);
            }
            return own;
        }
        if (account == null || !table.startsWith("RS") || "RS02_Account_Role".equals(table)) return rows;
        boolean hasAccount = false;
        for (TableStream.Field f : stream.tables.get(table)) hasAccount |= "AccountID".equals(f.column);
        if (!hasAccount) return rows;
        List<Map<String, String>> own = new java.util.ArrayList<>();
        for (Map<String, String> r : rows) if (account.accountID.equalsIgnoreCase(r.get("AccountID"))) own.add(r);
        return own;
    }

    /** The rows with each BASE_MARK replaced by the server's base URL as the app reaches it (rows without one go out as they are). */
    private static List<Map<String, String>> withBase(List<Map<String, String>> rows, String base) {
        List<Map<String, String>> out = new java.util.ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.values().stream().noneMatch(v -> v != null && v.contains(BASE_MARK))) {
                out.add(row);
                continue;
            }
            Map<String, String> copy = new LinkedHashMap<>(row);
            copy.replaceAll((k, v) -> v == null ? null : v.replace(BASE_MARK, base));
            out.add(copy);
        }
        return out;
    }

    /**
     * The meeting app's version file: the newest version published in the server-side table MeetingApkVersion
     * (VersionCode, VersionName, Note, FileSize), as {versionCode, versionName, updateInfo, fileSize}; {} when none is.
     */
    private String meetingVersion() {
        Map<String, String> newest = null;
        for (Map<String, String> v : store.rows("MeetingApkVersion")) {
            if ("1".equals(v.get("IsDelete"))) continue;
            if (newest == null || Integer.parseInt(v.get("VersionCode")) > Integer.parseInt(newest.get("VersionCode"))) newest = v;
        }
        JsonObject r = new JsonObject();
        if (newest != null) {
            r.addProperty("versionCode", Integer.parseInt(newest.get("VersionCode")));
            r.addProperty("versionName", newest.get("VersionName"));
            r.addProperty("updateInfo", newest.get("Note"));
            r.addProperty("fileSize", Long.parseLong(newest.get("FileSize")));
        }
        return gson.toJson(r);
    }

    private void upload(HttpExchange ex, JsonObject req, String base64) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(base64);
        if (ZstdDicts.isZstd(bytes)) bytes = ZstdDicts.decompress(bytes, dicts.upload);
        Map<String, List<Map<String, String>>> data = stream.decode(bytes);
        String now = Store.now();
        int count = 0;
        for (Map.Entry<String, List<Map<String, String>>> t : data.entrySet()) {
            for (Map<String, String> row : t.getValue()) {
                store.put(t.getKey(), row, now);
                store.uploads.add(new Store.Upload(str(req, "ModuleCode"), t.getKey(), row));
                count++;
            }
        }
        send(ex, 200, syncResponse(0, "上传成功,共" + count + "条", ""));
    }

    private void file(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
        String path = query.get("file");
        if (path == null || path.isEmpty()) {
            send(ex, 200, syncResponse(102, "缺少文件路径", ""));
            return;
        }
        ByteArrayOutputStream f = store.files.computeIfAbsent(path, k -> new ByteArrayOutputStream());
        synchronized (f) {
            if ("getfilesize".equals(query.get("action"))) {
                send(ex, 200, syncResponse(0, "OK", String.valueOf(f.size())));
            } else if ("uploadfile".equals(query.get("action"))) {
                long offset = Long.parseLong(query.getOrDefault("offset", "0"));
                if (offset != f.size()) {
                    send(ex, 200, syncResponse(103, "偏移量与已上传的大小不一致:" + f.size(), ""));
                    return;
                }
                if (Long.parseLong(query.getOrDefault("datalength", "-1")) != body.length) {
                    send(ex, 200, syncResponse(104, "数据长度不一致", ""));
                    return;
                }
                f.write(body);
                send(ex, 200, syncResponse(0, "OK", String.valueOf(f.size())));
            } else {
                send(ex, 200, syncResponse(105, "未知的action", ""));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private void send(HttpExchange ex, int status, JsonObject o) throws IOException {
        sendBytes(ex, status, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        // the JDK's server closes a connection whose request asked for it (the app's "Connection: Close") without saying
        // so; the JDK's client would then keep it for the next request, which finds it closed (Connection reset)
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
