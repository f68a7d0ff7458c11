/*
 * Price input field that checks the typed value against optional lower and upper limits and
 * reports the resulting price to an onPriceChangeListener. Edits and focus loss both capture the
 * current limits, product name and listener, then schedule checkPrice through separate debounce
 * helpers, and a text-change check cancels a pending focus-lost check. Only on focus loss does an
 * out-of-range price bring up a toast and get written back into the field; both paths report the
 * clamped price unless it equals the listener's last price. Changing the listener or the limit
 * switch, detaching, disabling and silent text writes stop both pending checks.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 价格编辑框，增加了输入即检查价格，带价格上下限，调价通知等功能
 */
public class PriceEditView extends EditTextEx2 implements TextWatcher {
    public static final double DEFULT_MIN_PRICE = 0;
    protected static final String TAG = "PriceEditView";
    private static final String FROM_ON_TEXT_CHANGED = "TextChanged";
    private static final String FROM_ON_FOCUS_LOST = "OnFocusLost";

    private final DebounceHelper mTextWatcherDebounceHelper = new DebounceHelper(10);
    private final DebounceHelper mOnFocusChangedDebounceHelper = new DebounceHelper(250);

    /**
     * Lower limit; a negative value turns the lower check off even when limits are enabled.
     */
    private double mMinPrice = DEFULT_MIN_PRICE;
    /**
     * Upper limit, -1 by default; any value not above zero turns the upper check off.
     */
    private double mMaxPrice = -1;
    private onPriceChangeListener mOnPriceChangeListener;
    private String productName;
    private boolean isEnablePriceLimit;

    public PriceEditView(Context context) {
        super(context);
    }
    public PriceEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PriceEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public PriceEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public double getMaxPrice() {
        return mMaxPrice;
    }

    public void setMaxPrice(double maxPriceLimit) {
        mMaxPrice = maxPriceLimit;
    }

    public double getMinPrice() {
        return mMinPrice;
    }

    public void setMinPrice(double minPriceLimit) {
        mMinPrice = minPriceLimit;
    }

    public onPriceChangeListener getOnPriceChangeListener() {
        return mOnPriceChangeListener;
    }

    /**
     * Pending checks hold the old listener, so they are stopped before it is replaced.
     */
    public void setOnPriceChangeListener(onPriceChangeListener onPriceChangeListener) {
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcherDebounceHelper.stop();
        mOnPriceChangeListener = onPriceChangeListener;
    }

    public String getProductName() {
        return TextUtils.valueOfNoNull(productName);
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEnablePriceLimit() {
        return isEnablePriceLimit;
    }
    public void setEnablePriceLimit(boolean enablePriceLimit) {
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcherDebounceHelper.stop();
        // Pending checks captured the previous switch value, so both helpers are stopped first.
        isEnablePriceLimit = enablePriceLimit;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcherDebounceHelper.stop();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        //失去焦点后，再进行价格检查
        if(!focused){
            if(mOnPriceChangeListener != null){
                final double price = Utils.obj2double(getText(),mMinPrice);
                double lastPrice = mOnPriceChangeListener.getLastPrice();
                // With the default getLastPrice of NaN this comparison never matches a number, so
                // a check is scheduled on every focus loss.
                if(Double.compare(price,lastPrice) != 0) {//只有价格发生变化才去检查（无需进行反复不停提示）
                    // Settings are copied now so the delayed check uses the values at focus loss,
                    // even if the view is given another product before it runs.
                    final double minPrice = mMinPrice;
                    final double maxPrice = mMaxPrice;
                    final boolean enablePriceLimit = isEnablePriceLimit();
                    final String productName = getProductName();
                    final onPriceChangeListener onPriceChangeListener = mOnPriceChangeListener;
                    mOnFocusChangedDebounceHelper.invoke(new Runnable() {
                        @Override
                        public void run() {
                            checkPrice(FROM_ON_FOCUS_LOST, price, enablePriceLimit, minPrice, maxPrice, productName,PriceEditView.this,onPriceChangeListener);
                        }
                    });
                }
            }

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The helpers are still null while the parent constructor runs.
        if (mOnFocusChangedDebounceHelper != null && mTextWatcherDebounceHelper != null) {
            mOnFocusChangedDebounceHelper.stop();
            mTextWatcherDebounceHelper.stop();
        }
        if(enabled){
            setTextColor(Color.parseColor("#323232"));
        }else{
            setTextColor(Color.parseColor("#787878"));
        }
    }

    public void setPriceTextNoNotify(Object price) {
        mOnFocusChangedDebounceHelper.stop();
        mTextWatcherDebounceHelper.stop();
        // Listeners are removed around the write and this view added back, so the programmatic
        // text doesn't start a check; a zero price leaves the field empty instead of showing a
        // formatted zero.
        clearAllTextChangedListener();
        setText(Utils.obj2double(price) == 0 ? null : NumberUtils.getPrice(price));
        addTextChangedListener(this);
    }

    public interface onPriceChangeListener{
        void onPriceChanged(double newPrice);

        /**
         * 上次的价格，用于判断价格是否改变；不提供时(NaN)每次检查后都通知
         */
        default double getLastPrice() {
            return Double.NaN;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(final Editable s) {
        // Nothing is checked until a listener is set; as shown, the view adds itself as a watcher
        // in setPriceTextNoNotify and when checkPrice rewrites the text.
        if(mOnPriceChangeListener == null){return;}
        final double price = Utils.obj2double(s,mMinPrice);
        final double minPrice = mMinPrice;
        final double maxPrice = mMaxPrice;
        final boolean enablePriceLimit = isEnablePriceLimit();
        final String productName = getProductName();
        final onPriceChangeListener onPriceChangeListener = mOnPriceChangeListener;
        mTextWatcherDebounceHelper.invoke(new Runnable() {
            @Override
            public void run() {
                // A typing check supersedes a pending focus-lost check, so that check's toast and
                // text rewrite are dropped when both are queued.
                mOnFocusChangedDebounceHelper.stop();
                checkPrice(FROM_ON_TEXT_CHANGED, price, enablePriceLimit, minPrice, maxPrice, productName, PriceEditView.this, onPriceChangeListener);
            }
        });
    }

    /**
     * Static and synchronized, so checks from all instances run one at a time. Clamping happens
     * only when limits are enabled, and the lower check wins over the upper one; with min 1 and
     * max 10, a typed 12 becomes 10. Typing checks clamp silently, while focus-lost checks also
     * show a toast and rewrite the field.
     */
    private static synchronized void checkPrice(String activeMode, double priceOld, boolean enablePriceLimit, double priceMin, double priceMax, String productName, PriceEditView priceEditView, onPriceChangeListener onPriceChangeListener) {
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        double price = priceOld;
        if(enablePriceLimit){
            if(priceMin >= 0 && price < priceMin){
                price = priceMin;
                debugInfoBuilder.append(priceOld,"低于下限");
                if(FROM_ON_FOCUS_LOST.equals(activeMode)){
                    ToastEx.show(String.format(TextUtils.getString(R.string.z1017), productName, priceMin));
                    // The view may have been given another product since the check was scheduled;
                    // the text is then left alone so another product's price is not overwritten.
                    if(TextUtils.valueOfNoNull(productName).equals(priceEditView.getProductName())) {
                        // Listeners are removed while the clamped text is written, so the write
                        // doesn't schedule yet another check.
                        priceEditView.clearAllTextChangedListener();
                        priceEditView.setText(NumberUtils.getPrice(price));
                        priceEditView.addTextChangedListener(priceEditView);
                    }
                }
            }else if(priceMax > 0 && price > priceMax){
                price = priceMax;
                debugInfoBuilder.append(priceOld,"大于上限");
                if(FROM_ON_FOCUS_LOST.equals(activeMode)){
                    ToastEx.show(String.format(TextUtils.getString(R.string.z1018), productName, priceMax));
                    if(TextUtils.valueOfNoNull(productName).equals(priceEditView.getProductName())) {
                        priceEditView.clearAllTextChangedListener();
                        priceEditView.setText(NumberUtils.getPrice(price));
                        priceEditView.addTextChangedListener(priceEditView);
                    }
                }
            }
        }else{
            debugInfoBuilder.append("不控制价格");
        }
        if(onPriceChangeListener == null){return;}
        double lastPrice = onPriceChangeListener.getLastPrice();
        // Only a price that differs from the listener's last one is reported; a last price of 10
        // and a clamped price of 10 is logged and ignored.
        if(Double.compare(price,lastPrice) == 0){
            LogEx.d(TAG, "checkPrice",productName, "from=",activeMode,"min=",priceMin,"max=",priceMax,"lastPrice=",lastPrice, "和上次价格一样已忽略",debugInfoBuilder);
        }else{
            LogEx.i(TAG, "checkPrice",productName, "from=",activeMode,"min=",priceMin,"max=",priceMax,"lastPrice=",lastPrice,"->=",price,debugInfoBuilder);
            onPriceChangeListener.onPriceChanged(price);
        }
    }
}
