package net.fentalio.vsfa.v129v.jmlmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type04.ManagerDownByOrganizationActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** 小太阳工程(W:XTYGC):列出本人的项目客户;点一行确认"删除",服务器上移出;新增页(按组织下载的客户)里点一家确认,又列入。 */
@RunWith(RobolectricTestRunner.class)
public class SunCustomerListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static int waitForRows(ListView lv, int atLeast) throws InterruptedException {
        for (int i = 0; i < 50 && lv.getAdapter().getCount() < atLeast; i++) pump(200);
        return lv.getAdapter().getCount();
    }

    @Test
    public void listsRemovesAndAddsProjectCustomers() throws Exception {
        SunCustomerListActivity list = CustomerJobs.openTile("zhangsan", SunCustomerListActivity.class);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(1, waitForRows(lv, 1));
        CustomerEntity sun = (CustomerEntity) lv.getAdapter().getItem(0);
        assertEquals("好又多超市", sun.getCustomerName());
        // The list would sort by where the salesman is: he stops its locating box (back, then Yes to its question).
        ShadowDialog.getLatestDialog().onBackPressed();
        pump(500);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(500);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        Button delete = question.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        for (int i = 0; i < 50 && lv.getAdapter().getCount() > 0; i++) pump(200);
        assertEquals(0, lv.getAdapter().getCount());

        // Opened again, the server no longer lists it.
        org.robolectric.android.controller.ActivityController<SunCustomerListActivity> againScreen = Robolectric.buildActivity(SunCustomerListActivity.class, list.getIntent()).setup();
        SunCustomerListActivity again = againScreen.get();
        pump(2000);
        assertEquals(0, ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount());

        // Add: the screen lists the customers downloaded by organization; the user's organization is
        // downloaded first (its download button on the organization page).
        again.findViewById(R.id.btnRight).performClick();
        pump(500);
        SunCustomerAddActivity add = Robolectric.buildActivity(SunCustomerAddActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        pump(1000);
        add.findViewById(R.id.imgBtnOne).performClick();
        pump(500);
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        ManagerDownByOrganizationActivity down = Robolectric.buildActivity(ManagerDownByOrganizationActivity.class, started.intent).setup().get();
        pump(1000);
        down.findViewById(R.id.btnOraganization).performClick();
        pump(500);
        down.findViewById(R.id.imgDownLoadRoot).performClick();
        ListView customers = add.findViewById(R.id.listview_customer);
        for (int i = 0; i < 100 && !"2".equals(DBHelper.getStringByArgs("SELECT Status FROM ManagerDownOrganization WHERE IsDelete = 0", new String[0])); i++) {
            CustomerJobs.runServices(200);
        }
        down.onBackPressed();
        shadowOf(add).receiveResult(started.intent, shadowOf(down).getResultCode(), shadowOf(down).getResultIntent());
        pump(1000);
        int row = -1;
        for (int i = 0; i < customers.getAdapter().getCount(); i++)
            if ("好又多超市".equals(((CustomerEntity) customers.getAdapter().getItem(i)).getCustomerName())) row = i;
        customers.setSelection(row);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tapDrawnRow(customers, row);
        pump(500);
        Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确认", confirm.getText().toString());
        confirm.performClick();
        java.lang.reflect.Field added = SunCustomerAddActivity.class.getDeclaredField("mNewSelectedCustomerTidList");
        added.setAccessible(true);
        for (int i = 0; i < 50 && ((java.util.List<?>) added.get(add)).isEmpty(); i++) pump(200);
        // Back on the list screen, the added customer is listed without a pull to refresh.
        againScreen.pause().resume();
        assertEquals(1, waitForRows((ListView) again.findViewById(android.R.id.list), 1));

        SunCustomerListActivity third = Robolectric.buildActivity(SunCustomerListActivity.class, list.getIntent()).setup().get();
        ListView lv3 = third.findViewById(android.R.id.list);
        assertEquals(1, waitForRows(lv3, 1));
        assertEquals("好又多超市", ((CustomerEntity) lv3.getAdapter().getItem(0)).getCustomerName());
    }
}
