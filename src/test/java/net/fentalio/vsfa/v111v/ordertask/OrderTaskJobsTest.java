package net.fentalio.vsfa.v111v.ordertask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryTaskJobsTest;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v111v.ordertask.entity.DeliveryTaskListEntity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My delivery tasks (W: DPSRW): the driver makes a task from the waiting orders, then opens it from the list. */
@RunWith(RobolectricTestRunner.class)
public class OrderTaskJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aTaskIsMadeFromTheWaitingOrdersAndListed() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = DeliveryTaskJobsTest.openWorkMenu(main, "DPSRW");
        assertTrue(list instanceof OrderTaskListActivity);
        list.findViewById(R.id.btnRight).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        // One main warehouse and one free vehicle: both chosen for the driver.
        assertEquals("总仓", ((TextView) add.findViewById(R.id.edtPickWareHouse)).getText().toString());
        assertEquals("沪A12345", ((TextView) add.findViewById(R.id.edtPickVehicle)).getText().toString());
        assertEquals("2", ((TextView) add.findViewById(R.id.txvReadyOrders)).getText().toString());

        // on a phone's screen the warehouse and vehicle rows show, and the add-orders button under the vehicle's load bars
        AppStartTest.layOut(add, 1920);
        AppStartTest.onScreen(add.findViewById(R.id.llPickWareHouse));
        AppStartTest.onScreen(add.findViewById(R.id.llPickVehicle));
        View addOrders = add.findViewById(R.id.btnAddProduct);
        AppStartTest.onScreen(addOrders);
        addOrders.performClick();
        Activity pick = FeeManagerListActivityTest.startNext(add);
        ListView orders = pick.findViewById(R.id.listView);
        pick.findViewById(android.R.id.selectAll).performClick();
        pick.findViewById(R.id.btnRight).performClick();
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        StockMenuJobsTest.pump(add);
        assertEquals("2", ((TextView) add.findViewById(R.id.txvCustomerCount)).getText().toString());
        assertEquals("0", ((TextView) add.findViewById(R.id.txvReadyOrders)).getText().toString());
        assertTrue(((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString().contains("912"));

        add.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        ListView tasks = list.findViewById(R.id.task_list);
        assertEquals(1, tasks.getAdapter().getCount());
        DeliveryTaskListEntity task = (DeliveryTaskListEntity) tasks.getAdapter().getItem(0);
        assertEquals("2", task.OrderNum);
        assertEquals(912.0, Double.parseDouble(task.OrderSum), 0.001);

        AppStartTest.layOut(list, 1920);
        View row = tasks.getChildAt(0);
        assertTrue(row.isShown());
        // made today
        assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).toString(), ((TextView) row.findViewById(R.id.tvPlanDateTime)).getText().toString());
        tasks.performItemClick(row, 0, 0);
        Activity review = FeeManagerListActivityTest.startNext(list);
        assertEquals("总仓", ((TextView) review.findViewById(R.id.edtPickWareHouse)).getText().toString());
        assertEquals("2", ((TextView) review.findViewById(R.id.txvCustomerCount)).getText().toString());
    }
}
