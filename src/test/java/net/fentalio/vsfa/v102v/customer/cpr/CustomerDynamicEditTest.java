package net.fentalio.vsfa.v102v.customer.cpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerDetailActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v102v.customer.list.CustomerListActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromCusListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 编辑客户:客户列表 > 客户详情 > 编辑;保存后本地更新并排队上传。 */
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
        customers.performItemClick(null, 0, 0);
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btnRight).performClick();
        pump(1000);
        CustomerDynamicAddActivity edit = Robolectric.buildActivity(CustomerDynamicAddActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        pump(1000);
        ListView lv = edit.findViewById(R.id.listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) { net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity c = (net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity) lv.getAdapter().getItem(i); System.out.println("DBG0 " + c.getFieldName() + "=" + c.getHadInputValue() + " cust=" + customer.getCustomerName()); }
        String before = CustomerDynamicAddActivityTest.count("SELECT COUNT(*) FROM t_sync_task_record");

        CustomerDynamicAddActivityTest.input(lv, 3, "13900000000");
        edit.findViewById(R.id.btnRight).performClick();
        pump(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(1000);
        System.out.println("DBG " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("13900000000", DBHelper.getString("SELECT Phone FROM MS07_Customer WHERE TID = ?", customer.getTID()));
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(CustomerDynamicAddActivityTest.count("SELECT COUNT(*) FROM t_sync_task_record")));
    }
}
