package net.fentalio.vsfa.v125v.youjiangpaifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prize distribution form (W:JMLYPYJPF, zhangsan) with more prize items (setting C469) than a phone shows at once. */
@RunWith(RobolectricTestRunner.class)
public class YouJiangPaiFaAddCountsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A finger drags the drawn view from its middle by dy px (up when negative), slowly, and lets go. */
    private static void drag(View view, int dy) {
        int[] at = AppStartTest.drawnAt(view);
        float x = at[0] + view.getWidth() / 2f, from = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        for (int i = 0; i <= 31; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 100 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 31 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x, from + dy / 30f * Math.min(i, 30), 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A count typed into the first item's row stays with that item as the rows scroll away and back. */
    @Test
    public void aTypedCountStaysWithItsItemWhenTheRowsScroll() throws Exception {
        StringBuilder prizes = new StringBuilder("JG01:成人奖品");
        for (int i = 2; i <= 30; i++) prizes.append(String.format(",JG%02d:奖品%d", i, i));
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "9c1d2e3f-4a5b-5c6d-8e7f-0a1b2c3d4e32",
                "LesseeCMKey", "C469", "LesseeCMValue", prizes.toString(), "Belong", "1", "IsDelete", "0"));
        // GPS is on before the store picker starts locating
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity add = YouJiangPaiFaListActivityTest.openForm(FeeManagerListActivityTest.openWorkTile("zhangsan", YouJiangPaiFaListActivity.class));
        ListView items = add.findViewById(android.R.id.list);
        assertEquals(30, items.getAdapter().getCount());
        AppStartTest.layOut(add, 1920);
        TextView count = AppStartTest.drawnRow(items, 0).findViewById(R.id.edtCount);
        assertTrue(count.isShown());
        count.setText("20");
        // a finger drags the rows up: the rows drawn for the other items show no count
        drag(items, -600);
        AppStartTest.layOut(add, 1920);
        assertTrue(items.getFirstVisiblePosition() > 0);
        for (int i = items.getFirstVisiblePosition(); i <= items.getLastVisiblePosition(); i++) {
            assertEquals("item " + i, "", ((TextView) AppStartTest.drawnRow(items, i).findViewById(R.id.edtCount)).getText().toString());
        }
        // dragged back down, the first item shows its 20 again
        drag(items, 600);
        AppStartTest.layOut(add, 1920);
        assertEquals("20", ((TextView) AppStartTest.drawnRow(items, 0).findViewById(R.id.edtCount)).getText().toString());
    }
}
