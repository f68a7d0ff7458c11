package net.fentalio.vsfa.v005v.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v040v.review.ProductListActivity;

/** Push commands the app carries out: OpenMenu reaches the open main screen; unknown commands are skipped. */
@RunWith(RobolectricTestRunner.class)
public class VSfaPushManagerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** After the login the main screen carries out a pushed OpenMenu: the menu's screen opens. */
    @Test
    public void aPushedOpenMenuOpensTheMenuOnTheMainScreen() throws Exception {
        android.app.Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        VSfaPushManager.whenOnReceiveCommand("test", "{\"SendMessageID\":\"4\",\"Command\":\"OpenMenu\",\"Args\":\"SCP01\"}");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(ProductListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openMenuCommandsReachTheRegisteredScreenAndUnknownOnesAreSkipped() {
        List<String> opened = new ArrayList<>();
        VSfaPushManager.OnNeedOpenMenuListener listener = (context, menuKey4Push) -> opened.add(menuKey4Push);
        VSfaPushManager.registerOnNeedOpenMenuReceiver(RuntimeEnvironment.getApplication(), listener);

        VSfaPushManager.whenOnReceiveCommand("test", "[{\"SendMessageID\":\"1\",\"Command\":\"NoSuchCommand\",\"Args\":\"x\"},"
                + "{\"SendMessageID\":\"2\",\"Command\":\"OpenMenu\",\"Args\":\"KQ01\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("KQ01"), opened);

        VSfaPushManager.unregisterOnNeedOpenMenuReceiver(listener);
        VSfaPushManager.whenOnReceiveCommand("test", "{\"SendMessageID\":\"3\",\"Command\":\"OpenMenu\",\"Args\":\"KQ02\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("KQ01"), opened);
    }
}
