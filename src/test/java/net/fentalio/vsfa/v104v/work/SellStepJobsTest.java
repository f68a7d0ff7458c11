package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The visit's van-sale step: goods picked from the vehicle's stock, counts typed (more than the stock is refused), the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class SellStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The vehicle warehouse's stock per product (P001 milk, P002 yogurt, P003 water). */
    static String vehicleStock() {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT p.ProductNumber, CAST(s.Count AS INTEGER) FROM MS33_Stock s JOIN MS09_Vehicle v ON v.WarehouseID = s.WarehouseID JOIN MS06_Product p ON p.TID = s.ProductID ORDER BY p.ProductNumber", new String[0])).toString();
    }

    /** Taps the line's count box and types the count into the box that has the focus, as a user does. */
    static void typeInto(EditText box, String count) {
        AppStartTest.tap(box);
        ((EditText) box.getRootView().findFocus()).setText(count);
    }

    @Test
    public void soldGoodsAreSavedAndTheVehicleStockGoesDown() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        assertEquals("{P001=20, P002=12, P003=30}", vehicleStock());
        int offered = OrderStepJobsTest.pickAllOnStep(work, SellFragment_MPU.class, R.id.cbChoice);
        assertEquals(3, offered);
        // More than the vehicle holds is refused: the count goes back and a toast says why.
        View page = OrderStepJobsTest.page(work, SellFragment_MPU.class);
        assertEquals("Add product|AI order|AI order", String.join("|", ((TextView) page.findViewById(R.id.btnAddProduct)).getText(), ((TextView) page.findViewById(R.id.btnAI)).getText(), ((TextView) page.findViewById(R.id.button2)).getText()));
        AppStartTest.layOut(work, 1920); // the step's page slides in as the window draws
        OrderStepJobsTest.eachLine(work, page, R.id.edtCount, (i, box) -> {
            if (i == 0) typeInto(box, "99");
        });
        pump(500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_InputOweGoodCountMore), ShadowToast.getTextOfLatestToast());
        assertEquals(offered, OrderStepJobsTest.eachLine(work, page, R.id.edtCount, (i, box) -> {
            if (i == 0) assertEquals("0", box.getText().toString());
            typeInto(box, "2");
        }));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        // One sale note of 2 x (60 + 48 + 24), its three lines queued for upload, and 2 of each taken off the vehicle.
        assertEquals("264", DBHelper.getString("SELECT CAST(TotalSum AS INTEGER) FROM MS31_SaleNote"));
        assertEquals("3", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS09_SaleNoteDetail t JOIN t_sync_task_record_detail d ON d.f_table_id = t.TID AND d.f_table_name = 'TS09_SaleNoteDetail' WHERE t.Count = 2", new Object[0])));
        assertEquals("{P001=18, P002=10, P003=28}", vehicleStock());
    }
}
