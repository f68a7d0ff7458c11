package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.webkit.WebView;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebActivityTest;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** 为H5页选客户:页面调 azyk.selectCustomer(),在本地客户列表里点一家,页面的 onCustomerSelected 收到这家客户的JSON。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListSelectModeActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void thePageGetsTheCustomerPickedFromTheList() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        pump(1000);
        WebActivity page = WebActivityTest.openTile(main, "拜访报表", WebActivity.class);
        WebView webView = ((WebLayout) page.findViewById(R.id.webLayout)).getWebView("test");
        WebJavascriptBridge bridge = (WebJavascriptBridge) shadowOf(webView).getJavascriptInterface("azyk");

        bridge.selectCustomer();
        pump(500);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        CustomerListSelectModeActivity pick = Robolectric.buildActivity(CustomerListSelectModeActivity.class, started.intent).setup().get();
        ListView lv = pick.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && lv.getAdapter().getCount() == 0; i++) pump(200);
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ("联华便利店".equals(((CustomerEntity) lv.getAdapter().getItem(i)).getCustomerName())) row = i;
        CustomerJobs.tapDrawnRow(pick.getWindow(), lv, row);
        assertTrue(pick.isFinishing());

        shadowOf(page).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("javascript:onCustomerSelected(azyk.executeJavascriptMethodGetArg('onCustomerSelected0'))", shadowOf(webView).getLastLoadedUrl());
        String json = bridge.executeJavascriptMethodGetArg("onCustomerSelected0");
        assertTrue(json, json.contains("\"TID\":\"de8dd453-49fd-5721-98e1-8e064cbd5b0b\""));
        assertTrue(json, json.contains("\"CustomerName\":\"联华便利店\""));
    }
}
