/*
 * Holds a package-private static entry point, tryStart, whose body is empty.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

class BirthdayReminderNotifier {

    public static void tryStart(Context context)
    {
    }
}
