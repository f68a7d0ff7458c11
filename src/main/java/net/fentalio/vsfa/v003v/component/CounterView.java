/*
 * A horizontal counter: an EditText between a minus and a plus image, with text size, width and
 * bounds read from XML attributes. The images write the last accepted value plus or minus one into
 * the text, and each text change passes through a TextWatcherEx. The watcher checks the text
 * against the minimum, and the maximum when enabled, and then either restores mLastCountValue with
 * a toast or accepts the value and tells the count listener. Code that sets the count goes through
 * setCountNoNotify, which detaches the watcher while it writes the text. Button mode and read-only
 * mode reroute clicks and turn off editing. Child views exist only after onFinishInflate, so
 * methods that touch them need it to have run.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/**
 * 数量加减控件
 */

public class CounterView extends LinearLayout implements
        View.OnClickListener {

    private ImageView ivCounterMinus;
    private ImageView ivCounterPlus;

    private EditText etCount;
    /**
     * Last value the watcher accepted or code set. getCount returns this rather than the raw text,
     * so a rejected entry is never reported.
     */
    private int mLastCountValue = 0;


    public int getCount() {
        return mLastCountValue;
    }

    public boolean getEnableZero2Empty() {
        return mEnableZero2Empty;
    }

    public void setEnableZero2Empty(boolean enableZero2Empty) {
        this.mEnableZero2Empty = enableZero2Empty;
    }

    /**
     * When true, a zero count is shown as empty text: setCountNoNotify writes null for 0, and
     * losing focus clears text that parses to 0.
     */
    private boolean mEnableZero2Empty;
    public static final int DEFULT_MIN_VALUE = 0;
    /**
     * Lower bound the watcher checks. The XML attribute replaces it only when non-negative, but
     * setMinValue accepts any value.
     */
    private int mMinValue = DEFULT_MIN_VALUE;
    
    private int mMaxValue = 0;
    /**
     * The maximum is checked only while this flag is true; mMaxValue on its own changes nothing.
     */
    private boolean isEnableMaxValueLimit = false;

    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        // Negative maxima are clamped, e.g. setMaxValue(-3) stores 0.
        mMaxValue = Math.max(maxValue, 0);
    }

    private int mTextSize;// 数量Text的大小

    private int mCountWidth;// 数量Text的宽度

    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        this.mMinValue = minValue;
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public int getSelectionEnd() {
        return etCount.getSelectionEnd();
    }

    public int getSelectionStart() {
        return etCount.getSelectionStart();
    }

    public boolean hasFocusEx() {
        return etCount.hasFocus();
    }
    
    /**
     * Inflates the layout into this view and reads the attributes. The child views are looked up
     * later in onFinishInflate, which applies the size and width read here.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_counter_view, this,
                true/*attachToRoot*/);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CounterView);

        isEnableMaxValueLimit = attributes.getBoolean(R.styleable.CounterView_enableMaxValue, false);
        mMaxValue = attributes.getInt(R.styleable.CounterView_maxValue, 0);
        // A negative minValue attribute is skipped, so DEFULT_MIN_VALUE (0) stays in effect.
        int minValue =  attributes.getInt(R.styleable.CounterView_minValue, DEFULT_MIN_VALUE);
        if(minValue >= 0) {
            setMinValue(minValue);
        }
        // The fallbacks 15 and 50 are raw pixel counts, because getDimensionPixelSize takes its
        // default in pixels.
        mTextSize = attributes.getDimensionPixelSize(R.styleable.CounterView_textSize,15);
        mCountWidth = attributes.getDimensionPixelSize(R.styleable.CounterView_count_width,50);
        
        attributes.recycle();
    }

    public boolean isEnableMaxValueLimit() {
        return isEnableMaxValueLimit;
    }

    public void setEnableMaxValueLimit(boolean isEnableMaxValueLimit) {
        this.isEnableMaxValueLimit = isEnableMaxValueLimit;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ivCounterMinus = (ImageView) findViewById(R.id.ivCounterMinus);
        ivCounterMinus.setOnClickListener(new OnNoRepeatClickListener(0, this));

        ivCounterPlus = (ImageView) findViewById(R.id.ivCounterPlus);
        ivCounterPlus.setOnClickListener(new OnNoRepeatClickListener(0, this));

        etCount = (EditText) findViewById(R.id.etCount);
        // Applied in pixels to match the unit getDimensionPixelSize returned.
        etCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,mTextSize);
        etCount.setWidth(mCountWidth);
        // Starting from the minimum keeps getCount and the shown text in agreement before any
        // edit.
        mLastCountValue = mMinValue;
        etCount.setText(String.valueOf(mMinValue));//必须后于EditText加入监听器设值,否则会触发一次onCountChanged
        etCount.addTextChangedListener(mTextWatcherEx);
        // Acts only when focus is lost. Blank text is left alone; with zero-to-empty on, text
        // equal to 0 is cleared, and the attached watcher then reads the empty text as mMinValue.
        etCount.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){return;}
            if(TextUtils.isEmptyOrOnlyWhiteSpace(etCount.getText()))
            {
                return;
            }
            if(mEnableZero2Empty && Utils.obj2int(etCount, DEFULT_MIN_VALUE) == 0)
            {
                etCount.setText(null);
            }
        });
    }
    
    /**
     * When true, clicks on the text field are forwarded to mButtonOnClickListener instead of
     * stepping the count.
     */
    private boolean mButtonMode;
    
    /**
     * Empty or blank text counts as mMinValue. Example with min 1 and last value 3: clearing the
     * field gives newValue 1, which is accepted, and the listener gets (3, 1); typing 0 instead
     * shows the toast and puts 3 back.
     */
    private final DebounceHelper.TextWatcherEx mTextWatcherEx = new DebounceHelper.TextWatcherEx()
    {
        @Override
        public void afterTextChangedEx(Editable s)
        {
            int newValue = mMinValue;
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(s))
            {
                newValue = Integer.parseInt(s.toString());
            }
            if(newValue < mMinValue)
            {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_info_CountNotBelow)+mMinValue);//Y数量不得小于%s
                // setCountNoNotify detaches this watcher before restoring the text, so the
                // rollback does not re-enter this method.
                setCountNoNotify(mLastCountValue);
                return;
            }else if(isEnableMaxValueLimit && newValue > mMaxValue)
            {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_info_CountNotExceed)+mMaxValue);//Y数量不得超过%s
                setCountNoNotify(mLastCountValue);
                return;
            }
            int oldValue = mLastCountValue;
            mLastCountValue = newValue;
            // Skipped when the parsed value is unchanged, e.g. typing "05" over "5" parses to 5
            // and notifies nobody.
            if(mOnCountChangeListener != null && oldValue != newValue)
            {
                mOnCountChangeListener.onCountChanged(oldValue, newValue);
            }
        }
    };
    
    /**
     * Outside button mode the images step from mLastCountValue, not from the raw text, and write
     * the result into the field, where the attached watcher validates it. Pressing minus at the
     * minimum therefore produces a value below it, which is rejected with a toast. The cursor is
     * then moved to the end.
     */
    @Override
    public void onClick(View v) {
        if(mButtonMode)
        {
            if( mButtonOnClickListener != null)
            {
                mButtonOnClickListener.onClick(v);
            }
        }else
        {
            int id = v.getId();
            if (id == R.id.ivCounterPlus)
            {
                etCount.setText(String.valueOf(mLastCountValue+1));
                etCount.setSelection(etCount.getText().toString().trim().length());
            }
            else if (id == R.id.ivCounterMinus)
            {
                etCount.setText(String.valueOf(mLastCountValue - 1));
                etCount.setSelection(etCount.getText().toString().trim().length());
            }
        }
    }

    public void requestFocusEx()
    {
        etCount.requestFocus();
    }

    /**
     * Unlike setReadOnlyMode, the focus listener is also dropped and the images are removed from
     * the layout with GONE.
     */
    public void setAsReadOnlyMode()
    {
        etCount.setOnFocusChangeListener(null);
        etCount.removeTextChangedListener(mTextWatcherEx);
        etCount.setEnabled(false);
        ivCounterMinus.setVisibility(View.GONE);
        ivCounterPlus.setVisibility(View.GONE);
    }

    /**
     * When on, the field becomes a non-focusable click target that routes to onClick, and the
     * watcher and image listeners are detached. When off, the watcher, focusability and image
     * listeners are restored.
     */
    public void setButtonMode(boolean buttonMode)
    {
        mButtonMode = buttonMode;
        if(mButtonMode)
        {
            etCount.removeTextChangedListener(mTextWatcherEx);
            mTextWatcherEx.clearLastInvokedString();
            etCount.setOnClickListener(new OnNoRepeatClickListener(this));
            etCount.setFocusable(false);
            etCount.setFocusableInTouchMode(false);
            ivCounterMinus.setOnClickListener(null);
            ivCounterPlus.setOnClickListener(null);
        }else
        {
            etCount.addTextChangedListener(mTextWatcherEx);
            etCount.setOnClickListener(null);
            etCount.setFocusable(true);
            etCount.setFocusableInTouchMode(true);
            ivCounterMinus.setOnClickListener(new OnNoRepeatClickListener(0, this));
            ivCounterPlus.setOnClickListener(new OnNoRepeatClickListener(0, this));
        }
    }

    private View.OnClickListener mButtonOnClickListener;
    public void setButtonOnClickListener(View.OnClickListener buttonOnClickListener)
    {
        mButtonOnClickListener = buttonOnClickListener;
    }

    /**
     * Receives (old, new) only when the accepted count actually differs.
     */
    public interface onCountChangeListener
    {
        void onCountChanged(int oldCount, int newCount);
    }

    /**
     * 设置数量,数量有变化时触发Listener回调
     * @param count 数量
     */
    public void setCount(int count)
    {
        // Compares with the previously accepted value, so setCount(4) while already at 4 rewrites
        // the text without notifying. The count is not checked against min or max.
        int oldValue = mLastCountValue;
        setCountNoNotify(count);
        if(mOnCountChangeListener != null && oldValue != count)
        {
            mOnCountChangeListener.onCountChanged(oldValue, count);
        }
    }

    /**
     * 设置数量,此方法不触发Listener回调
     * @param count 数量
     */
    public void setCountNoNotify(int count)
    {
        // The value is stored first, then the text is written with the watcher detached, so no
        // bounds check or callback runs. With zero-to-empty on, 0 shows as empty text while
        // mLastCountValue stays 0.
        mLastCountValue = count;
        etCount.removeTextChangedListener(mTextWatcherEx);
        mTextWatcherEx.clearLastInvokedString();
        etCount.setText(mEnableZero2Empty && count == 0 ? null : String.valueOf(count));
        // Moves the cursor to the end of the new text, position 0 when the text was set to empty.
        etCount.setSelection(etCount.getText().length());
        etCount.addTextChangedListener(mTextWatcherEx);
    }

    /**
     * 是否启用最大值限制
     * @param enableMaxValue 关于最大值的限制
     */
    @Deprecated
    public void setEnableMaxValue(boolean enableMaxValue) {
        isEnableMaxValueLimit = enableMaxValue;
    }

    @Nullable
    private onCountChangeListener mOnCountChangeListener;

    /**
     * 设置数量值改变事件监听器
     * @param onCountChangeListener 数量值改变事件监听器
     */
    public void setOnCountChangeListener(@Nullable onCountChangeListener onCountChangeListener) {
        // A null listener also detaches the watcher, so typed text then no longer updates
        // mLastCountValue or gets checked. A non-null listener reattaches it.
        this.mOnCountChangeListener = onCountChangeListener;
        if(mOnCountChangeListener == null)
        {
            etCount.removeTextChangedListener(mTextWatcherEx);
        }
        else
        {
            mTextWatcherEx.clearLastInvokedString();
            etCount.addTextChangedListener(mTextWatcherEx);
        }
    }

    /**
     * 是否使用于只读模式
     * @param readOnly 是否使用于只读模式
     */
    public void setReadOnlyMode(boolean readOnly)
    {
        // Reuses button mode to detach the watcher and image listeners, then disables the field
        // and makes the images INVISIBLE so they keep their space. Passing false restores editing.
        setButtonMode(readOnly);
        etCount.setEnabled(!readOnly);
        ivCounterMinus.setVisibility(readOnly ? INVISIBLE : VISIBLE);
        ivCounterPlus.setVisibility(readOnly ? INVISIBLE : VISIBLE);
    }

    public void setSelection(int index)
    {
        // The cursor is capped at the end of the text: with text "12" and index 5, it lands at
        // 2.
        etCount.setSelection(Math.min(etCount.getText().length(), index)); // 设置光标位置
    }
}
