package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Order management V5 (SDD01v5): the orders listed from the server as drawn rows, one opened to its detail lines. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleOrderV5ListActivityTest {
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
    public void anOrderIsListedAndOpensItsLines() throws Exception {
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
        assertTrue(((TextView) detail.findViewById(R.id.txvTotalCount)).getText().toString().contains("10箱"));
    }
}
