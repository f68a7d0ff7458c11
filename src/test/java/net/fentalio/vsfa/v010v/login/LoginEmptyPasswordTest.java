package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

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

/** An empty password is refused on the phone, before any request. */
@RunWith(RobolectricTestRunner.class)
public class LoginEmptyPasswordTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        String empty = RuntimeEnvironment.getApplication().getString(R.string.info_accountOrPasswordIsEmpty);
        LoginActivity activity = LoginActivityTest.loginWith(LoginActivityTest.toLogin(), "zhangsan", "", empty);
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
