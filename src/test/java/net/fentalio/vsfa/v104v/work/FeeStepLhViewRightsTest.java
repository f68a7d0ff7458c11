package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.lh.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.lh.FeeFragment;
import net.fentalio.vsfa.v113v.fee.lh.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** FeeStepLhJobTest's step (fee mode LH): a pending agreement of a store no longer the user's only prints from its view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeStepLhViewRightsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FeeStepLhJobTest.startServer("LH", FeeFragment.class, FeeAddActivity.class, FeeViewActivity.class);
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aPendingAgreementOfAStoreNotTheUsersOnlyPrints() throws Exception {
        // The store is no longer zhangsan's: its pending agreement (FY0002, 01) reads Print on the right and opens no edit/delete menu.
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = FeeStepLhJobTest.showStep(work, FeeFragment.class);
        DBHelper.execSQLByArgs("UPDATE RS07_Customer_User SET IsDelete = 1 WHERE CustomerID = ?1", new Object[]{"2aa1117d-50d3-5001-92e2-a9c6358caf2c"});
        Activity view = FeeStepLhJobTest.openRow(work, page, "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e02");
        AppStartTest.layOut(view, 1920);
        assertEquals(view.getString(R.string.label_print_info), ((TextView) view.findViewById(R.id.BtnRRight1)).getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(view.findViewById(R.id.BtnRRight1)));
        pump(300);
        assertNull(shadowOf(view.getApplication()).getLatestPopupWindow());
    }
}
