package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Work summary (W:GZJZ01 > 工作总结, open after the tenant's PROOF_END_TIME): the week arrows move the day shown; today's summary is saved as MS136 and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class WorkSummaryJobTest extends AttendanceJobs {
    @Test
    public void todaysSummaryIsSavedAndUploaded() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        Activity menu = openWorkTile("zhangsan", WorkProofMenuActivity.class);
        GridView tiles = menu.findViewById(R.id.gridView);
        AppStartTest.layOut(menu, 1920);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((MenuItem) tiles.getAdapter().getItem(i)).ClassType == WorkSummaryActivity.class) AppStartTest.tapDrawnRow(tiles, i);
        WorkSummaryActivity summary = (WorkSummaryActivity) follow(menu);
        // Last week's arrow shows the same weekday a week back; This week comes back to today.
        TextView date = summary.findViewById(R.id.txvDate);
        String today = date.getText().toString();
        AppStartTest.layOut(summary, 1920);
        TextView lastWeek = summary.findViewById(R.id.lastWeek);
        assertEquals(summary.getString(R.string.label_last_week), lastWeek.getText().toString());
        AppStartTest.tap(lastWeek);
        assertEquals(java.time.LocalDate.parse(today).minusWeeks(1).toString(), date.getText().toString());
        AppStartTest.layOut(summary, 1920);
        AppStartTest.tap(summary.findViewById(R.id.txtCurrentWeek));
        assertEquals(today, date.getText().toString());
        // Today's planned day, not summed up yet, is open for its summary again.
        assertTrue(summary.findViewById(R.id.edtSummaryContent).isEnabled());
        assertEquals(android.view.View.VISIBLE, summary.findViewById(R.id.btnRight).getVisibility());
        ((TextView) summary.findViewById(R.id.edtSummaryContent)).setText("visited 5 stores");
        summary.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(summary.isFinishing());
        String tid = DBHelper.getStringByArgs("SELECT TID FROM MS136_WorkRecordScore WHERE SummaryContent = ?", "visited 5 stores");
        assertEquals(36, tid.length());
        assertTrue(uploaded("MS136_WorkRecordScore", tid));
    }
}
