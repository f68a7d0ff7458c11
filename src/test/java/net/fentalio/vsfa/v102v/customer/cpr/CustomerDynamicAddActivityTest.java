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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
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

/** 新增客户:客户列表 > 附近客户 > 新增;必填项为空时提示且不保存,填全后保存到本地,连同其关系行(用户、分组、仓库)上传。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDynamicAddActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Types into the field of the form's drawn row, on a phone-sized screen. */
    static void input(Activity form, ListView lv, int row, String text) throws InterruptedException {
        TextView field = CustomerJobs.drawnRow(form.getWindow(), lv, row).findViewById(R.id.edtType);
        assertTrue(field.isShown());
        field.setText(text);
    }

    static String count(String sql) {
        return String.valueOf(DBHelper.getScalar(sql, new Object[0]));
    }

    @Test
    public void addsACustomerOnlyWhenTheRequiredFieldsAreFilled() throws Exception {
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        CustomerListNearbyFromCusListActivity nearby = Robolectric.buildActivity(CustomerListNearbyFromCusListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        pump(3000);
        nearby.findViewById(R.id.imgBtnAdd).performClick();
        pump(1000);
        Intent next = shadowOf(nearby).getNextStartedActivity();
        CustomerDynamicAddActivity add = Robolectric.buildActivity(CustomerDynamicAddActivity.class, next).setup().get();
        pump(1000);
        ListView lv = add.findViewById(R.id.listView);
        String before = count("SELECT COUNT(*) FROM t_sync_task_record");

        input(add, lv, 0, "测试新店");
        add.findViewById(R.id.btnRight).performClick();
        pump(1500);
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(missing).getMessage().toString().contains("详细地址"));
        missing.dismiss();
        assertEquals("0", count("SELECT COUNT(*) FROM MS07_Customer WHERE CustomerName = '测试新店'"));

        input(add, lv, 1, "上海市徐汇区1号");
        add.findViewById(R.id.layoutShowCheck).performClick();
        add.findViewById(R.id.btnRight).performClick();
        pump(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("上海市徐汇区1号", DBHelper.getString("SELECT Address FROM MS07_Customer WHERE CustomerName = '测试新店'"));
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(count("SELECT COUNT(*) FROM t_sync_task_record")));
        // The store's links (its user, its groups, its warehouse) carry its key and reach the server.
        String customer = DBHelper.getString("SELECT TID FROM MS07_Customer WHERE CustomerName = '测试新店'");
        CustomerJobs.runServices(3000);
        for (String link : new String[]{"RS07_Customer_User", "RS09_Customer_CustomerGroup", "RS53_CustomerWarehouse"}) {
            List<String> keys = new ArrayList<>();
            for (Map<String, String> row : AppStartTest.server().getUploadedRows(link)) keys.add(row.get("CustomerID"));
            assertTrue(link + " " + keys, keys.contains(customer));
        }
    }
}

