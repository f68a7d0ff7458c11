package net.fentalio.vsfa.v102v.customer.approval.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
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

/** 闭店审批(W:BDSP):业务员在客户详情里提交的闭店申请到达主管的待审核列表,审核通过后它从待审核移到已审核。 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CloseApprovalListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aCloseRequestMadeInTheAppIsPassedByTheManager() throws Exception {
        // zhangsan asks to close a customer (customer detail > close, a reason); the app uploads it (module CloseCustomer)
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerListActivity customers = CustomerJobs.openTile(main, CustomerListActivity.class);
        pump(2000);
        ListView customerList = customers.findViewById(android.R.id.list);
        int customer = 0; // a store with no agreement in force (the app refuses to close one that has)
        while (!"联华便利店".equals(((CustomerEntity) customerList.getAdapter().getItem(customer)).getCustomerName())) customer++;
        CustomerJobs.tapDrawnRow(customers.getWindow(), customerList, customer);
        pump(500);
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class, shadowOf(customers).getNextStartedActivity()).setup().get();
        pump(1000);
        detail.findViewById(R.id.btn_close_customer).performClick();
        pump(500);
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView reasonList = reasons.findViewById(R.id.listView);
        CheckBox cost = CustomerJobs.drawnRow(reasons.getWindow(), reasonList, 0).findViewById(R.id.rd_cost);
        assertTrue(cost.isShown());
        cost.setChecked(true);
        reasons.findViewById(R.id.btnSave).performClick();
        List<Map<String, String>> sent = AppStartTest.server().getUploadedRows("BAIXIANG01_CustomerClose");
        for (int i = 0; i < 30 && sent.isEmpty(); i++) {
            CustomerJobs.runServices(200);
            sent = AppStartTest.server().getUploadedRows("BAIXIANG01_CustomerClose");
        }
        String closeId = sent.get(0).get("TID");
        AppStartTest.logOut(main);

        // lisi finds it among the pending requests and passes it
        CloseApprovalListActivity list = CustomerJobs.openTile("lisi", CloseApprovalListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(R.id.lvApprocal);
        ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        int pending = rows.getCount(), row = -1;
        for (int i = 0; i < pending; i++) if (closeId.equalsIgnoreCase(((CustomerCloseApprovalEntity) rows.getItem(i)).getTID())) row = i;
        assertTrue("the app's request is not pending", row >= 0);
        assertEquals(0, ((CustomerCloseApprovalEntity) rows.getItem(row)).getStatusKey());
        // the request names its submitter, and its drawn row shows the reason (the first one offered) and the store's channel by its name
        assertEquals("张三", ((CustomerCloseApprovalEntity) rows.getItem(row)).getSubmitPersonName());
        View drawn = CustomerJobs.drawnRow(list.getWindow(), lv, row + 1);
        assertTrue(drawn.findViewById(R.id.tvApprovalType).isShown());
        assertEquals("门店停业", ((TextView) drawn.findViewById(R.id.tvApprovalType)).getText().toString());
        assertEquals("大卖场", ((TextView) drawn.findViewById(R.id.tvCustomerChannel)).getText().toString());
        AppStartTest.screenshot(list, 1920, "close-approval-list");

        CustomerJobs.tapDrawnRow(list.getWindow(), lv, row + 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        CloseApprovalActivity approval = Robolectric.buildActivity(CloseApprovalActivity.class, next).setup().get();
        AppStartTest.layOut(approval, 1920);
        assertTrue(approval.findViewById(R.id.tvCloseName).isShown());
        assertEquals("门店停业", ((TextView) approval.findViewById(R.id.tvCloseName)).getText().toString());
        assertEquals("大卖场", ((TextView) approval.findViewById(R.id.tvCustomerChannel)).getText().toString());
        AppStartTest.screenshot(approval, 1920, "close-approval-detail");
        assertTrue(approval.findViewById(R.id.btnPass).isShown());
        approval.findViewById(R.id.btnPass).performClick();
        pump(1500);
        assertEquals(Activity.RESULT_OK, shadowOf(approval).getResultCode());

        shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
        pump(1500);
        assertEquals(pending - 1, rows.getCount());
        list.findViewById(R.id.rbtnAudited).performClick();
        pump(1500);
        boolean audited = false;
        for (int i = 0; i < rows.getCount(); i++) audited |= closeId.equalsIgnoreCase(((CustomerCloseApprovalEntity) rows.getItem(i)).getTID());
        assertTrue(audited);
    }
}
