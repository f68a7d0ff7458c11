package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 月历:7列(周日到周六) x 6行,初始显示当前月.日期格式均为 "yyyy-MM-dd",月份从1开始.
 * addMark 给某天加标记(格子底部的文字),标记View创建后回调 OnMarkerViewCreatedListener 以便定制样式.
 */
public class CalendarGridView extends LinearLayout {
    public interface OnCalendarClickListener {
        void onCalendarClick(int row, int col, String date);
    }

    public interface OnCalendarDateChangedListener {
        void onCalendarDateChanged(int year, int month);
    }

    public interface OnMarkerViewCreatedListener {
        void onMarkerViewCreated(String date, android.view.View markerView);
    }

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private int mYear;
    private int mMonth;
    private final Map<String, String> mDateAndMarkMap = new HashMap<>();
    private final Map<String, Integer> mDateAndBgResMap = new HashMap<>();
    private OnCalendarClickListener mOnCalendarClickListener;
    private OnCalendarDateChangedListener mOnCalendarDateChangedListener;
    private OnMarkerViewCreatedListener mOnMarkerViewCreatedListener;

    public CalendarGridView(Context context) {
        this(context, null);
    }

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        mYear = now.get(Calendar.YEAR);
        mMonth = now.get(Calendar.MONTH) + 1;
        refresh();
    }

    public int getCalendarYear() {
        return mYear;
    }

    public int getCalendarMonth() {
        return mMonth;
    }

    public void showCalendar(int year, int month) {
        mYear = year;
        mMonth = month;
        refresh();
    }

    public void lastMonth() {
        changeMonth(-1);
    }

    public void nextMonth() {
        changeMonth(1);
    }

    private void changeMonth(int delta) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth - 1 + delta, 1);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        refresh();
        if (mOnCalendarDateChangedListener != null) {
            mOnCalendarDateChangedListener.onCalendarDateChanged(mYear, mMonth);
        }
    }

    /** 给某天加标记(同一天再加则替换),该天在当前月时立即显示 */
    public void addMark(String date, String markInfo) {
        mDateAndMarkMap.put(date, markInfo);
        refresh();
    }

    public void setCalendarDayBgColor(String date, @DrawableRes int backgroundResId) {
        mDateAndBgResMap.put(date, backgroundResId);
        refresh();
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        mOnCalendarClickListener = listener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        mOnCalendarDateChangedListener = listener;
    }

    public void setOnMarkerViewCreatedListener(OnMarkerViewCreatedListener listener) {
        mOnMarkerViewCreatedListener = listener;
        refresh();
    }

    /** 按当前年月、标记和背景重新生成月历 */
    public void refresh() {
        removeAllViews();
        Context context = getContext();
        LinearLayout weekRow = new LinearLayout(context);
        for (String weekName : WEEK_NAMES) {
            TextView txv = new TextView(context);
            txv.setGravity(Gravity.CENTER);
            txv.setText(weekName);
            weekRow.addView(txv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekRow);

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth - 1, 1);
        int firstCol = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String today = VSfaInnerClock.getCurrentYMD3();
        for (int row = 0; row < 6; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                int day = row * 7 + col - firstCol + 1;
                RelativeLayout cell = new RelativeLayout(context);
                cell.setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
                if (day >= 1 && day <= daysInMonth) {
                    bindDay(cell, row, col, String.format(Locale.ROOT, "%04d-%02d-%02d", mYear, mMonth, day), day, today);
                }
                rowLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private void bindDay(RelativeLayout cell, final int row, final int col, final String date, int day, String today) {
        TextView txvDay = new TextView(getContext());
        txvDay.setText(String.valueOf(day));
        txvDay.setGravity(Gravity.CENTER);
        if (date.equals(today)) {
            txvDay.setTextColor(Color.rgb(0x19, 0x76, 0xD2));
        }
        RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cell.addView(txvDay, dayParams);
        Integer bgResId = mDateAndBgResMap.get(date);
        if (bgResId != null) {
            cell.setBackgroundResource(bgResId);
        }
        if (mDateAndMarkMap.containsKey(date)) {
            TextView markerView = new TextView(getContext());
            markerView.setText(mDateAndMarkMap.get(date));
            markerView.setTextSize(10);
            RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            markParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            markParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cell.addView(markerView, markParams);
            if (mOnMarkerViewCreatedListener != null) {
                mOnMarkerViewCreatedListener.onMarkerViewCreated(date, markerView);
            }
        }
        cell.setOnClickListener(v -> {
            if (mOnCalendarClickListener != null) {
                mOnCalendarClickListener.onCalendarClick(row, col, date);
            }
        });
    }
}
