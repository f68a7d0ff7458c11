/*
 * Maps two-digit use-type keys to display names, price captions, price-eligibility checks and
 * TextView colors. Every method switches on or compares against the string constants, so a new key
 * falls through to each default branch until every switch is updated. Names echo an unknown key
 * back as text, price captions fall back to a generic caption, and styling falls back to the light
 * blue used for 01. The price checks come in a plain set and a VOL set that accept different keys,
 * and each set has a variant that also rejects the C038 02 product type.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ColorUtils;

public class C042 {
    public static final String USE_TYPE_KEY_01_Xiao = "01";
    public static final String USE_TYPE_KEY_02_Zeng = "02";
    public static final String USE_TYPE_KEY_03_Chen = "03";
    public static final String USE_TYPE_KEY_04_Fan = "04";
    public static final String USE_TYPE_KEY_05_Dui = "05";
    public static final String USE_TYPE_KEY_06_Ding = "06";
    public static final String USE_TYPE_KEY_07_Huan = "07";
    public static final String USE_TYPE_KEY_08_Tiao = "08";
    public static final String USE_TYPE_KEY_09_TeJia = "09";
    public static final String USE_TYPE_KEY_10_DiaoHui = "10";
    public static final String USE_TYPE_KEY_11_HuanChu = "11";

    /**
     * Returns a one-character label for a use-type key, and the key itself when it is unknown. A
     * String switch needs a non-null argument, so callers must pass a key; getUseTypeLongName
     * normalizes first instead.
     */
    @NonNull
    public static String getUseTypeShortName(String useTypeText) {
        switch (useTypeText) {
            case USE_TYPE_KEY_01_Xiao:
                return "销";
            case USE_TYPE_KEY_02_Zeng:
                return "赠";
            case USE_TYPE_KEY_03_Chen:
                return "陈";
            case USE_TYPE_KEY_04_Fan:
                return "返";
            case USE_TYPE_KEY_05_Dui:
                return "兑";
            case USE_TYPE_KEY_06_Ding:
                return "订";
            case USE_TYPE_KEY_07_Huan:
                return "还";
            case USE_TYPE_KEY_08_Tiao:
                return "调";
            case USE_TYPE_KEY_09_TeJia:
                return "特";
            case USE_TYPE_KEY_10_DiaoHui:
                return "回";
            case USE_TYPE_KEY_11_HuanChu:
                return "出";
            default:
                return "" + useTypeText;
        }
    }


    /**
     * Returns the localized full name from string resources, after passing the key through
     * valueOfNoNull so null may be given. Keys 01 and 02 reuse general sale and gift labels rather
     * than use-type specific ones.
     */
    @NonNull
    public static String getUseTypeLongName(@Nullable String useTypeText) {
        switch (TextUtils.valueOfNoNull(useTypeText)) {
            case USE_TYPE_KEY_01_Xiao:
                return TextUtils.getString(R.string.label_text_Sale);
            case USE_TYPE_KEY_02_Zeng:
                return TextUtils.getString(R.string.label_GiftProduct);
            case USE_TYPE_KEY_03_Chen:
                return TextUtils.getString(R.string.label_use_type_name_03_chen);
            case USE_TYPE_KEY_04_Fan:
                return TextUtils.getString(R.string.label_use_type_name_04_fan);
            case USE_TYPE_KEY_05_Dui:
                return TextUtils.getString(R.string.label_use_type_name_05_dui);
            case USE_TYPE_KEY_06_Ding:
                return TextUtils.getString(R.string.label_use_type_name_06_ding);
            case USE_TYPE_KEY_07_Huan:
                return TextUtils.getString(R.string.label_use_type_name_07_huan);
            case USE_TYPE_KEY_08_Tiao:
                return TextUtils.getString(R.string.label_use_type_name_08_tiao);
            case USE_TYPE_KEY_09_TeJia:
                return TextUtils.getString(R.string.label_use_type_name_09_tejia);
            case USE_TYPE_KEY_10_DiaoHui:
                return TextUtils.getString(R.string.label_use_type_name_10_diaohui);
            case USE_TYPE_KEY_11_HuanChu:
                return TextUtils.getString(R.string.label_use_type_name_11_huanchu);
            default:
                return "" + useTypeText;
        }
    }

    /**
     * Keys 10, 11 and 09 each have their own caption, and every other key, including 01 and 06,
     * gets the default sale-price caption. The argument must be non-null for the String switch.
     */
    public static CharSequence getUseTypePriceLabel(String useTypeText) {
        switch (useTypeText) {
            case USE_TYPE_KEY_10_DiaoHui:
                return "调回价:";
            case USE_TYPE_KEY_11_HuanChu:
                return "换出价:";
            case C042.USE_TYPE_KEY_09_TeJia:
                return "特价:";
            default:
                return "售价:";
        }
    }


    /**
     * 是否指定使用类型，有有有效售价；
     *
     * @param useType 使用类型
     * @return boolean
     */
    public static boolean isHadValidPrice(String useType) {
        // A null use type never has a valid price.
        if (useType == null) return false;
        // The plain set accepts 01, 06, 09, 10 and 11, so 05 is false here but true in
        // isHadValidPriceOfVOL.
        if (C042.USE_TYPE_KEY_01_Xiao.equals(useType) //"销"
                || C042.USE_TYPE_KEY_06_Ding.equals(useType) //"订"
                || C042.USE_TYPE_KEY_09_TeJia.equals(useType) //"特"
                || C042.USE_TYPE_KEY_10_DiaoHui.equals(useType) //"回"
                || C042.USE_TYPE_KEY_11_HuanChu.equals(useType)) //"出"
        {
            return true;
        }
        return false;
    }

    /**
     * True only when the second argument, normalized with valueOfNoNull, is not the C038 02 key
     * and the use type passes isHadValidPrice. For example ("01", "02") is false, ("01", "01") is
     * true and ("04", "01") is false.
     */
    public static boolean isHadValidPriceAndNotGiftType(String useType, String giftMaxCostPriceText) {
        return !TextUtils.valueOfNoNull(giftMaxCostPriceText).equals(C038.PRODUCT_TYPE_KEY_02_Zeng) && isHadValidPrice(useType);
    }

    /**
     * Same combination checked against the VOL set, so ("05", "01") is true here while the plain
     * variant returns false.
     */
    public static boolean isHadValidPriceAndNotGiftTypeOfVOL(String useType, String productType) {
        return !TextUtils.valueOfNoNull(productType).equals(C038.PRODUCT_TYPE_KEY_02_Zeng) && isHadValidPriceOfVOL(useType);
    }

    /**
     * 是否指定使用类型，有有有效售价（VOL）；
     */
    public static boolean isHadValidPriceOfVOL(String useType) {
        if (useType == null) return false;

        // Unlike the plain set, the VOL set accepts 05 and rejects 10 and 11.
        if (C042.USE_TYPE_KEY_01_Xiao.equals(useType)
                || C042.USE_TYPE_KEY_05_Dui.equals(useType)
                || C042.USE_TYPE_KEY_06_Ding.equals(useType)
                || C042.USE_TYPE_KEY_09_TeJia.equals(useType)) {
            return true;
        }
        return false;
    }

    public static boolean isNotTeJia(String useType) {
        // Null is not the 09 key, so it counts as not special-priced.
        if (useType == null) return true;
        return !(C042.USE_TYPE_KEY_09_TeJia.equals(useType));
    }

    /**
     * Turns a TextView into a colored badge: the raw key goes into the view's tag and the long
     * name into its text. One color resource drives both the generated background shape and the
     * text color.
     */
    public static void setTextViewStyleByUseTypeKey(Context context, TextView textView, String currentUseTypeKey) {
        textView.setTag(currentUseTypeKey);
        textView.setText(C042.getUseTypeLongName(currentUseTypeKey));

        // Keys share colors in pairs (04/09, 02/05, 07/11, 08/10). 06 and any unknown or null key
        // fall to the default, which matches the 01 color.
        switch (TextUtils.valueOfNoNull(currentUseTypeKey)) {
            case C042.USE_TYPE_KEY_01_Xiao:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_blue)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_blue));
                break;
            case C042.USE_TYPE_KEY_04_Fan:
            case C042.USE_TYPE_KEY_09_TeJia:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_orange)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_orange));
                break;
            case C042.USE_TYPE_KEY_03_Chen:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_cyan)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_cyan));
                break;
            case C042.USE_TYPE_KEY_02_Zeng:
            case C042.USE_TYPE_KEY_05_Dui:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_yellow)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_yellow));
                break;

            case C042.USE_TYPE_KEY_07_Huan:
            case C042.USE_TYPE_KEY_11_HuanChu:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_pink)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_pink));
                break;
            case C042.USE_TYPE_KEY_08_Tiao:
            case C042.USE_TYPE_KEY_10_DiaoHui:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_green)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_green));
                break;
            default:
                textView.setBackground(ColorUtils.generateShape(ResourceUtils.getColor(R.color.status_color_light_blue)));
                textView.setTextColor(context.getResources().getColor(R.color.status_color_light_blue));
        }
    }
}
