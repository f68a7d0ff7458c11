package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * 美团门店(计划拜访 > 点客户):租户开启美团模式时,先向服务器取该客户1000米内的美团门店交给美团页;
 * 页面把客户标为已绑定美团并确认后,接着打开美团上架详情页;上架详情页确认后继续拜访。
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSysCustomersWebActivity4MeiTuanTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** What the page calls on its bridge ("azyk" of this screen). */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    @Test
    public void thePageGetsTheNearbyMeiTuanStoresAndBindsOne() throws Exception {
        Map<String, String> meiTuan = new LinkedHashMap<>();
        meiTuan.put("TID", "5c1e0a3e-2b7d-4c1a-8f10-300000000003");
        meiTuan.put("LesseeCMKey", "EnableOtherSysCustomersMeiTuanMode");
        meiTuan.put("LesseeCMValue", "1");
        meiTuan.put("Belong", "1");
        meiTuan.put("IsDelete", "0");
        AppStartTest.server().putRow("CM01_LesseeCM", meiTuan);

        CustomerListPlanRouteActivity plan = CustomerJobs.openTile("zhangsan", CustomerListPlanRouteActivity.class);
        ListView lv = plan.findViewById(R.id.listView);
        for (int i = 0; i < 30 && lv.getAdapter().getCount() == 0; i++) pump(200);
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ("好又多超市".equals(((WorkCustomerEntity) lv.getAdapter().getItem(i)).getCustomerName())) row = i;
        WorkCustomerEntity customer = (WorkCustomerEntity) lv.getAdapter().getItem(row);
        CustomerJobs.tapDrawnRow(plan.getWindow(), lv, row);
        // The app's earlier screens are in the same started-for-result list: the Meituan page is looked for.
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            pump(200);
            for (ShadowActivity.IntentForResult x; (x = shadowOf(plan).getNextStartedActivityForResult()) != null; ) {
                if (OtherSysCustomersWebActivity4MeiTuan.class.getName().equals(x.intent.getComponent().getClassName())) started = x;
            }
        }
        assertEquals(OtherSysCustomersWebActivity4MeiTuan.class.getName(), started.intent.getComponent().getClassName());
        String url = started.intent.getStringExtra("url");
        assertTrue(url, url.contains("pages/list/MeiTuan") && url.endsWith("&DistanceRange=1000"));
        OtherSysCustomersWebActivity4MeiTuan page = Robolectric.buildActivity(OtherSysCustomersWebActivity4MeiTuan.class, started.intent).setup().get();
        pump(500);
        WebView webView = ((WebLayout) page.findViewById(R.id.webLayout)).getWebView("test");
        Object bridge = shadowOf(webView).getJavascriptInterface("azyk");
        String stores = (String) call(bridge, "getMeiTuanCustomersJson");
        assertTrue(stores, stores.contains("好又多超市(美团店)"));
        assertFalse(stores, stores.contains("浦东便民店(美团店)"));

        call(bridge, "setIsMeiTuan", customer.getCustomerID(), 1);
        call(bridge, "setResultOkAndFinish");
        shadowOf(plan).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        pump(500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OtherSysCustomersWebActivity4MeiTuan.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").contains("pages/list/MeiTuan_ProductDiff"));

        // Confirming the product-diff page continues the visit.
        android.app.Activity starter = null;
        ShadowActivity.IntentForResult diff = null;
        for (android.app.Activity a : new android.app.Activity[] {page, plan}) {
            for (ShadowActivity.IntentForResult x; diff == null && (x = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                if (x.intent.getStringExtra("url") != null && x.intent.getStringExtra("url").contains("MeiTuan_ProductDiff")) { diff = x; starter = a; }
            }
        }
        OtherSysCustomersWebActivity4MeiTuan diffPage = Robolectric.buildActivity(OtherSysCustomersWebActivity4MeiTuan.class, diff.intent).setup().get();
        pump(500);
        call(shadowOf(((WebLayout) diffPage.findViewById(R.id.webLayout)).getWebView("test")).getJavascriptInterface("azyk"), "setResultOkAndFinish");
        shadowOf(starter).receiveResult(diff.intent, shadowOf(diffPage).getResultCode(), shadowOf(diffPage).getResultIntent());
        pump(500);
        Intent visit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity.class.getName(), visit.getComponent().getClassName());
    }
}
