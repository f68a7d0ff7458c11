package net.fentalio.vsfa.v103v.todayvisit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.widget.TextView;

import java.util.TimeZone;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v102v.customer.CustomerDownloadOnlineSettingActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 主管检核(W:MNZGJH):按名称在线下载门店,下载到的门店供拜访。 */
@RunWith(RobolectricTestRunner.class)
public class TodayVisitManagerActivity_DownloadedTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void downloadsStoresByName() throws Exception {
        TodayVisitManagerActivity_Downloaded check = CustomerJobs.openTile("lisi", TodayVisitManagerActivity_Downloaded.class);
        pump(1000);
        check.findViewById(R.id.btnRight).performClick();
        CustomerDownloadOnlineSettingActivity setting = Robolectric.buildActivity(CustomerDownloadOnlineSettingActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();
        ((TextView) setting.findViewById(R.id.edtCustomerName)).setText("联华");
        setting.findViewById(R.id.btnRight).performClick();
        pump(1500);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(1, InterfaceDownCustomer.getInstance().getDownloadedCustomers().size());
        assertEquals("联华便利店", InterfaceDownCustomer.getInstance().getDownloadedCustomers().get(0).getCustomerName());
    }
}
