/*
 * Exposes a shared static logger tagged "OpCa" under the name Log.
 */
package net.sourceforge.opencamera;

import net.fentalio.framework.exception.LogEx;

public class AndroidUtilLogEx
{
    public final static LogEx.AndroidUtilLog Log = new LogEx.AndroidUtilLog("OpCa");
}
