/*
 * Numeric input field whose number of decimal places follows the configured price precision rather
 * than EditTextEx's own setting.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;

import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**<pre>功能简述:<br>
 * 重载EditTextEx，使用初始化时根据价格小数位的配置来格式化.<br>
 */
public class EditTextEx2 extends EditTextEx {
    public EditTextEx2(Context context)                                           { super(context);}
    public EditTextEx2(Context context, AttributeSet attrs)                       { super(context, attrs);}
    public EditTextEx2(Context context, AttributeSet attrs, int defStyleAttr)     { super(context, attrs, defStyleAttr);}
    public EditTextEx2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes);}

    @Override
    protected void init() {
        // In the layout editor this returns before super.init, so none of the base setup runs
        // there.
        if (this.isInEditMode()) return;
        // Must be set before super.init so the base setup uses the configured price digit count.
        mDecimalPlaces = CM01_LesseeCM.getPriceDigit();
        super.init();
    }
}
