/*
 * Supplies display text from a per-language resource table and rewrites strings by swapping fixed
 * terms for configured labels. getResText loads every key for the current language code once into
 * a map. It stores that map in a shared cache under "VSfaI18N" and answers later lookups from it,
 * falling back to a default when a key is missing or blank. getGlobalReplacedString uses the
 * lookup to replace four fixed Chinese words with the "AppStr0" label. When none of them appear,
 * it replaces the built-in coin label with the "AppStrCoin" label.
 */
package net.fentalio.vsfa.v001v.common;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public final class VSfaI18N {

    private VSfaI18N() {
        //禁止实例化类
    }

    public static String getGlobalReplacedString(@StringRes int id) {
        String text = TextUtils.getString(id);
        return getGlobalReplacedString(text);
    }

    /**
     * All four terms are two characters long and contain no regex metacharacters, so they can be
     * joined into a regex alternation below.
     */
    private static final String TEXT_REPLACE_1 = "终端";
    private static final String TEXT_REPLACE_2 = "门店";
    private static final String TEXT_REPLACE_3 = "客户";
    private static final String TEXT_REPLACE_4 = "网点";

    public static String getGlobalReplacedString(String text) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
            return text;
        }
        if(text.contains(TEXT_REPLACE_1) || text.contains(TEXT_REPLACE_2) || text.contains(TEXT_REPLACE_3) || text.contains(TEXT_REPLACE_4)){
            // All four terms map to the same label, and the method returns here. A string that
            // contains one of them and also the coin word therefore gets no coin replacement.
            return text.replaceAll(TEXT_REPLACE_3 + "|" + TEXT_REPLACE_1 + "|" + TEXT_REPLACE_2 + "|" + TEXT_REPLACE_4, getResText("AppStr0", TextUtils.getString(R.string.label_customer)));
        }
        if(text.contains("积分")){
            String label_coin = TextUtils.getString(R.string.label_coin);
            String globalCoinLabel = getResText("AppStrCoin", label_coin);
            // The coin replacement happens only when a configured label exists and differs from
            // the built-in label.
            if(globalCoinLabel != null && !label_coin.equals(globalCoinLabel)){
                text = text.replaceAll(label_coin,globalCoinLabel);
            }
        }
        return text;
    }

    public static String getGlobalReplacedString(@StringRes int id, Object... args) {
        String text = TextUtils.getString(id, args);
        return getGlobalReplacedString(text);
    }

    /**
     * Returns false for null, blank, or the exact marker NO_TIP.
     */
    public static boolean isNeed2Show(String value) {
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)
                && !NO_TIP.equals(value);
    }

    public final static String NO_TIP = "NO_TIP";

    public static
    @Nullable
    String getResText(@NonNull String resKey, @Nullable TextView textView) {
        String defaultText = textView == null ? null : textView.getText().toString();
        return getResText(resKey, defaultText);
    }

    public static
    @Nullable
    String getResText(@NonNull String resKey, @Nullable String defaultText) {
        // The map is built once per cache lifetime; VSfaI18NTextFilter.resetCache removes it so
        // the next lookup queries the table again.
        Map<String, String> map = WhenFullInitSyncThenAutoClearCache.get("VSfaI18N");
        if (map == null) {
            // Loads only rows that are not deleted, have Place 0 or 2, and match the current
            // language code.
            map = DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT DISTINCT " +
                            "       ResouceKey, " +
                            "      ResourceText " +
                            "  FROM SCM01_Resource " +
                            "WHERE IsDelete = 0 " +
                            "  AND Place in (0, 2) " +
                            "  AND LanguageKey = ?1",
                    VSfaConfig.getLanguageCode()));
            WhenFullInitSyncThenAutoClearCache.put("VSfaI18N", map);
        }

        String value = map.get(resKey);

        // A blank stored text counts as missing, so the default is returned. The default itself
        // may be null.
        return (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)) ? value : defaultText;
    }

    public static
    @Nullable
    String getResText(@NonNull String resKey, @StringRes int resIdBecauseNotFound) {
        return getResText(resKey, TextUtils.getString(resIdBecauseNotFound));
    }

    public static
    @Nullable
    String getResText(@NonNull String resKey) {
        return getResText(resKey, (String) null);
    }


    /**
     * The looked-up text is the only format argument. For example, ("Total %s", "Customer",
     * "AppStr0") gives "Total Customer" when that key has no row.
     */
    public static
    @NonNull
    String getResTextFormat(@NonNull String enFormatOfAppStrKey, @NonNull String defaultText, @NonNull String appStrKey) {
        return String.format(enFormatOfAppStrKey, getResText(appStrKey, defaultText));
    }
}
