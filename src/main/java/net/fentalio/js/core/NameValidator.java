package net.fentalio.js.core;

import java.util.regex.Pattern;

/**
 * Whitelist validation for script package names / ids.
 *
 * <p>Only {@code [A-Za-z0-9_./-]} are allowed, length 1..64.</p>
 */
public final class NameValidator {

    public static final Pattern SAFE_NAME = Pattern.compile("^(?!(?:.*/)?\\.\\.(?:/|$))[A-Za-z0-9_./-]{1,64}$");

    public static boolean isSafe(String name) {
        return name != null && SAFE_NAME.matcher(name).matches();
    }

    public static void check(String what, String name) throws JsEngineException {
        if (!isSafe(name)) {
            throw new JsEngineException(JsEngineException.CODE_INJECT_REJECTED, what + " name rejected by whitelist: " + name, null);
        }
    }
}
