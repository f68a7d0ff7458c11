package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 无效客户(W:MD02):停用或审核未通过的客户,连同审核备注。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListInvalidActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void listsTheInvalidCustomers() throws Exception {
        CustomerListInvalidActivity list = CustomerJobs.openTile("zhangsan", CustomerListInvalidActivity.class);
        ListView lv = list.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && lv.getAdapter().getCount() == 0; i++) pump(200); // the list shows after a full sync
        assertEquals(1, lv.getAdapter().getCount());
        // the drawn row shows the store and its audit remark on a phone's screen
        View row = CustomerJobs.drawnRow(list.getWindow(), lv, 0);
        assertEquals("未通过小卖部", ((TextView) row.findViewById(R.id.txvCustomerName)).getText().toString());
        TextView remark = row.findViewById(R.id.txvRemark);
        AppStartTest.onScreen(remark);
        assertEquals("门头照片不清楚", remark.getText().toString());
    }
}
