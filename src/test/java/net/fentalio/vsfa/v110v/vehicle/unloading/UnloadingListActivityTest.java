package net.fentalio.vsfa.v110v.vehicle.unloading;

import static org.junit.Assert.assertEquals;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v110v.vehicle.unloading.applybill.UnloadingApplyBillListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Unloading the vehicle (W: XC01) by a bill requested in the app (CK07): the confirmed counts go back from the vehicle to the warehouse. */
@RunWith(RobolectricTestRunner.class)
public class UnloadingListActivityTest {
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
    public void unloadingABillRequestedInTheAppLowersTheVehicleStock() throws Exception {
        android.app.Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // the request (CK07 in the stock menu): 纯牛奶 back to the first warehouse
        android.app.Activity menu = FeeManagerListActivityTest.openWorkTile(main, StockMenuActivity.class);
        android.widget.AdapterView<?> entries = menu.findViewById(R.id.gridView1);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).ClassType == UnloadingApplyBillListActivity.class) entries.performItemClick(null, i, i);
        }
        StockMenuJobsTest.ok();
        android.app.Activity requests = FeeManagerListActivityTest.startNext(menu);
        requests.findViewById(R.id.btnRight).performClick();
        android.app.Activity pick = FeeManagerListActivityTest.startNext(requests);
        ListView warehouses = pick.findViewById(R.id.listView);
        warehouses.performItemClick(warehouses.getAdapter().getView(0, null, warehouses), 0, 0);
        android.app.Activity add = FeeManagerListActivityTest.startNext(pick);
        ((android.widget.TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(add);
        ((ListView) add.findViewById(R.id.lvSearchResult)).performItemClick(null, 0, 0);
        StockMenuJobsTest.pump(add);
        ListView requestLines = add.findViewById(android.R.id.list);
        ((android.widget.TextView) requestLines.getAdapter().getView(0, null, requestLines).findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtCount)).setText("5");
        add.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);

        // unloading (XC01) by that bill, next to the seeded one
        android.app.Activity list = FeeManagerListActivityTest.openWorkTile(main, UnloadingListActivity.class);
        pump(2000);
        ListView bills = list.findViewById(R.id.listView);
        assertEquals(2, bills.getAdapter().getCount());
        int bill = "XC202601010001".equals(((VehicleGiveBackEntity) bills.getAdapter().getItem(0)).getUnloadVehiclePlanNumber()) ? 1 : 0;
        bills.performItemClick(null, bill, bill);
        android.app.Activity detail = VanSales.next(list);
        assertEquals(UnloadingDetailActivity_MPU.class, detail.getClass());
        pump(2000);
        detail.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(detail);
        pump(2000);
        // The unloaded count of the bill's line is typed in.
        ListView lines = edit.findViewById(android.R.id.list);
        android.view.View line = lines.getAdapter().getView(0, null, lines);
        ((android.widget.TextView) line.findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtCount)).setText("5");
        pump(1000);
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);

        new DownDeliveryDialog(edit, null).show();
        pump(2000);
        assertEquals("15", DBHelper.getString("SELECT Quantity FROM MS33_Stock WHERE ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));
    }
}
