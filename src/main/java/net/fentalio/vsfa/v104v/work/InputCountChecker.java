/*
 * Filters repeated missing-count error messages per customer, so that each such message is
 * reported once. whenOnGetErrorInfos changes the caller's list in place. A message containing the
 * prefix that has already been recorded is removed, and a new one is recorded and kept. The
 * recorded messages live in a list held by WhenFullInitSyncThenAutoClearCacheByCustomerId under
 * the customer ID and the prefix, and the filter runs only when the lessee setting is on.
 */
package net.fentalio.vsfa.v104v.work;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class InputCountChecker {
    /**
     * The same string is used both to recognize relevant messages and as the cache key.
     */
    public static String getErrorTipPrefix() {
        return "\u8bf7\u4e3a\u5176\u8f93\u5165\u6570\u91cf";
    }
    public static boolean isEnableOnlyOnceTips() {
        // Read from the main server's lessee setting, with the IS_DEV_FOR_JLB build flag as the
        // default.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("Enable0InputCountOnlyOnceTips", BuildConfig.IS_DEV_FOR_JLB);
    }

    @SuppressWarnings("unchecked")
    public static void whenOnGetErrorInfos(String customerId, List<String> errorInfoList) {
        if (errorInfoList == null || errorInfoList.isEmpty()) {
            return;
        }
        if (!isEnableOnlyOnceTips()) {
            return;
        }
        // For example, a first call with [A, B], where only A contains the prefix, records A and
        // keeps both. A second call with the same list removes A and keeps B.
        List<String> listHadWarning = (List<String>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, getErrorTipPrefix());
        if (listHadWarning == null) {
            listHadWarning = new ArrayList<>();
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, getErrorTipPrefix(), listHadWarning);
        }
        // Removal goes through the iterator, because removing from the list inside the loop would
        // throw ConcurrentModificationException.
        Iterator<String> iterator = errorInfoList.iterator();
        while (iterator.hasNext()) {
            String string = iterator.next();
            if (string.contains(getErrorTipPrefix())) {
                if (listHadWarning.contains(string)) {
                    iterator.remove();
                } else {
                    listHadWarning.add(string);
                }
            }
        }
    }
}
