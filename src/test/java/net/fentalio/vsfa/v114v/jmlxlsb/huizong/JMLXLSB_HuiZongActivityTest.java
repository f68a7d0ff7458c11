package net.fentalio.vsfa.v114v.jmlxlsb.huizong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sales-put totals (W:JMLXLSB > 汇总, zhangsan): the server sums the passed sales-puts of each org that no summary holds yet
 * (the seed's: 15 x 纯牛奶250ml at 60, 30 coins); confirming the org's totals summarises them, so they are not offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLXLSB_HuiZongActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void theOrgsTotalsAreShownAndConfirmed() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, JMLXLSB_ListActivity.class);
        list.findViewById(R.id.BtnRRight2).performClick();
        Activity totals = FeeManagerListActivityTest.startNext(list);
        assertTrue(totals instanceof JMLXLSB_HuiZongActivity);
        // one org: its totals open at once
        Activity detail = FeeManagerListActivityTest.startNext(totals);
        assertTrue(detail instanceof JMLXLSB_HuiZongDetailActivity);
        assertEquals(NumberFormatUtils.getPrice("900"), ((TextView) detail.findViewById(R.id.txvTotalAmount)).getText().toString());
        assertEquals(NumberFormatUtils.getPrice("30"), ((TextView) detail.findViewById(R.id.txvFenChengAmount)).getText().toString());
        assertEquals(1, ((ListView) detail.findViewById(android.R.id.list)).getAdapter().getCount());

        detail.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // summarised: the totals offer no org any more
        list.findViewById(R.id.BtnRRight2).performClick();
        Activity again = FeeManagerListActivityTest.startNext(list);
        assertEquals(0, ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
