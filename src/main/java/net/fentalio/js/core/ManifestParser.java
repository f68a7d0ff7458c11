package net.fentalio.js.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a downloaded {@code config.json} into a {@link ScriptPackage}, applying defaults for absent fields.
 *
 * <ul>
 *   <li>versionCode default = the {@code backcompatVersionCode} passed by the caller.</li>
 *   <li>subscriptions absent → empty list.</li>
 *   <li>permissions absent → empty list.</li>
 * </ul>
 */
public final class ManifestParser {

    /**
     * @param name package name (logical name without {@code .js}/{@code .qjsc} suffix)
     * @param json parsed package metadata
     * @param origin one of {@link ScriptPackage#ORIGIN_BUILTIN} / {@link ScriptPackage#ORIGIN_EXTERNAL}
     * @param backcompatVersionCode default versionCode when the field is absent
     */
    public static ScriptPackage parse(String name, JSONObject json, @ScriptPackage.Origin int origin, int backcompatVersionCode) throws JSONException {
        int versionCode = json.has("versionCode") ? json.getInt("versionCode") : backcompatVersionCode;
        return new ScriptPackage(
                name,
                versionCode,
                nullIfJsonNull(json, "md5Js"),
                nullIfJsonNull(json, "md5Qjsc"),
                origin,
                parseSubscriptions(json.optJSONArray("subscriptions")),
                parsePermissions(json.optJSONArray("permissions")));
    }

    public static String nullIfJsonNull(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static List<String> parseSubscriptions(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o instanceof String && !((String) o).isEmpty()) out.add((String) o);
        }
        return out;
    }

    public static List<ScriptPackage.Permission> parsePermissions(JSONArray arr) {
        List<ScriptPackage.Permission> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null) continue;
            if ("read".equalsIgnoreCase(nullIfJsonNull(p, "db"))) {
                out.add(ScriptPackage.Permission.ofDb());
                continue;
            }
            if ("read".equalsIgnoreCase(nullIfJsonNull(p, "fs"))) {
                out.add(ScriptPackage.Permission.ofFs());
                continue;
            }
            String action = nullIfJsonNull(p, "action");
            String method = nullIfJsonNull(p, "method");
            if (action != null && !action.isEmpty() && method != null && !method.isEmpty()) {
                out.add(ScriptPackage.Permission.ofDms(action, method));
            }
        }
        return out;
    }
}
