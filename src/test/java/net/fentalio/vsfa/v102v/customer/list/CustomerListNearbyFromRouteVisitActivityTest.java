package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.CustomerDetailDownloadActivity;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 抢店(计划拜访 > 附近门店):李四的惠民便利店在附近列表里标为可接管,门店详情里接管,设置框里选经销商后保存,
 * 服务器上它成了张三的店(带所选经销商),李四不再负责,同步后本地也是张三的客户。
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListNearbyFromRouteVisitActivityTest {
    private static final String STORE = "806feee1-df9a-4c54-a7ea-23154b688737";
    private static final String DEALER = "0b7c2f0e-6a51-4f7e-9a8e-3d0c1e5d4a01";
    private static final String ZHANGSAN = "2acd7c33-f812-548a-b532-2e8a8b89a10c";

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
    public void anotherSalesmansNearbyStoreIsTakenOverWithTheDealerChosen() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CustomerListPlanRouteActivity plan = CustomerJobs.openTile("zhangsan", CustomerListPlanRouteActivity.class);
        AppStartTest.layOut(plan, 1920);
        AppStartTest.tap(plan.findViewById(R.id.imgBtnAdd));
        CustomerListNearbyFromRouteVisitActivity near = Robolectric.buildActivity(CustomerListNearbyFromRouteVisitActivity.class,
                shadowOf(plan).getNextStartedActivity()).setup().get();
        // the locating dialog checks GPS when its window gains focus, as on a device once it shows
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        ListView stores = near.findViewById(R.id.listView);
        // the device's WGS-84 fix, which the location service turns into 好又多超市's GCJ-02 point; 惠民便利店 is 110 m away
        AttendanceJobs.gpsFixesAt(31.2319, 121.4655, () -> stores.getAdapter().getCount() >= 2);
        int row = 0;
        while (!STORE.equals(((CustomerEntity) stores.getAdapter().getItem(row)).getTID())) row++;
        // 李四's store carries the take-over mark
        assertTrue(CustomerJobs.drawnRow(near.getWindow(), stores, row).findViewById(R.id.txvStatus2).isShown());
        CustomerJobs.tapDrawnRow(near.getWindow(), stores, row);
        CustomerDetailDownloadActivity detail = Robolectric.buildActivity(CustomerDetailDownloadActivity.class, CustomerJobs.next()).setup().get();
        View takeOver = detail.findViewById(R.id.btnTakeOver);
        for (int i = 0; i < 30 && takeOver.getVisibility() != View.VISIBLE; i++) pump(200);
        AppStartTest.layOut(detail, 1920);
        AppStartTest.tap(takeOver);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(confirm.getWindow(), 1920);
        AppStartTest.tap(confirm.getButton(DialogInterface.BUTTON_NEUTRAL));
        pump(500);

        // the setting box requires the dealer: saved without one, it stays and nothing is taken over
        Dialog setting = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(setting.getWindow(), 1920);
        AppStartTest.tap(setting.findViewById(R.id.btnSure));
        assertTrue(setting.isShowing());

        AppStartTest.tap(setting.findViewById(R.id.layoutInfo2));
        pump(1000);
        Dialog dealers = ShadowDialog.getLatestDialog();
        ListView items = dealers.findViewById(android.R.id.list);
        int dealer = 0;
        while (!DEALER.equals(((KeyValueEntity) items.getAdapter().getItem(dealer)).getKey())) dealer++;
        CustomerJobs.tapDrawnRow(dealers.getWindow(), items, dealer);
        pump(500);
        assertEquals("华东食品经销商", ((TextView) setting.findViewById(R.id.txvInfo2)).getText().toString());
        AppStartTest.layOut(setting.getWindow(), 1920);
        AppStartTest.tap(setting.findViewById(R.id.btnSure));
        for (int i = 0; i < 100 && !detail.isFinishing(); i++) CustomerJobs.runServices(200);
        assertTrue(detail.isFinishing());

        // the store is zhangsan's now, with the dealer chosen; 李四's link to it has ended
        int links = 0;
        for (Map<String, String> link : AppStartTest.server().getRows("RS07_Customer_User")) {
            if (!STORE.equals(link.get("CustomerID")) || "1".equals(link.get("IsDelete"))) continue;
            links++;
            assertEquals(ZHANGSAN, link.get("AccountID"));
            assertEquals(DEALER, link.get("DealerID"));
        }
        assertEquals(1, links);
        // and came down with the sync as his own customer
        assertTrue(CustomerDetailOpenHelper.isLocalCustomer(STORE));
    }
}
