package net.fentalio.vsfa.v003v.component;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * 颜色相关:解析配置的颜色文本、生成圆角标签背景、取与背景对比的前景色、生成区分色
 */
public class ColorUtils {

    /**
     * 圆角描边的标签背景(无填充),边框为指定颜色
     */
    public static GradientDrawable generateShape(@ColorInt int borderColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(ScreenUtils.dip2px(4f));
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, ScreenUtils.dip2px(1f)), borderColor);
        return drawable;
    }

    /**
     * 以指定颜色填充的圆角背景
     */
    public static GradientDrawable generateRoundDrawable(@ColorInt int backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(ScreenUtils.dip2px(4f));
        drawable.setColor(backgroundColor);
        return drawable;
    }

    /**
     * 解析颜色文本(如 "#1f4e79"、"#801f4e79"、"red");空白或无法解析时返回默认色
     */
    @ColorInt
    public static int getTextColor(@Nullable String colorText, @ColorInt int defaultColor) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(colorText)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(colorText.trim());
        } catch (IllegalArgumentException ex) {
            return defaultColor;
        }
    }

    /**
     * 在该背景色上可读的前景色:亮背景用黑色,暗背景用白色
     */
    @ColorInt
    public static int getReverseForegroundColor(@ColorInt int backgroundColor) {
        double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * 把色相环平均分成count份,取第index份的颜色,使同一组里的各项颜色互不相同
     */
    @ColorInt
    public static int randomColor(int count, int index) {
        float hue = count <= 0 ? 0 : (360f * (index % count)) / count;
        return Color.HSVToColor(new float[]{hue, 0.85f, 0.9f});
    }
}
