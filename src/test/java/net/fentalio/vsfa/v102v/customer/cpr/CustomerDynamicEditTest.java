package net.fentalio.vsfa.v102v.customer.cpr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerDetailActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v102v.customer.list.CustomerListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 编辑客户:客户列表 > 客户详情 > 编辑(先同步,再打开带原值的编辑界面);保存后本地更新并排队上传。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDynamicEditTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void editsACustomerFromItsDetail() throws Exception {
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        pump(2000);
        ListView customers = list.findViewById(android.R.id.list);
        CustomerEntity customer = (CustomerEntity) customers.getAdapter().getItem(0);
        CustomerJobs.tapDrawnRow(list.getWindow(), customers, 0);
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btnRight).performClick();
        CustomerDynamicAddActivity edit = Robolectric.buildActivity(CustomerDynamicAddActivity.class, CustomerJobs.next()).setup().get();
        pump(1000);
        ListView lv = edit.findViewById(R.id.listView);
        String before = CustomerDynamicAddActivityTest.count("SELECT COUNT(*) FROM t_sync_task_record");

        CustomerDynamicAddActivityTest.input(edit, lv, 3, "13900000000");
        edit.findViewById(R.id.btnRight).performClick();
        pump(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && shadowOf(edit).getResultCode() != Activity.RESULT_OK; i++) pump(200); // the save runs in the background
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String sql = "SELECT CustomerName || '/' || Phone FROM MS07_Customer WHERE TID = ?";
        assertEquals(customer.getCustomerName() + "/13900000000", DBHelper.getStringByArgs(sql, customer.getTID()));
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(CustomerDynamicAddActivityTest.count("SELECT COUNT(*) FROM t_sync_task_record")));
    }
}
