// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): a plate keyboard that pops up at the bottom of
// the activity when a cell of the attached InputView is tapped, offering the keys valid for that cell.
package com.parkingwang.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.parkingwang.keyboard.engine.KeyboardEngine;
import com.parkingwang.keyboard.view.InputView;

import java.util.List;

public class PopupKeyboard {
    private static final int COLUMNS = 10;
    private final Context mContext;
    private final KeyboardEngine mEngine = new KeyboardEngine();
    private KeyboardInputController mController;
    private InputView mInputView;
    private LinearLayout mKeyboardView;
    private GridLayout mKeys;

    public PopupKeyboard(Context context) {
        mContext = context;
    }

    public KeyboardEngine getKeyboardEngine() {
        return mEngine;
    }

    public KeyboardInputController getController() {
        return mController;
    }

    /** Joins the keyboard to the input view; tapping a cell shows the keyboard in the activity. */
    public void attach(final InputView inputView, final Activity activity) {
        mInputView = inputView;
        mController = new KeyboardInputController(inputView);
        inputView.setOnCellClickListener(new Runnable() {
            @Override
            public void run() {
                if (inputView.isEnabled()) {
                    show(activity);
                }
            }
        });
        inputView.setOnChangedListener(new Runnable() {
            @Override
            public void run() {
                mController.onNumberChangedFromView();
                refreshKeys();
            }
        });
    }

    private void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (mKeyboardView == null) {
            mKeyboardView = new LinearLayout(mContext);
            mKeyboardView.setOrientation(LinearLayout.VERTICAL);
            mKeyboardView.setBackgroundColor(Color.parseColor("#D0D3D9"));
            mKeyboardView.setClickable(true);
            mKeys = new GridLayout(mContext);
            mKeys.setColumnCount(COLUMNS);
            mKeyboardView.addView(mKeys);
            LinearLayout actions = new LinearLayout(mContext);
            Button delete = new Button(mContext);
            delete.setText("删除");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.onKey(null);
                }
            });
            final Activity owner = activity;
            Button done = new Button(mContext);
            done.setText("完成");
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(owner);
                }
            });
            actions.addView(delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mKeyboardView.addView(actions);
        }
        refreshKeys();
        if (mKeyboardView.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            content.addView(mKeyboardView, lp);
        }
    }

    private void refreshKeys() {
        if (mKeys == null || mInputView == null) {
            return;
        }
        mKeys.removeAllViews();
        List<String> keys = mEngine.getKeys(mInputView.getSelectedIndex());
        for (final String key : keys) {
            Button button = new Button(mContext);
            button.setText(key);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.onKey(key);
                }
            });
            mKeys.addView(button);
        }
    }

    public void dismiss(Activity activity) {
        if (mKeyboardView != null && mKeyboardView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mKeyboardView.getParent()).removeView(mKeyboardView);
        }
    }
}
