package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.fee_jml.FeeAgreementFragment;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 计划拜访 (template 01): today's planned customers listed with their direction and distance from a GPS fix that comes
 * after they are drawn, the first visited through the template's steps (its fee step lists the store's agreements with
 * their items), the work record saved and uploaded.
 */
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
        // The first fix comes after the rows are drawn: 好又多超市, still the nearest, lies north-west of the user.
        gpsFixesAt(31.2279, 121.4705, () -> ((WorkCustomerEntity) lv.getAdapter().getItem(0)).getCurrentUserLocatoin() != null);
        String distance = ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 0).findViewById(R.id.tv_distance)).getText().toString();
        assertTrue(distance, distance.matches("西北 \\d+ m"));
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        ListView fees = StepJobs.showStep(work, FeeAgreementFragment.class).getView().findViewById(R.id.listView);
        AppStartTest.layOut(work, 1920);
        // 好又多超市's three agreements (tables_fee.json), each drawn with its fee item
        assertEquals(3, fees.getChildCount());
        for (int i = 0; i < 3; i++) {
            String number = ((TextView) fees.getChildAt(i).findViewById(R.id.txvFeeNumber)).getText().toString();
            assertEquals(number, "FY0003".equals(number) ? "进场费" : "端架陈列", ((TextView) fees.getChildAt(i).findViewById(R.id.txvFeeObject)).getText().toString());
        }
        String id = finishVisit(work);
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
