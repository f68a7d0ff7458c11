package net.fentalio.vsfa.v105v.dailywork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import java.nio.file.Paths;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.VisitJobsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/** Daily work (W:GZ01): a downloaded category opens its work with a tab per object group. */
@RunWith(RobolectricTestRunner.class)
public class DailyWorkJobTest {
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
    public void aCategoryOpensItsWorkWithItsTabs() throws Exception {
        VisitJobsTest.login(sServer);
        MenuListActivity menu = Robolectric.buildActivity(MenuListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MenuListActivity.class)).setup().get();
        GridView grid = menu.findViewById(R.id.gridView1);
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(WorkManagerActivity.class.getName(), next.getComponent().getClassName());

        WorkManagerActivity work = Robolectric.buildActivity(WorkManagerActivity.class, next).setup().get();
        VisitJobsTest.idle();
        // One tab per object group of the category, named after it.
        android.widget.RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        assertEquals(1, tabs.getChildCount());
        assertEquals("陈列", ((android.widget.RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("门店巡查", ((android.widget.TextView) work.findViewById(R.id.txvTitle)).getText().toString());
    }
}
