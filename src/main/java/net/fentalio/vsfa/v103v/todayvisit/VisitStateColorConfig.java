/*
 * Turns a JSON color setting into Android color ints for outlet visit markers. It gives a text and
 * border color for each visit state, and for each range of days without a visit. The JSON is read
 * once when an instance is built, parsed by getConfig on the first lookup, and cached in mConfig.
 * A blank or unparsable JSON falls back to the built-in defaults. When a color can't be resolved,
 * the state lookups return black and the day-count lookups return transparent.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class VisitStateColorConfig
{
    private static final String TAG = "VisitStateColorConfig";
    /**
     * Read in the field initializer, so it is fetched once per instance and never re-read; a
     * changed setting is only picked up by a new VisitStateColorConfig.
     */
    private final String mJson = getVisitStateColorConfigJson();

    /**
     * These are the codes the getByVisitState methods accept; any other string, including a
     * differently cased one, gets black.
     */
    public static final String CODE_拜访中 = "visiting";
    public static final String CODE_已拜访 = "hadVisit";
    public static final String CODE_已配送 = "hadDelivered";
    public static final String CODE_待拜访 = "needVisit";
    public static final String CODE_待配送 = "needDelivered";//包括 待拜访 和 待配送 显示一样的颜色

    /**
     * Target type for JsonUtils.fromJson. A null color entry here makes the matching state lookup
     * throw on the field access, and the catch turns that into black.
     */
    static class InnerConfig
    {
        InnerColor visiting;//拜访中
        InnerColor hadVisit;//已拜访
        InnerColor hadDelivered;//已配送
        /*包括 待拜访 和 待配送 显示一样的颜色*/
        InnerColor needDelivered;

        /**
         * Ranges are checked in array order, and the first one whose inclusive bounds contain the
         * count wins, so where ranges overlap the earlier entry is used.
         */
        UnVisitCountColor[] unVisitCount;//未拜访天数区间对应的颜色

        public InnerConfig()
        {

        }

        @NonNull
        public static InnerConfig getDefaultConfig()
        {
            InnerConfig config = new InnerConfig();
            // #00000000 has zero alpha, so by default a visit in progress gets red text with a
            // transparent border.
            config.visiting = new InnerColor("red", "#00000000");
            config.hadVisit = new InnerColor("gray", "gray");
            config.hadDelivered = new InnerColor("gray", "gray");
            config.needDelivered = new InnerColor("#E54646", "#E54646");

            // The bounds are inclusive and contiguous from 0 to 99999. For example, 10 days falls
            // in 8..14 and gets #FF8000, while a negative count matches no range and yields
            // transparent.
            config.unVisitCount = new UnVisitCountColor[]{
                    new UnVisitCountColor(0,0, new InnerColor("gray",  "gray")),
                    new UnVisitCountColor(1,7, new InnerColor("#45c01a",  "#45c01a")),
                    new UnVisitCountColor(8,14, new InnerColor("#FF8000",  "#FF8000")),
                    new UnVisitCountColor(15,99999, new InnerColor("red",  "red")),
            };
            return config;
        }
    }

    static class InnerColor
    {
        /**
         * Both strings are passed to Color.parseColor, so each must be #RRGGBB, #AARRGGBB or a
         * color name it knows; anything else throws, and the caller's fallback color is used.
         */
        String textColor;
        String borderColor;

        public InnerColor()
        {

        }

        public InnerColor(String textColor, String borderColor)
        {
            this.textColor = textColor;
            this.borderColor = borderColor;
        }
    }

    static class UnVisitCountColor
    {
        int minCount;
        int maxCount;
        InnerColor color;

        public UnVisitCountColor()
        {

        }
        public UnVisitCountColor(int minCount, int maxCount,InnerColor  color)
        {
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.color = color;
        }

    }

    public static String getVisitStateColorConfigJson()
    {
        // The empty string returned in this mode makes getConfig use the defaults without reading
        // the lessee settings.
        if (VSfaConfig.isTheFangXiaoMode()){
            return "";
        }
        String json = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("VisitStateColorConfig");
        // A blank VisitStateColorConfig value falls back to the C356 key; if both are blank,
        // getConfig uses the defaults.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json))
        {
            json = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C356");
        }
        return json;
    }

    @ColorInt
    public int getByVisitState_BorderColor(String visitState)
    {
        try
        {
            // A null visitState makes the String switch throw NullPointerException, which is
            // caught and gives black, the same as a color string that parseColor rejects.
            switch (visitState)
            {
                case CODE_拜访中:
                    return Color.parseColor(getConfig().visiting.borderColor);
                case CODE_已拜访:
                    return Color.parseColor(getConfig().hadVisit.borderColor);
                case CODE_已配送:
                    return Color.parseColor(getConfig().hadDelivered.borderColor);
                case CODE_待拜访:
                case CODE_待配送:
                    return Color.parseColor(getConfig().needDelivered.borderColor);
                default:
                    return Color.BLACK;
            }
        }catch (Exception e)
        {
            LogEx.w(TAG, e);
            return Color.BLACK;
        }
    }

    @ColorInt
    public int getByUnVisitDayCount_BorderColor(int unVisitDayCount)
    {
        // A missing or empty range table means there is no day-count coloring, so every count gets
        // transparent.
        if(getConfig().unVisitCount == null || getConfig().unVisitCount.length == 0) return Color.TRANSPARENT;
        try
        {
            int minCount;
            int maxCount;
            for (UnVisitCountColor color : getConfig().unVisitCount)
            {
                minCount = color.minCount;
                maxCount = color.maxCount;
                if (minCount <= unVisitDayCount && unVisitDayCount <= maxCount)
                {
                    return Color.parseColor(color.color.borderColor);
                }
            }
        }catch (Exception e)
        {
            LogEx.w(TAG, e);
        }
        // Reached when no range contains the count, or when a range's color failed to parse.
        return Color.TRANSPARENT;
    }

    @ColorInt
    public int getByVisitState_TextColor(String visitState)
    {
        try
        {
            switch (visitState)
            {
                case CODE_拜访中:
                    return Color.parseColor(getConfig().visiting.textColor);
                case CODE_已拜访:
                    return Color.parseColor(getConfig().hadVisit.textColor);
                case CODE_已配送:
                    return Color.parseColor(getConfig().hadDelivered.textColor);
                case CODE_待拜访:
                case CODE_待配送:
                    return Color.parseColor(getConfig().needDelivered.textColor);
                default:
                    return Color.BLACK;
            }
        }catch (Exception e)
        {
            LogEx.w(TAG, e);
            return Color.BLACK;
        }
    }

    @ColorInt
    public int getByUnVisitDayCount_TextColor(int unVisitDayCount)
    {
        if(getConfig().unVisitCount == null || getConfig().unVisitCount.length == 0) return Color.TRANSPARENT;
        try
        {
            int minCount;
            int maxCount;
            for (UnVisitCountColor color : getConfig().unVisitCount)
            {
                minCount = color.minCount;
                maxCount = color.maxCount;
                if (minCount <= unVisitDayCount && unVisitDayCount <= maxCount)
                {
                    return Color.parseColor(color.color.textColor);
                }
            }
        }catch (Exception e)
        {
            LogEx.w(TAG, e);
        }
        return Color.TRANSPARENT;
    }

    private InnerConfig mConfig;

    @NonNull
    private InnerConfig getConfig()
    {
        // The first result is cached, including the default built after a failed parse, so a bad
        // JSON is parsed and logged only once per instance.
        if(mConfig != null) return mConfig;
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mJson)){
            return mConfig = InnerConfig.getDefaultConfig();
        }
        try {
            return mConfig = JsonUtils.fromJson(mJson, InnerConfig.class);
        } catch (Exception e) {
            LogEx.w(
                    TAG,
                    "通过后台配置的 APP 网点(门店,客户) 拜访 标识的颜色JSON配置出现未知异常!",
                    mJson,
                    e);
            return mConfig = InnerConfig.getDefaultConfig();
        }
    }
}
