package net.fentalio.js.core;

/**
 * Pure decision logic for "builtin vs external" package priority.
 *
 * <p>No Android dependency. Decides which package to run and emits {@link JsEngineListener#onFallback}
 * when external is rejected in favor of builtin.</p>
 */
public final class ScriptPackageResolver {

    public final JsEngineListener listener;

    public ScriptPackageResolver(JsEngineListener listener) {
        this.listener = listener;
    }

    /**
     * Pick the package that should actually be used for {@code name}.
     *
     * <ul>
     *   <li>If only one is present → that one.</li>
     *   <li>If both present → external wins iff {@code external.versionCode > builtin.versionCode}. Otherwise
     *       builtin wins and the listener is notified via onFallback.</li>
     * </ul>
     */
    public ScriptPackage resolve(String name, ScriptPackage builtin, ScriptPackage external) {
        if (builtin == null) return external;
        if (external == null) return builtin;
        if (external.versionCode > builtin.versionCode) {
            return external;
        }
        listener.onFallback(name, "external versionCode " + external.versionCode
                + " <= builtin " + builtin.versionCode);
        return builtin;
    }
}
