package net.fentalio.vsfa.v102v.customer.approval.added;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 新店审批(W:MDSP):待审核的新店(申请时间按日期时间显示),审核通过后移到已通过。 */
@RunWith(RobolectricTestRunner.class)
public class AddedApprovalListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void passesThePendingNewStore() throws Exception {
        AddedApprovalListActivity list = CustomerJobs.openTile("lisi", AddedApprovalListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(R.id.lvApprocal);
        ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        assertEquals(1, rows.getCount());
        assertFalse(list.findViewById(R.id.btnPass).isShown());
        assertEquals("新开便利店", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 1).findViewById(R.id.txvCustomerName)).getText().toString());
        assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).minusDays(1) + " 15:00:00",
                ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 1).findViewById(R.id.tvApplyTime)).getText().toString());

        CustomerJobs.tapDrawnRow(list.getWindow(), lv, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        AddedApprovalActivity detail = Robolectric.buildActivity(AddedApprovalActivity.class, next).setup().get();
        detail.findViewById(R.id.btnPass).performClick();
        pump(1500);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
        pump(1500);
        assertEquals(0, rows.getCount());
        list.findViewById(R.id.rbtnAudited).performClick();
        pump(1500);
        assertEquals("新开便利店", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 1).findViewById(R.id.txvCustomerName)).getText().toString());
        assertEquals("02", ((CustomerAddedApprovalEntity) rows.getItem(0)).getStatusKey());
        // back on the to-audit tab, the title bar's batch button shows select-all, No Pass and Pass
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.rbtnToAudit));
        pump(1500);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btnRight));
        assertTrue(list.findViewById(R.id.checkBox).isShown() && list.findViewById(R.id.btnNoPass).isShown() && list.findViewById(R.id.btnPass).isShown());
    }
}
