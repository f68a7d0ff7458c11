package net.fentalio.vsfa.v009v.float_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;

import java.time.Duration;
import java.util.UUID;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The float helper, on with its spoken tips (mp3 speech) in the company's settings: the tip to submit the day's work shows on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatHelperJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        String[] settings = {"EnableFloatHelper", "1", "EnableFloatHelperSpeakTip", "1", "SpeechMode", "3",
                "EnableAutoShowWhenNoFinishDailyWork", "1", "EnableAutoShowWhenNoFinishDailyWorkHour", "0"};
        for (int i = 0; i < settings.length; i += 2)
            AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", UUID.nameUUIDFromBytes(settings[i].getBytes()).toString(),
                    "LesseeCMKey", settings[i], "LesseeCMValue", settings[i + 1], "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A tap on the tip says goodbye (words the app carries no mp3 for) and takes the helper away. */
    @Test
    public void aTappedTipSaysGoodbyeAndGoesAway() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        AppStartTest.layOut(main, 1920);
        FloatingMagnetView helper = FloatingView.get().getView();
        AppStartTest.onScreen(helper);
        assertEquals("请在当天提交工作完成", String.valueOf(((TextView) helper.getChildAt(0)).getText()));
        AppStartTest.tap(helper);
        // The goodbye is spoken on the speech's own thread; the helper goes 2 s after the tap once it has been said.
        for (int i = 0; i < 50 && FloatingView.get().getView() != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull("the helper stays on the screen", FloatingView.get().getView());
    }
}
