package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The order step under special-product sell limits (v123v; CM01 C481 names the customer fields a rule matches on):
 * the seeded rule for level-A customers lets one of 纯牛奶 and 酸奶 be ordered at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialProductLimitJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Types the name into the step's search box and taps the one result. */
    static void addBySearch(WorkManagerActivity work, View page, String name) throws Exception {
        ((EditText) page.findViewById(R.id.edSearch)).setText(name);
        pump(1000);
        OrderStepJobsTest.layout(work);
        ListView results = page.findViewById(R.id.lvSearchResult);
        assertEquals(1, results.getAdapter().getCount());
        AppStartTest.tapDrawnRow(results, 0);
        pump(500);
    }

    /**
     * 纯牛奶 and 酸奶 both added from the search: the rule's notice comes up, then the choice of the one to keep;
     * 纯牛奶 kept, 酸奶 leaves the order, and the saved order has only the other lines.
     */
    @Test
    public void onlyOneProductOfALimitedRuleStaysInTheOrder() throws Exception {
        ReturnLimitJobsTest.setting("C481", "CustomerLevelKey");
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = ExchangeStepJobsTest.openStep(work, VehicleOrderFragment_MPU.class).getView();
        addBySearch(work, page, "矿泉水");
        addBySearch(work, page, "纯牛奶");
        addBySearch(work, page, "酸奶");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("乳品限售", String.valueOf(shadowOf(notice).getTitle()));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(500);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        ListView choice = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, choice.getAdapter().getCount());
        int milk = String.valueOf(choice.getAdapter().getItem(0)).equals("2575af19-5f05-56bf-9e45-ffb65ffe4e13") ? 0 : 1;
        AppStartTest.tapDrawnRow(choice, milk);
        pump(500);
        OrderStepJobsTest.layout(work);
        assertEquals(2, OrderStepJobsTest.eachLine(work, page, R.id.edtCount, (i, box) -> box.setText("2")));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("2575af19-5f05-56bf-9e45-ffb65ffe4e13,55bfb9f2-4f43-5bdf-9a70-404edb4b5bb2", ExchangeStepJobsTest.scalar(
                "SELECT group_concat(ProductID) FROM (SELECT x.ProductID FROM TS34_DeliveryOrderDetail x" + ExchangeStepJobsTest.QUEUED + "'TS34_DeliveryOrderDetail' WHERE x.Count = 2 ORDER BY x.ProductID)"));
    }
}
