/*
 * Exposes one shared static LogEx.AndroidUtilLog built with the "BaiDuAiOcr." prefix.
 */
package net.fentalio.ai;

import net.fentalio.framework.exception.LogEx;

public class AndroidUtilLogEx {
    public static final LogEx.AndroidUtilLog Log = new LogEx.AndroidUtilLog("BaiDuAiOcr.");
}
