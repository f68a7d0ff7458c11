/*
 * Routes named capability calls from script modules to host services and checks each call against
 * the calling module's manifest before forwarding it. invoke wraps route with timing and logging.
 * route picks a handler by name. Kv calls go to a KvBridge built from the current KvStore.
 * dmsRequest, session, db and fs need a JsHostCapability set through setCapability, and
 * dmsRequest, db and fs also need the module's manifest from the ScriptSourceProvider. The
 * volatile kvBridge and capability fields are read once per call into locals, so they can be
 * swapped while calls are in flight.
 */
package net.fentalio.js.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 能力路由层 · 持有 {@link ScriptSourceProvider} 引用。
 */
public final class CapabilityBridge {

    /**
     * Holds the same eight names that route's switch dispatches. Any other name reaches route's
     * default branch and fails with CODE_BRIDGE_NOT_FOUND.
     */
    public static final Set<String> HANDLED = new HashSet<>(Arrays.asList(
            "now", "kvGet", "kvSet", "kvRemove",
            "dmsRequest", "session", "db", "fs"));

    /**
     * Lets a caller test a name before calling invoke. A null name yields false.
     */
    public static boolean handles(String name) {
        return name != null && HANDLED.contains(name);
    }

    /**
     * These are the only method names routeDb forwards to the host db capability. isDbReadMethod
     * matches them with exact, case-sensitive equals.
     */
    public static final String[] DB_READ_METHODS = {
            "getListAsJsonByArgs",
            "getMapAsJsonByArgs",
            "getRowListAsJsonByArgs",
            "getIdAndRowMapAsJsonByArgs",
            "getStringByArgs"
    };

    public final ScriptSourceProvider provider;
    public final JsEngineListener listener;
    /**
     * Null when no KvStore was given. kvGet, kvSet and kvRemove then fail with
     * CODE_BRIDGE_NOT_FOUND.
     */
    public volatile KvBridge kvBridge;
    /**
     * Null until setCapability is called. In that state "now" falls back to
     * System.currentTimeMillis, and the other host routes fail in requireCapability.
     */
    public volatile JsHostCapability capability;

    public CapabilityBridge(ScriptSourceProvider provider, JsEngineListener listener,
                            KvStore kvStore) {
        this.provider = provider;
        this.listener = listener;
        // A null kvStore is allowed and leaves kv routing disabled.
        this.kvBridge = kvStore == null ? null : new KvBridge(kvStore);
    }

    /** 任意时刻换 KvStore。 */
    public CapabilityBridge setKvStore(KvStore kvStore) {
        // Replaces the bridge as a whole. A call already inside route keeps the KvBridge it read
        // into its local.
        this.kvBridge = kvStore == null ? null : new KvBridge(kvStore);
        return this;
    }

    /** 注册宿主能力 · dmsRequest/session/db/fs 路由前置条件。 */
    public CapabilityBridge setCapability(JsHostCapability cap) {
        // Passing null unregisters the capability, so later dmsRequest, session, db and fs calls
        // fail with CODE_BRIDGE_NOT_FOUND again.
        this.capability = cap;
        return this;
    }

    /**
     * name must be non-null, because switching on a null String throws NullPointerException. Only
     * JsEngineException is caught and logged here; other exceptions pass through without a log
     * line.
     */
    public String invoke(String moduleName, String name, String args) throws JsEngineException {
        // Taken before routing, so costMs covers the argument parsing and the manifest and
        // permission checks as well as the host call.
        long t0 = System.nanoTime();
        try {
            String result = route(moduleName, name, args);
            // A debug cost line is written only for successful dmsRequest, db and fs calls. A
            // failure of any name is logged at warning level with its code label, then the same
            // exception is rethrown.
            if (isCostMonitored(name)) {
                listener.onLog(JsEngineListener.LEVEL_D, "CapabilityBridge",
                        "module", moduleName, "name", name, "costMs", costMs(t0));
            }
            return result;
        } catch (JsEngineException e) {
            listener.onLog(JsEngineListener.LEVEL_W, "CapabilityBridge",
                    "module", moduleName, "name", name,
                    "code", JsEngineException.codeName(e.getCode()),
                    "err", String.valueOf(e.getMessage()),
                    "costMs", costMs(t0));
            throw e;
        }
    }

    public String route(String moduleName, String name, String args) throws JsEngineException {
        switch (name) {
            case "now":
                // Read once into a local so that a concurrent setCapability(null) cannot clear it
                // between the null check and cap.now(). The result is the millisecond value as a
                // decimal string.
                JsHostCapability cap = capability;
                return String.valueOf(cap != null ? cap.now() : System.currentTimeMillis());
            case "kvGet":
            case "kvSet":
            case "kvRemove":
                // Same single read as for capability, so a concurrent setKvStore(null) cannot turn
                // the check and the call into different bridges.
                KvBridge kv = kvBridge;
                if (kv == null) {
                    throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND, "kv store not configured");
                }
                return kv.invoke(moduleName, name, args);
            case "dmsRequest":
                return routeDms(moduleName, args);
            case "session":
                // session checks only that a capability is registered, not a manifest permission.
                // That check happens before the args are parsed.
                return routeSession(requireCapability(name), args);
            case "db":
                return routeDb(moduleName, args);
            case "fs":
                return routeFs(moduleName, args);
            default:
                throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND,
                        "unknown capability: " + name);
        }
    }

    public JsHostCapability requireCapability(String name) throws JsEngineException {
        JsHostCapability c = capability;
        if (c == null) {
            throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND,
                    "host capability not registered: " + name);
        }
        return c;
    }

    /**
     * Steps run in this order: parse the args, require a non-empty action, load the manifest, look
     * up the declared method, then require the capability. A missing capability is therefore
     * reported only for permitted actions. For args {"action":"x","params":{"a":1}}, paramsJson
     * becomes {"a":1}. If params is absent or is not an object, paramsJson is "{}". dialog
     * defaults to false.
     */
    public String routeDms(String moduleName, String args) throws JsEngineException {
        JSONObject j = parseObject("dmsRequest", args);
        String action = ManifestParser.nullIfJsonNull(j, "action");
        if (action == null || action.isEmpty()) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    "dmsRequest: action required");
        }
        JSONObject params = j.optJSONObject("params");
        String paramsJson = params == null ? "{}" : params.toString();
        boolean dialog = j.optBoolean("dialog", false);
        String dialogMsg = ManifestParser.nullIfJsonNull(j, "dialogMessage");
        // 运行时校验：action 必须在模块 manifest.permissions 中声明
        ScriptPackage m = manifestOf(moduleName);
        // A missing manifest is reported as CODE_NOT_FOUND, which keeps it distinct from a denied
        // action (CODE_INJECT_REJECTED).
        if (m == null) {
            throw new JsEngineException(JsEngineException.CODE_NOT_FOUND, "module manifest missing: " + moduleName);
        }
        String declared = declaredMethod(m, action);
        if (declared == null) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "dmsRequest denied: action not in manifest.permissions: " + action);
        }
        // The host receives both the action name and the method the manifest declared for it.
        return requireCapability("dmsRequest").dmsRequest(action, declared, paramsJson, dialog, dialogMsg);
    }

    /**
     * action 在 manifest.permissions 中声明的方法 · 无则 null（= 拒绝）。
     */
    public static String declaredMethod(ScriptPackage m, String action) {
        // The first permission whose action matches wins, so later duplicates are ignored. If that
        // entry's method is null, null is returned and the caller treats the action as denied.
        // action must be non-null; routeDms guarantees this before calling.
        for (ScriptPackage.Permission p : m.permissions) {
            if (action.equals(p.action)) return p.method;
        }
        return null;
    }

    public String routeSession(JsHostCapability cap, String args) throws JsEngineException {
        JSONObject j = parseObject("session", args);
        String method = ManifestParser.nullIfJsonNull(j, "method");
        // A missing method arrives as null, fails both comparisons and is reported as "unknown
        // method: null".
        if (!"getLoginEntity".equals(method) && !"getCurrentRoleId".equals(method)) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    "session: unknown method: " + method);
        }
        return cap.session(method);
    }

    /**
     * The manifest permission is checked before the args are parsed. A module without db
     * permission therefore gets CODE_INJECT_REJECTED even when its args are malformed. After that
     * come the method name check, the SQL check and finally the capability lookup.
     */
    public String routeDb(String moduleName, String args) throws JsEngineException {
        ScriptPackage m = requireManifest(moduleName);
        if (!m.hasDbPermission()) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "db denied: manifest.permissions missing {\"db\":\"read\"}");
        }
        JSONObject j = parseObject("db", args);
        String method = ManifestParser.nullIfJsonNull(j, "method");
        if (!isDbReadMethod(method)) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    "db: unknown method: " + method);
        }
        String sql = ManifestParser.nullIfJsonNull(j, "sql");
        // Throws for null sql, so the host db call never receives a null statement.
        requireSelectOnly(sql);
        JSONArray dbArgs = j.optJSONArray("args");
        // A missing or non-array "args" is sent to the host as "[]".
        String dbArgsJson = dbArgs == null ? "[]" : dbArgs.toString();
        return requireCapability("db").db(method, sql, dbArgsJson);
    }

    public String routeFs(String moduleName, String args) throws JsEngineException {
        // Follows the same order as routeDb: permission first, then the method name and the path,
        // and the capability last.
        ScriptPackage m = requireManifest(moduleName);
        if (!m.hasFsPermission()) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "fs denied: manifest.permissions missing {\"fs\":\"read\"}");
        }
        JSONObject j = parseObject("fs", args);
        String method = ManifestParser.nullIfJsonNull(j, "method");
        if (!"readFile".equals(method) && !"listFiles".equals(method)) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    "fs: unknown method: " + method);
        }
        String path = ManifestParser.nullIfJsonNull(j, "path");
        // For listFiles the path may stay null or empty and is passed to the host unchanged.
        requireSafeRelativePath(method, path);
        return requireCapability("fs").fs(method, path);
    }

    public ScriptPackage requireManifest(String moduleName) throws JsEngineException {
        ScriptPackage m = manifestOf(moduleName);
        if (m == null) {
            throw new JsEngineException(JsEngineException.CODE_NOT_FOUND, "module manifest missing: " + moduleName);
        }
        return m;
    }

    /**
     * May return null; requireManifest and routeDms turn that into CODE_NOT_FOUND.
     */
    public ScriptPackage manifestOf(String moduleName) {
        return provider.manifestOf(moduleName);
    }

    public static boolean isDbReadMethod(String method) {
        // Null never matches.
        if (method == null) return false;
        for (String m : DB_READ_METHODS) if (m.equals(method)) return true;
        return false;
    }

    /**
     * 最小 SQL 安全判定 · 仅允许单语句 SELECT。
     * 先脱掉字符串字面量与注释，再查分号/前缀，
     * 不被 'a;b' / "x" / 注释内内容误判。原始 SQL 本身不改写。
     */
    public static void requireSelectOnly(String sql) throws JsEngineException {
        if (sql == null) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, "db: sql required");
        }
        String stripped = stripLiteralsAndComments(sql);
        if (stripped == null) { // 未闭合的字面量/注释 · 拒绝
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "db denied: unterminated string literal or block comment");
        }
        // Trimming removes leading whitespace and upper-casing accepts "select", so the prefix
        // test is case-insensitive.
        String t = stripped.trim().toUpperCase();
        if (t.indexOf(';') >= 0) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "db denied: multiple statements not allowed (semicolon found)");
        }
        if (!t.startsWith("SELECT")) {
            // Example: "UPDATE T SET A=1" is reported as "got: UPDATE".
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "db denied: only SELECT allowed, got: " + firstToken(t));
        }
    }

    /** 脱掉 SQL 中的字符串字面量 / 单行注释 / 块注释 · 仅供判定 SELECT 用 · 不改写原 SQL。 */
    public static String stripLiteralsAndComments(String sql) {
        StringBuilder sb = new StringBuilder(sql.length());
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'') { // 字符串字面量 '...' · '' 转义
                i++;
                boolean closed = false;
                while (i < n) {
                    if (sql.charAt(i) == '\'') {
                        // A doubled quote is an escape and the scan stays inside the literal.
                        // Example: 'it''s' is consumed whole.
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') { i += 2; continue; }
                        i++; closed = true; break;
                    }
                    i++;
                }
                if (!closed) return null;
            } else if (c == '"') { // 双引号字面量 · "" 转义
                i++;
                boolean closed = false;
                while (i < n) {
                    if (sql.charAt(i) == '"') {
                        if (i + 1 < n && sql.charAt(i + 1) == '"') { i += 2; continue; }
                        i++; closed = true; break;
                    }
                    i++;
                }
                if (!closed) return null;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') { // 单行注释
                // The scan stops on the newline without consuming it, so the next pass copies the
                // newline into the output.
                i += 2;
                while (i < n && sql.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') { // 块注释
                i += 2;
                boolean closed = false;
                while (i + 1 < n) {
                    if (sql.charAt(i) == '*' && sql.charAt(i + 1) == '/') { i += 2; closed = true; break; }
                    i++;
                }
                if (!closed) return null;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** fs 路径约束 · 仅允许沙箱内相对路径 · listFiles 可省略 path。 */
    public static void requireSafeRelativePath(String method, String path) throws JsEngineException {
        // listFiles may omit the path. Every other case, readFile included, needs a non-empty
        // path.
        if ("listFiles".equals(method) && (path == null || path.isEmpty())) return;
        if (path == null || path.isEmpty()) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, "fs: path required");
        }
        // Rejects a leading "/", any ".." substring (for example "a..b" as well as "../x"), and a
        // drive-letter prefix such as "C:x". "docs/a.txt" passes.
        if (path.startsWith("/") || path.contains("..") || path.matches("^[A-Za-z]:.*")) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED,
                    "fs denied: path must be sandbox-relative without traversal: " + path);
        }
    }

    public static String firstToken(String s) {
        // Splits only on a space character. Input without a space is returned whole.
        int sp = s.indexOf(' ');
        return sp < 0 ? s : s.substring(0, sp);
    }

    public static JSONObject parseObject(String what, String args) throws JsEngineException {
        // Null and empty args are rejected before parsing. Any parse failure, including valid JSON
        // that is not an object such as "[1]", becomes CODE_RUNTIME_ERROR, and the parser's
        // message is included.
        if (args == null || args.isEmpty()) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, what + ": argsJson required");
        }
        try {
            return new JSONObject(args);
        } catch (Exception ex) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    what + ": bad argsJson: " + ex);
        }
    }

    /** 仅对 dmsRequest/db/fs 打耗时 debug 日志 · now/kv* 跳过。 */
    public static boolean isCostMonitored(String name) {
        switch (name) {
            case "dmsRequest":
            case "db":
            case "fs":
                return true;
            default:
                return false;
        }
    }

    public static long costMs(long t0) {
        // Integer division truncates: 1_999_999 ns elapsed reports 1 ms.
        return (System.nanoTime() - t0) / 1_000_000L;
    }
}
