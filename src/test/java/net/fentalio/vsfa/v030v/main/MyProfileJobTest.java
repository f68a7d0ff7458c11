package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My profile: the Info tab's personal card > my info > edit: the new nickname and phone are saved to MS02_Person and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static Intent nextStarted() throws Exception {
        CustomerJobs.pump(500);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theEditedNicknameAndPhoneAreSavedAndUploaded() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerJobs.pump(1000);
        ViewGroup cards = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyInfoFragment && f.getView() != null) cards = f.getView().findViewById(R.id.layoutCardParentContainer);
        }
        // The first card is the personal one, on the My tab at a phone's size; a tap opens my info.
        main.findViewById(R.id.rbtnInfo).performClick();
        AppStartTest.layOut(main, 1920);
        int[] at = new int[2];
        cards.getChildAt(0).getLocationInWindow(at);
        assertTrue(cards.getChildAt(0).isShown() && at[0] >= 0 && at[0] < 1080 && at[1] < 1920);
        cards.getChildAt(0).performClick();
        MyDetailInfoActivity info = Robolectric.buildActivity(MyDetailInfoActivity.class, nextStarted()).setup().get();
        assertEquals("13800000000", ((TextView) info.findViewById(R.id.tv_detail_phone)).getText().toString());
        // My QR code: its row, tapped, opens my info's QR page.
        AppStartTest.layOut(info, 1920);
        AppStartTest.tap(info.findViewById(R.id.layoutQr));
        assertEquals(net.fentalio.vsfa.v003v.component.WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        info.findViewById(R.id.btnRight).performClick();
        UpdateMyDetailInfoActivity edit = Robolectric.buildActivity(UpdateMyDetailInfoActivity.class, nextStarted()).setup().get();
        ((TextView) edit.findViewById(R.id.txvNiceName)).setText("小张");
        ((TextView) edit.findViewById(R.id.tv_detail_phone)).setText("13900001111");
        edit.findViewById(R.id.btnRight).performClick();
        assertTrue(edit.isFinishing());
        CustomerJobs.pump(300);
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.p1086)));
        assertEquals("小张", DBHelper.getStringByArgs("SELECT NiceName FROM MS02_Person WHERE TID = ?1", "02b79dcd-904a-529f-acb5-3dadc8403bb0"));

        CustomerJobs.runServices(3000);
        List<Map<String, String>> uploaded = AppStartTest.server().getUploadedRows("MS02_Person");
        // Sent once, and no upload task is left open.
        assertEquals(1, uploaded.size());
        assertEquals("0", DBHelper.getString("SELECT count(0) FROM t_sync_task_record WHERE f_sync_type = '1' AND f_status <> '2'"));
        for (Map<String, String> person : uploaded) {
            assertEquals("02b79dcd-904a-529f-acb5-3dadc8403bb0", person.get("TID"));
            assertEquals("小张", person.get("NiceName"));
            assertEquals("13900001111", person.get("Phone"));
        }
    }
}
