package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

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
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    @Test
    public void aMorningShiftIsSavedAndUploaded() throws Exception {
        ScheduleV1Activity schedule = (ScheduleV1Activity) AttendanceJobs.openWorkTile("zhangsan", ScheduleV1Activity.class);
        ExpandableListView days = schedule.findViewById(R.id.exlvlistview);
        days.expandGroup(0);
        View store = days.getExpandableListAdapter().getChildView(0, 0, false, null, days);
        store.findViewById(R.id.btnMorning).performClick();
        schedule.findViewById(R.id.btnRight).performClick();
        AttendanceJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AttendanceJobs.idle();
        // The newest local plan row (rowid) is the one just saved.
        Object tid = DBHelper.getScalar("SELECT TID FROM MS207_PromotionPlan WHERE IsDelete = 0 ORDER BY rowid DESC LIMIT 1", new Object[0]);
        assertTrue(AttendanceJobs.uploaded("MS207_PromotionPlan", tid));
    }
}
