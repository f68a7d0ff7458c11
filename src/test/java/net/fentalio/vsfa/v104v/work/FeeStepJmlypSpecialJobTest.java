package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeAndAssetViewModelEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The visit's fee step in fee mode JMLYP (C461) for a seed store that holds a special fee (MS355) over its agreement in
 * force FY0003: the special fee's row shows its own number.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeStepJmlypSpecialJobTest {
    private static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c"; // 好又多超市
    private static final String SPECIAL = "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4f01";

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
    public void aSpecialFeesRowShowsItsNumber() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JMLYP", "Belong", "1"));
        AppStartTest.server().putRow("MS355_SpecialFee", AppStartTest.row("TID", SPECIAL, "CustomerID", CUSTOMER, "FeeNumber", "ZX0001", "FeeStatus", "05", "SpecialType", "01", "IsDelete", "0"));
        AppStartTest.server().putRow("RS154_SpecialFee_Fee", AppStartTest.row("TID", "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4f11", "SpecialFeeID", SPECIAL,
                "FeeAgreementID", "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e03", "IsDelete", "0"));
        WorkManagerActivity work = VisitJobsTest.openVisit();
        ExchangeStepJobsTest.openStep(work, FeeFragment.class);
        pump(1500);
        AppStartTest.layOut(work, 1920);
        ListView fees = OrderStepJobsTest.page(work, FeeFragment.class).findViewById(android.R.id.list);
        int row = 0;
        while (!SPECIAL.equalsIgnoreCase(((FeeAndAssetViewModelEntity) fees.getAdapter().getItem(row)).getTID())) row++;
        assertEquals("ZX0001", ((TextView) AppStartTest.drawnRow(fees, row).findViewById(R.id.txvFeeNumber)).getText().toString());
    }
}
