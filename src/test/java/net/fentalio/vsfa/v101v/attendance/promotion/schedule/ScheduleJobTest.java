package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The promoter's week plan (PBJH): the shifts ticked for the stores on Monday are saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    @Test
    public void theTickedShiftsAreSavedAndUploaded() throws Exception {
        ScheduleV1Activity schedule = (ScheduleV1Activity) AttendanceJobs.openWorkTile("zhangsan", ScheduleV1Activity.class);
        ExpandableListView days = schedule.findViewById(R.id.exlvlistview);
        AppStartTest.layOut(schedule, 1920);
        // Monday of next week: the first store all day, the second the late shift (the boxes read the shifts' names)
        String first = tick(days, 1, "全天");
        String second = tick(days, 2, "晚班");
        schedule.findViewById(R.id.btnRight).performClick();
        AttendanceJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AttendanceJobs.idle();

        String monday = ((TextView) schedule.findViewById(R.id.txvDate)).getText().toString();
        List<Map<String, String>> rows = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs("SELECT P.TID, C.CustomerName, F.FlightDesc FROM MS207_PromotionPlan P"
                + " JOIN MS07_Customer C ON C.TID = P.CustomerID JOIN MS208_PromotionFlight F ON F.TID = P.PromotionFlightID"
                + " WHERE P.IsDelete = 0 AND substr(P.PlanDate, 1, 10) = ? ORDER BY F.FlightDesc", monday));
        assertEquals(2, rows.size());
        assertEquals(first, rows.get(0).get("CustomerName"));
        assertEquals("全天", rows.get(0).get("FlightDesc"));
        assertEquals(second, rows.get(1).get("CustomerName"));
        assertEquals("晚班", rows.get(1).get("FlightDesc"));
        assertTrue(AttendanceJobs.uploaded("MS207_PromotionPlan", rows.get(0).get("TID")));
    }

    /** Taps the shown box with the shift's name in the list's drawn row at that position (Monday's header is row 0); gives the row's store. */
    static String tick(ExpandableListView days, int row, String shift) {
        View drawn = AppStartTest.drawnRow(days, row);
        ViewGroup boxes = drawn.findViewById(R.id.layout);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.isShown() && shift.contentEquals(box.getText())) {
                box.performClick();
                return ((TextView) drawn.findViewById(R.id.txvStoreName)).getText().toString();
            }
        }
        throw new AssertionError("no box " + shift);
    }
}
