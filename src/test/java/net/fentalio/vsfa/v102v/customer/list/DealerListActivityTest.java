package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 我的经销商(W:MD03):只列出经销商类的客户。 */
@RunWith(RobolectricTestRunner.class)
public class DealerListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void listsOnlyMyDealers() throws Exception {
        DealerListActivity list = CustomerJobs.openTile("zhangsan", DealerListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("华东食品经销商", ((CustomerEntity) lv.getAdapter().getItem(0)).getCustomerName());
    }
}
