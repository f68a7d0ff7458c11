package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.Calendar;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ListFilterOptionsWithDateOnlyDialog;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Clock in from the launcher through the Work tab's attendance tile (KQ01) as zhangsan: the list's search row opens its date filter, whose range keeps today's clock-in; located, with a photo, saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
// Real bitmaps, so the photo panel decodes the camera's photo as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendanceJobsTest extends AttendanceJobs {
    @Test
    public void clockInWithLocationAndPhotoIsSavedAndQueued() throws Exception {
        // zhangsan's clock-in of this morning, which the login's sync brings
        String today = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar());
        sServer.putRow("MS16_Attendance", AppStartTest.row("TID", "6b3f0c2e-8d1a-4e57-9c4b-2f7a1d6e8b31", "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c",
                "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "AttendanceType", "0", "AttendanceDateTime", today + " 08:55:00 000", "StatusKey", "05", "IsDelete", "0"));
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        Activity list = clickTile(menu, SignInListActivity.class);
        // The list's search row, tapped, opens the date filter.
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.layoutSearch));
        // Saved as it opens it filters the last three days, today among them; the second quick range, the last seven.
        assertEquals(days(-3), saveFilter(list, 0));
        AppStartTest.layOut(list, 1920);
        assertTrue(((TextView) AppStartTest.drawnRow(list.findViewById(R.id.lv_attenceList), 0).findViewById(R.id.tv_attendance_time)).getText().toString()
                .startsWith(today.replaceFirst("-", "年").replace("-", "月") + "日 08:55"));
        AppStartTest.tap(list.findViewById(R.id.layoutSearch));
        assertEquals(days(-7), saveFilter(list, R.id.btn_quick_select_date2));
        list.findViewById(R.id.btnRight).performClick();
        SignInActivity signIn = (SignInActivity) follow(list);
        gpsFixes(() -> signIn.isLocateSucceed);
        assertTrue(signIn.isLocateSucceed);

        takePhotoThroughThePanel(signIn, signIn.findViewById(R.id.gridView1));
        signIn.findViewById(R.id.btnRight).performClick();
        idle();

        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '0' AND LNG <> 'null'", new Object[0]));
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 36, tid.length());
        assertEquals(tid, DBHelper.getScalar("SELECT FKID FROM TS05_BLLPic WHERE PhotoType = 'SignIn'", new Object[0]));
        assertTrue(uploaded("MS16_Attendance", tid));
        assertTrue(photoUploaded(tid));
        assertTrue(follow(signIn) instanceof SignInReViewActivity);
    }

    /** Taps the open date filter's quick range (if any), then its Save: the range the list now shows. */
    private static String saveFilter(Activity list, int quick) throws Exception {
        Dialog filter = ShadowDialog.getLatestDialog();
        assertTrue(filter instanceof ListFilterOptionsWithDateOnlyDialog);
        AppStartTest.layOut(filter.getWindow(), 1920);
        if (quick != 0) AppStartTest.tap(filter.findViewById(quick));
        AppStartTest.tap(filter.findViewById(R.id.btnSave));
        assertFalse(filter.isShowing());
        return ((TextView) list.findViewById(R.id.txvSearchOptions)).getText().toString();
    }

    private static String days(int offset) {
        Calendar c = VSfaInnerClock.getCurrentCalendar();
        String end = DateTimeUtils.getFormatedDateTime("MM-dd", c);
        c.add(Calendar.DAY_OF_YEAR, offset);
        return DateTimeUtils.getFormatedDateTime("MM-dd", c) + "~" + end;
    }
}
