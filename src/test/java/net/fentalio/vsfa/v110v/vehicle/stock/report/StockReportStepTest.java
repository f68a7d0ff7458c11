package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template's stock report step (库存上报, step 23): a product found by name and its small-unit count raised to 3; the stock rows (MS235) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class StockReportStepTest extends StepJobs {
    @Test
    public void aReportedStockIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        ReportProductStockFragment step = showStep(work, ReportProductStockFragment.class);
        ((EditText) step.getView().findViewById(R.id.edSearch)).setText("酸奶");
        pump(1500);
        ListView found = step.getView().findViewById(R.id.lvSearchResult);
        assertEquals(1, found.getAdapter().getCount());
        AppStartTest.layOut(work, 1920);
        AppStartTest.tapDrawnRow(found, 0);
        pump(1000);
        RecyclerListView rows = step.getView().findViewById(R.id.rvReportProductList);
        for (int i = 0; i < 3; i++) {
            // the row is bound again after each change: its counter is looked up afresh in the drawn row
            AppStartTest.layOut(work, 1920);
            View plus = rows.getChildAt(0).findViewById(R.id.cvSmallCount).findViewById(R.id.ivCounterPlus);
            assertTrue(plus.isShown() && plus.getWidth() > 0 && plus.getHeight() > 0);
            plus.performClick();
            pump(1000);
        }

        String visit = finishVisit(work);
        String row = RandomUtils.getFixedUUID(visit, 0);
        assertEquals("酸奶200g|3|2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT ProductName || '|' || ProductCount || '|' || CustomerId FROM MS235_ReportStock WHERE TID = ?", row));
        assertTrue(uploadedRow("MS235_ReportStock", row));
    }
}
