package net.fentalio.vsfa.v113v.fee.smry.audit02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.smry.audit01.FeeAudit01ListModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** Second fee audit (W:FEE_Audit02, lisi): an agreement passed by the first audit (03) is passed again (05) on the server. */
@RunWith(RobolectricTestRunner.class)
public class FeeAudit02ListActivityTest {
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
    public void theFirstPassedAgreementIsPassedAgain() throws Exception {
        BackendServer server = AppStartTest.server();
        // FY0002 as the first audit leaves it
        Map<String, String> fee = new LinkedHashMap<>();
        fee.put("TID", "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e02");
        fee.put("CustomerID", "2aa1117d-50d3-5001-92e2-a9c6358caf2c");
        fee.put("AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c");
        fee.put("FeeNumber", "FY0002");
        fee.put("Amount", "300");
        fee.put("FeeStatus", "03");
        fee.put("PayType", "02");
        fee.put("PayPeriod", "02");
        fee.put("FeeExChangeCount", "1");
        fee.put("SingDate", java.time.LocalDate.now().minusDays(1) + " 00:00:00 000");
        fee.put("StartDate", java.time.LocalDate.now() + " 00:00:00 000");
        fee.put("EndDate", java.time.LocalDate.now().plusDays(30) + " 00:00:00 000");
        fee.put("MakerPersonName", "张三");
        fee.put("IsDelete", "0");
        server.putRow("MS174_FeeAgreement", fee);

        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", FeeAudit02ListActivity.class);
        RecyclerListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getListAdapter().getCount());
        FeeAudit01ListModel.ResponseListItem item = (FeeAudit01ListModel.ResponseListItem) rows.getListAdapter().getItem(0);
        assertEquals("FY0002", item.FeeNumber);

        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(rows.getChildAt(0));
        Activity view = FeeManagerListActivityTest.startNext(list);
        // The agreement has no remark: only the remark row hides, the audit screen and its buttons show.
        AppStartTest.layOut(view, 1920);
        assertTrue(view.findViewById(R.id.btnNoPass).isShown());
        assertTrue(view.findViewById(R.id.btnPass).isShown());
        assertTrue(view instanceof FeeAudit02ViewActivity);
        view.findViewById(R.id.btnPass).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(view.isFinishing());

        Activity again = Robolectric.buildActivity(FeeAudit02ListActivity.class, list.getIntent()).setup().get();
        pump();
        assertEquals(0, ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getCount());
        again.findViewById(R.id.btn1).performClick();
        pump();
        item = (FeeAudit01ListModel.ResponseListItem) ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getItem(0);
        assertEquals("FY0002", item.FeeNumber);
        assertEquals("05", item.FeeStatusKey);
    }

    static void pump() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
