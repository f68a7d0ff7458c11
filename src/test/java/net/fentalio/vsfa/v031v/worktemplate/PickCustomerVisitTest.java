package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 自选拜访 (template 03): a customer picked from the list, every step of the template shown, the work record saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PickCustomerVisitTest extends TemplateJobs {
    @Test
    public void aPickedCustomerIsVisitedAndTheWorkRecordUploaded() throws Exception {
        Activity list = openTemplate("自选拜访");
        ListView lv = list.findViewById(R.id.listView);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(list));
        assertEquals("ef3bfb22-b5de-5984-bd6e-29fa4af9366d", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
