package net.fentalio.vsfa.v001v.common;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyReviewFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The role's menus, read by the main tabs while other threads clear and fill them. */
@RunWith(RobolectricTestRunner.class)
public class MenuPermissionConfigTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A sync or a role change clears the menus and PreCachedHelper fills them on its own thread while a tab reads them: each read gets them all. */
    @Test
    public void theReviewTabReadsAllMenusWhileAnotherThreadClearsAndFillsThem() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        MyReviewFragment review = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MyReviewFragment) review = (MyReviewFragment) f;
        int all = review.getMenuItems().size();
        AtomicBoolean stop = new AtomicBoolean();
        Thread refill = new Thread(() -> {
            while (!stop.get()) {
                MenuPermissionConfig.clearCache4MenuUrlAndMenuConfigMap();
                MenuPermissionConfig.initAllMenusForCurrentRole();
            }
        });
        refill.start();
        try {
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) assertEquals(all, review.getMenuItems().size());
        } finally {
            stop.set(true);
            refill.join();
        }
    }
}
