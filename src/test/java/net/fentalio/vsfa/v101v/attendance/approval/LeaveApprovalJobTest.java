package net.fentalio.vsfa.v101v.attendance.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager (lisi) sees the pending leave's dates and passes it from the Work tab's QJSP tile; it leaves the pending list. */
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

    @Test
    public void aPassedLeaveLeavesThePendingList() throws Exception {
        LeaveApprovalListActivity list = (LeaveApprovalListActivity) AttendanceJobs.openWorkTile("lisi", LeaveApprovalListActivity.class);
        ListView rows = list.findViewById(R.id.lvApprocal);
        int pending = rows(rows);
        for (int i = 0; i < 30 && pending == 0; i++, pending = rows(rows)) AttendanceJobs.idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), pending > 0);
        // the leave's dates read as dates (no stored milliseconds)
        android.view.View leave = CustomerJobs.drawnRow(list.getWindow(), rows, 1);
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        assertEquals(today.minusDays(1) + " 09:00:00", ((TextView) leave.findViewById(R.id.tvApplyTime)).getText().toString());
        assertEquals(today.plusDays(1) + " 09:00:00", ((TextView) leave.findViewById(R.id.tvStartDateTime)).getText().toString());
        assertEquals(today.plusDays(1) + " 18:00:00", ((TextView) leave.findViewById(R.id.tvEndDateTime)).getText().toString());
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
