package net.fentalio.vsfa.v110v.vehicle.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Loading the vehicle (W: ZC*) from an applied bill: the confirmed counts move from the warehouse onto the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class LoadingListActivityTest {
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
    public void loadingAnAppliedBillRaisesTheVehicleStock() throws Exception {
        android.app.Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", LoadingListActivity.class);
        pump(2000);
        ListView bills = list.findViewById(R.id.listView);
        assertEquals(1, bills.getAdapter().getCount());
        // The bill has no audit time yet: only that line of its row is hidden, the bill itself shows.
        AppStartTest.layOut(list, 1920);
        assertTrue(AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvBillNumber).isShown());
        assertFalse(AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvAuditTime).isShown());
        AppStartTest.tapDrawnRow(bills, 0);
        android.app.Activity detail = VanSales.next(list);
        assertEquals(LoadingDetailActivity_MPU.class, detail.getClass());
        pump(2000);
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.btnRight).isShown());
        detail.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(detail);
        pump(2000);
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);

        new DownDeliveryDialog(edit, null).show();
        pump(2000);
        assertEquals("30", DBHelper.getString("SELECT Quantity FROM MS33_Stock WHERE ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));
    }
}
