package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.AppStartTest.row;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/** The visit's delivery step: the customer's delivery order shows its lines, "deliver all" fills them from the vehicle, the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryStepJobsTest {
    public static final String ORDER = "d3e1a0c2-5b7f-4e21-9a10-160000000001";
    static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c";

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static BackendServer server() throws Exception {
        return AppStartTest.server();
    }

    /**
     * One delivery order to deliver (03) for the customer on an open delivery task of zhangsan's vehicle, which his
     * departure carries: 3 x 纯牛奶 at 60, 2 x 酸奶 at 48.
     */
    public static void putOrder(BackendServer server, String customer, String name, String address) {
        String task = "d3e1a0c2-5b7f-4e21-9a10-160000000031", line = "{\"ProductTypeKey\": \"01\", \"SKU\": \"%1$s\", \"SKUName\": \"%2$s\", \"StockStatus\": \"01\", \"UseTypes\": "
                + "[{\"UseTypeKey\": \"01\", \"Remark\": \"\", \"Units\": [{\"ProductID\": \"%1$s\", \"Unit\": \"箱\", \"Price\": \"%3$s\", \"Count\": \"%4$s\"}]}]}";
        server.putRow("DeliveryTask.Task", row("TID", task, "VehicleID", "5e965e78-eae2-5f6e-9c21-93c7b1729650", "StatusKey", "01", "OrderIds", ORDER));
        server.putRow("CXOrderManage.Order", row("TID", ORDER, "OrderNumber", "DO-0001", "OrderDate", "2026-01-01", "CustomerID", customer, "CustomerName", name,
                "CustomerAddress", address, "OrderStatusKey", "03", "DeliveryTaskID", task, "IsDelete", "0", "Details", "[" + String.format(line,
                "2575af19-5f05-56bf-9e45-ffb65ffe4e13", "纯牛奶250ml", "60.00", "3") + ", " + String.format(line, "b6606648-bac0-594f-866f-f0fcd35a74c1", "酸奶200g", "48.00", "2") + "]"));
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : OrderStepJobsTest.views(root, id)) if (((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        Collections.sort(out);
        return out;
    }

    /** Runs the services the save started (the upload among them); true once the stand-in holds a row of the table with the column's value. */
    static boolean uploaded(BackendServer server, String table, String column, String value) throws Exception {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; pump(200)) {
            if (service.getComponent() != null)
                AppStartTest.startService(service);
        }
        for (int i = 0; i < 50; i++, pump(100)) {
            for (Map<String, String> r : server.getUploadedRows(table)) if (value.equalsIgnoreCase(r.get(column))) return true;
        }
        return false;
    }

    @Test
    public void theOrderIsDeliveredFromTheVehicleAndUploaded() throws Exception {
        BackendServer server = server();
        putOrder(server, CUSTOMER, "好又多超市", "上海市黄浦区1号");
        WorkManagerActivity work = VisitJobsTest.openVisit(CUSTOMER);
        assertEquals("{P001=20, P002=12, P003=30}", SellStepJobsTest.vehicleStock());
        View page = ExchangeStepJobsTest.openStep(work, DeliveryFragment_MPU.class).getView();
        OrderStepJobsTest.layout(work);
        // The single order opens expanded with its two lines.
        assertEquals("[" + work.getString(R.string.label_order_number, "DO-0001") + "]", texts(page, R.id.tvOrderNumber).toString());
        assertEquals("[纯牛奶250ml, 酸奶200g]", texts(page, R.id.tvProductName).toString());
        assertEquals("[2, 3]", texts(page, R.id.txvPlanCount).toString());
        OrderStepJobsTest.views(page, R.id.btnDeliveryAll).get(0).performClick();
        pump(1000);
        OrderStepJobsTest.layout(work);
        assertEquals("276.00", ((TextView) page.findViewById(R.id.txvTotalAmount)).getText().toString());
        OrderStepJobsTest.finishVisit(work);
        // A sale note for the order (3 x 60 + 2 x 48) with its two lines, both queued; the order marked delivered (04); the vehicle gives up the goods.
        assertEquals("276", DBHelper.getStringByArgs("SELECT CAST(TotalSum AS INTEGER) FROM MS31_SaleNote WHERE DeliveryOrderID = ?1", new String[]{ORDER}));
        assertEquals("2", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS09_SaleNoteDetail t JOIN t_sync_task_record_detail d ON d.f_table_id = t.TID AND d.f_table_name = 'TS09_SaleNoteDetail'", new Object[0])));
        assertEquals("04", DBHelper.getStringByArgs("SELECT OrderStatusKey FROM MS93_DeliveryOrderStatus WHERE DeliveryOrderID = ?1", new String[]{ORDER}));
        assertEquals("{P001=17, P002=10, P003=30}", SellStepJobsTest.vehicleStock());
        assertTrue(uploaded(server, "MS93_DeliveryOrderStatus", "DeliveryOrderID", ORDER));
        assertTrue(uploaded(server, "MS31_SaleNote", "DeliveryOrderID", ORDER));
    }
}
