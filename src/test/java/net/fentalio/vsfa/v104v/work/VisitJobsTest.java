package net.fentalio.vsfa.v104v.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitTypeEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Visiting a customer of today's plan with the standard visit type, through the steps to the save. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Logs in and opens the visit as the planned list's context menu starts it (first visit type). */
    static WorkManagerActivity startVisit() throws Exception {
        AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        TodayVisitItemEntity customer = new TodayVisitItemEntity.Dao(RuntimeEnvironment.getApplication()).getPlanedEntitys().get(0);
        VisitTypeEntity type = new VisitTypeEntity.Dao(RuntimeEnvironment.getApplication()).getEntitys(customer.getCustomerID()).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkManagerActivity.class);
        intent.putExtra(WorkManagerActivity.INTENT_EXTRA_KEY_TODAY_VISIT_ENTITY_JSON, customer.toJson());
        intent.putExtra(WorkManagerActivity.INTENT_EXTRA_KEY_VISIT_TYPE_ENTITY_JSON, type.toJson());
        WorkManagerActivity work = Robolectric.buildActivity(WorkManagerActivity.class, intent).setup().get();
        idle();
        return work;
    }

    /** Clicks the Work tab's tile that opens the given screen and returns the intent it starts. */
    public static Intent clickWorkTile(android.app.Activity main, Class<?> screen) throws InterruptedException {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof net.fentalio.vsfa.v030v.main.MyWorkFragment) || f.getView() == null) continue;
            android.widget.GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((net.fentalio.vsfa.v001v.common.MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                    grid.performItemClick(null, i, i);
                    idle();
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no Work tile for " + screen.getSimpleName());
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Shows every step in turn, as a user paging through the tabs, ending on the last one. */
    static void pageThroughSteps(WorkManagerActivity work) throws InterruptedException {
        ViewPager pager = work.findViewById(R.id.viewPager1);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
        }
    }

    static int count(String sql, Object... args) {
        return Integer.parseInt(String.valueOf(DBHelper.getScalar(sql, args)));
    }

    @Test
    public void aVisitThroughTheStepsIsSavedAndQueued() throws Exception {
        WorkManagerActivity work = startVisit();
        pageThroughSteps(work);
        work.findViewById(R.id.btnRight).performClick();
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM MS23_Visit"));
        String visitId = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS23_Visit", new Object[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'MS23_Visit' AND f_table_id = '%1$s'", visitId));
    }
}
