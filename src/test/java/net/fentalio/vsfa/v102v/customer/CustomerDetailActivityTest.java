package net.fentalio.vsfa.v102v.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Dialog;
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

/** 客户详情:从客户列表打开;闭店申请选原因、写备注后保存到本地并上传。 */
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

        AppStartTest.layOut(detail, 1920);
        AppStartTest.tap(detail.findViewById(R.id.btn_close_customer));
        pump(500);
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView reasonList = reasons.findViewById(R.id.listView);
        AppStartTest.tap(CustomerJobs.drawnRow(reasons.getWindow(), reasonList, 0).findViewById(R.id.rd_cost));
        // The dialog shows one remark box (not the one it doesn't read); the remark typed there reaches the approver.
        assertFalse(reasons.findViewById(R.id.et_add_cost_input).isShown());
        ((TextView) AppStartTest.onScreen(reasons.findViewById(R.id.edtRemark))).setText("门店已停业");
        AppStartTest.tap(reasons.findViewById(R.id.btnSave));
        pump(500);
        assertEquals(customer.getTID() + " 01", String.valueOf(DBHelper.getScalar("SELECT CustomerID || ' ' || CloseKey FROM BAIXIANG01_CustomerClose", new Object[0])));
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'BAIXIANG01_CustomerClose'", new Object[0])));
        CustomerJobs.runServices(3000);
        assertEquals("门店已停业", AppStartTest.server().getUploadedRows("BAIXIANG01_CustomerClose").get(0).get("CheckRemark"));
    }
}
