package net.fentalio.vsfa.v110v.vehicle.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Delivery task assignment by the warehouse operator (W: PSRW01): a vehicle and its orders make a task, which the task list filtered by its driver lists. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTaskJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** On the Work tab, taps the tile of the menu code (several codes may open the same screen). */
    public static Activity openWorkMenu(Activity main, String menuUrl) throws Exception {
        main.findViewById(R.id.rbtnWork).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = main.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (menuUrl.equals(((MenuItem) grid.getAdapter().getItem(i)).MenuKey4Push)) {
                AppStartTest.layOut(main, 1920);
                AppStartTest.tapDrawnRow(grid, i);
                return FeeManagerListActivityTest.startNext(main);
            }
        }
        throw new AssertionError("no tile for " + menuUrl);
    }

    @Test
    public void theOperatorPutsTwoOrdersOnTheVehicle() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity select = openWorkMenu(main, "PSRW01");
        assertTrue(select instanceof DeliveryTaskSelectOrderActivity);
        ListView orders = select.findViewById(R.id.lv_order_list);
        assertEquals(2, orders.getAdapter().getCount());
        // Both orders are drawn at a phone's size and ticked on their rows.
        for (int i = 0; i < 2; i++) {
            AppStartTest.layOut(select, 1920);
            android.view.View row = AppStartTest.drawnRow(orders, i).findViewById(R.id.llRootLayout);
            AppStartTest.tap(AppStartTest.onScreen(row));
        }
        // The screen's count (not the rows' order numbers under the same id).
        android.view.ViewGroup screen = (android.view.ViewGroup) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        TextView count = null;
        for (int i = 0; i < screen.getChildCount(); i++) if (screen.getChildAt(i).getId() == R.id.txvOrderNumber) count = (TextView) screen.getChildAt(i);
        assertEquals("2", count.getText().toString());
        select.findViewById(R.id.btnNextStep).performClick();
        Activity task = FeeManagerListActivityTest.startNext(select);
        assertTrue(task instanceof DeliveryTaskAddOrReviewActivity);
        assertEquals("沪A12345", ((TextView) task.findViewById(R.id.tvVehicleNumber)).getText().toString());
        // 10 + 2 milk at 60, 4 yoghurt at 48: two product rows.
        assertEquals("2", ((TextView) task.findViewById(R.id.tvProductNumber)).getText().toString());
        assertTrue(((TextView) task.findViewById(R.id.txvTotalAmount)).getText().toString().contains("912"));
        task.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(task);
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        assertTrue(task.isFinishing());

        // The orders are on the task now: the list asks again and finds none left to assign.
        shadowOf(select).receiveResult(task.getIntent(), Activity.RESULT_OK, shadowOf(task).getResultIntent());
        StockMenuJobsTest.pump(select);
        assertEquals(0, orders.getAdapter().getCount());

        // The task list, filtered by a person picked from the filter's picker: 李四 drives no task, 张三 (the vehicle's driver) this one.
        AppStartTest.layOut(select, 1920);
        AppStartTest.tap(select.findViewById(R.id.btnRight));
        Activity tasks = FeeManagerListActivityTest.startNext(select);
        ListView taskList = tasks.findViewById(R.id.task_list);
        assertEquals(1, taskList.getAdapter().getCount());
        for (String person : new String[]{"李四", "张三"}) {
            AppStartTest.layOut(tasks, 1920);
            AppStartTest.tap(tasks.findViewById(R.id.btnRight));
            android.view.View filter = AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
            AppStartTest.tap(filter.findViewById(R.id.txvPerson));
            ListView people = AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920).findViewById(R.id.lv_person);
            int at = -1;
            for (int i = 0; i < people.getAdapter().getCount(); i++)
                if (person.equals(((net.fentalio.vsfa.v002v.entity.PersonEntity) people.getAdapter().getItem(i)).getPersonName())) at = i;
            assertTrue(person, at > 0);
            AppStartTest.tapDrawnRow(people, at);
            AppStartTest.tap(filter.findViewById(R.id.btnConfirm));
            StockMenuJobsTest.pump(tasks);
            assertEquals(person, "张三".equals(person) ? 1 : 0, taskList.getAdapter().getCount());
        }

        // Offline while the next task's products load, retried online; offline again on commit: the dialog's retry commits.
        java.util.Map<String, String> order = new java.util.LinkedHashMap<>(AppStartTest.server().getRows("CXOrderManage.Order").get(0));
        order.put("TID", "5b0e8f0c-6a55-5e1e-9a43-3f7a3f0d0199");
        order.put("OrderNumber", "DD0099");
        order.put("OrderStatusKey", "02");
        AppStartTest.server().putRow("CXOrderManage.Order", order);
        AppStartTest.back(tasks);
        AppStartTest.layOut(select, 1920);
        AppStartTest.pullDown(select.findViewById(R.id.swipeRefreshLayout));
        StockMenuJobsTest.pump(select);
        assertEquals(1, orders.getAdapter().getCount());
        AppStartTest.tap(AppStartTest.onScreen(AppStartTest.drawnRow(orders, 0).findViewById(R.id.llRootLayout)));
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) select.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        select.findViewById(R.id.btnNextStep).performClick();
        Activity next = FeeManagerListActivityTest.startNext(select);
        StockMenuJobsTest.pump(next);
        shadowOf(net).setActiveNetworkInfo(online);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(next);
        assertEquals("1", ((TextView) next.findViewById(R.id.tvProductNumber)).getText().toString());
        shadowOf(net).setActiveNetworkInfo(null);
        next.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(next);
        shadowOf(net).setActiveNetworkInfo(online);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(next);
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        assertTrue(next.isFinishing());
    }
}
