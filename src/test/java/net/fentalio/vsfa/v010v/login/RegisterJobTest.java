package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register (Login > Register): the form only says it registered and goes back to the login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void registerSaysRegisteredAndReturns() throws Exception {
        LoginActivity login = (LoginActivity) AppStartTest.runFromLauncherUntil(LoginActivity.class, "zhangsan", "123456");
        login.findViewById(R.id.txvRegister).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        register.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(300);
        assertEquals(register.getString(R.string.info_register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing());
    }
}
