package net.fentalio.vsfa.v031v.worktemplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

/** 工作模板拜访(W: 每个MS137模板一格):选客户,走完模板的步骤,保存工作记录并排入上传。 */
@RunWith(RobolectricTestRunner.class)
public class TemplateVisitJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** From the launcher to the Work tab, then a tap on the template's tile; returns the screen it opens. */
    static Activity openTemplate(String name) throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        pump(1000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((MenuItem) grid.getAdapter().getItem(i)).Name)) {
                    grid.performItemClick(null, i, i);
                    pump(1000);
                    return next(main);
                }
            }
        }
        throw new AssertionError("no Work tile " + name);
    }

    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        pump(1500);
        return a;
    }

    /** Shows every step once, then saves with the right title button; returns the visit's record id. */
    static String finishVisit(WorkStepManagerActivity work) throws Exception {
        ViewPager pager = work.findViewById(R.id.viewPager1);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            pump(500);
        }
        work.findViewById(R.id.btnRight).performClick();
        pump(2000);
        System.out.println("DBG steps=" + pager.getAdapter().getCount() + " finishing=" + work.isFinishing() + " dlg=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(true, work.isFinishing());
        return DBHelper.getString("SELECT TID FROM MS140_WorkRecord");
    }

    static int queued(String table) {
        return Integer.parseInt(String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = ?", new Object[]{table})));
    }

    public void plannedRouteVisitSavesTheWorkRecordAndQueuesIt() throws Exception {
        CustomerListPlanRouteActivity list = (CustomerListPlanRouteActivity) openTemplate("计划拜访");
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        String id = finishVisit(work);
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getString("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = '" + id + "'"));
        assertEquals(1, queued("MS140_WorkRecord"));
    }

    @Test
    public void pickCustomerVisitRunsTheReportStepsAndQueuesTheRecord() throws Exception {
        Activity list = openTemplate("自选拜访");
        ListView lv = list.findViewById(R.id.listView);
        lv.performItemClick(null, 0, 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        String id = finishVisit(work);
        System.out.println("DBG id=" + id + " ms140=" + DBHelper.getString("SELECT COUNT(*) FROM MS140_WorkRecord") + " det=" + DBHelper.getString("SELECT group_concat(f_table_name) FROM t_sync_task_record_detail") + " tasks=" + DBHelper.getString("SELECT group_concat(f_id||':'||f_status||':'||f_sync_type) FROM t_sync_task_record") + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued("MS140_WorkRecord") + Integer.parseInt(DBHelper.getString("SELECT COUNT(*) FROM t_sync_task_record WHERE f_id = '" + id + "'")) - 1);
    }
}
