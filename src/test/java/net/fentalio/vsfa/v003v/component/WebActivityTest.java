package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MenuGroupActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** H5 menus (W: "H5;<key>", "MenuGroup;<key>"): the Work tile opens the server's page in WebActivity, a group its child menus. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** From the launcher through the login (zhangsan) to the Work tab. */
    static MainManagerActivity login() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerJobs.pump(1000);
        return main;
    }

    /** A tap on the Work tab's H5 tile named menuName. */
    static WebActivity openH5Tile(MainManagerActivity main, String menuName) throws Exception {
        return openTile(main, menuName, WebActivity.class);
    }

    /** A tap on the Work tab's tile named menuName that opens the given screen. */
    public static <T extends Activity> T openTile(MainManagerActivity main, String menuName, Class<T> screen) throws Exception {
        main.findViewById(R.id.rbtnWork).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            T opened = tap(main, grid, menuName, screen);
            if (opened != null) return opened;
        }
        throw new AssertionError("no Work tile " + menuName);
    }

    /** A tap on the grid's tile named menuName; the screen it opens, or null without such a tile. */
    public static <T extends Activity> T tap(Activity from, GridView grid, String menuName, Class<T> screen) throws Exception {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) grid.getAdapter().getItem(i);
            if (item.ClassType == screen && menuName.contentEquals(item.getDisplayName())) {
                CustomerJobs.tapDrawnRow(from.getWindow(), grid, i);
                CustomerJobs.pump(500);
                Intent next = shadowOf(from).getNextStartedActivity();
                return Robolectric.buildActivity(screen, next).setup().get();
            }
        }
        return null;
    }

    static WebView webView(WebActivity activity) {
        return ((WebLayout) activity.findViewById(R.id.webLayout)).getWebView("test");
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void h5AndMenuGroupTilesOpenTheirServerPagesWithTheBridge() throws Exception {
        MainManagerActivity main = login();
        WebActivity activity = openH5Tile(main, "拜访报表");

        WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/H5/Module/Reports/Visit/Visit\\.aspx\\?did=.+&pid=.+"));
        assertTrue(shadowOf(webView).getJavascriptInterface("azyk") instanceof WebActivity.InnerWebJavascriptBridge);
        assertEquals("拜访报表", ((TextView) activity.findViewById(R.id.txvTitle)).getText().toString());
        String page = fetch(url);
        assertTrue(page.contains("<h3 id=\"module\">Visit</h3>"));
        assertTrue(page.contains("azyk.selectCustomer()"));
        AppStartTest.back(activity);

        // "MenuGroup;{"key":"Reports"}" lists its children (parent_key "Reports"), here an H5 page.
        MenuGroupActivity group = openTile(main, "报表中心", MenuGroupActivity.class);
        assertEquals("报表中心", ((TextView) group.findViewById(R.id.txvTitle)).getText().toString());
        activity = tap(group, group.findViewById(R.id.gridView1), "销售报表", WebActivity.class);
        url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.contains("/H5/Module/Reports/Sales/Sales.aspx"));
    }
}
