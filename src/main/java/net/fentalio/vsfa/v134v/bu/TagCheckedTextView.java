/*
 * A CheckedTextView that, each time it is attached to a window, applies the report tag text size
 * from the lessee configuration.
 */
package net.fentalio.vsfa.v134v.bu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class TagCheckedTextView extends CheckedTextView {
    public TagCheckedTextView(Context context) {
        super(context);
    }

    public TagCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setTextSize(float) takes scaled-pixel units. A value of zero or below keeps the size set
        // by the layout or style.
        int textSize = CM01_LesseeCM.getReportTagTextSizeSp();
        if(textSize > 0) {
            setTextSize(textSize);
        }
    }
}
