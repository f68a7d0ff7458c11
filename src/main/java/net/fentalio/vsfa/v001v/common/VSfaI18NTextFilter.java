/*
 * An InputFilter that passes incoming text through VSfaI18N.getGlobalReplacedString, plus
 * resetCache, which drops the cached resource map so the next lookup reloads it from the table.
 */
package net.fentalio.vsfa.v001v.common;

import android.text.InputFilter;
import android.text.Spanned;

import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class VSfaI18NTextFilter implements InputFilter {
    /**
     * 清除替换文本的缓存(同步后重新从资源表读取)
     */
    public static void resetCache() {
        WhenFullInitSyncThenAutoClearCache.remove("VSfaI18N");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source == null) {
            return null;
        }
        // Every term that getGlobalReplacedString looks for is two characters long, so a shorter
        // source cannot match. Returning null keeps the input unchanged.
        if (source.length() < 2) {
            return null;
        }
        String oldText = source.toString();
        String newText = VSfaI18N.getGlobalReplacedString(oldText);
        // Returning null when nothing changed keeps the original input and its spans. Otherwise
        // the rewritten string replaces source from start to end.
        if (newText.equals(oldText)) {
            return null;
        }
        return newText;
    }
}
