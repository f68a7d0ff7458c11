package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeFragment;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.smry.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The visit's fee step: the customer's fee agreements (the standard FeeFragment, as the server's fee mode selects, SMRY),
 * drawn at a phone's size without the pay buttons the SMRY rows never wire; a tapped row opens its agreement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeStepJobsTest {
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
    public void theFeeStepListsTheCustomersAgreementsAndOpensOne() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(net.fentalio.vsfa.R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, FeeFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == FeeFragment.class) page = f.getView();
        ListView agreements = page.findViewById(android.R.id.list);
        // The three agreements seeded for 好又多超市 (tables_fee.json), FY0003 in force among them.
        assertEquals(3, agreements.getAdapter().getCount());
        AppStartTest.layOut(work, 1920);
        assertEquals(3, agreements.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = agreements.getChildAt(i);
            assertTrue(row.isShown() && row.getBottom() <= agreements.getHeight());
            for (int id : new int[]{R.id.btnAdd, R.id.btnDetails, R.id.btnOneKey}) assertFalse(row.findViewById(id).isShown());
        }
        AppStartTest.screenshot(work, 1920, "fee-step-list");
        MS174_FeeAgreementEntity fee = (MS174_FeeAgreementEntity) agreements.getItemAtPosition(1);
        AppStartTest.tapDrawnRow(agreements, 1);
        Activity view = FeeManagerListActivityTest.startNext(work);
        assertTrue(view instanceof FeeViewActivity);
        assertEquals(fee.getTID(), view.getIntent().getStringExtra(FeeInitFactory.INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID));
    }
}
