package net.fentalio.vsfa.v135v.yun_xue_tang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebActivityTest;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/**
 * Work tasks and e-learning (W: GZRW, YunXueTang): after the login the person's unfinished courses of the last 30 days
 * (the platform's study-task list) are counted on the YunXueTang tile and offered in a tip that opens the course
 * page; both tiles open their H5 pages. The courses go into the stand-in's store from this test only.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTaskAndYunXueTangJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static Map<String, String> task(String tid, String status, LocalDate date) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", tid);
        row.put("PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0"); // zhangsan
        row.put("StatusKey", status);
        row.put("TaskDate", date.toString());
        row.put("IsDelete", "0");
        return row;
    }

    static MenuItem tile(MainManagerActivity main, String menuUrl) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (menuUrl.equals(((MenuItem) grid.getAdapter().getItem(i)).MenuKey4Push)) return (MenuItem) grid.getAdapter().getItem(i);
            }
        }
        throw new AssertionError("no Work tile " + menuUrl);
    }

    static String loadedUrl(WebActivity web) {
        return shadowOf(((WebLayout) web.findViewById(R.id.webLayout)).getWebView("test")).getLastLoadedUrl();
    }

    @Test
    public void unfinishedCoursesShowOnTheTileAndBothTilesOpenTheirPages() throws Exception {
        BackendServer server = AppStartTest.server();
        LocalDate today = LocalDate.now(ZoneId.of("GMT+8"));
        server.putRow("YunXueTang_StudyTask", task("3a7c1e92-5b4d-4f06-8e2a-b19d6c0f7e51", "01", today.minusDays(3)));
        server.putRow("YunXueTang_StudyTask", task("6e2b9d04-1c8a-4a73-b5f1-0d4e7a2c9b62", "01", today));
        // finished, and unfinished but older than 30 days: not counted
        server.putRow("YunXueTang_StudyTask", task("8f4d2a61-7e3b-4c95-a0d8-5c1b9e6f2a73", "02", today.minusDays(1)));
        server.putRow("YunXueTang_StudyTask", task("b1e5c7a3-9d2f-4e18-86b4-2f7a0c3d5e84", "01", today.minusDays(40)));

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // The tip need not be the latest dialog: the Info tab's cards ask online under a waiting dialog shown over it.
        AlertDialog tip = null;
        for (int i = 0; i < 100 && tip == null; i++) {
            CustomerJobs.pump(100);
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) tip = (AlertDialog) d;
        }
        assertEquals(main.getString(R.string.info_yunxuetang_unfinish_task_tip, 2), shadowOf(tip).getMessage().toString());
        assertEquals(2, YunXueTangManager.getUnFinishedTotalCount());

        // "Go to view" opens the course page.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(300);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(YunXueTangManager.getH5FullUrl(), view.getStringExtra("url"));
        AppStartTest.back(Robolectric.buildActivity(WebActivity.class, view).setup().get());
        // Back on the main screen its pages resume (past the platform's 5 s request limit; the harness leaves the
        // main screen's lifecycle to the test, so the pages' resume is called here) and the Work tile counts them.
        CustomerJobs.pump(6000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MyWorkFragment) f.onResume();
        MenuItem courses = tile(main, "YunXueTang");
        for (int i = 0; i < 50 && courses.Info == null; i++) CustomerJobs.pump(100);
        assertEquals(main.getString(R.string.info_yunxuetang_unfinish_task_count, 2), String.valueOf(courses.Info));
        assertEquals(R.drawable.ic_menu_red_dot, courses.CornerMarkResId);

        // The tiles open the course page and the work-task list.
        WebActivity page = WebActivityTest.openTile(main, "云学堂", WebActivity.class);
        String url = loadedUrl(page);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/H5/Module/YunXueTang/YunXueTang.dist/#/"));
        AppStartTest.back(page);
        url = loadedUrl(WebActivityTest.openTile(main, "工作任务", WebActivity.class));
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/H5/Module/WorkTask/WorkTask.dist/#/pages/list/main_menu"));
        assertTrue(url, url.contains(VSfaConfig.getLastLoginEntity().getPersonID()));
    }
}
