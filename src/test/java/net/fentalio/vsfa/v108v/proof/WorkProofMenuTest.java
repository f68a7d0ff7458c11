package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The proof menu (W:GZJZ01): the downloaded rules of the proof menu as tiles; a rule within its daily count opens its proof screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkProofMenuTest extends AttendanceJobs {
    @Test
    public void theMenuShowsTheRulesAndARuleOpensItsProofScreen() throws Exception {
        WorkProofMenuActivity menu = (WorkProofMenuActivity) openWorkTile("zhangsan", WorkProofMenuActivity.class);
        GridView grid = menu.findViewById(R.id.gridView);
        int rule = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("陈列举证".equals(((MenuItem) grid.getAdapter().getItem(i)).Name)) rule = i;
        }
        AppStartTest.layOut(menu, 1920);
        AppStartTest.tapDrawnRow(grid, rule);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(WorkProofInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7c0e5a2b-41d3-5f6a-8b9e-2d4c6a8e0f13", next.getStringExtra(WorkProofMenuActivity.EXTRA_KEY_STR_RULE_ID));
    }
}
