/*
 * Runs a callback at most once per interval for each tag and key pair, storing the last run time
 * per concatenated key in a shared static map; reset removes that entry so the next call runs
 * without waiting.
 */
package net.fentalio.framework.utils;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class ThrottleHelper {
    private static HashMap<String, Long> sTagsAndmLastInvokeTimeMap = new HashMap<>();
    public static void invoke(@NonNull String tag, @NonNull String functionKey, int intervalMs, @NonNull final Runnable invoker) {
        clearOvertimeCache();
        String tagAndFunctionKey = tag + functionKey;
        Long lastInvokeTime = sTagsAndmLastInvokeTimeMap.get(tagAndFunctionKey);
        if (lastInvokeTime == null) {
            lastInvokeTime = 0L;
        }
        //noinspection ConstantConditions
        final long nowMts = SystemClock.elapsedRealtime();
        // With intervalMs 500, a call 300 ms after the last recorded run is dropped and leaves the
        // stored time alone; a call 600 ms after runs and records the new time.
        if (nowMts - lastInvokeTime > intervalMs) {
            sTagsAndmLastInvokeTimeMap.put(tagAndFunctionKey, nowMts);
            invoker.run();
        }
    }
    private static void clearOvertimeCache(){
    }
    public static void reset(@NonNull String tag, @NonNull String functionKey) {
        String tagAndFunctionKey = tag + functionKey;
        sTagsAndmLastInvokeTimeMap.remove(tagAndFunctionKey);
    }
}
