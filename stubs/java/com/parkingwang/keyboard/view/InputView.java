// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): a row of cells showing a plate number, one
// character a cell, seven cells or eight for a new-energy plate; a tapped cell becomes the one typed into.
package com.parkingwang.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parkingwang.keyboard.engine.NumberType;

public class InputView extends LinearLayout {
    private static final int MAX = 8;
    private final TextView[] mCells = new TextView[MAX];
    private final StringBuilder mNumber = new StringBuilder();
    private boolean mEightCells;
    private int mSelected;
    private Runnable mOnChanged;
    private Runnable mOnCellClick;

    public InputView(Context context) {
        this(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < MAX; i++) {
            final int index = i;
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelected = Math.min(index, mNumber.length());
                    refresh();
                    if (mOnCellClick != null) {
                        mOnCellClick.run();
                    }
                }
            });
            mCells[i] = cell;
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    public String getNumber() {
        return mNumber.toString();
    }

    public boolean isCompleted() {
        return mNumber.length() == getCellCount();
    }

    /** Shows the number, with eight cells when it is a new-energy plate. */
    public void updateNumber(String number) {
        mNumber.setLength(0);
        if (number != null) {
            mNumber.append(number.length() > MAX ? number.substring(0, MAX) : number);
        }
        if (NumberType.detect(mNumber.toString()) == NumberType.NEW_ENERGY) {
            mEightCells = true;
        }
        mSelected = Math.min(mNumber.length(), getCellCount() - 1);
        changed();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (TextView cell : mCells) {
            cell.setEnabled(enabled);
        }
    }

    public int getSelectedIndex() {
        return mSelected;
    }

    public int getCellCount() {
        return mEightCells ? MAX : MAX - 1;
    }

    public void setEightCells(boolean eightCells) {
        mEightCells = eightCells;
        if (!eightCells && mNumber.length() > MAX - 1) {
            mNumber.setLength(MAX - 1);
        }
        mSelected = Math.min(mSelected, getCellCount() - 1);
        changed();
    }

    /** Puts the text in the selected cell and selects the next one. */
    public void input(String text) {
        if (mSelected < mNumber.length()) {
            mNumber.replace(mSelected, mSelected + 1, text);
        } else {
            mNumber.append(text);
        }
        mSelected = Math.min(mSelected + 1, getCellCount() - 1);
        changed();
    }

    /** Clears the last character and selects its cell. */
    public void deleteLast() {
        if (mNumber.length() > 0) {
            mNumber.setLength(mNumber.length() - 1);
        }
        mSelected = mNumber.length();
        changed();
    }

    public void setOnChangedListener(Runnable onChanged) {
        mOnChanged = onChanged;
    }

    public void setOnCellClickListener(Runnable onCellClick) {
        mOnCellClick = onCellClick;
    }

    private void changed() {
        refresh();
        if (mOnChanged != null) {
            mOnChanged.run();
        }
    }

    private void refresh() {
        for (int i = 0; i < MAX; i++) {
            mCells[i].setVisibility(i < getCellCount() ? VISIBLE : GONE);
            mCells[i].setText(i < mNumber.length() ? String.valueOf(mNumber.charAt(i)) : "");
            mCells[i].setSelected(i == mSelected);
            mCells[i].setBackgroundColor(i == mSelected ? Color.parseColor("#DDEEFF") : Color.parseColor("#F2F2F2"));
        }
    }
}
