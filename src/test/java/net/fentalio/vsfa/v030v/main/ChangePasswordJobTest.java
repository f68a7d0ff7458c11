package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password: My info (the Info tab page's openMyInfo) > change password, sent to the server; a wrong old password gets its message; the next login takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theNewPasswordIsSentAndTheNextLoginTakesIt() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // the Info tab's page calls openMyInfo, which starts MyDetailInfoActivity
        MyDetailInfoActivity info = Robolectric.buildActivity(MyDetailInfoActivity.class, new Intent(main, MyDetailInfoActivity.class)).setup().get();
        info.findViewById(R.id.btnUpdatePassword).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        // a wrong old password is refused with its own message
        ((TextView) change.findViewById(R.id.ed_old)).setText("111111");
        ((TextView) change.findViewById(R.id.ed_newpw)).setText("654321");
        ((TextView) change.findViewById(R.id.ed_newpwagin)).setText("654321");
        change.findViewById(R.id.tv_submitpw).performClick();
        for (int i = 0; i < 100 && !change.getString(R.string.info_PasswordMistake).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(change.getString(R.string.info_PasswordMistake), ShadowToast.getTextOfLatestToast());
        assertTrue(!change.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the button takes no repeated tap at once
        ((TextView) change.findViewById(R.id.ed_old)).setText("123456");
        ((TextView) change.findViewById(R.id.ed_newpw)).setText("654321");
        ((TextView) change.findViewById(R.id.ed_newpwagin)).setText("654321");
        change.findViewById(R.id.tv_submitpw).performClick();
        for (int i = 0; i < 100 && !change.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(change.isFinishing());
        assertEquals(change.getString(R.string.info_updatepw_success), ShadowToast.getTextOfLatestToast());

        // logged out, the same account logs in with the new password
        AppStartTest.logOut(main);
        assertTrue(AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "654321") instanceof MainManagerActivity);
    }
}
