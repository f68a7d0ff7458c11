package net.fentalio.vsfa.v102v.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.list.CustomerListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 客户详情:从客户列表打开;闭店申请选原因后保存到本地并排队上传。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void showsTheCustomerAndQueuesACloseRequest() throws Exception {
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(android.R.id.list);
        // a store with no agreement in force (the app refuses to close one that has)
        int row = 0;
        while (!"联华便利店".equals(((CustomerEntity) lv.getAdapter().getItem(row)).getCustomerName())) row++;
        CustomerEntity customer = (CustomerEntity) lv.getAdapter().getItem(row);
        CustomerJobs.tapDrawnRow(list.getWindow(), lv, row);
        pump(500);
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        pump(1000);

        detail.findViewById(R.id.btn_close_customer).performClick();
        pump(500);
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView reasonList = reasons.findViewById(R.id.listView);
        CheckBox cost = CustomerJobs.drawnRow(reasons.getWindow(), reasonList, 0).findViewById(R.id.rd_cost);
        assertTrue(cost.isShown());
        cost.setChecked(true);
        ((TextView) reasons.findViewById(R.id.edtRemark)).setText("门店已停业");
        reasons.findViewById(R.id.btnSave).performClick();
        pump(500);
        assertEquals(customer.getTID() + " 01", String.valueOf(DBHelper.getScalar("SELECT CustomerID || ' ' || CloseKey FROM BAIXIANG01_CustomerClose", new Object[0])));
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'BAIXIANG01_CustomerClose'", new Object[0])));
    }
}
