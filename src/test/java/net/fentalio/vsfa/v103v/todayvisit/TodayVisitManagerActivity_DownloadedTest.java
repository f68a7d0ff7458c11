package net.fentalio.vsfa.v103v.todayvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.TimeZone;

import net.fentalio.framework.db.DBHelper;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v102v.customer.CustomerDownloadOnlineSettingActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v113v.fee.FeeFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** 主管检核(W:MNZGJH):按名称在线下载门店,下载到的门店列出供拜访,可加入或取消关注。 */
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
        // An agreement of 联华便利店 made after lisi's sync: only the visit's download brings it.
        AppStartTest.server().putRow("MS174_FeeAgreement", AppStartTest.row("TID", "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e09", "CustomerID", "de8dd453-49fd-5721-98e1-8e064cbd5b0b",
                "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c", "FeeNumber", "FY0009", "Amount", "200", "FeeStatus", "02", "PayType", "02", "PayPeriod", "02",
                "SingDate", java.time.LocalDate.now() + " 00:00:00 000", "StartDate", java.time.LocalDate.now() + " 00:00:00 000", "EndDate", "2099-12-31 00:00:00 000", "MakerPersonName", "张三", "IsDelete", "0"));
        check.findViewById(R.id.btnRight).performClick();
        CustomerDownloadOnlineSettingActivity setting = Robolectric.buildActivity(CustomerDownloadOnlineSettingActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();
        ((TextView) setting.findViewById(R.id.edtCustomerName)).setText("联华");
        setting.findViewById(R.id.btnRight).performClick();
        pump(1500);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(1, InterfaceDownCustomer.getInstance().getDownloadedCustomers().size());
        assertEquals("联华便利店", InterfaceDownCustomer.getInstance().getDownloadedCustomers().get(0).getCustomerName());
        // Back on the check, its list shows the downloaded store; its watch button adds the store to the watched ones, and a second tap removes it.
        // The check was paused under the download screen; it gets the screen's result and resumes (as its ActivityController would).
        ReflectionHelpers.callInstanceMethod(Activity.class, check, "performPause");
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivityForResult().intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, check, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        pump(1000);
        AppStartTest.layOut(check, 1920);
        ListView stores = null;
        for (Fragment f : check.getSupportFragmentManager().getFragments()) if (f instanceof TodayVisitManagerActivity_Downloaded.CustomerListFragment_DownloadedTemp) stores = f.getView().findViewById(R.id.todayvisit_lv);
        assertEquals(1, stores.getChildCount());
        assertEquals("联华便利店", ((TextView) stores.getChildAt(0).findViewById(R.id.txvCustomerName)).getText().toString());
        String customer = InterfaceDownCustomer.getInstance().getDownloadedCustomers().get(0).getTID();
        for (String deleted : new String[]{"0", "1"}) {
            android.view.View watch = AppStartTest.drawnRow(stores, 0).findViewById(R.id.btnWatchIt);
            assertTrue(watch.isShown());
            watch.performClick();
            pump(500);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pump(500);
            assertEquals(deleted, DBHelper.getStringByArgs("SELECT f.IsDelete FROM RS96_CustomerFocus f JOIN t_sync_task_record_detail d ON d.f_table_id = f.TID AND d.f_table_name = 'RS96_CustomerFocus' WHERE f.CustomerID = ?1", customer));
            AppStartTest.layOut(check, 1920);
        }
        // The store is visited (its first visit type); its fee step asks the server for the store's agreements, with no box over the visit.
        AppStartTest.tapDrawnRow(stores, 0);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(types.getWindow(), 1920);
        AppStartTest.tapDrawnRow(types.getListView(), 0);
        pump(500);
        WorkManagerActivity work = Robolectric.buildActivity(WorkManagerActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
        pump(1500);
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        AppStartTest.layOut(work, 1920);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (((WorkStep) tabs.getChildAt(i).getTag()).ClassType == FeeFragment.class) AppStartTest.tap(tabs.getChildAt(i));
        pump(2000);
        assertEquals(work.getWindow().getDecorView(), AppStartTest.topWindow());
        ListView fees = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f instanceof FeeFragment) fees = f.getView().findViewById(android.R.id.list);
        assertEquals(1, fees.getAdapter().getCount());
    }
}
