package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The H5 page's calls on "azyk" (the page's buttons) and the answers it gets back through its own functions. */
@RunWith(RobolectricTestRunner.class)
public class WebJavascriptBridgeTest {
    private WebActivity mActivity;
    private WebView mWebView;
    private WebJavascriptBridge mBridge;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The page gets a string argument by calling back executeJavascriptMethodGetArg. */
    private String answerOf(String jsFunction) {
        assertEquals("javascript:" + jsFunction + "(azyk.executeJavascriptMethodGetArg('" + jsFunction + "0'))", shadowOf(mWebView).getLastLoadedUrl());
        return mBridge.executeJavascriptMethodGetArg(jsFunction + "0");
    }

    @Test
    public void pageReadsLoginPicksACustomerScansAndOpensANativeMenu() throws Exception {
        mActivity = WebActivityTest.openH5Tile(WebActivityTest.login(), "拜访报表");
        mWebView = WebActivityTest.webView(mActivity);
        mBridge = (WebJavascriptBridge) shadowOf(mWebView).getJavascriptInterface("azyk");

        assertTrue(mBridge.getLoginEntity().contains("\"personName\":\"张三\""));
        assertTrue(mBridge.getApiUrl().startsWith("http://127.0.0.1:"));

        mBridge.selectCustomer();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CustomerListSelectModeActivity.class.getName(), started.intent.getComponent().getClassName());
        CustomerEntity customer = new CustomerEntity();
        customer.setCustomerName("A店");
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(CustomerListSelectModeActivity.INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, JsonUtils.toJson(customer)));
        assertTrue(answerOf("onCustomerSelected").contains("A店"));

        mBridge.startScan();
        started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "6901234567890"));
        assertEquals("6901234567890", answerOf("onScanned"));

        List<String> opened = new ArrayList<>();
        VSfaPushManager.registerOnNeedOpenMenuReceiver(RuntimeEnvironment.getApplication(), (context, menuKey4Push) -> opened.add(menuKey4Push));
        mBridge.openMenu("MD01");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MD01"), opened);
    }
}
