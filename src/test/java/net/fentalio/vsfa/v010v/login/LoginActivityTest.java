package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;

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

    static LoginActivity loginWith(String user, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtUserName)).setText(user);
        ((TextView) activity.findViewById(R.id.edtPSW)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity activity = loginWith("zhangsan", "");
        assertEquals(activity.getString(R.string.info_accountOrPasswordIsEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        LoginActivity activity = loginWith("zhangsan", "wrong");
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertNull(VSfaConfig.getLastLoginEntity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
