package net.fentalio.js.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Script-sync aggregate result.
 *
 * <p>{@link #isUpToDate} is "installedVersion &gt; 0 &amp;&amp; installedVersion &lt;= latestVersion".</p>
 */
public final class ScriptSyncResult {
    /** Packages were updated. */
    public static final int UPDATED = 0;
    /** Nothing to do. */
    public static final int UP_TO_DATE = 1;
    /** Transient failure — retry later with backoff. */
    public static final int BACKOFF = 2;
    /** Deterministic failure — no backoff. */
    public static final int FAILED = 3;

    /** Readable name for logs. */
    public static String name(@Result int r) {
        switch (r) {
            case UPDATED: return "UPDATED";
            case UP_TO_DATE: return "UP_TO_DATE";
            case BACKOFF: return "BACKOFF";
            case FAILED: return "FAILED";
            default: return "Unknown(" + r + ")";
        }
    }

    /** {@code installedVersion > 0 && installedVersion <= latestVersion}. */
    public static boolean isUpToDate(int installedVersion, int latestVersion) {
        return installedVersion > 0 && installedVersion <= latestVersion;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {
    }
}
