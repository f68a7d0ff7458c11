/*
 * A RadioButton that makes sure its text always passes through one VSfaI18NTextFilter, added after
 * any filters it already has. Every constructor and every setText call runs the same setup. The
 * setup is skipped once it has run, and also whenever such a filter is already in place.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.RadioButton;

import net.fentalio.vsfa.v001v.common.VSfaI18NTextFilter;

public class RadioButtonEx extends RadioButton {
    /**
     * RadioButton's constructor may call setText before this field's initializer runs. The
     * initializer then sets the flag back to false, so the constructor's own call must fall back
     * on scanning the filters.
     */
    private boolean isInitVSfaI18NTextFilter = false;

    public RadioButtonEx(Context context) {
        super(context);
        initVSfaI18NTextFilter();
    }

    public RadioButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVSfaI18NTextFilter();
    }

    public RadioButtonEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVSfaI18NTextFilter();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RadioButtonEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVSfaI18NTextFilter();
    }

    private void initVSfaI18NTextFilter() {
        if(isInitVSfaI18NTextFilter){
            return;
        }
        InputFilter[] inputFilters = getFilters();
        // This scan keeps the filter from being added twice, even when the flag was reset.
        for (InputFilter inputFilter : inputFilters) {
            if (inputFilter instanceof VSfaI18NTextFilter) {
                return;
            }
        }
        // The array grows by one slot. Existing filters keep their order and the new filter goes
        // last.
        InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];
        if(inputFilters.length > 0) {
            System.arraycopy(inputFilters, 0, newInputFilters, 0, inputFilters.length);
        }
        newInputFilters[newInputFilters.length - 1] = new VSfaI18NTextFilter();
        setFilters(newInputFilters);
        isInitVSfaI18NTextFilter = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Runs before the text is set, so the filter already applies to this text.
        initVSfaI18NTextFilter();
        super.setText(text, type);
    }
}
