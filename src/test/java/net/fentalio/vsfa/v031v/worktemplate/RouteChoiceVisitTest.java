package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 路线拜访 (template 02): a route chosen for today (saved and uploaded), its customers listed, the first visited through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class RouteChoiceVisitTest extends TemplateJobs {
    @Test
    public void aChosenRouteIsSavedAndItsCustomerVisited() throws Exception {
        WorkBySelectRouteListActivity routes = (WorkBySelectRouteListActivity) openTemplate("路线拜访");
        pump(2000);
        ListView lv = routes.findViewById(R.id.listview);
        assertEquals(2, lv.getAdapter().getCount());
        int monday = 0;
        while (!"413a4154-2582-505f-badd-7ba1352207f8".equals(((RouteEntity) lv.getAdapter().getItem(monday)).getTID())) monday++;
        AppStartTest.layOut(routes, 1920);
        AppStartTest.tapDrawnRow(lv, monday);
        pump(1000);
        Activity detail = next(routes);
        assertEquals(2, ((ListView) detail.findViewById(R.id.listView)).getAdapter().getCount());
        detail.findViewById(R.id.btnRight).performClick();
        pump(2000);
        String use = DBHelper.getStringByArgs("SELECT TID FROM MS169_RouteUseRecord WHERE RouteID = ?", "413a4154-2582-505f-badd-7ba1352207f8");
        assertTrue(uploadedRow("MS169_RouteUseRecord", use));
        Activity list = next(detail);
        ListView customers = list.findViewById(R.id.listView);
        assertEquals(2, customers.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(customers, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(list));
        assertEquals("058c53fd-0593-5f9e-887b-553274986623", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
