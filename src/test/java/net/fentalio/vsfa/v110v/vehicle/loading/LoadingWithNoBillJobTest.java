package net.fentalio.vsfa.v110v.vehicle.loading;

import static org.junit.Assert.assertEquals;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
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

    private static void tapFirst(GridView grid) {
        grid.getAdapter().getView(0, null, grid).performClick();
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
        tapFirst(noBill.findViewById(R.id.llPickWareHouse));
        tapFirst(noBill.findViewById(R.id.llPerson));
        tapFirst(noBill.findViewById(R.id.llPickVehicle));
        assertEquals("总仓", ((TextView) noBill.findViewById(R.id.edtPickWareHouse)).getText().toString());
        noBill.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(noBill);
        assertEquals(LoadingAddOrEditActivity_MPU.class, edit.getClass());
        pump(2000);

        ((TextView) edit.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(1500);
        ((ListView) edit.findViewById(R.id.lvSearchResult)).performItemClick(null, 0, 0);
        pump(1000);
        View root = edit.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        java.util.List<View> boxes = new java.util.ArrayList<>();
        collect(edit.findViewById(android.R.id.list), boxes);
        // the picked product's unit line (the row bound last) takes the count
        ((EditText) boxes.get(boxes.size() - 1).findViewById(R.id.etAmount)).setText("7");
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
