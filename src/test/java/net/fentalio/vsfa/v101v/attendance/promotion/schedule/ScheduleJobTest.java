package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The promoter's week plan (PBJH): a store's morning shift on Monday is saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobsTest.stopServer();
    }

    @Test
    public void aMorningShiftIsSavedAndUploaded() throws Exception {
        ScheduleV1Activity schedule = (ScheduleV1Activity) AttendanceJobsTest.openWorkTile("zhangsan", ScheduleV1Activity.class);
        ExpandableListView days = schedule.findViewById(R.id.exlvlistview);
        days.expandGroup(0);
        View store = days.getExpandableListAdapter().getChildView(0, 0, false, null, days);
        store.findViewById(R.id.btnMorning).performClick();
        schedule.findViewById(R.id.btnRight).performClick();
        AttendanceJobsTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AttendanceJobsTest.idle();
        // The newest local plan row (rowid) is the one just saved.
        Object tid = DBHelper.getScalar("SELECT TID FROM MS207_PromotionPlan WHERE IsDelete = 0 ORDER BY rowid DESC LIMIT 1", new Object[0]);
        assertTrue(AttendanceJobsTest.uploaded("MS207_PromotionPlan", tid));
    }

    /** The manager (lisi) passes the pending week from the PBSH tile; the application leaves the pending list. */
    @Test
    public void aPassedWeekLeavesThePendingApprovals() throws Exception {
        ScheduleApprovalListActivity list = (ScheduleApprovalListActivity) AttendanceJobsTest.openWorkTile("lisi", ScheduleApprovalListActivity.class);
        net.fentalio.vsfa.v003v.component.RecyclerListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && rows.getListAdapter().getCount() == 0; i++) AttendanceJobsTest.idle();
        int pending = rows.getListAdapter().getCount();
        assertTrue(pending > 0);
        rows.performItemClick(null, 0, 0);
        ScheduleApprovalDetailActivity detail = (ScheduleApprovalDetailActivity) AttendanceJobsTest.follow(list);
        for (int i = 0; i < 30 && !detail.findViewById(R.id.btnPass).isShown(); i++) AttendanceJobsTest.idle();
        detail.findViewById(R.id.btnPass).performClick();
        AttendanceJobsTest.idle();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        if (ask instanceof AlertDialog && ask.isShowing()) ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && !detail.isFinishing(); i++) AttendanceJobsTest.idle();
        assertTrue(detail.isFinishing());
        org.robolectric.Shadows.shadowOf(list).receiveResult(detail.getIntent(), android.app.Activity.RESULT_OK, null);
        for (int i = 0; i < 30 && rows.getListAdapter().getCount() == pending; i++) AttendanceJobsTest.idle();
        org.junit.Assert.assertEquals(pending - 1, rows.getListAdapter().getCount());
    }
}
