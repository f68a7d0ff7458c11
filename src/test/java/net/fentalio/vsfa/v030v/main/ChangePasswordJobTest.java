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
import net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password: My info (the Info tab page's openMyInfo) > change password, typed into its boxes and sent to the server by its submit; a wrong old password gets its message; the next login takes the new one. */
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
        // a wrong old password is refused with its own message; the passwords typed into the tapped boxes, sent by the submit,
        // which reads what it does
        TextView submit = change.findViewById(R.id.tv_submitpw);
        assertEquals(change.getString(R.string.label_commit), submit.getText().toString());
        typeAndSubmit(change, "111111", "654321");
        for (int i = 0; i < 100 && !change.getString(R.string.info_PasswordMistake).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(change.getString(R.string.info_PasswordMistake), ShadowToast.getTextOfLatestToast());
        assertTrue(!change.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the button takes no repeated tap at once
        typeAndSubmit(change, "123456", "654321");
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

    /** Types the old password and the new one twice into the tapped boxes, then taps the submit. */
    private static void typeAndSubmit(Activity change, String old, String password) throws Exception {
        FeeAddActivityTest.type(change, change.findViewById(R.id.ed_old), old);
        FeeAddActivityTest.type(change, change.findViewById(R.id.ed_newpw), password);
        FeeAddActivityTest.type(change, change.findViewById(R.id.ed_newpwagin), password);
        AppStartTest.tap(AppStartTest.onScreen(change.findViewById(R.id.tv_submitpw)));
    }
}
