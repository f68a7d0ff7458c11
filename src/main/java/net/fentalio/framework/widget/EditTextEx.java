/*
 * EditText that manages its own input filters and keeps a list of the text watchers added through
 * it. Every constructor calls init, which installs number filters that match the input type, and
 * setInputType rebuilds them. All filter changes end in the overridden setFilters, which swaps any
 * platform LengthFilter for LengthFilterEx by reading its limit through reflection. The number
 * filter rejects text with a leading zero or a lone dot. The decimal filter limits the digits
 * after the last dot to mDecimalPlaces, and the length filter truncates input. The last two show a
 * toast when they step in.
 */
package net.fentalio.framework.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.ToastEx;

public class EditTextEx extends EditText {
    protected static final String TAG = "EditTextEx";
    /**
     * Read each time DecimalPlacesInputFilter runs, so a new value applies from the next edit
     * without rebuilding the filters.
     */
    protected int mDecimalPlaces = 2;//小数点个数
    /**
     * Created lazily; holds only the watchers added through this class and not removed since.
     */
    protected ArrayList<TextWatcher> mTextWatcherListeners;
    /**
     * Tracks whether a SpecialSymbolFilter is installed; starts false.
     */
    protected boolean isFilter;

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextEx(Context context) {
        super(context);
        init();
    }

    protected void init() {
        // In the layout editor no number filters are installed.
        if (isInEditMode())
            return;

        initInputFilterByInputType(getInputType());
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        // Rebuilding on every type change removes number filters left over from a previous numeric
        // type.
        initInputFilterByInputType(type);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mTextWatcherListeners == null) {
            mTextWatcherListeners = new ArrayList<>();
        }
        this.mTextWatcherListeners.add(watcher);
        super.addTextChangedListener(watcher);
    }

    /**
     * 移除当前的EditTextEx对象的所有TextChangedListener
     */
    public void clearAllTextChangedListener() {
        if (mTextWatcherListeners == null) {
            return;
        }
        // Iterates over a copy because removeTextChangedListener removes from
        // mTextWatcherListeners, which would otherwise throw ConcurrentModificationException
        // during the loop.
        for (TextWatcher watcher : new ArrayList<>(mTextWatcherListeners)) {
            removeTextChangedListener(watcher);
        }
    }

    /**
     * 根据输入类型重新设置数字及小数位数的过滤器
     *
     * @param inputType
     */
    private void initInputFilterByInputType(int inputType) {
        InputFilter[] filters = getFilters();
        ArrayList<InputFilter> newFiltersList = new ArrayList<>(filters.length);
        // Old number and decimal filters are dropped first, so repeated calls never stack
        // duplicates; all other filters keep their order.
        for (InputFilter filter : filters) {
            if (!(filter instanceof DecimalPlacesInputFilter) && !(filter instanceof NumberInputFilter))
                newFiltersList.add(filter);
        }
        // For any class other than number, the list is set without number filters.
        if (((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_NUMBER)) {
            InputFilter[] newFiltersArray = new InputFilter[newFiltersList.size()];
            setFilters(newFiltersList.toArray(newFiltersArray));
            return;
        }
        try {
            newFiltersList.add(new NumberInputFilter());
            // The decimal-places filter is added only when the decimal flag is set in the input
            // type.
            if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
                newFiltersList.add(new DecimalPlacesInputFilter());
            }
        } finally {
            InputFilter[] newFiltersArray = new InputFilter[newFiltersList.size()];
            setFilters(newFiltersList.toArray(newFiltersArray));
        }
    }

    /**
     * 移除TextChangedListener
     * 说明：如果只为了去除一次，则调用一次之后，还需要调用{{@link #addTextChangedListener(TextWatcher)}}加回来！
     * 否则，将无法再次移除！
     */
    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mTextWatcherListeners != null) {
            mTextWatcherListeners.remove(watcher);
        }
        // Watchers added without going through this class are still removed from the view.
        super.removeTextChangedListener(watcher);
    }

    /**
     * 设置最大字数(超出时提示)，null表示不限制
     */
    public void setMaxLength(@Nullable Integer maxLength) {
        ArrayList<InputFilter> newFiltersList = new ArrayList<>();
        for (InputFilter filter : getFilters()) {
            // Both kinds of length filter are removed, so at most one limit remains, and a null
            // argument leaves none.
            if (!(filter instanceof InputFilter.LengthFilter) && !(filter instanceof LengthFilterEx)) {
                newFiltersList.add(filter);
            }
        }
        if (maxLength != null) {
            newFiltersList.add(new LengthFilterEx(maxLength));
        }
        setFilters(newFiltersList.toArray(new InputFilter[0]));
    }

    public void setDecimalPlaces(int mDecimalPlaces) {
        this.mDecimalPlaces = mDecimalPlaces;
    }

    @Override
    public void setFilters(@NonNull InputFilter[] filters) {
        // The passed array is changed in place, and every platform LengthFilter in it is replaced.
        for (int i = 0; i < filters.length; i++) {
            InputFilter filter = filters[i];
            if (filter instanceof InputFilter.LengthFilter) {
                try {
                    Field[] fields = filter.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        // Takes the first declared field whose type name contains "int" as the
                        // limit; if reflection fails, the error is logged and the original filter
                        // stays.
                        if (field.getType().getName().toLowerCase(Locale.getDefault()).contains("int")) {
                            if (!field.isAccessible())
                                field.setAccessible(true);
                            int max = field.getInt(filter);
                            filters[i] = new LengthFilterEx(max);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogEx.e(TAG, e);
                }
            }
        }
        super.setFilters(filters);
    }

    class NumberInputFilter implements InputFilter {
        private final Pattern mPattern;

        public NumberInputFilter() {
            // Matches a whole string made of an optional '-', then '0', then one or more
            // characters that are not '.' (such as "01", "00", "-05"), or just "." or "-.".
            mPattern = Pattern.compile("^-?0[^\\.]{1,}$|^-?\\.$");//如01、00以及单独的.是不可以的
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source == null)
                return null;
            // An empty source is a deletion, and deletions always pass this filter.
            if (source.length() == 0)
                return null;
            // Builds the text as it would look after the edit by splicing the inserted range into
            // dest.
            String newStr = new SpannableStringBuilder(dest)
                    .replace(dstart, dend, source, start, end).toString();
            Matcher m = mPattern.matcher(newStr);
            if (m.matches())
                return "";
            return null;
        }
    }

    class DecimalPlacesInputFilter implements InputFilter {
        public DecimalPlacesInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source == null)
                return null;
            if (source.length() == 0)
                return null;
            String newStr = new SpannableStringBuilder(dest)
                    .replace(dstart, dend, source, start, end).toString();
            int index = newStr.lastIndexOf(".");
            // Example with 2 places: "3.141" has its dot at 1 and length 5, and 5 - 1 = 4 > 3, so
            // it is rejected with a toast; "3.14" gives 3, which is not > 3, so it is accepted.
            if (index > -1 && newStr.length() - index > (mDecimalPlaces + 1)) {
                ToastEx.show(String.format(getContext().getString(R.string.info_Decimal_Exceed), mDecimalPlaces));
                return "";
            }
            return null;
        }
    }

    /**
     * 防止重复点击
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
		// As in ButtonEx, even a null listener is wrapped, so the view becomes clickable.
		super.setOnClickListener(new OnNoRepeatClickListener(listener));
    }

    class LengthFilterEx implements InputFilter {
        private final int mMax;

        public LengthFilterEx(int max) {
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Room left is the limit minus the characters that stay after the replaced range is
            // removed. Example: limit 5 and dest "abcd" with nothing replaced gives keep = 1.
            int keep = mMax - (dest.length() - (dend - dstart));

            if (keep <= 0) {
                mMaxLengthToast();
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                mMaxLengthToast();
                // Partial fit: with keep = 1 and source "xyz", only "x" is kept and the toast is
                // shown.
                keep += start;
                // A high surrogate at the cut is dropped so a surrogate pair is never split; if
                // only that character fit, nothing is inserted.
                if (Character.isHighSurrogate(source.charAt(keep - 1)))
                    --keep;
                if (keep == start) {
                    return "";
                }
                return source.subSequence(start, keep);
            }
        }

        public int getMaxLength() {
            return mMax;
        }

        private void mMaxLengthToast() {
            ToastEx.showLong(String.format(getContext().getString(R.string.info_Wordcount_Exceed), mMax));
        }
    }

    /**
     * 设置过滤掉特殊字符
     * 由CheckUtils.specialSymbolFilter(CharSequence str)判断是否为特殊字符
     * @param isFilter 是否过滤特殊字符
     */
    public void setSpecialSymbolFilter(boolean isFilter){
        // The no-op on an unchanged state keeps the add and remove branches balanced, because
        // removal expects exactly one SpecialSymbolFilter in the list.
        if(this.isFilter == isFilter){
            return;
        }
        this.isFilter = isFilter;

        InputFilter[] oldFilters = getFilters();
        InputFilter[] newFilters;

        if(this.isFilter){
            newFilters = new InputFilter[oldFilters.length+1];
            for(int i = 0; i < newFilters.length; i++){
                if(i == oldFilters.length){
                    // The new filter is appended after all existing ones.
                    newFilters[i] = new SpecialSymbolFilter();
                }else{
                    newFilters[i] = oldFilters[i];
                }
            }
        }else{
            int index = -1;
            newFilters = new InputFilter[oldFilters.length-1];
            for(int i = 0; i < oldFilters.length; i++){
                 if(oldFilters[i] instanceof  SpecialSymbolFilter){
                     index = i;
                 }
            }
            // Filters before the found index are copied as they are, and later ones shift left by
            // one to close the gap.
            for(int i = 0; i < newFilters.length; i++){
                if(i < index){
                    newFilters[i] = oldFilters[i];
                }else{
                    newFilters[i] = oldFilters[i + 1];
                }
            }
        }
        this.setFilters(newFilters);
    }

    class SpecialSymbolFilter implements InputFilter{
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The check covers the whole inserted source, so a flagged insertion is dropped
            // entirely, and otherwise it passes unchanged.
            return CheckUtils.specialSymbolFilter(source)?"":source;
        }
    }
}
