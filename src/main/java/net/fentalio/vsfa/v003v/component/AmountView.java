/*
 * A quantity stepper made of an EditText between decrease and increase buttons. Typed text is
 * parsed as an int, clamped to the range 0 to goods_storage, and reported to the listener on every
 * change. The buttons step the value by one within the same range. When the soft keyboard hides,
 * the field is rewritten from the last text seen, or set to "0" if that was empty.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class AmountView extends LinearLayout implements View.OnClickListener, TextWatcher {
    private int amount = 1;// 数量
    /**
     * Upper bound for the amount. The default is 99999, and setGoods_storage changes it.
     */
    private int goods_storage = 99999;

    private EditText etAmount;
    private Button btnDecrease;
    private Button btnIncrease;
    private OnAmountChangeListener mListener;
    private boolean mEnableOnlyDecreaseMode;

    public interface OnAmountChangeListener {
        void onAmountChange(View view, int amount);
    }

    public AmountView(Context context) {
        this(context, null);
    }

    public AmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_amount, this);
        etAmount = (EditText) findViewById(R.id.etAmount);
        btnDecrease = (Button) findViewById(R.id.btnDecrease);
        btnIncrease = (Button) findViewById(R.id.btnIncrease);

        // Both buttons share this view as their click handler, and onClick tells them apart by
        // view id.
        btnDecrease.setOnClickListener(new OnNoRepeatClickListener(0, this));
        btnIncrease.setOnClickListener(new OnNoRepeatClickListener(0, this));
        etAmount.addTextChangedListener(this);
        etAmount.clearFocus();
        etAmount.setOnFocusChangeListener(new OnFocusChangeListener() {
                                              @Override
                                              public void onFocusChange(View v, boolean hasFocus) {
                                                  // When the field gains focus and its text parses to
                                                  // 0 (unparseable text also counts as 0), the field
                                                  // is emptied so the user can type a fresh number.
                                                  if(hasFocus && Utils.obj2double(etAmount.getText().toString(), 0)==0.0d){
                                                      etAmount.setText("");
                                                      etAmount.setSelection(getText().length());
                                                  }
                                              }
                                          }
        );
        // The context must be an Activity, or this cast throws. Each setText here passes through
        // afterTextChanged again, so the value is re-clamped and reported.
        SoftKeyboardUtils.addOnKeyboardHideListener((Activity) context, new WeakRunnable<AmountView>(this) {
            @Override
            public void run(@NonNull AmountView weakReferenceTarget) {
                if(weakReferenceTarget.endString.isEmpty()){
                    weakReferenceTarget.etAmount.setText("0");
                    weakReferenceTarget.etAmount.setSelection(weakReferenceTarget.getText().length());
                }else {
                    weakReferenceTarget.etAmount.setText(weakReferenceTarget.endString.trim());
                    weakReferenceTarget.etAmount.setSelection(weakReferenceTarget.getText().length());
                }
            }
        });
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The raw text from the last afterTextChanged call. The keyboard-hide handler restores the
     * field from it.
     */
    private String endString = "";

    @Override
    public void afterTextChanged(Editable s) {
        // Unparseable text becomes 0. Calling setText from inside this method re-enters it with
        // the clamped text. Example: with storage 10, typing "15" runs the inner call, which sets
        // amount to 10 and reports it; the outer call then reports 10 again and records endString
        // as "10".
        amount = Utils.obj2int(s.toString().trim(), 0);
        if(amount < 0){
            etAmount.setText("0");
            etAmount.setSelection(getText().length());
        }else if(amount > goods_storage){
            etAmount.setText(""+goods_storage);
            etAmount.setSelection(getText().length());
        }
        if(mListener != null){
            mListener.onAmountChange(this, amount);
        }
        endString = s.toString();
    }

    public String getText() {
        return etAmount.getText().toString().trim();
    }
    public void setText(String amount) {
        etAmount.setText(amount);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnDecrease) {
            // Decreasing stops at 0. At 0, a toast is shown and the value is left unchanged.
            if (amount > 0) {
                amount--;
                etAmount.setText(amount + "");
                etAmount.setSelection(getText().length());
            } else {
                ToastEx.show(R.string.label_info_CountNotBelowZero);
            }
        } else if (id == R.id.btnIncrease) {
            // In only-decrease mode, the increase button shows a message and never changes the
            // amount.
            if(mEnableOnlyDecreaseMode){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1033));
            }else
            if (amount < goods_storage) {
                amount++;
                etAmount.setText(amount + "");
                etAmount.setSelection(getText().length());
            } else {
                ToastEx.show(TextUtils.getString(R.string.p1050) + goods_storage);
            }
        }else if(id == R.id.etAmount){
            return;
        }
        // After a button step, focus leaves the field so the focus handler can run again on the
        // next tap.
        etAmount.clearFocus();
    }

    public void setEnableOnlyDecreaseMode(boolean enableOnlyDecreaseMode) {
        mEnableOnlyDecreaseMode = enableOnlyDecreaseMode;
        // Only-decrease mode makes the field unfocusable and shows a message when it is tapped.
        // Turning the mode off removes that click handler.
        etAmount.setFocusable(!enableOnlyDecreaseMode);
        etAmount.setFocusableInTouchMode(!enableOnlyDecreaseMode);
        etAmount.setOnClickListener(!enableOnlyDecreaseMode ? null : view->{
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1034));
        });
    }

    /**
     * Setting a new bound does not re-clamp the current value. The bound applies from the next
     * text change or button click.
     */
    public void setGoods_storage(int goods_storage) {
        this.goods_storage = goods_storage;
    }

    public void setOnAmountChangeListener(OnAmountChangeListener onAmountChangeListener) {
        mListener = onAmountChangeListener;
    }
}
