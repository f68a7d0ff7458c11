package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /** A logged-in user against the server 127.0.0.1:8090. */
    static void login() throws Exception {
        VSfaConfig.getServerConfig().setScheme("http");
        VSfaConfig.getServerConfig().setServerHostIP("127.0.0.1");
        VSfaConfig.getServerConfig().setServerHostPort(8090);
        VSfaConfig.setLastLoginEntity(JsonUtils.fromJson("{\"statusCode\":0,\"domainID\":\"D1\",\"accountID\":\"A1\","
                + "\"personID\":\"P1\",\"personName\":\"张三\",\"apiUrl\":\"http://127.0.0.1:8090/API/Api/Gateway.ashx\"}", LoginEntity.class));
    }

    /** Opens WebActivity as the main menu opens an "H5;" menu item. */
    static WebActivity openH5Menu(String menuName, String content_url) {
        MenuConfig menu = new MenuConfig();
        menu.setMenuName(menuName);
        menu.setMenuUrl("H5;{\"content_url\":\"" + content_url + "\",\"position\":2}");
        MenuItem item = MenuConfig4H5.getHtml5MenuItem(2, RuntimeEnvironment.getApplication(), menu, TextUtils.fastSplit(';', menu.getMenuUrl())[1]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), item.ClassType).putExtras(item.Args);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static WebView webView(WebActivity activity) {
        return ((WebLayout) activity.findViewById(R.id.webLayout)).getWebView("test");
    }

    @Before
    public void setUp() throws Exception {
        login();
    }

    @Test
    public void h5MenuOpensItsServerPageWithTheBridgeAndTitle() {
        WebActivity activity = openH5Menu("拜访报表", "/H5/Module/Reports/Visit/Visit.aspx");

        WebView webView = webView(activity);
        assertEquals("http://127.0.0.1:8090/H5/Module/Reports/Visit/Visit.aspx?did=D1&aid=A1&pid=P1&DomainID=D1&AccountID=A1&PersonID=P1&CustomerID=",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("azyk") instanceof WebActivity.InnerWebJavascriptBridge);
        assertEquals("拜访报表", ((TextView) activity.findViewById(R.id.txvTitle)).getText().toString());
    }
}
