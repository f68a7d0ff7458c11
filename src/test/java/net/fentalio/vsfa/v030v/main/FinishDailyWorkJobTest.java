package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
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

/** Finish workday (GZWC): an open work day tapped on the month calendar is confirmed with the server and marked completed. */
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

    /** The cell of a day in the month the calendar shows (a day cell shows its day number first), failing unless it is drawn on the screen. */
    public static View dayCell(CalendarGridView calendar, int day) {
        for (int r = 1; r < calendar.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                if (cell.getChildCount() > 0 && String.valueOf(day).equals(((TextView) cell.getChildAt(0)).getText().toString())) return AppStartTest.onScreen(cell);
            }
        }
        throw new AssertionError("no cell for day " + day);
    }

    @Test
    public void tappingAnOpenWorkDayConfirmsItAndMarksItCompleted() throws Exception {
        // Last month's 1st and 21st are open work days: the 1st's mark sits in the grid's first week, the 21st in a later one.
        LocalDate first = LocalDate.now(ZoneId.of("GMT+8")).withDayOfMonth(1).minusMonths(1), day = first.withDayOfMonth(21);
        for (LocalDate d : new LocalDate[] {first, day}) {
            AppStartTest.server().putRow("MS173_PersonDayDim", AppStartTest.row("TID", String.format("5c1e7a90-2b4d-4e38-9f06-a7d3b1c8e2%02d", d.getDayOfMonth()),
                    "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c", "WorkDate", d + " 08:30:00 000", "IsCompleted", "0", "IsPayCoin", "0", "IsDelete", "0"));
        }
        FinishDailyWorkActivity finish = (FinishDailyWorkActivity) FeeManagerListActivityTest.openWorkTile("zhangsan", FinishDailyWorkActivity.class);
        CalendarGridView calendar = finish.findViewById(R.id.popupwindow_calendar);
        AppStartTest.layOut(finish, 1920);
        AppStartTest.tap(AppStartTest.onScreen(finish.findViewById(R.id.popupwindow_calendar_last_month)));
        assertEquals(first.getMonthValue(), calendar.getCalendarMonth());
        AppStartTest.layOut(finish, 1920);
        AppStartTest.tap(dayCell(calendar, 21));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(finish.getString(R.string.info_ensure_work_finished, day.toString()), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("1", DBHelper.getStringByArgs("SELECT IsCompleted FROM MS173_PersonDayDim WHERE substr(WorkDate, 1, 10) = ?1", day.toString()));
        assertEquals(true, new FinishDailyWorkModel.FinishedDateState(finish).isDateFinished(day.toString()));
    }
}
