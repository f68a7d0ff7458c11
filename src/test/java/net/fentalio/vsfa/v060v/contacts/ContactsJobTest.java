package net.fentalio.vsfa.v060v.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts tab: the company contacts synced from the server, one opened in detail. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theContactsTabListsTheSyncedContactsAndOpensOne() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnContacts).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = main.findViewById(R.id.lv_addressbook);
        assertEquals(2, list.getAdapter().getCount());
        CustomerJobs.tapDrawnRow(main.getWindow(), list, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(ContactsDetailsActivity.class, next).setup().get();
        assertEquals("赵六", ((TextView) details.findViewById(R.id.txvTitle)).getText().toString());
        assertEquals("13800000002", ((TextView) details.findViewById(R.id.tv_tel)).getText().toString());
    }
}
