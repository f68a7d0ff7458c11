package net.fentalio.vsfa.v109v.jmlb.widget;

import android.animation.ValueAnimator;
import android.widget.TextView;

import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 数字滚动动画: 文本从0滚动到目标值.
 */
public class NumAnim {

    public static void startAnim(TextView textView, double num, long duration) {
        startAnim(textView, num, duration, true);
    }

    /**
     * @param isShowAsPrice true: 按价格位数显示(NumberUtils.getPrice); false: 保留两位小数,末尾的0去掉(积分)
     */
    public static void startAnim(final TextView textView, final double num, long duration, final boolean isShowAsPrice) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) num);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            // 最后一帧显示目标值本身,不显示float的近似值
            double value = animation.getAnimatedFraction() >= 1f ? num : ((Float) animation.getAnimatedValue()).doubleValue();
            textView.setText(format(value, isShowAsPrice));
        });
        textView.setText(format(0, isShowAsPrice));
        animator.start();
    }

    private static String format(double value, boolean isShowAsPrice) {
        if (isShowAsPrice) return NumberUtils.getPrice(value);
        return new java.math.BigDecimal(NumberUtils.getRoundPoint(value, 2)).stripTrailingZeros().toPlainString();
    }
}
