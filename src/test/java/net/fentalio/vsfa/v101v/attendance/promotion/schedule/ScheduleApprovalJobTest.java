package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Schedule approval (PBSH), from the launcher as the manager. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleApprovalJobTest extends AttendanceJobs {
    /** The manager (lisi) passes the pending week from the PBSH tile; the application leaves the pending list. */
    @Test
    public void aPassedWeekLeavesThePendingApprovals() throws Exception {
        ScheduleApprovalListActivity list = (ScheduleApprovalListActivity) openWorkTile("lisi", ScheduleApprovalListActivity.class);
        net.fentalio.vsfa.v003v.component.RecyclerListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && rows.getListAdapter().getCount() == 0; i++) idle();
        int pending = rows.getListAdapter().getCount();
        assertTrue(pending > 0);
        // The rows draw with the applicant and the application time.
        net.fentalio.vsfa.AppStartTest.layOut(list, 1920);
        assertTrue(rows.getChildCount() > 0);
        assertTrue(((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.txvPerson)).getText().length() > 0);
        assertTrue(((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.txvInfo1)).getText().length() > 0);
        rows.getChildAt(0).performClick();
        ScheduleApprovalDetailActivity detail = (ScheduleApprovalDetailActivity) follow(list);
        for (int i = 0; i < 30 && !detail.findViewById(R.id.btnPass).isShown(); i++) idle();
        for (int i = 0; i < 30 && loading(); i++) idle();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.btnPass).performClick();
        for (int i = 0; i < 30 && !(ShadowDialog.getLatestDialog() != before && isConfirm(ShadowDialog.getLatestDialog())); i++) idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && !detail.isFinishing(); i++) idle();
        assertTrue(detail.isFinishing());
        org.robolectric.Shadows.shadowOf(list).receiveResult(detail.getIntent(), android.app.Activity.RESULT_OK, null);
        for (int i = 0; i < 30 && rows.getListAdapter().getCount() == pending; i++) idle();
        org.junit.Assert.assertEquals(pending - 1, rows.getListAdapter().getCount());
    }

    /** The detail's own load shows a progress dialog; the pass button's question is a plain AlertDialog. */
    private static boolean loading() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    private static boolean isConfirm(android.app.Dialog d) {
        return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
    }
}
