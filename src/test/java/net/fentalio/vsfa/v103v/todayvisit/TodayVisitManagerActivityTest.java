package net.fentalio.vsfa.v103v.todayvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 今日拜访(W:BF01):计划内是今天路线计划的门店,计划外是其余的终端门店。 */
@RunWith(RobolectricTestRunner.class)
public class TodayVisitManagerActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The seeded plans are "today" on the app's clock (GMT+8), as on the users' phones.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The store names on the tab's drawn rows, laid out at a phone's size. */
    static List<String> names(TodayVisitManagerActivity visit, Fragment f) throws InterruptedException {
        AppStartTest.layOut(visit, 1920);
        ListView lv = f.getView().findViewById(R.id.todayvisit_lv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((TextView) AppStartTest.drawnRow(lv, i).findViewById(R.id.txvCustomerName)).getText().toString());
        return names;
    }

    @Test
    public void plannedTabShowsTodaysRouteAndUnplannedTheOtherStores() throws Exception {
        TodayVisitManagerActivity visit = CustomerJobs.openTile("zhangsan", TodayVisitManagerActivity.class);
        pump(2000);
        Fragment planned = null, unplanned = null;
        for (Fragment f : visit.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomerListFragment_UnPlanned) unplanned = f;
            else if (f instanceof CustomerListFragment_Planned) planned = f;
        }
        assertEquals("[好又多超市, 联华便利店]", names(visit, planned).toString());
        visit.findViewById(R.id.btnUnPlanned).performClick();
        pump(1500);
        assertEquals("[家家乐副食店, 新开便利店]", names(visit, unplanned).toString());
        // A finger's tap on the drawn store row opens the store: its visit types, then its visit.
        AppStartTest.tapDrawnRow(unplanned.getView().findViewById(R.id.todayvisit_lv), 0);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(types.getWindow(), 1920);
        AppStartTest.tapDrawnRow(types.getListView(), 0);
        assertTrue(shadowOf(visit).getNextStartedActivity().getStringExtra("用于Intent传递要拜访哪家客户TodayVisitItemEntity的JSON").contains("家家乐副食店"));
    }
}
