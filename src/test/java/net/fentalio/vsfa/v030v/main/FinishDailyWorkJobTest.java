package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CalendarGridView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Finish workday (GZWC): yesterday's open work date is confirmed with the server and marked completed. */
@RunWith(RobolectricTestRunner.class)
public class FinishDailyWorkJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void clickingYesterdayConfirmsItAndMarksItCompleted() throws Exception {
        FinishDailyWorkActivity finish = (FinishDailyWorkActivity) FeeManagerListActivityTest.openWorkTile("zhangsan", FinishDailyWorkActivity.class);
        LocalDate yesterday = LocalDate.now(ZoneId.of("GMT+8")).minusDays(1);
        CalendarGridView calendar = finish.findViewById(R.id.popupwindow_calendar);
        AppStartTest.layOut(finish, 1920);
        if (calendar.getCalendarMonth() != yesterday.getMonthValue()) {
            assertTrue(finish.findViewById(R.id.popupwindow_calendar_last_month).isShown());
            finish.findViewById(R.id.popupwindow_calendar_last_month).performClick();
            AppStartTest.layOut(finish, 1920);
        }
        // Rows 1..6 of the month grid; a day cell shows its day number first.
        for (int r = 1; r < calendar.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                if (cell.getChildCount() > 0 && String.valueOf(yesterday.getDayOfMonth()).equals(((TextView) cell.getChildAt(0)).getText().toString())) {
                    assertTrue(cell.isShown() && cell.getBottom() + row.getTop() <= calendar.getHeight());
                    cell.performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("1", DBHelper.getStringByArgs("SELECT IsCompleted FROM MS173_PersonDayDim WHERE substr(WorkDate, 1, 10) = ?1", yesterday.toString()));
        assertEquals(true, new FinishDailyWorkModel.FinishedDateState(finish).isDateFinished(yesterday.toString()));
    }
}
