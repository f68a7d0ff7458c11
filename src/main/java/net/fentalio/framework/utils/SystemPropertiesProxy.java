/*
 * Reads Android system properties through reflection on the android.os.SystemProperties class,
 * which is looked up once when this class loads. Each getter returns its fallback when that lookup
 * failed or the reflective call throws: null for get(key), otherwise the default it was given.
 * Errors are logged through LogEx.e2online.
 */
package net.fentalio.framework.utils;

import net.fentalio.framework.exception.LogEx;

public class SystemPropertiesProxy {
    /**
     * Null when the lookup failed; each getter checks this before reflecting.
     */
    private static Class<?> CLASS;
    static {
        try {
            CLASS = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
            CLASS = null;
        }
    }

    private SystemPropertiesProxy() {
    }


    public static String get(String key) {
        try {
            if (CLASS == null) {
                return null;
            }
            // The Method is looked up again on each call, not cached.
            return (String) CLASS.getMethod("get", String.class).invoke(null, key);
        } catch (Exception ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
        }
        return null;
    }

    public static String get(String key, String defaultValue) {
        try {
            if (CLASS == null) {
                return defaultValue;
            }
            // The default is also passed to the platform method, which returns it when the key has
            // no value.
            return (String) CLASS.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
        }
        return defaultValue;
    }


    public static boolean getBoolean(String key, boolean def) {
        try {
            if (CLASS == null) {
                return def;
            }
            // The boxed result is unboxed by the cast; a failed call falls through to def.
            return (boolean) CLASS.getMethod("getBoolean", String.class, boolean.class).invoke(null, key, def);
        } catch (Exception ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
        }
        return def;
    }

    public static int getInt(String key, int def) {
        try {
            if (CLASS == null) {
                return def;
            }
            return (int) CLASS.getMethod("getInt", String.class, int.class).invoke(null, key, def);
        } catch (Exception ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
        }
        return def;
    }

    public static long getLong(String key, long def) {
        try {
            if (CLASS == null) {
                return def;
            }
            return (long) CLASS.getMethod("getLong", String.class, long.class).invoke(null, key, def);
        } catch (Exception ex) {
            LogEx.e2online(SystemPropertiesProxy.class.getSimpleName(), ex);
        }
        return def;
    }
}
