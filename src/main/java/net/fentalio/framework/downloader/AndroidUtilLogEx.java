/*
 * Exposes one shared LogEx.AndroidUtilLog, built with an empty string, as a static field.
 */
package net.fentalio.framework.downloader;

import net.fentalio.framework.exception.LogEx;

public class AndroidUtilLogEx {

    public static final LogEx.AndroidUtilLog Log = new LogEx.AndroidUtilLog("");
}
