package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 我的经销商(W:MD03):只列出经销商类的客户;新增经销商按公司的经销商字段(CM11 BaseTableKey 04)填写并保存。 */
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
    public void listsOnlyMyDealersAndAddsOne() throws Exception {
        DealerListActivity list = CustomerJobs.openTile("zhangsan", DealerListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("华东食品经销商", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 0).findViewById(R.id.txvCustomerName)).getText().toString());

        list.findViewById(R.id.btnRight).performClick();
        CustomerDynamicAddActivity add = Robolectric.buildActivity(CustomerDynamicAddActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        pump(1000);
        ListView fields = add.findViewById(R.id.listView);
        ((TextView) CustomerJobs.drawnRow(add.getWindow(), fields, 0).findViewById(R.id.edtType)).setText("华南食品经销商");
        ((TextView) CustomerJobs.drawnRow(add.getWindow(), fields, 1).findViewById(R.id.edtType)).setText("广州市天河区8号");
        add.findViewById(R.id.layoutShowCheck).performClick();
        add.findViewById(R.id.btnRight).performClick();
        pump(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("广州市天河区8号", DBHelper.getString("SELECT Address FROM MS07_Customer WHERE CustomerName = '华南食品经销商'"));
    }
}
