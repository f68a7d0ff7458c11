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
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The page's calls on "azyk" and the answers it gets back through its own functions. */
@RunWith(RobolectricTestRunner.class)
public class WebJavascriptBridgeTest {
    private WebActivity mActivity;
    private WebView mWebView;
    private WebJavascriptBridge mBridge;

    @Before
    public void setUp() throws Exception {
        WebActivityTest.login();
        mActivity = WebActivityTest.openH5Menu("H5", "/H5/Module/Index/Index.html");
        mWebView = WebActivityTest.webView(mActivity);
        mBridge = (WebJavascriptBridge) shadowOf(mWebView).getJavascriptInterface("azyk");
    }

    /** The page gets a string argument by calling back executeJavascriptMethodGetArg. */
    private String answerOf(String jsFunction) {
        assertEquals("javascript:" + jsFunction + "(azyk.executeJavascriptMethodGetArg('" + jsFunction + "0'))", shadowOf(mWebView).getLastLoadedUrl());
        return mBridge.executeJavascriptMethodGetArg(jsFunction + "0");
    }

    @Test
    public void pageReadsTheLoginEntity() {
        assertTrue(mBridge.getLoginEntity().contains("\"personName\":\"张三\""));
        assertEquals("http://127.0.0.1:8090/API/Api/Gateway.ashx", mBridge.getApiUrl());
    }

    @Test
    public void pagePicksACustomerAndGetsItBack() {
        mBridge.selectCustomer();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CustomerListSelectModeActivity.class.getName(), started.intent.getComponent().getClassName());

        CustomerEntity customer = new CustomerEntity();
        customer.setCustomerName("A店");
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(CustomerListSelectModeActivity.INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, JsonUtils.toJson(customer)));

        assertTrue(answerOf("onCustomerSelected").contains("A店"));
    }

    @Test
    public void pageStartsAScanAndGetsTheCode() {
        mBridge.startScan();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "6901234567890"));

        assertEquals("6901234567890", answerOf("onScanned"));
    }

    @Test
    public void pageOpensANativeMenuThroughTheMenuListener() {
        List<String> opened = new ArrayList<>();
        VSfaPushManager.registerOnNeedOpenMenuReceiver(RuntimeEnvironment.getApplication(), (context, menuKey4Push) -> opened.add(menuKey4Push));

        mBridge.openMenu("MD01");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, opened.size());
        assertEquals("MD01", opened.get(0));
    }
}
