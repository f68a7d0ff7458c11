package net.fentalio.vsfa.v008v.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;

/**
 * 汉字转拼音,以及按拼音(全拼/首字母/两者混合)搜索中文名称
 */
public class HanziToPinyinUtils {

    private static final HanziToPinyinUtils INSTANCE = new HanziToPinyinUtils();

    public static HanziToPinyinUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 把汉字转成小写不带声调的全拼,多音字取第一个读音;非汉字原样保留.例: "可口可乐330ml" → "kekoukele330ml"
     */
    @NonNull
    public static String converHanZiToPinYin(@Nullable String hanzi) {
        if (hanzi == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hanzi.length(); i++) {
            char c = hanzi.charAt(i);
            List<String> readings = PinyinUtil.getReadings(c);
            builder.append(readings.isEmpty() ? String.valueOf(c) : readings.get(0));
        }
        return builder.toString();
    }

    /**
     * 关键字是否按拼音匹配中文名称的一段连续文字(只看名称的前maxHanziCount个字).
     * 每个字可用首字母、全拼或(最后一个字)全拼的前几个字母来匹配,可以混用;多音字的每个读音都算;
     * 非汉字按本身匹配;不区分大小写.例: "kkkl"、"kekou"、"kekl" 都匹配 "可口可乐".空关键字总是匹配.
     */
    public static boolean matchKeyWord2PinYin(@Nullable String hanzi, @Nullable String keyWord, int maxHanziCount) {
        if (keyWord == null || keyWord.length() == 0) {
            return true;
        }
        if (hanzi == null || hanzi.length() == 0) {
            return false;
        }
        String key = keyWord.toLowerCase(Locale.ROOT);
        int count = Math.min(hanzi.length(), Math.max(maxHanziCount, 0));
        List<List<String>> readingsList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            char c = hanzi.charAt(i);
            List<String> readings = PinyinUtil.getReadings(c);
            if (readings.isEmpty()) {
                readings = new ArrayList<>(1);
                readings.add(String.valueOf(c).toLowerCase(Locale.ROOT));
            }
            readingsList.add(readings);
        }
        for (int start = 0; start < count; start++) {
            if (matchFrom(readingsList, start, key, 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchFrom(List<List<String>> readingsList, int charIndex, String key, int keyIndex) {
        if (keyIndex >= key.length()) {
            return true;
        }
        if (charIndex >= readingsList.size()) {
            return false;
        }
        String rest = key.substring(keyIndex);
        for (String reading : readingsList.get(charIndex)) {
            // 关键字剩余部分是本字读音的开头(首字母或全拼的前几个字母)时,整个关键字已匹配完
            if (reading.startsWith(rest)) {
                return true;
            }
            // 本字用全拼匹配
            if (rest.startsWith(reading) && matchFrom(readingsList, charIndex + 1, key, keyIndex + reading.length())) {
                return true;
            }
            // 本字用首字母匹配
            if (reading.length() > 1 && rest.charAt(0) == reading.charAt(0)
                    && matchFrom(readingsList, charIndex + 1, key, keyIndex + 1)) {
                return true;
            }
        }
        return false;
    }

    public static class PinyinUtil {
        private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

        static {
            FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
        }

        /**
         * 预先加载拼音字典,避免第一次搜索时卡顿
         */
        public static void init(Context context) {
            getReadings('中');
        }

        /**
         * 一个字的所有不重复读音(小写无声调);非汉字返回空列表
         */
        @NonNull
        static List<String> getReadings(char c) {
            List<String> result = new ArrayList<>();
            if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                return result;
            }
            try {
                String[] array = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                if (array != null) {
                    Set<String> set = new LinkedHashSet<>();
                    for (String item : array) {
                        if (item != null && item.length() > 0) {
                            set.add(item);
                        }
                    }
                    result.addAll(set);
                }
            } catch (Exception ex) {
                LogEx.w("HanziToPinyinUtils", "getReadings", c, ex);
            }
            return result;
        }
    }
}
