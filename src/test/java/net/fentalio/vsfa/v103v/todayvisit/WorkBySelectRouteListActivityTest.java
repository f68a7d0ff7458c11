package net.fentalio.vsfa.v103v.todayvisit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.widget.ListView;

import java.util.TimeZone;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 选线路拜访(W:LXPS):选一条线路,记下线路使用记录并排队上传,再进入该线路的拜访列表。 */
@RunWith(RobolectricTestRunner.class)
public class WorkBySelectRouteListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void picksARouteForToday() throws Exception {
        WorkBySelectRouteListActivity routes = CustomerJobs.openTile("zhangsan", WorkBySelectRouteListActivity.class);
        ListView lv = routes.findViewById(R.id.listView);
        for (int i = 0; i < 50 && lv.getAdapter() == null; i++) CustomerJobs.runServices(200); // after a sync when the route data looks incomplete
        assertEquals(2, lv.getAdapter().getCount());
        AppStartTest.layOut(routes, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        WorkBySelectRouteDetailActivity detail = Robolectric.buildActivity(WorkBySelectRouteDetailActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btnRight).performClick();
        pump(500);
        assertEquals(TodayVisitManagerActivity_RouteSelected.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'MS169_RouteUseRecord'", new Object[0])));
        // today's two planned rows are removed and the route's two customers planned instead, all queued
        assertEquals("4", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'MS19_VisitPlan'", new Object[0])));
    }
}
