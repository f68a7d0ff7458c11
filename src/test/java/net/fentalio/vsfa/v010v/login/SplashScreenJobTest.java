package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * Launch pictures: the company's current ones (the seed's two MS162 rows, type 02, with their pictures on the image host
 * CM01 C303) show after the login, where the harness swipes through them as a user does; the Work tile HPHK pages through
 * them again (Skip now shows), and so does More's replay item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The colour at the middle of the picture a page shows (0 while it shows none). */
    static int colour(ViewPager pager, int page) {
        ImageView view = pager.findViewById(page);
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    static ViewPager pager(Activity splash) {
        ViewPager pager = splash.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) splash.findViewById(R.id.linearView)).getChildCount());
        return pager;
    }

    @Test
    public void theLaunchPicturesPageAfterLoginAndAgainFromWorkAndMore() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerJobs.pump(1000);

        // Work tile HPHK ("欢迎页回看"): the first picture (blue), a swipe to the second (orange), a swipe on the last closes.
        Activity splash = WebActivityTest.openTile(main, "欢迎页回看", SplashScreenActivity.class);
        ViewPager pager = pager(splash);
        AppStartTest.layOut(splash, 1920);
        for (int i = 0; i < 50 && colour(pager, 0) == 0; i++) CustomerJobs.pump(100);
        assertEquals(0x1e88e5, colour(pager, 0));
        assertTrue("Skip shows once the pictures were swiped through after the login", splash.findViewById(R.id.btn_out).isShown());
        AppStartTest.swipeLeft(pager);
        AppStartTest.layOut(splash, 1920);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0xfb8c00, colour(pager, 1));
        AppStartTest.swipeLeft(pager);
        assertTrue(splash.isFinishing());

        // So does More's replay item.
        ((RadioButton) main.findViewById(R.id.rbtnMore)).performClick();
        CustomerJobs.pump(1000);
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).NameResId == R.string.label_reshow_splash) CustomerJobs.tapDrawnRow(main.getWindow(), list, i);
        }
        CustomerJobs.pump(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        pager(Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get());
    }
}
