package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reset password: after a wrong password, a company that allows it shows "forgot password", which opens the server's reset page for the account. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void forgotPasswordOpensTheResetPageForTheAccount() throws Exception {
        LoginActivity login = LoginActivityTest.loginWith(LoginActivityTest.toLogin(), "zhangsan", "wrong", "账号或密码错误");
        View forgot = login.findViewById(R.id.txvForgetPassword);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertTrue(url, url.contains("/API/H5/ResetPassword/ResetPassword.dist/"));
        assertTrue(url, url.endsWith("?DomainCode=DEMO&AccountName=zhangsan"));
        try (InputStream in = new URL(url.substring(0, url.indexOf('#'))).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("ResetPassword"));
        }
    }
}
