/*
 * Makes every instance of this text view carry exactly one VSfaI18NTextFilter at the end of its
 * input filters. Each constructor calls the initializer after its superclass constructor. setText
 * also calls it, so text set at any point passes through the filter. The flag and the scan for an
 * existing filter together make repeated calls add nothing.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import net.fentalio.vsfa.v001v.common.VSfaI18NTextFilter;

public class TextViewEx extends net.fentalio.framework.widget.TextViewEx{
    // 国际化
    private boolean isInitVSfaI18NTextFilter = false;
    public TextViewEx(Context context) {
        super(context);
        initVSfaI18NTextFilter();
    }
    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);initVSfaI18NTextFilter();
    }
    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);initVSfaI18NTextFilter();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);initVSfaI18NTextFilter();
    }
    private void initVSfaI18NTextFilter(){
        // The filter is not added in the layout editor preview.
        if(isInEditMode()){
            return;
        }
        if(isInitVSfaI18NTextFilter){
            return;
        }
        // If the superclass constructor already added the filter through setText, the field
        // initializer that runs afterwards resets the flag to false, so this scan is what prevents
        // a second copy.
        InputFilter[] filters = getFilters();
        //如果已存在过滤器，则不扩充。（子类尤为须要注意，否则会浪费有限的资源！）
        for (InputFilter filter : filters) {
            if(filter instanceof VSfaI18NTextFilter){
                return ;
            }
        }
        // Existing filters keep their order, and the new filter is appended last. For example, one
        // existing filter gives an array of two, with VSfaI18NTextFilter at index 1.
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        if(filters.length > 0){
            System.arraycopy(filters,0,newFilters, 0,filters.length);
        }
        newFilters[newFilters.length-1]= new VSfaI18NTextFilter();
        setFilters(newFilters);
        isInitVSfaI18NTextFilter = true;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        initVSfaI18NTextFilter();//确保其被初始化了
        super.setText(text, type);
    }
}
