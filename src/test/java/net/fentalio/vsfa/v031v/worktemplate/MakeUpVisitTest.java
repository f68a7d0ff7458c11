package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type07.WorkType07Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 补访 (template 07): yesterday's audit asks for a make-up visit (MS255), the store is listed and visited through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class MakeUpVisitTest extends TemplateJobs {
    @Test
    public void aMissedStoreIsVisitedAndTheWorkRecordUploaded() throws Exception {
        WorkType07Activity list = (WorkType07Activity) openTemplate("补访");
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("7d11fe7b-7d65-5790-9ba5-6f8943e90dd6", ((WorkCustomerEntity) lv.getAdapter().getItem(0)).getCustomerID());
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(list));
        assertEquals("fd9d1373-1f08-5a6a-870e-0db3585eb1be", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
        assertEquals("7d11fe7b-7d65-5790-9ba5-6f8943e90dd6", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
