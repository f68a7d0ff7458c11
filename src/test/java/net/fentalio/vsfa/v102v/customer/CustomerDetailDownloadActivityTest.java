package net.fentalio.vsfa.v102v.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebActivityTest;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** 激活门店:H5页打开一家已闭店客户的在线详情,选激活原因、填备注后服务器重新启用它并记下原因和备注,同步后本地也是启用的。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailDownloadActivityTest {
    private static final String CLOSED = "5c1e0a3e-2b7d-4c1a-8f10-700000000001";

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
    public void aClosedStoreIsActivatedAgain() throws Exception {
        BackendServer server = AppStartTest.server();
        Map<String, String> closed = new LinkedHashMap<>();
        closed.put("TID", CLOSED);
        closed.put("CustomerName", "已闭店便利店");
        closed.put("CustomerNumber", "C010");
        closed.put("CustomerTypeKey", "1");
        closed.put("CustormerCategoryKey", "01");
        closed.put("Address", "上海市长宁区10号");
        closed.put("StatusKey", "1");
        closed.put("IsEnabled", "0");
        closed.put("IsDelete", "0");
        server.putRow("MS07_Customer", closed);
        Map<String, String> mine = new LinkedHashMap<>();
        mine.put("TID", "5c1e0a3e-2b7d-4c1a-8f10-700000000002");
        mine.put("CustomerID", CLOSED);
        mine.put("AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c");
        mine.put("IsDelete", "0");
        server.putRow("RS07_Customer_User", mine);

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        pump(1000);
        WebActivity page = WebActivityTest.openTile(main, "拜访报表", WebActivity.class);
        WebView webView = ((WebLayout) page.findViewById(R.id.webLayout)).getWebView("test");
        ((WebJavascriptBridge) shadowOf(webView).getJavascriptInterface("azyk")).showCustomerDetail(CLOSED);
        pump(300);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CustomerDetailDownloadActivity detail = Robolectric.buildActivity(CustomerDetailDownloadActivity.class, next).setup().get();
        View activate = detail.findViewById(R.id.btnTakeOver);
        for (int i = 0; i < 30 && activate.getVisibility() != View.VISIBLE; i++) pump(200);
        assertEquals(View.VISIBLE, activate.getVisibility());

        activate.performClick();
        pump(300);
        // The reason box (the Info tab's waiting dialog may have shown after it, so it is found among the shown dialogs).
        Dialog reasons = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.listView) != null) reasons = d;
        ListView reasonList = reasons.findViewById(R.id.listView);
        CheckBox cost = CustomerJobs.drawnRow(reasons.getWindow(), reasonList, 0).findViewById(R.id.rd_cost);
        assertTrue(cost.isShown());
        cost.setChecked(true);
        EditText remark = reasons.findViewById(R.id.edtRemark);
        AppStartTest.layOut(reasons.getWindow(), 1920);
        AppStartTest.tap(remark);
        remark.setText("老板回来了");
        reasons.findViewById(R.id.btnSave).performClick();
        for (int i = 0; i < 50 && !detail.isFinishing(); i++) CustomerJobs.runServices(200);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("1", DBHelper.getStringByArgs("SELECT IsEnabled FROM MS07_Customer WHERE TID = ?", new String[]{CLOSED}));
        // the reason and remark are kept with the store's activation
        Map<String, String> activation = server.getRows("CustomerActivate").get(0);
        assertEquals(CLOSED, activation.get("CustomerID"));
        assertEquals("01", activation.get("ActivateReasonKey"));
        assertEquals("老板回来了", activation.get("ActivateOtherReason"));
    }
}
