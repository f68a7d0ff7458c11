package net.fentalio.vsfa.v122v.account.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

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

/** Staff account approval (W:ZHSQSH, lisi): the pending application is listed and passed on the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountAddApprovalListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void thePendingApplicationIsPassed() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", AccountAddApprovalListActivity.class);
        RecyclerListView listView = list.findViewById(android.R.id.list);
        assertEquals(1, listView.getListAdapter().getCount());

        AppStartTest.layOut(list, 1920);
        listView.getChildAt(0).performClick();
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof AccountAddApprovalDetailActivity);
        // The applicant's data shows (rows that the duty or settings turn off hide alone).
        AppStartTest.layOut(detail, 1920);
        TextView name = detail.findViewById(R.id.edtPersonName);
        assertTrue(name.isShown());
        assertEquals("赵六", name.getText().toString());
        assertEquals("13800000006", ((TextView) detail.findViewById(R.id.edtPhone)).getText().toString());
        assertTrue(detail.findViewById(R.id.btnPass).isShown());
        detail.findViewById(R.id.btnPass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(detail.isFinishing());
        // the pending list, asked again, no longer holds it
        Activity again = Robolectric.buildActivity(AccountAddApprovalListActivity.class, list.getIntent()).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(0, ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getCount());
    }
}
