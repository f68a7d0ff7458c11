package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vsfa.backend.BackendServer;

/** Log in against the backend stand-in: the refused cases (the accepted one runs in AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void pointAtServer() {
        VSfaConfig.getServerConfig().setServerHostIP("127.0.0.1");
        VSfaConfig.getServerConfig().setServerHostPort(sServer.getPort());
        VSfaConfig.getServerConfig().setScheme("http");
        VSfaConfig.getServerConfig().setCompanyCode("DEMO");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** Types the account, taps the login button and waits until a toast says expectedToast. */
    static LoginActivity loginWith(String user, String password, String expectedToast) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((TextView) activity.findViewById(R.id.edtUserName)).setText(user);
        ((TextView) activity.findViewById(R.id.edtPSW)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 300 && !expectedToast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        String empty = RuntimeEnvironment.getApplication().getString(R.string.info_accountOrPasswordIsEmpty);
        LoginActivity activity = loginWith("zhangsan", "", empty);
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        LoginActivity activity = loginWith("zhangsan", "wrong", "账号或密码错误");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(VSfaConfig.getLastLoginEntity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
