package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in from the launcher against the backend stand-in: a wrong password (the accepted one runs in AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** From the launcher (privacy policy, server setting) to the login screen. */
    static LoginActivity toLogin() throws Exception {
        return (LoginActivity) AppStartTest.runFromLauncherUntil(LoginActivity.class, "", "");
    }

    /** Types the account on the login screen, taps login, waits for expectedToast. */
    static LoginActivity loginWith(LoginActivity activity, String user, String password, String expectedToast) throws Exception {
        ((TextView) activity.findViewById(R.id.edtUserName)).setText(user);
        ((TextView) activity.findViewById(R.id.edtPSW)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 300 && !expectedToast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // the reason for a permission is answered as a user would
            android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (ask instanceof android.app.AlertDialog && ask.isShowing()) ((android.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return activity;
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        LoginActivity activity = loginWith(toLogin(), "zhangsan", "wrong", "账号或密码错误");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(VSfaConfig.getLastLoginEntity());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
    }
}
