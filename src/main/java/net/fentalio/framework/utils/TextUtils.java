package net.fentalio.framework.utils;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 文本工具：空白判断、安全取值、快速拆分，以及不需要Context的字符串资源读取(需先init)
 */
public final class TextUtils {
    private static Context mContext;

    private TextUtils() {
    }

    public static synchronized void init(@NonNull Context context) {
        if (mContext != null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static String getString(@StringRes int resId) {
        return mContext.getString(resId);
    }

    @NonNull
    public static String getString(@StringRes int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    @NonNull
    public static String[] getStringArray(@ArrayRes int resId) {
        return mContext.getResources().getStringArray(resId);
    }

    /**
     * null返回""，其它返回String.valueOf
     */
    @NonNull
    public static String valueOfNoNull(@Nullable Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(@Nullable Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * null、""或只含空白字符(含全角空格)时返回true
     */
    public static boolean isEmptyOrOnlyWhiteSpace(@Nullable CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按控件当前的文本判断
     */
    public static boolean isEmptyOrOnlyWhiteSpace(@Nullable TextView textView) {
        return textView == null || isEmptyOrOnlyWhiteSpace(textView.getText());
    }

    public static boolean isEmptyOrOnlyWhiteSpace(@Nullable Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isEmptyOrOnlyWhiteSpace(@Nullable Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isEmptyOrOnlyWhiteSpace(@Nullable Object[] array) {
        return isEmpty(array);
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(@Nullable CharSequence str) {
        return !isEmptyOrOnlyWhiteSpace(str);
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(@Nullable TextView textView) {
        return !isEmptyOrOnlyWhiteSpace(textView);
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(@Nullable Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(@Nullable Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(@Nullable Object[] array) {
        return !isEmpty(array);
    }

    /**
     * 为空或只有空白时返回默认值，否则返回原值
     */
    public static String ifEmptyOrOnlyWhiteSpaceThenDefault(@Nullable String str, String defaultValue) {
        return isEmptyOrOnlyWhiteSpace(str) ? defaultValue : str;
    }

    /**
     * 两者都为null时相等
     */
    public static boolean equals(@Nullable CharSequence a, @Nullable CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    @NonNull
    public static String join(@NonNull CharSequence delimiter, @NonNull Iterable<?> tokens) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object token : tokens) {
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(token);
            first = false;
        }
        return sb.toString();
    }

    @NonNull
    public static String join(@NonNull CharSequence delimiter, @NonNull Object[] tokens) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(tokens[i]);
        }
        return sb.toString();
    }

    /**
     * 任一为null时返回false
     */
    public static boolean containsIgnoreCase(@Nullable String str, @Nullable String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        return str.toLowerCase(Locale.ROOT).contains(searchStr.toLowerCase(Locale.ROOT));
    }

    /**
     * 按单个字符拆分，保留空项(包括末尾的空项)；null或""返回空数组
     */
    @NonNull
    public static String[] fastSplit(char separator, @Nullable String str) {
        List<String> list = fastSplitAsList(separator, str, false);
        return list.toArray(new String[0]);
    }

    /**
     * 按单个字符拆分，去掉空项
     */
    @NonNull
    public static List<String> fastSplitWithNoEmptyItem(char separator, @Nullable String str) {
        return fastSplitAsList(separator, str, true);
    }

    private static List<String> fastSplitAsList(char separator, @Nullable String str, boolean noEmptyItem) {
        List<String> list = new ArrayList<>();
        if (str == null || str.length() == 0) {
            return list;
        }
        int start = 0;
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || str.charAt(i) == separator) {
                String item = str.substring(start, i);
                if (!noEmptyItem || item.length() > 0) {
                    list.add(item);
                }
                start = i + 1;
            }
        }
        return list;
    }

    /**
     * 取前maxLength个字符，不足时返回原串，null返回""
     */
    @NonNull
    public static String substringSafely(@Nullable String str, int maxLength) {
        if (str == null) {
            return "";
        }
        return str.length() <= maxLength ? str : str.substring(0, maxLength);
    }

    /**
     * 右侧补足padChar到totalWidth个字符，已够长时原样返回；null按""处理
     */
    @NonNull
    public static String padRight(@Nullable String str, int totalWidth, char padChar) {
        StringBuilder sb = new StringBuilder(valueOfNoNull(str));
        while (sb.length() < totalWidth) {
            sb.append(padChar);
        }
        return sb.toString();
    }
}
