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

/** A company code the server does not know, set on the server setting screen, is refused at the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginWrongCompanyTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aWrongCompanyCodeIsRefusedByTheServer() throws Exception {
        LoginActivity login = LoginActivityTest.toLogin();
        login.findViewById(R.id.txvSetting).performClick();
        android.content.Intent setting = shadowOf(login).getNextStartedActivity();
        ServerSettingActivity server = org.robolectric.Robolectric.buildActivity(ServerSettingActivity.class, setting).setup().get();
        ((TextView) server.findViewById(R.id.edtCompanyCode)).setText("NOPE");
        server.findViewById(R.id.btnRight).performClick();
        shadowOf(login).receiveResult(setting, shadowOf(server).getResultCode(), null);
        String refused = login.getString(R.string.info_DomainCodeError);
        LoginActivityTest.loginWith(login, "zhangsan", "123456", refused);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(VSfaConfig.getLastLoginEntity());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
