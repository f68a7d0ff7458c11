package net.fentalio.vsfa.v031v.worktemplate;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.upgrade_level.CustomerLevelUpgradeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level-upgrade step when the customer's own level has no conditions: only the levels before it are offered. */
@RunWith(RobolectricTestRunner.class)
public class LevelUpgradeStepLevelsTest extends TemplateJobs {
    @Test
    public void levelsFromTheCurrentOneOnAreNotOffered() throws Exception {
        // A condition for B, the level after 好又多超市's A (which has none).
        sServer.putRow("CM21_CusLevelUp", AppStartTest.row("TID", "7f3a2b10-6c1d-5e42-9a83-1b2c3d4e5f72", "CustomerLevelKey", "B",
                "UpTag", "门头整洁", "Sequence", "1", "IsEnabled", "1", "IsDelete", "0"));
        WorkStepManagerActivity work = StepJobs.openPickCustomerVisit();
        CustomerLevelUpgradeFragment step = StepJobs.showStep(work, CustomerLevelUpgradeFragment.class);
        AppStartTest.layOut(work, 1920);
        ViewGroup levels = step.getView().findViewById(android.R.id.list);
        // S级 with its two conditions, then the photo cell.
        assertEquals("S级", ((TextView) levels.getChildAt(0).findViewById(R.id.txvName)).getText().toString());
        assertEquals(2, ((GridView) levels.getChildAt(0).findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals(2, levels.getChildCount());
    }
}
