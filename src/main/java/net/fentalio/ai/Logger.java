/*
 * Logger subclass whose factory prepends "BaiDuAiOcr." to each tag; the protected constructor
 * routes outside callers through getLogger.
 */
package net.fentalio.ai;

import net.fentalio.framework.exception.LogEx;

public class Logger extends LogEx.Logger {
    protected Logger(String tag) {
        super(tag);
    }
    public static Logger getLogger(String tag) {
        return new Logger("BaiDuAiOcr." + tag);
    }
}
