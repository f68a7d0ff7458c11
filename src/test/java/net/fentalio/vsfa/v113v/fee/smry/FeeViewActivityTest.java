package net.fentalio.vsfa.v113v.fee.smry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** View an agreement in fee mode SMRY (C461): the fee list opens its view screen, which shows the agreement's form read-only. */
@RunWith(RobolectricTestRunner.class)
public class FeeViewActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "3e1a9c20-5b7d-5f10-9a2b-6c7d8e9f0a30", "LesseeCMKey", "C461", "LesseeCMValue", "SMRY", "Belong", "1"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void anAgreementShowsItsCustomerAndAmounts() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", FeeManagerListActivity.class);
        ListView rows = list.findViewById(R.id.listView);
        int i = "FY0002".equals(((MS174_FeeAgreementEntity) rows.getAdapter().getItem(0)).getFeeNumber()) ? 0 : 1;
        AppStartTest.layOut(list, 1920);
        // The list row shows the agreement's amount beside its maker.
        assertEquals("300.00", ((TextView) AppStartTest.drawnRow(rows, i).findViewById(R.id.txvTotalAmount)).getText().toString());
        AppStartTest.tapDrawnRow(rows, i);
        Activity view = FeeManagerListActivityTest.startNext(list);
        assertTrue(view instanceof FeeViewActivity);

        AppStartTest.layOut(view, 1920);
        TextView customer = view.findViewById(R.id.txvCustomerName);
        assertTrue(customer.isShown());
        assertEquals("好又多超市", customer.getText().toString());
        assertEquals("300.00", ((TextView) view.findViewById(R.id.txvTotalAmount)).getText().toString());
    }
}
