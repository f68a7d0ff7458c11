package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Weekly plan (W:GZJZ01 > 工作计划): next week's seven days, each with morning and afternoon work, are saved as MS136 rows and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyPlanJobTest extends AttendanceJobs {
    @Test
    public void aFullWeekPlanIsSavedAndUploaded() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        Activity menu = openWorkTile("zhangsan", WorkProofMenuActivity.class);
        GridView tiles = menu.findViewById(R.id.gridView);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((MenuItem) tiles.getAdapter().getItem(i)).ClassType == WorkPlanActivity.class) tiles.performItemClick(null, i, i);
        WorkPlanActivity plan = (WorkPlanActivity) follow(menu);
        ViewGroup days = plan.findViewById(R.id.listView);
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 20000);
        assertEquals(7, days.getChildCount());
        for (int i = 0; i < 7; i++) {
            ((TextView) days.getChildAt(i).findViewById(R.id.edtAMContent)).setText("next week visits");
            ((TextView) days.getChildAt(i).findViewById(R.id.edtPMContent)).setText("next week meeting");
        }
        plan.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(plan.isFinishing());
        assertEquals("7", DBHelper.getString("SELECT COUNT(*) FROM MS136_WorkRecordScore WHERE AMPlanContent = 'next week visits' AND PMPlanContent = 'next week meeting'"));
        assertTrue(uploaded("MS136_WorkRecordScore", DBHelper.getString("SELECT TID FROM MS136_WorkRecordScore ORDER BY PlanDate DESC")));
    }
}
