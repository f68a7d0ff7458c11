package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v104v.work.DeliveryStepJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 配送拜访 (template 06): the departure downloads the order its vehicle delivers, its customer is listed and visited. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryVisitTest extends TemplateJobs {
    @Test
    public void theCustomerAwaitingDeliveryIsVisited() throws Exception {
        // A delivery task of the vehicle with one order to deliver (03) for 联华便利店.
        DeliveryStepJobsTest.putOrder(sServer, "de8dd453-49fd-5721-98e1-8e064cbd5b0b", "联华便利店", "上海市黄浦区2号");
        Activity list = openTemplate("配送拜访");
        // Leaving with the vehicle downloaded the order and linked it to the departure's task.
        assertEquals(VSfaConfig.getDeliveryTaskID(), DBHelper.getStringByArgs("SELECT DeliveryTaskID FROM RS49_DeliveryTask_DeliveryOrder WHERE DeliveryOrderID = ?", DeliveryStepJobsTest.ORDER));
        ListView customers = list.findViewById(R.id.listView);
        assertEquals(1, customers.getAdapter().getCount());
        assertEquals("de8dd453-49fd-5721-98e1-8e064cbd5b0b", ((WorkCustomerEntity) customers.getAdapter().getItem(0)).getCustomerID());
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(customers, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(list));
        assertEquals("fa0908e1-4a79-5e27-ae0f-726a04b788b4", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
        assertEquals("de8dd453-49fd-5721-98e1-8e064cbd5b0b", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
