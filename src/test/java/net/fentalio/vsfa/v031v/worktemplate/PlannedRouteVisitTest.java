package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 计划拜访 (template 01): today's planned customers listed, the first visited through the template's steps, the work record saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PlannedRouteVisitTest extends TemplateJobs {
    @Test
    public void aPlannedCustomerIsVisitedAndTheWorkRecordUploaded() throws Exception {
        CustomerListPlanRouteActivity list = (CustomerListPlanRouteActivity) openTemplate("计划拜访");
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        // The route's rows are drawn at a phone's size and the user taps the first.
        AppStartTest.screenshot(list, 1920, "planned-route");
        View row = lv.getChildAt(0);
        assertTrue(row.isShown());
        lv.performItemClick(row, 0, lv.getItemIdAtPosition(0));
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(list));
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
