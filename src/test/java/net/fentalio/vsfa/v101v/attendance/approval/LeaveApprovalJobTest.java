package net.fentalio.vsfa.v101v.attendance.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager (lisi) passes the pending leave from the Work tab's QJSP tile; it leaves the pending list. */
@RunWith(RobolectricTestRunner.class)
public class LeaveApprovalJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aPassedLeaveLeavesThePendingList() throws Exception {
        LeaveApprovalListActivity list = (LeaveApprovalListActivity) AttendanceJobsTest.openWorkTile("lisi", LeaveApprovalListActivity.class);
        AttendanceJobsTest.idle();
        ListView rows = list.findViewById(R.id.lvApprocal);
        int pending = rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
        assertTrue(pending > 0);
        rows.performItemClick(null, 1, 1);
        LeaveApprovalActivity detail = (LeaveApprovalActivity) AttendanceJobsTest.follow(list);
        detail.findViewById(R.id.btnPass).performClick();
        AttendanceJobsTest.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        AttendanceJobsTest.idle();
        assertEquals(pending - 1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }
}
