// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): joins the plate keyboard to the InputView, tells
// listeners of changes and completion, and keeps a new-energy switch button in step with the number.
package com.parkingwang.keyboard;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.parkingwang.keyboard.engine.NumberType;
import com.parkingwang.keyboard.view.InputView;

import java.util.ArrayList;
import java.util.List;

public class KeyboardInputController {
    private static final String TAG = "KeyboardInputController";

    /** A check button that locks the new-energy (eight character) plate type. */
    public static class ButtonProxyImpl {
        private final CompoundButton mButton;

        public ButtonProxyImpl(CompoundButton button) {
            mButton = button;
        }

        public void onNumberTypeChanged(boolean isNewEnergyType) {
            mButton.setChecked(isNewEnergyType);
        }
    }

    private final InputView mInputView;
    private final List<OnInputChangedListener> mListeners = new ArrayList<>();
    private ButtonProxyImpl mLockProxy;
    private boolean mDebug;
    private boolean mSwitchVerify;
    private boolean mLastNewEnergy;
    private boolean mTyping;

    KeyboardInputController(InputView inputView) {
        mInputView = inputView;
    }

    public KeyboardInputController setDebugEnabled(boolean debug) {
        mDebug = debug;
        return this;
    }

    public KeyboardInputController addOnInputChangedListener(OnInputChangedListener listener) {
        mListeners.add(listener);
        return this;
    }

    /** When set, switching a full new-energy number back to the ordinary type is refused. */
    public KeyboardInputController setSwitchVerify(boolean verify) {
        mSwitchVerify = verify;
        return this;
    }

    /** Checking the button locks the new-energy type; the button follows the type of the number. */
    public KeyboardInputController bindLockTypeProxy(final ButtonProxyImpl proxy) {
        mLockProxy = proxy;
        proxy.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newEnergy = proxy.mButton.isChecked();
                if (!newEnergy && mSwitchVerify && mInputView.getNumber().length() > 7) {
                    proxy.onNumberTypeChanged(true);
                    return;
                }
                mInputView.setEightCells(newEnergy);
            }
        });
        return this;
    }

    /** A key of the keyboard: text for a character, null to delete the last one. */
    void onKey(String text) {
        mTyping = true;
        try {
            if (text == null) {
                mInputView.deleteLast();
            } else {
                mInputView.input(text);
            }
        } finally {
            mTyping = false;
        }
    }

    void onNumberChangedFromView() {
        String number = mInputView.getNumber();
        boolean completed = mInputView.isCompleted();
        if (mDebug) {
            Log.d(TAG, "number=" + number + " completed=" + completed);
        }
        boolean newEnergy = mInputView.getCellCount() == 8 || NumberType.detect(number) == NumberType.NEW_ENERGY;
        if (mLockProxy != null && newEnergy != mLastNewEnergy) {
            mLockProxy.onNumberTypeChanged(newEnergy);
        }
        mLastNewEnergy = newEnergy;
        for (OnInputChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onChanged(number, completed);
        }
        if (completed) {
            for (OnInputChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onCompleted(number, mTyping);
            }
        }
    }
}
