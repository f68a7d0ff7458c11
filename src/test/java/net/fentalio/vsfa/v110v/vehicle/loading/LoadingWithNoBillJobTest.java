package net.fentalio.vsfa.v110v.vehicle.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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


/** Loading the vehicle (W: ZC*) without a bill, enabled by the company's CM01 EnableNoApplyBillLoadingOrUnloading: the picked count moves from the warehouse onto the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class LoadingWithNoBillJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void tapFirst(android.app.Activity screen, int grid) throws Exception {
        AppStartTest.layOut(screen, 1920);
        AppStartTest.drawnRow(screen.findViewById(grid), 0).performClick();
    }

    private static void collect(View v, java.util.List<View> out) {
        if (v.getId() == R.id.edtSmallCount) out.add(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void loadingWithoutABillRaisesTheVehicleStock() throws Exception {
        android.app.Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", LoadingListActivity.class);
        pump(2000);
        list.findViewById(R.id.btnRight).performClick();
        android.app.Activity noBill = VanSales.next(list);
        assertEquals(LoadingWithNoBillActivity.class, noBill.getClass());
        pump(2000);
        tapFirst(noBill, R.id.llPickWareHouse);
        tapFirst(noBill, R.id.llPerson);
        tapFirst(noBill, R.id.llPickVehicle);
        assertEquals("总仓", ((TextView) noBill.findViewById(R.id.edtPickWareHouse)).getText().toString());
        noBill.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(noBill);
        assertEquals(LoadingAddOrEditActivity_MPU.class, edit.getClass());
        pump(2000);

        ((TextView) edit.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(1500);
        AppStartTest.layOut(edit, 1920);
        AppStartTest.tapDrawnRow(edit.findViewById(R.id.lvSearchResult), 0);
        pump(1000);
        AppStartTest.layOut(edit, 1920);
        java.util.List<View> boxes = new java.util.ArrayList<>();
        collect(edit.findViewById(android.R.id.list), boxes);
        // the picked product's unit line (the row bound last) takes the count
        EditText amount = boxes.get(boxes.size() - 1).findViewById(R.id.etAmount);
        assertTrue(amount.isShown());
        amount.setText("7");
        pump(500);
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);

        new DownDeliveryDialog(edit, null).show();
        pump(2000);
        assertEquals("27", DBHelper.getString("SELECT Quantity FROM MS33_Stock WHERE ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));
    }
}
