/*
 * Shows a month calendar of visit plans, with the month title kept in step with the calendar's
 * paging. Days that have planned visits are marked with their count. Tapping a day turns its
 * yyyy-MM-dd text into a full date-time string and opens the customer list for that time.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v003v.component.CalendarGridView;

public class RouteActivity extends VSfaBaseActivity implements View.OnClickListener {

    /**
     * Holds the last tapped day in yyyy-MM-dd form. It starts as null, so the calendar first shows
     * its own current month.
     */
    String date=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_route2);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_review_Route);

        final TextView popupwindow_calendar_month = (TextView) findViewById(R.id.popupwindow_calendar_month);
        final CalendarGridView calendar = (CalendarGridView) findViewById(R.id.popupwindow_calendar);

        // The title is built as year, string z6107, month, then string z6075. The same pattern is
        // used when a stored date is applied and when the calendar pages.
        popupwindow_calendar_month.setText(String.valueOf(calendar.getCalendarYear())+TextUtils.getString(R.string.z6107)+String.valueOf((calendar.getCalendarMonth()))+TextUtils.getString(R.string.z6075));

        if(date!=null)
        {
            // The year is the text before the first dash, and the month is the text between the
            // first and last dashes, so the date must contain at least two dashes.
            int year=Integer.parseInt(date.substring(0,date.indexOf("-")));
            int month=Integer.parseInt(date.substring(date.indexOf("-")+1,date.lastIndexOf("-")));
            popupwindow_calendar_month.setText(String.valueOf(year)+TextUtils.getString(R.string.z6107)+String.valueOf(month)+TextUtils.getString(R.string.z6075));
            calendar.showCalendar(year, month);
            calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focused);
        }
        // Marks are added after any month change above, so they are in place for the month being
        // shown.
        addMarks(calendar);

        calendar.setOnCalendarClickListener(new CalendarGridView.OnCalendarClickListener() {
            public void onCalendarClick(int row, int col, String dateFormat) {
                date=dateFormat;
                String datetime;
                try {
                    // Parses the day with the first pattern and formats it with the second. A
                    // ParseException is only printed, and no screen opens.
                    datetime = strOnePaternToOtherPatern(dateFormat, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss SSS");
                    Intent intent = new Intent(RouteActivity.this, RouteCustomerListActivity.class);
                    // RouteCustomerListActivity reads this value under the same "time" key.
                    intent.putExtra("time",datetime);
                    startActivity(intent);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        calendar.setOnCalendarDateChangedListener(new CalendarGridView.OnCalendarDateChangedListener() {
            public void onCalendarDateChanged(int year, int month) {
                popupwindow_calendar_month.setText(String.valueOf(year)+TextUtils.getString(R.string.z6107)+String.valueOf(month)+TextUtils.getString(R.string.z6075));
            }
        });

        RelativeLayout popupwindow_calendar_last_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_last_month);
        popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.lastMonth();

            }
        });

        RelativeLayout popupwindow_calendar_next_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_next_month);
        popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });

    }

    //显示有拜访计划的日期
    private void addMarks(CalendarGridView calendar){
        // Skips null rows, blank dates and counts that are blank or exactly "0". Every other date
        // is marked with its count text.
        List<MS19_VisitPlan_Entity> list=new MS19_VisitPlan_Entity.Dao(this).geDateCustomerList();
        if(list== null || list.isEmpty()){return;}
        for(MS19_VisitPlan_Entity ms19:list)
        {
            if(ms19==null){continue;}
            String date=ms19.getVisitDate();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(date)){continue;}
            String count=ms19.getCount();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(count)||"0".equals(count)){continue;}
            // Takes the first ten characters, the length of a yyyy-MM-dd day, so a date shorter
            // than ten characters would throw.
            calendar.addMark(date.substring(0,10),count);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, so every click here goes back.
        onBackPressed();
    }

 
    /**
     * Used by the calendar click handler to rewrite a date string from one pattern to another
     * through a parsed Calendar.
     */
    public String strOnePaternToOtherPatern(String date,String pattern1,String pattern2) throws ParseException{
        return DateTimeUtils.getFormatedDateTime(pattern2,DateTimeUtils.parseAsCalendar(pattern1,date));
    }

}
