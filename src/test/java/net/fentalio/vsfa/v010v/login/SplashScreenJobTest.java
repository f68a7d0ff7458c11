package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivityTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/**
 * Splash / ad pager: the server's current ad rows (MS162, type 02) show after the login with their images from the image
 * host (CM01 C303); skip goes on to the main tabs; the Work tile HPHK and More's replay item show them again.
 * The rows go into the stand-in's store from this test only, so no other test's login stops at the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static Map<String, String> ad(String tid, String url, String start, String end) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", tid);
        row.put("ImageUrl", url);
        row.put("IsDelete", "0");
        row.put("PictureTypeKey", "02");
        row.put("StartDate", start);
        row.put("EndDate", end);
        row.put("Order", url.substring(url.length() - 5, url.length() - 4));
        return row;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The page shows the 2:1 ad picture, not the square placeholder. */
    static boolean isAd(android.view.View page) {
        android.graphics.drawable.Drawable d = ((ImageView) page).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 2 * ((BitmapDrawable) d).getBitmap().getHeight();
    }

    static ViewPager pager(Activity splash) {
        ViewPager pager = splash.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) splash.findViewById(R.id.linearView)).getChildCount());
        return pager;
    }

    @Test
    public void theCurrentAdsShowAfterLoginAndAgainFromWorkAndMore() throws Exception {
        BackendServer server = AppStartTest.server();
        LocalDate today = LocalDate.now(ZoneId.of("GMT+8"));
        Map<String, String> host = new LinkedHashMap<>();
        host.put("TID", "0c6f2d1e-93a4-4b7e-8f15-2a9d7c3e5b40");
        host.put("LesseeCMKey", "C303");
        host.put("LesseeCMValue", "http://127.0.0.1:" + server.getPort() + "/");
        host.put("Belong", "1");
        host.put("IsDelete", "0");
        server.putRow("CM01_LesseeCM", host);
        server.putRow("MS162_LaunchPicture", ad("5b2e8c41-0f7d-4a39-b6e2-91c4d8a7f301", "Splash/ad1.png", today.minusDays(1) + " 00:00:00", ""));
        server.putRow("MS162_LaunchPicture", ad("7d41a9c3-2e6b-4f80-9a17-c3b5e2d8f402", "Splash/ad2.png", today.minusDays(1) + " 00:00:00", today.plusDays(1) + " 23:59:59"));
        // ended yesterday: not shown
        server.putRow("MS162_LaunchPicture", ad("9e63c1b5-4a8d-4c27-8e39-d5f7a4b1c603", "Splash/ad3.png", today.minusDays(9) + " 00:00:00", today.minusDays(1) + " 23:59:59"));
        server.putFile("Splash/ad1.png", png());
        server.putFile("Splash/ad2.png", png());

        Activity splash = AppStartTest.runFromLauncherUntil(SplashScreenActivity.class, "zhangsan", "123456");
        ViewPager pager = pager(splash);
        // The first page shows the image downloaded from the image host.
        for (int i = 0; i < 100 && !isAd(pager.findViewById(0)); i++) CustomerJobs.pump(100);
        assertTrue(VSfaConfig.getImageSDFile("Splash/ad1.png").length() > 0);
        assertTrue(isAd(pager.findViewById(0)));

        // Skip: the login goes on to the main tabs.
        splash.findViewById(R.id.btn_out).performClick();
        assertTrue(splash.isFinishing());
        LoginActivity login = null;
        for (Activity a : ActivityTracker.getActivityList()) if (a instanceof LoginActivity) login = (LoginActivity) a;
        assertNotNull(login);
        // Robolectric drops every context's registration of the app's one finish receiver at the first unregister (the
        // splash's finish); a device keeps the login's own, which its finish then unregisters.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(login);
        shadowOf(login).receiveResult(splash.getIntent(), shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            CustomerJobs.pump(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainManagerActivity.class.getName(), next.getComponent().getClassName());
        MainManagerActivity main = Robolectric.buildActivity(MainManagerActivity.class, next).setup().get();
        CustomerJobs.pump(1000);

        // Work tile HPHK ("欢迎页回看") shows them again.
        pager(WebActivityTest.openTile(main, "欢迎页回看", SplashScreenActivity.class));

        // So does More's replay item.
        ((RadioButton) main.findViewById(R.id.rbtnMore)).performClick();
        CustomerJobs.pump(1000);
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).NameResId == R.string.label_reshow_splash) CustomerJobs.tapDrawnRow(main.getWindow(), list, i);
        }
        CustomerJobs.pump(300);
        next = shadowOf(main).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        pager(Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get());
    }
}
