package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fee payout in fee mode JMLYP (C461): on a route visit (template 02, whose work type the JMLYP fee step reads) to
 * 家家乐副食店, its agreement of FeeType 02 in force (FY0004) offers the payout, made and uploaded as in JMLMP mode; the
 * row's Details then open the agreement's view, which shows its dates.
 */
@RunWith(RobolectricTestRunner.class)
public class FeePayJmlypVisitTest extends TemplateJobs {
    @Test
    public void theRouteVisitsPayoutIsMadeAndUploadedAndTheRowsDetailsOpen() throws Exception {
        View row = (View) FeePayJmlmpVisitTest.payButton("JMLYP", FeeFragment.class).getParent();
        FeePayJmlmpVisitTest.payAndUpload(row.findViewById(R.id.btnAdd));

        AppStartTest.layOut(FeePayJmlmpVisitTest.sWork, 1920);
        View details = row.findViewById(R.id.layout_Detail);
        assertEquals("查看详情", ((TextView) ((android.view.ViewGroup) details).getChildAt(0)).getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(details));
        pump(500);
        Activity view = next(FeePayJmlmpVisitTest.sWork);
        assertEquals(FeeViewActivity.class, view.getClass());
        assertEquals(FeePayJmlmpVisitTest.FY0004, view.getIntent().getStringExtra("MS_FEE_ID").toLowerCase());
        // it shows the agreement's own dates (the seed's today-40 ~ today+50), not the add form's defaults
        AppStartTest.layOut(view, 1920);
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        assertEquals(today.minusDays(40).toString(), ((TextView) AppStartTest.onScreen(view.findViewById(R.id.txvFeeStartDate))).getText().toString());
        assertEquals(today.plusDays(50).toString(), ((TextView) AppStartTest.onScreen(view.findViewById(R.id.txvFeeEndDate))).getText().toString());
    }
}
