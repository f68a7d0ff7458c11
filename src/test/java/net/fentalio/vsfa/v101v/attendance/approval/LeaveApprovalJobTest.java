package net.fentalio.vsfa.v101v.attendance.approval;

import static net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager (lisi) sees the pending leave's dates, searches the leaves by a typed name and passes the pending leave from the Work tab's QJSP tile; it leaves the pending list. */
@RunWith(RobolectricTestRunner.class)
public class LeaveApprovalJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Types the name, taps Search and gives the answer time to come (until the list holds the rows expected): the rows listed. */
    private static int search(Activity list, ListView rows, String name, int expected) throws Exception {
        type(list, list.findViewById(R.id.edtSearch), name);
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        for (int i = 0; i < 15 && rows(rows) != expected; i++) AttendanceJobs.idle();
        return rows(rows);
    }

    @Test
    public void aPassedLeaveLeavesThePendingList() throws Exception {
        LeaveApprovalListActivity list = (LeaveApprovalListActivity) AttendanceJobs.openWorkTile("lisi", LeaveApprovalListActivity.class);
        ListView rows = list.findViewById(R.id.lvApprocal);
        int pending = rows(rows);
        for (int i = 0; i < 30 && pending == 0; i++, pending = rows(rows)) AttendanceJobs.idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), pending > 0);
        assertFalse(list.findViewById(R.id.btnPass).isShown()); // no batch buttons on this list
        // the leave's dates read as dates (no stored milliseconds)
        android.view.View leave = CustomerJobs.drawnRow(list.getWindow(), rows, 1);
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        assertEquals(today.minusDays(1) + " 09:00:00", ((TextView) leave.findViewById(R.id.tvApplyTime)).getText().toString());
        assertEquals(today.plusDays(1) + " 09:00:00", ((TextView) leave.findViewById(R.id.tvStartDateTime)).getText().toString());
        assertEquals(today.plusDays(1) + " 18:00:00", ((TextView) leave.findViewById(R.id.tvEndDateTime)).getText().toString());
        // a name typed into the search box: another person's finds no leave, the applicant's finds it again
        assertEquals(0, search(list, rows, "李四", 0));
        assertEquals(pending, search(list, rows, "张三", pending));
        CustomerJobs.tapDrawnRow(list.getWindow(), rows, 1);
        LeaveApprovalActivity detail = (LeaveApprovalActivity) AttendanceJobs.follow(list);
        detail.findViewById(R.id.btnPass).performClick();
        AttendanceJobs.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        AttendanceJobs.idle();
        assertEquals(pending - 1, rows(rows));
    }
}
