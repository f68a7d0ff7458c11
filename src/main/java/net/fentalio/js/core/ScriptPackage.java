package net.fentalio.js.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of a installed JS script package.
 *
 * <p>Built from a downloaded config.json (via {@link ManifestParser}). This type is JDK-only and does
 * not depend on Android.</p>
 */
public final class ScriptPackage {

    /** Where a package comes from. Used by {@link ScriptPackageResolver} to pick the winner. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Origin {
    }

    /** The built-in copy. */
    public static final int ORIGIN_BUILTIN = 0;
    /** A dynamically downloaded copy. */
    public static final int ORIGIN_EXTERNAL = 1;

    /** Package name (logical name without {@code .js}/{@code .qjsc} suffix). */
    public final String name;
    /** Version code (int). Used for built-in vs external arbitration. */
    public final int versionCode;
    /** MD5 of the .js bundle, may be null. */
    public final String md5Js;
    /** Optional MD5 of the .qjsc bytecode. */
    public final String md5Qjsc;
    /** Origin: {@link #ORIGIN_BUILTIN} or {@link #ORIGIN_EXTERNAL}. */
    @ScriptPackage.Origin
    public final int origin;
    /** DMS actions this script wants to handle. */
    public final List<String> subscriptions;
    /** Capability whitelist: each entry is a DMS {@code action@method} pair or the literal {@code db}/{@code fs}. */
    public final List<Permission> permissions;

    public ScriptPackage(String name, int versionCode, String md5Js, String md5Qjsc, int origin) {
        this(name, versionCode, md5Js, md5Qjsc, origin, Collections.<String>emptyList(), Collections.<Permission>emptyList());
    }

    public ScriptPackage(String name, int versionCode, String md5Js, String md5Qjsc, int origin,
                         List<String> subscriptions, List<Permission> permissions) {
        this.name = name;
        this.versionCode = versionCode;
        this.md5Js = md5Js;
        this.md5Qjsc = md5Qjsc;
        this.origin = origin;
        this.subscriptions = subscriptions == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(subscriptions));
        this.permissions = permissions == null ? Collections.<Permission>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    /** True when this script declared the given DMS action as a subscription. */
    public boolean subscribes(String action) {
        return action != null && subscriptions.contains(action);
    }

    /** True when this script has a DB permission entry. */
    public boolean hasDbPermission() {
        for (Permission p : permissions) if (p.db) return true;
        return false;
    }

    /** True when this script has an FS permission entry. */
    public boolean hasFsPermission() {
        for (Permission p : permissions) if (p.fs) return true;
        return false;
    }

    /** True when this script is allowed to call the given DMS action with the given method. */
    public boolean allowsDms(String action, String method) {
        if (action == null || method == null) return false;
        String upper = method.toUpperCase();
        for (Permission p : permissions) {
            if (p.action != null && p.action.equals(action)
                    && p.method != null && p.method.equals(upper)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ScriptPackage{name=" + name
                + ", versionCode=" + versionCode
                + ", md5Js=" + md5Js
                + ", md5Qjsc=" + md5Qjsc
                + ", origin=" + (origin == ORIGIN_BUILTIN ? "BUILTIN" : "EXTERNAL")
                + ", subscriptions=" + subscriptions
                + ", permissions=" + permissions
                + '}';
    }

    /**
     * One entry in a script's permissions whitelist. Either DMS {@code action@method}, or DB access,
     * or FS access.
     */
    public static final class Permission {
        public static final int TYPE_DMS = 0;
        public static final int TYPE_DB = 1;
        public static final int TYPE_FS = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        /** Non-null only for {@link #TYPE_DMS}. */
        public final String action;
        /** Non-null only for {@link #TYPE_DMS}. Upper-cased HTTP method. */
        public final String method;
        public final boolean db;
        public final boolean fs;

        public Permission(String action, String method, boolean db, boolean fs) {
            this.action = action;
            this.method = method == null ? null : method.toUpperCase();
            this.db = db;
            this.fs = fs;
        }

        public static Permission ofDms(String action, String method) {
            return new Permission(action, method, false, false);
        }

        public static Permission ofDb() {
            return new Permission(null, null, true, false);
        }

        public static Permission ofFs() {
            return new Permission(null, null, false, true);
        }

        /** Inferred type. */
        @Type
        public int parseType() {
            if (action != null && !action.isEmpty()) return TYPE_DMS;
            if (db) return TYPE_DB;
            return TYPE_FS;
        }

        @Override
        public String toString() {
            switch (parseType()) {
                case TYPE_DMS:
                    return "dms{" + action + '@' + method + '}';
                case TYPE_DB:
                    return "db{read}";
                default:
                    return "fs{read}";
            }
        }
    }
}
