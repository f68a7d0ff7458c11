package net.fentalio.vsfa.v113v.fee.smry.audit01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Fee audit (W:FEE_Audit01, lisi): the pending agreement is passed on the server and leaves the pending tab. */
@RunWith(RobolectricTestRunner.class)
public class FeeAudit01ListActivityTest {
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
    public void thePendingAgreementIsPassed() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", FeeAudit01ListActivity.class);
        RecyclerListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getListAdapter().getCount());
        FeeAudit01ListModel.ResponseListItem item = (FeeAudit01ListModel.ResponseListItem) rows.getListAdapter().getItem(0);
        assertEquals("FY0002", item.FeeNumber);

        AppStartTest.layOut(list, 1920);
        rows.getChildAt(0).performClick();
        Activity view = FeeManagerListActivityTest.startNext(list);
        // The agreement has no remark: only the remark row hides, the audit screen and its buttons show.
        AppStartTest.layOut(view, 1920);
        assertTrue(view.findViewById(R.id.btnNoPass).isShown());
        assertTrue(view.findViewById(R.id.btnPass).isShown());
        assertTrue(view instanceof FeeAudit01ViewActivity);
        view.findViewById(R.id.btnPass).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(view.isFinishing());

        Activity again = Robolectric.buildActivity(FeeAudit01ListActivity.class, list.getIntent()).setup().get();
        pump();
        assertEquals(0, ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getCount());
        again.findViewById(R.id.btn1).performClick();
        pump();
        item = (FeeAudit01ListModel.ResponseListItem) ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getItem(0);
        assertEquals("FY0002", item.FeeNumber);
        assertEquals("03", item.FeeStatusKey);
    }

    static void pump() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
