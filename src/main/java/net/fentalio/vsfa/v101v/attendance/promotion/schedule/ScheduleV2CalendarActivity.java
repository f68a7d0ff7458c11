/*
 * Shows a month calendar of work schedule entries, fetching each month from the server the first
 * time it is shown and drawing its entries as coloured markers. initDefaultView wires up the title
 * bar and the calendar. Once the model is ready, onModelReady shows the calendar's current month.
 * Later month changes from the previous and next buttons reach showCurrentYearMonth through the
 * date-changed listener, and it sends a request only for months the model has not yet loaded. Each
 * returned item becomes a mark on the grid, coloured through a map that gives each distinct marker
 * text its own palette slot.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.CalendarGridView;
import net.fentalio.vsfa.v003v.component.ColorUtils;

public class ScheduleV2CalendarActivity extends VSfaBaseActivity3<ScheduleV2CalendarModel>
{
    private CalendarGridView mCalendarGridView;

    /**
     * Eleven hex colours, parsed when used; their order decides which colour the n-th distinct
     * marker text receives.
     */
    private final List<String> mColorList = Arrays.asList("#9000F8", "#FF0033", "#FDEA00", "#D500F9", "#00EE04", "#989899", "#0365FF", "#009900", "#AE113D", "#00D8CC","#FF2E12");
    /**
     * Remembers the palette index each marker text first received, so the same text keeps the same
     * colour across months and redraws.
     */
    private final HashMap<String,Integer> mTextAndColorIndexMap = new HashMap<>();
    /**
     * Next palette index to hand out; it only grows, and the modulo below maps it back onto the
     * palette.
     */
    private int mGlobalindex = 0;
    /**
     * A key seen for the first time takes the next free index, so with 11 colours the 12th
     * distinct text gets index 11, and 11 % 11 = 0 gives it the first colour.
     */
    @ColorInt
    private int getColorByGroupWithKey(String key)
    {
        Integer index = mTextAndColorIndexMap.get(key);
        if(index == null)
        {
            index = mGlobalindex++;
            mTextAndColorIndexMap.put(key, index);
        }
        // colors repeat once every entry of the list has been handed out
        return Color.parseColor(mColorList.get(index % mColorList.size()));
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.schedule_v2_calendar;
    }

    @Override
    public void initDefaultView()
    {
        initViewTitleBar();
        initViewCalendar();
    }

    private void initViewCalendar()
    {
        mCalendarGridView = (CalendarGridView) findViewById(R.id.popupwindow_calendar);
        // Styles each marker view the grid creates: it is centred, stretched along the bottom of
        // its cell and coloured by its own text.
        mCalendarGridView.setOnMarkerViewCreatedListener(new CalendarGridView.OnMarkerViewCreatedListener()
        {
            @Override
            public void onMarkerViewCreated(String date, View markerView)
            {
                // Both this cast and the layout-params cast below expect a TextView inside a
                // RelativeLayout; any other view type throws ClassCastException.
                TextView markerTextView = (TextView) markerView;
                markerTextView.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) markerTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                // The colour is keyed by the displayed text, so markers with identical info share
                // one colour.
                @ColorInt int color = getColorByGroupWithKey(markerTextView.getText().toString());
                markerTextView.setBackgroundColor(color);
                // Text colour is derived from the background so it stays readable on every palette
                // entry.
                markerTextView.setTextColor(ColorUtils.getReverseForegroundColor(color));
            }
        });
        // Cell taps are accepted but do nothing on this screen.
        mCalendarGridView.setOnCalendarClickListener(new CalendarGridView.OnCalendarClickListener()
        {
            @Override
            public void onCalendarClick(int row, int col, String dateInfo)
            {
            }
        });
        // Each month change on the grid, including those from the previous and next buttons below,
        // updates the header and loads that month if needed.
        mCalendarGridView.setOnCalendarDateChangedListener(new CalendarGridView.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month)
            {
                showCurrentYearMonth(year, month);
            }
        });
        ((RelativeLayout)findViewById(R.id.popupwindow_calendar_last_month)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCalendarGridView.lastMonth();
            }
        });
        ((RelativeLayout)findViewById(R.id.popupwindow_calendar_next_month)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCalendarGridView.nextMonth();
            }
        });
    }

    private void initViewTitleBar()
    {
        getTextView(R.id.txvTitle).setText(R.string.title_work_schedule);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    @Override
    public void onModelReady()
    {
        // The first month is shown only here, after the model is ready, because
        // showCurrentYearMonth calls getDataModel().
        showCurrentYearMonth(mCalendarGridView.getCalendarYear(), mCalendarGridView.getCalendarMonth());
    }

    private void showCurrentYearMonth(int year, int month)
    {
        // The header is set before the loaded check, so it changes even for months already
        // fetched.
        getTextView(R.id.popupwindow_calendar_month).setText(getString(R.string.label_year_and_mouth, String.valueOf(year), String.valueOf(month)));
        // Months already fetched are not requested again; their marks stay on the grid from the
        // first load.
        if(getDataModel().isHadRequestSuccess(year, month))
            return;
        getDataModel().requestAsync(mContext, year, month, new AsyncGetInterface4.OnRequestErrorListener()
        {
            @Override
            public void onRequestError(@NonNull Exception exception)
            {
                // Errors appear in a message box with an empty title; the month is not recorded as
                // loaded, so showing it again retries.
                MessageUtils.showOkMessageBox(mContext, "", exception.getMessage());
            }
        },new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2CalendarModel.ApiResponse>()
        {
            @Override
            public void onRequestSuccess(@NonNull ScheduleV2CalendarModel.ApiResponse data)
            {
                // The time suffix is removed from each date so the grid gets the bare date; info
                // becomes the marker text and so its colour key.
                for(ScheduleV2CalendarModel.ResponseListItem item : data.getResponseListItemList())
                    mCalendarGridView.addMark(item.date.replace(" 00:00:00 000",""), item.info);
            }
        });
    }
}
