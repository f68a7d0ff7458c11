package net.fentalio.vsfa.v102v.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_Downloaded;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 在线下载客户(主管检核 > 下载),按人员:不选人员时拒绝;选张三并只要计划内的,下载到张三线路上的门店。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDownloadOnlineSettingActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void downloadsThePlannedCustomersOfAPerson() throws Exception {
        TodayVisitManagerActivity_Downloaded check = CustomerJobs.openTile("lisi", TodayVisitManagerActivity_Downloaded.class);
        pump(1000);
        check.findViewById(R.id.btnRight).performClick();
        CustomerDownloadOnlineSettingActivity setting = Robolectric.buildActivity(CustomerDownloadOnlineSettingActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();
        setting.findViewById(R.id.secondRb).performClick();

        // By person, but none picked: refused.
        setting.findViewById(R.id.btnRight).performClick();
        pump(500);
        assertEquals(setting.getString(R.string.p1253), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());

        setting.findViewById(R.id.spnBelonPerson).performClick();
        pump(300);
        // The person tree: searched for 张三, who is picked.
        Dialog tree = ShadowDialog.getLatestDialog();
        ((TextView) tree.findViewById(R.id.search)).setText("张三");
        ListView nodes = tree.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < nodes.getAdapter().getCount(); i++)
            if ("张三".equals(((TreeNode) nodes.getAdapter().getItem(i)).getName())) at = i;
        CustomerJobs.tapDrawnRow(tree.getWindow(), nodes, at);
        assertEquals("张三", ((TextView) setting.findViewById(R.id.spnBelonPerson)).getText().toString());
        ((CheckBox) setting.findViewById(R.id.chkSaveVisit)).setChecked(true);
        pump(1000);
        setting.findViewById(R.id.btnRight).performClick();
        for (int i = 0; i < 30 && shadowOf(setting).getResultCode() != Activity.RESULT_OK; i++) pump(200);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        List<String> names = new ArrayList<>();
        for (CustomerEntity c : InterfaceDownCustomer.getInstance().getDownloadedCustomers()) names.add(c.getCustomerName());
        Collections.sort(names);
        List<String> planned = new ArrayList<>(List.of("好又多超市", "联华便利店", "家家乐副食店"));
        Collections.sort(planned);
        assertEquals(planned, names);
    }
}
