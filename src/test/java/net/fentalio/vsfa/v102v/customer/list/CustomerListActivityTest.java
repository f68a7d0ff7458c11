package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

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

/** 客户列表(W:MD01):我的客户,本地搜索。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void showsMyCustomersAndFiltersByName() throws Exception {
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(5, lv.getAdapter().getCount());

        ((TextView) list.findViewById(R.id.edtSearch)).setText("联华");
        pump(1500);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("联华便利店", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 0).findViewById(R.id.txvCustomerName)).getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.txvTitle)).getText().toString().endsWith("(1/5)"));
    }
}
