package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type08.CustomerListFragment_All;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 全部拜访 (template 08): the All tab lists the stores of the template's customer category, a tap's menu starts the visit through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class AllCustomerVisitTest extends TemplateJobs {
    @Test
    public void aStoreFromTheAllTabIsVisitedAndTheWorkRecordUploaded() throws Exception {
        Activity visit = openTemplate("全部拜访");
        pump(2000);
        CustomerListFragment_All all = null;
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) visit).getSupportFragmentManager().getFragments()) if (f instanceof CustomerListFragment_All) all = (CustomerListFragment_All) f;
        ListView lv = all.getView().findViewById(R.id.todayvisit_lv);
        assertTrue(lv.getAdapter().getCount() > 0);
        TodayVisitItemEntity first = (TodayVisitItemEntity) lv.getAdapter().getItem(0);
        AppStartTest.layOut(visit, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1500);
        String id = finishVisit((WorkStepManagerActivity) next(visit));
        assertEquals("7e8683be-902b-54ac-be72-5c29928ce135", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
        assertEquals(first.getCustomerID(), DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
