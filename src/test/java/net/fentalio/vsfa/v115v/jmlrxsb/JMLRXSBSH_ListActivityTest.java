package net.fentalio.vsfa.v115v.jmlrxsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Daily coin audit (W:JMLRXSH, lisi): the pending put is passed on the server and comes down passed. */
@RunWith(RobolectricTestRunner.class)
public class JMLRXSBSH_ListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void thePendingPutIsPassed() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", JMLRXSBSH_ListActivity.class);
        ListView listView = list.findViewById(android.R.id.list);
        MS214_SalePutEntity put = (MS214_SalePutEntity) listView.getAdapter().getItem(0);
        assertEquals("01", put.getStatusKey());

        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(listView, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof JMLRXSBSH_ListItemDetailActivity);
        detail.findViewById(R.id.BtnRRight1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(detail.isFinishing());

        Activity again = Robolectric.buildActivity(JMLRXSBSH_ListActivity.class, list.getIntent()).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        MS214_SalePutEntity passed = (MS214_SalePutEntity) ((ListView) again.findViewById(android.R.id.list)).getAdapter().getItem(0);
        assertEquals(put.getTID(), passed.getTID());
        assertEquals("02", passed.getStatusKey());
        assertEquals("李四", passed.getAuditPersonName());
    }
}
