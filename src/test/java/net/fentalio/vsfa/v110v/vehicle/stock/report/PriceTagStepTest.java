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

/** The template's price-tag step (价签, PriceTag): a product found by name and its shelf price entered; the report (MS306) and its price line (TS267) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PriceTagStepTest extends StepJobs {
    @Test
    public void aShelfPriceIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        ReportProductPriceTagFragment step = showStep(work, ReportProductPriceTagFragment.class);
        ((EditText) step.getView().findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(1500);
        ListView found = step.getView().findViewById(R.id.lvSearchResult);
        assertEquals(1, found.getAdapter().getCount());
        // the drawn search result is tapped, and the price typed into the drawn product row, on a phone's screen
        AppStartTest.layOut(work, 1920);
        View hit = found.getChildAt(0);
        assertTrue(hit.isShown());
        found.performItemClick(hit, 0, 0);
        pump(1000);
        RecyclerListView rows = step.getView().findViewById(R.id.rvReportProductList);
        AppStartTest.layOut(work, 1920);
        // the row wraps its content, leaving room under it for the next product's row
        assertTrue(rows.getChildAt(0).getBottom() < rows.getHeight());
        EditText price = rows.getChildAt(0).findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtPrice);
        assertTrue(price.isShown());
        price.setText("3.5");
        pump(1000);

        String visit = finishVisit(work);
        String line = RandomUtils.getFixedUUID(visit, 0);
        assertEquals("3.5", DBHelper.getStringByArgs("SELECT ProductPrice FROM TS267_CusProductPriceDtl WHERE CusProductRptID = ? AND TID = ?", visit, line));
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerID FROM MS306_CusProductRpt WHERE TID = ?", visit));
        assertTrue(uploadedRow("TS267_CusProductPriceDtl", line));
    }
}
