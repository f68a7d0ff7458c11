package net.fentalio.vsfa.v121v.ai;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.fentalio.ai.baidu.BaiduCameraPhotomosaicActivity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 陈列AI拜访 with the cloud AI camera on: the shelf photo (type 6) opens the stitch camera, which logs that its native library is absent and stays open. */
@RunWith(RobolectricTestRunner.class)
public class StitchCameraJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static boolean logged(String text) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("log", 0);
        for (int i = 0; i < 50; i++, pump(100)) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void shelfPhotoOpensTheStitchCameraWithoutItsNativeLibrary() throws Exception {
        WorkStepManagerActivity work = ShelfAiJobsTest.tapShelfPhotoSlot("EnableBaiduAiCamera", "1", "TakePhotoIsUseBaiduCameraPhotomosaic", "1");
        Activity preview = ShelfAiJobsTest.next(work);
        // The preview's photo grid opens the photo panel for the AI type, which fetches a token and starts the cloud AI camera.
        Activity panel = ShelfAiJobsTest.next(preview);
        for (int i = 0; i < 100 && shadowOf(panel).peekNextStartedActivity() == null; i++) pump(100);
        android.content.Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
        assertEquals(BaiduCameraPhotomosaicActivity.class.getName(), cameraIntent.getComponent().getClassName());
        BaiduCameraPhotomosaicActivity camera = Robolectric.buildActivity(BaiduCameraPhotomosaicActivity.class, cameraIntent).setup().get();
        pump(1000);

        assertFalse(camera.isFinishing());
        assertTrue(logged("montage_algo not loaded"));
    }
}
