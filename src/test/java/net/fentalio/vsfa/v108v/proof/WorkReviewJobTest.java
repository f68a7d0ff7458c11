package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plan review (W:GZJZ01 > 工作点评) of the manager lisi: this week's plans, downloaded with the manager's comments, are shown day by day. */
@RunWith(RobolectricTestRunner.class)
public class WorkReviewJobTest extends AttendanceJobs {
    @Test
    public void theWeeksPlansShowTheManagersComment() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        Activity menu = openWorkTile("lisi", WorkProofMenuActivity.class);
        GridView tiles = menu.findViewById(R.id.gridView);
        AppStartTest.layOut(menu, 1920);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((MenuItem) tiles.getAdapter().getItem(i)).ClassType == WorkReviewActivity.class) AppStartTest.tapDrawnRow(tiles, i);
        WorkReviewActivity review = (WorkReviewActivity) follow(menu);
        RecyclerView days = review.findViewById(R.id.listView);
        boolean shown = false;
        for (int i = 0; i < days.getAdapter().getItemCount(); i++) {
            View day = WeeklyPlanJobTest.day(review, days, i);
            shown |= "well planned".contentEquals(((TextView) AppStartTest.onScreen(day.findViewById(R.id.txvAuditContent))).getText())
                    && "store visits".contentEquals(((TextView) AppStartTest.onScreen(day.findViewById(R.id.txvAMContent))).getText());
        }
        assertTrue(shown);
    }
}
