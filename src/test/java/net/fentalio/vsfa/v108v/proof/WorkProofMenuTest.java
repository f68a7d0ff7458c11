package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import java.nio.file.Paths;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v104v.work.VisitJobsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/** The proof menu (W:GZJZ01): the downloaded rules of the proof menu as tiles; a rule within its daily count opens its proof screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkProofMenuTest {
    static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void theMenuShowsTheRulesAndARuleOpensItsProofScreen() throws Exception {
        VisitJobsTest.login(sServer);
        WorkProofMenuActivity menu = Robolectric.buildActivity(WorkProofMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkProofMenuActivity.class)).setup().get();
        VisitJobsTest.idle();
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
