package net.fentalio.vsfa.v125v.youjiangpaifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prize distribution list (W:JMLYPYJPF, zhangsan) over applications the backend holds: the status tab and the pages the list asks for. */
@RunWith(RobolectricTestRunner.class)
public class YouJiangPaiFaListPagesTest {
    private static final String ZHANGSAN_PERSON = "02b79dcd-904a-529f-acb5-3dadc8403bb0";

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A finger drags the drawn view up from its middle by 600 px and lets go (a pull at the list's end loads more). */
    private static void pullUp(View view) {
        int[] at = AppStartTest.drawnAt(view);
        float x = at[0] + view.getWidth() / 2f, from = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        for (int i = 0; i <= 31; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 16 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 31 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x, from - 20 * Math.min(i, 30), 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void theListShowsTheTabsStatusAndLoadsNoPageTwice() throws Exception {
        AppStartTest.server().putRow("SendReward", AppStartTest.row("TID", "8b1f0c52-3c55-4d6e-9a51-0d3a5f2c0001", "RewardNumber", "YJ0901",
                "Status", "01", "StatusText", "待审批", "CustomerNumber", "C001", "CustomerName", "好又多超市",
                "ApplyPersonID", ZHANGSAN_PERSON, "ApplyDateTime", "2024-05-02 10:00:00 000"));
        AppStartTest.server().putRow("SendReward", AppStartTest.row("TID", "8b1f0c52-3c55-4d6e-9a51-0d3a5f2c0002", "RewardNumber", "YJ0902",
                "Status", "02", "StatusText", "已审核", "CustomerNumber", "C002", "CustomerName", "联华便利店",
                "ApplyPersonID", ZHANGSAN_PERSON, "ApplyDateTime", "2024-05-01 10:00:00 000"));
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", YouJiangPaiFaListActivity.class);
        RecyclerListView rows = list.findViewById(android.R.id.list);
        // the list opens on the applied tab: only the pending application
        assertEquals(1, rows.getListAdapter().getCount());
        assertEquals("YJ0901", ((YouJiangPaiFaListModel.ResponseListItem) rows.getListAdapter().getItem(0)).RewardNumber);

        // pulled up at its end, the list asks for page 2, which holds nothing more
        AppStartTest.layOut(list, 1920);
        pullUp(rows);
        // the footer below the list shows while the page loads and goes once it is in
        View footer = ((ViewGroup) rows.getParent()).getChildAt(2);
        assertTrue(footer.isShown());
        for (int i = 0; i < 30 && footer.isShown(); i++) AppStartTest.pump();
        assertFalse(footer.isShown());
        assertEquals(1, rows.getListAdapter().getCount());
    }
}
