package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Order management V5 (SDD01v5): the orders listed from the server as drawn rows, one opened to its detail lines and sent back to approval from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleOrderV5ListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        // The salesman's role gets the approval operation on SDD01v5, which offers the cancel button on an approved order.
        String sdd01v5 = "cd18f749-a8af-521e-9278-018f6689a5fe", approval = "8a3adacf-04fe-5423-a77b-55901aeb64c0";
        AppStartTest.server().putRow("SRS08_Menu_Operation", AppStartTest.row("TID", approval, "MenuID", sdd01v5, "OperationKey", "f17984ab-a0a3-580a-a1e5-7e5cdd773422",
                "RoleID", "6680fd75-8f25-553e-b444-7aa52898245d", "IsDelete", "0"));
        AppStartTest.server().putRow("SRS25_SystemRole_Rule", AppStartTest.row("TID", "ccd5f814-e2a3-52d1-b8fb-fd754678f1de", "SystemRoleID", "ec72c33a-eabc-54bc-bafb-d1d6efb6992d",
                "MenuID", sdd01v5, "MenuOperationID", approval, "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void anOrderIsListedOpensItsLinesAndGoesBackToApproval() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", VehicleOrderV5ListActivity.class);
        AppStartTest.screenshot(list, 1920, "order-v5-list");
        RecyclerListView rows = list.findViewById(android.R.id.list);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("DD0001".equals(((TextView) rows.getChildAt(i).findViewById(R.id.txvBillNumber)).getText().toString())) row = rows.getChildAt(i);
        assertTrue("no drawn row DD0001", row != null);
        assertEquals("好又多超市", ((TextView) row.findViewById(R.id.txvCustomerName)).getText().toString());
        row.performClick();
        Activity detail = FeeManagerListActivityTest.startNext(list);
        AppStartTest.screenshot(detail, 1920, "order-v5-detail");
        assertEquals("DD0001", ((TextView) detail.findViewById(R.id.txvBillNumber)).getText().toString());
        RecyclerListView lines = detail.findViewById(android.R.id.list);
        assertEquals(1, lines.getChildCount());
        assertEquals("纯牛奶250ml", ((TextView) lines.getChildAt(0).findViewById(R.id.tvProductName)).getText().toString());
        assertEquals("10箱", ((TextView) lines.getChildAt(0).findViewById(R.id.txvCount)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txvTotalCount)).getText().toString().contains("10箱"));

        detail.findViewById(R.id.btnCancel).performClick();
        StockMenuJobsTest.pump(detail);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(detail);
        assertTrue(detail.isFinishing());
        String status = null;
        for (Map<String, String> o : AppStartTest.server().getRows("CXOrderManage.Order"))
            if ("DD0001".equals(o.get("OrderNumber"))) status = o.get("OrderStatusKey");
        assertEquals("07", status);
    }
}
