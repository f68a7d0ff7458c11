package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapItemDetailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 计划拜访's map of the planned customers: a tap on a customer's marker shows the customer's box. */
@RunWith(RobolectricTestRunner.class)
public class PlannedRouteMapTest extends TemplateJobs {
    @Test
    public void aMarkerTapShowsTheCustomer() throws Exception {
        android.app.Activity list = openTemplate("计划拜访");
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.imgBtnMap));
        CustomerMapActivity map = (CustomerMapActivity) next(list);
        WebView webView = ((WebLayout) map.findViewById(R.id.webLayout)).getWebView("test");
        WebJavascriptBridge bridge = (WebJavascriptBridge) shadowOf(webView).getJavascriptInterface("azyk");
        // The page's marker tap calls the bridge on the WebView's own bridge thread, as on a device.
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread page = new Thread(() -> {
            try {
                bridge.showCustomerDetail("2aa1117d-50d3-5001-92e2-a9c6358caf2c");
            } catch (Throwable t) {
                failed.set(t);
            }
        }, "JavaBridge");
        page.start();
        page.join();
        assertNull(String.valueOf(failed.get()), failed.get());
        pump(500);
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof CustomerMapItemDetailDialog && box.isShowing());
    }
}
