/*
 * Pops up a numeric keypad for entering either an integer count or a decimal price, and reports
 * the final value as a formatted string to an InputCompletedListener. Callers configure the type,
 * starting value, bounds and listener through the chained setters before showing it. onCreateView
 * inflates the layout, then wires every Button, found by walking the tree, to onClick, which
 * dispatches on the button's tag to edit the displayed text and recolour it when it is out of
 * range. onResume hides the dot key for counts and prefills the text unless the persisted "always
 * clear" option is on. On any dismissal, onDismiss clamps the value to the bounds and delivers it.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class CountPriceKeyboard extends BasePopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    private static final String TAG = "CountPriceKeyboard";
    /**
     * Count mode allows digits only and strips leading zeros; price mode also allows one decimal
     * point.
     */
    public static final int INPUT_TYPE_0_COUNT = 0;
    public static final int INPUT_TYPE_1_PRICE = 1;
    private int mInputType = INPUT_TYPE_0_COUNT;
    private TextView txvNumber;
    private InputCompletedListener mInputCompletedListener;
    private String mUserInputedNumber;
    private TextView txvDot;
    /**
     * A lower bound applies only when it is 0 or more, so a negative value turns the check off.
     */
    private double mMinNumber = 0;
    /**
     * An upper bound applies only when it is above 0, so 0 or a negative value means no upper
     * limit.
     */
    private double mMaxNumber = 123456789;

    public CountPriceKeyboard(@NonNull Context context) {
        super(context);
        setOnDismissListener(this);
    }

    /**
     * Runs after each digit or delete: it shows a toast naming the broken bound and turns the text
     * red, or turns it white when the value is in range. It does not block input.
     */
    private void checkIsValidNumber() {
        double inputNumber = Utils.obj2double(txvNumber);
        if(mMinNumber >=0 && inputNumber < mMinNumber)
        {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1046),
                    mInputType == INPUT_TYPE_0_COUNT ? NumberUtils.getInt(mMinNumber) : NumberUtils_getPrice(mMinNumber)));
            txvNumber.setTextColor(Color.RED);
        }
        else if(mMaxNumber > 0 && inputNumber > mMaxNumber)
        {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1045),
                    mInputType == INPUT_TYPE_0_COUNT ? NumberUtils.getInt(mMaxNumber) : NumberUtils_getPrice(mMaxNumber)));
            txvNumber.setTextColor(Color.RED);
        }else {
            txvNumber.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by their view tag, which must be one of "Number", "OK", "CLEAR",
        // "DEL" or "DOT"; other tags do nothing.
        switch (TextUtils.valueOfNoNull(v.getTag())) {
            case "Number":
                String number = ((TextView) v).getText().toString();
                if (mInputType == INPUT_TYPE_1_PRICE) {
                    if (txvNumber.getText().toString().contains("."))//先检查小数点，因为test=="0."时，obj2double(txvNumber)机制为0.0
                    {
                        txvNumber.append(number);
                    } else if (Utils.obj2double(txvNumber) == 0)//数值为0时直接替换，避免出现0开头的数字
                    {
                        txvNumber.setText(number);
                    } else {
                        txvNumber.append(number);
                    }
                } else if (mInputType == INPUT_TYPE_0_COUNT) {
                    txvNumber.append(number);
                    // Appending and then re-parsing as an int removes leading zeros, e.g. "0" +
                    // "5" gives "05", which becomes "5".
                    txvNumber.setText(String.valueOf(Utils.obj2int(txvNumber)));//去掉0开头，如0123
                }
                checkIsValidNumber();
                break;
            case "OK":
                double inputNumber = Utils.obj2double(txvNumber.getText().toString());
                // An out-of-range value keeps the keypad open; only a valid value reaches
                // dismiss(), which triggers onDismiss to deliver it.
                if(mMinNumber >=0 && inputNumber < mMinNumber)
                {
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1046),
                            mInputType == INPUT_TYPE_0_COUNT ? NumberUtils.getInt(mMinNumber) : NumberUtils_getPrice(mMinNumber)));
                    return;
                }
                if(mMaxNumber > 0 && inputNumber > mMaxNumber)
                {
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1045),
                            mInputType == INPUT_TYPE_0_COUNT ? NumberUtils.getInt(mMaxNumber) : NumberUtils_getPrice(mMaxNumber)));
                    return;
                }
                dismiss();
                break;
            case "CLEAR":
                txvNumber.setText(null);
                break;
            case "DEL":
                if (txvNumber.length() <= 0) return;
                // Removes the last character; the length check above stops this running on empty
                // text.
                txvNumber.setText(txvNumber.getText().toString().substring(0, txvNumber.length() - 1));
                checkIsValidNumber();
                break;
            case "DOT":
                // A second dot is ignored, and in count mode the dot is ignored entirely even
                // though its key is also hidden.
                if (mInputType == INPUT_TYPE_0_COUNT) return;
                if (txvNumber.getText().toString().contains(".")) {
                    return;
                } else {
                    txvNumber.append(".");
                }
                break;
        }
    }


    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater layoutInflater) {
        final View contentView = layoutInflater.inflate(R.layout.count_price_keyboard, null);
        txvNumber = contentView.findViewById(R.id.txvNumber);
        CheckBox ckbAlwaysClear = contentView.findViewById(R.id.ckbUserHadChecked);
        // The checkbox state is written straight to VSfaConfig on each change, so it persists
        // across keypad instances and is read again in onResume.
        ckbAlwaysClear.setChecked(VSfaConfig.isEnableAlwaysClearWhenShowCountPriceKeyboard());
        ckbAlwaysClear.setOnCheckedChangeListener((buttonView, isChecked) -> VSfaConfig.setEnableAlwaysClearWhenShowCountPriceKeyboard(isChecked));
        onCreateView_findButtons(contentView);
        return contentView;
    }

    /**
     * Depth-first search of the view tree: each Button gets the click handler, and each non-Button
     * is searched recursively; leaf views that are not ViewGroups return at the top check.
     */
    private void onCreateView_findButtons(View contentView) {
        if (!(contentView instanceof ViewGroup)) return;
        ViewGroup vgParent = (ViewGroup) contentView;
        for (int i = 0; i < vgParent.getChildCount(); i++) {
            View v = vgParent.getChildAt(i);
            if (v instanceof Button) {
                v.setOnClickListener(new OnNoRepeatClickListener(0, this));
                if ("DOT".equals(v.getTag())) {
                    // Kept so onResume can hide the dot key in count mode; onResume assumes the
                    // layout contains a Button tagged "DOT".
                    txvDot = (TextView) v;
                }
            } else {
                onCreateView_findButtons(v);
            }

        }
    }

    /**
     * Runs for every dismissal, including ones not caused by OK, so instead of rejecting an
     * out-of-range value it replaces it with the broken bound. For example, with min 1, an input
     * of 0 is delivered as 1.
     */
    @Override
    public void onDismiss() {
        double inputNumber = Utils.obj2double(txvNumber.getText().toString());
        if(mMinNumber >=0 && inputNumber < mMinNumber)
        {
            //当用户的输入小于下限时，统一为下限值
            LogEx.w(TAG, "每次打开清空=", VSfaConfig.isEnableAlwaysClearWhenShowCountPriceKeyboard(), "小于下限=", mMinNumber);
            inputNumber = mMinNumber;
        }
        else if(mMaxNumber > 0 && inputNumber > mMaxNumber)
        {
            LogEx.w(TAG, "每次打开清空=", VSfaConfig.isEnableAlwaysClearWhenShowCountPriceKeyboard(), "超出上限=", mMaxNumber);
            inputNumber = mMaxNumber;
        }
        // The delivered string comes from getPrice in price mode and getInt in count mode.
        String inputNumberStr = mInputType == INPUT_TYPE_1_PRICE ? NumberUtils.getPrice(inputNumber) : NumberUtils.getInt(inputNumber);
        LogEx.i(TAG, "每次打开清空=", VSfaConfig.isEnableAlwaysClearWhenShowCountPriceKeyboard(), "修改前=", mUserInputedNumber, "修改后=", inputNumber);
        if (null != mInputCompletedListener) mInputCompletedListener.onInputCompleted(inputNumberStr);
    }

    @Override
    protected void onResume(PopupWindow contentPopupWindow, View contentView) {
        super.onResume(contentPopupWindow, contentView);
        txvDot.setVisibility(mInputType == INPUT_TYPE_0_COUNT ? View.GONE : View.VISIBLE);

        // When the persisted "always clear" option is off, the keypad reopens showing the value
        // passed to setInputNumber.
        if (!VSfaConfig.isEnableAlwaysClearWhenShowCountPriceKeyboard()) {
            txvNumber.setText(mInputType == INPUT_TYPE_0_COUNT ?
                    NumberUtils.getInt(mUserInputedNumber) :
                    NumberUtils_getPrice(mUserInputedNumber).replaceAll("(\\.\\d*[1-9])0+$", "$1"));
        }
    }

    /**
     * Strips a decimal part made only of zeros, e.g. "3.00" becomes "3", and leaves "3.50" as it
     * is.
     */
    private String NumberUtils_getPrice(Object price) {
        //去掉全为0的小数部分
        return NumberUtils.getPrice(price).replaceAll("\\.0+$", "");
    }

    public CountPriceKeyboard setInputType(int inputType) {
        mInputType = inputType;
        return this;
    }

    public CountPriceKeyboard setInputNumber(String inputNumber) {
        mUserInputedNumber = inputNumber;
        return this;
    }

    public CountPriceKeyboard setInputCompletedListener(InputCompletedListener inputCompletedListener) {
        this.mInputCompletedListener = inputCompletedListener;
        return this;
    }

    public CountPriceKeyboard setMinNumber(double minLimitQuantity) {
        mMinNumber = minLimitQuantity;
        return this;
    }

    public CountPriceKeyboard setMaxNumber(double maxLimitQuantity) {
        mMaxNumber = maxLimitQuantity;
        return this;
    }

    @Override
    public void showAsDropDown(View anchor) {
        showAsDropDown_preInit(anchor);
        mPopupWindow.setWidth(ScreenUtils.dip2px(182));
        mPopupWindow.setHeight(ScreenUtils.dip2px(277));
        // The popup is sized to a fixed 182 by 277 dp before it is shown under the anchor.
        mPopupWindow.showAsDropDown(anchor);
    }

    public interface InputCompletedListener {
        void onInputCompleted(String inputedValue);
    }
}
