package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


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

/** Clock in from the launcher through the Work tab's attendance tile (KQ01) as zhangsan: the list's search row opens its date filter, whose range keeps today's clock-in, and searches a start and an end picked by hand; located, with a photo, saved and uploaded, and listed once back on the list. */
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
        // and two earlier ones, two and five days back
        for (int back : new int[] {2, 5}) sServer.putRow("MS16_Attendance", AppStartTest.row("TID", "6b3f0c2e-8d1a-4e57-9c4b-2f7a1d6e8b3" + back, "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c",
                "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "AttendanceType", "0", "AttendanceDateTime", day(-back, "yyyy-MM-dd") + " 08:55:00 000", "StatusKey", "05", "IsDelete", "0"));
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
        // A start three days back, then an end two days back, both picked by hand, are the range searched: the clock-in two days back alone.
        AppStartTest.tap(list.findViewById(R.id.layoutSearch));
        pickDay(R.id.btn_start_time, 4);
        pickDay(R.id.btn_end_time, -2);
        assertEquals(day(-3, "MM-dd") + "~" + day(-2, "MM-dd"), saveFilter(list, 0));
        AppStartTest.layOut(list, 1920);
        assertEquals(1, ((android.widget.ListView) list.findViewById(R.id.lv_attenceList)).getCount());
        assertTrue(((TextView) AppStartTest.drawnRow(list.findViewById(R.id.lv_attenceList), 0).findViewById(R.id.tv_attendance_time)).getText().toString()
                .startsWith(day(-2, "yyyy年MM月dd日") + " 08:55"));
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
        Activity review = follow(signIn);
        assertTrue(review instanceof SignInReViewActivity);
        // Back on the list, the sign-in form's result reloads it: the last seven days now hold the new clock-in too.
        AppStartTest.back(review);
        int request = -1;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started; (started = org.robolectric.Shadows.shadowOf(list).getNextStartedActivityForResult()) != null; ) {
            if (new android.content.ComponentName(list, SignInActivity.class).equals(started.intent.getComponent())) request = started.requestCode;
        }
        // A device hands a result back only to a screen that started the form for one (a request code of 0 or more).
        if (request >= 0) org.robolectric.Shadows.shadowOf(list).receiveResult(signIn.getIntent(), org.robolectric.Shadows.shadowOf(signIn).getResultCode(), null);
        AppStartTest.tap(list.findViewById(R.id.layoutSearch));
        assertEquals(days(-7), saveFilter(list, R.id.btn_quick_select_date2));
        assertEquals(4, ((android.widget.ListView) list.findViewById(R.id.lv_attenceList)).getCount());
    }

    /** Taps the open date filter's quick range (if any), then its Save: the range the list now shows. */
    private static String saveFilter(Activity list, int quick) throws Exception {
        Dialog filter = shownDialog();
        assertTrue(filter instanceof ListFilterOptionsWithDateOnlyDialog);
        AppStartTest.layOut(filter.getWindow(), 1920);
        if (quick != 0) AppStartTest.tap(filter.findViewById(quick));
        AppStartTest.tap(filter.findViewById(R.id.btnSave));
        assertFalse(filter.isShowing());
        return ((TextView) list.findViewById(R.id.txvSearchOptions)).getText().toString();
    }

    /** Taps the open filter's date label, then turns its picker's day wheel by a tap a row below (a day on) or above (a day back) its middle per day, and taps OK. */
    public static void pickDay(int label, int turn) throws Exception {
        Dialog filter = shownDialog();
        AppStartTest.layOut(filter.getWindow(), 1920);
        AppStartTest.tap(filter.findViewById(label));
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        View root = AppStartTest.layOut(picker.getWindow(), 1920), wheel = picker.findViewById(android.content.res.Resources.getSystem().getIdentifier("day", "id", "android"));
        int[] at = AppStartTest.drawnAt(wheel);
        for (int i = 0; i < Math.abs(turn); i++) {
            long t = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, action == MotionEvent.ACTION_UP ? t + 50 : t, action, at[0] + wheel.getWidth() / 2f, at[1] + wheel.getHeight() * (turn > 0 ? 5 : 1) / 6f, 0);
                root.dispatchTouchEvent(e);
                e.recycle();
            }
            AppStartTest.layOut(picker.getWindow(), 1920);
        }
        AppStartTest.tap(picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    /** The dialog on top: the last shown that still shows. */
    private static Dialog shownDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).get();
    }

    private static String days(int offset) {
        return day(offset, "MM-dd") + "~" + day(0, "MM-dd");
    }
}
