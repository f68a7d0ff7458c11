package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivityTest;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 库存 → 车辆库存 (CK04): the print button sends the vehicle's stock lines to the paired printer. */
@RunWith(RobolectricTestRunner.class)
public class VehicleStockPrintTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void vehicleStockListReachesThePrinter() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerJobs.pump(1000);
        StockMenuActivity menu = WebActivityTest.openTile(main, "库存管理", StockMenuActivity.class);
        Activity stock = WebActivityTest.tap(menu, menu.findViewById(R.id.gridView1), "车辆库存", VehicleInventoryActivity_MPU.class);
        CustomerJobs.pump(3000);

        stock.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(500);
        // 打印明细
        ListView choices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        AppStartTest.tapDrawnRow(choices, 0);
        CustomerJobs.pump(1000);

        assertTrue(printer.received("纯牛奶250ml", CollectionBillPrintTest.GBK));
        assertTrue(printer.received("酸奶200g", CollectionBillPrintTest.GBK));

        // 打印品项: the counts by the products' category, by its name
        stock.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(500);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        AppStartTest.tapDrawnRow(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 1);
        boolean named = false;
        for (int i = 0; i < 50 && !named; i++, CustomerJobs.pump(200)) named = printer.received("乳品", CollectionBillPrintTest.GBK);
        assertTrue(named);
    }
}
