package net.fentalio.vsfa.v113v.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v113v.fee.bx.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fee list (W:FEE01) after a login: the downloaded agreement is listed and opens its view. */
@RunWith(RobolectricTestRunner.class)
public class FeeManagerListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        // This company keeps its fee agreements in the BX mode (C461; the seed company's is SMRY).
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "BX", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Logs in as user, shows the Work tab, taps the tile that opens screen and starts the screen it asks for. */
    public static Activity openWorkTile(String user, Class<? extends Activity> screen) throws Exception {
        return openWorkTile(AppStartTest.runFromLauncherUntil(MainManagerActivity.class, user, "123456"), screen);
    }

    /** On the main screen, shows the Work tab, taps the tile that opens screen and starts the screen it asks for. */
    public static Activity openWorkTile(Activity main, Class<? extends Activity> screen) throws Exception {
        main.findViewById(R.id.rbtnWork).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = main.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                grid.setSelection(i);
                AppStartTest.layOut(main, 1920);
                AppStartTest.tapDrawnRow(grid, i);
                return startNext(main);
            }
        }
        throw new AssertionError("no tile for " + screen.getSimpleName());
    }

    /** Starts the screen that activity asked for, as the system would, and lets its loading finish. */
    public static Activity startNext(Activity activity) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) next = shadowOf(activity.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(cls, next).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void theDownloadedAgreementIsListedAndOpensItsView() throws Exception {
        Activity list = openWorkTile("zhangsan", FeeManagerListActivity.class);
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(4, listView.getAdapter().getCount());
        int i = "FY0001".equals(((MS174_FeeAgreementEntity) listView.getAdapter().getItem(0)).getFeeNumber()) ? 0 : 1;
        MS174_FeeAgreementEntity fee = (MS174_FeeAgreementEntity) listView.getAdapter().getItem(i);
        assertEquals("FY0001", fee.getFeeNumber());

        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(listView, i);
        Activity view = startNext(list);
        assertTrue(view instanceof FeeViewActivity);
        assertEquals(fee.getTID(), view.getIntent().getStringExtra(FeeInitFactory.INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID));
        assertEquals(fee.getFeeStatusDisplayName(), ((TextView) view.findViewById(R.id.txvFeeStatus)).getText().toString());
    }
}
