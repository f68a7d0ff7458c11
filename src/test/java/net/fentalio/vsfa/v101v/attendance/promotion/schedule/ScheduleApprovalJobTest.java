package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Schedule approval (PBSH), from the launcher: a week planned with PBJHV2 (next week) reaches the manager. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleApprovalJobTest extends AttendanceJobs {
    private static Activity openTile(Activity main, Class<? extends Activity> screen) throws Exception {
        main.findViewById(R.id.rbtnWork).performClick();
        idle();
        return clickTile(main, screen);
    }

    /** zhangsan plans next week (a store's first shift each day); the manager (lisi) passes it from the PBSH tile, and it leaves the pending approvals for the Passed tab, where a passed plan without lines opens its detail too. */
    @Test
    public void aWeekPlannedInTheAppIsPassedByTheManager() throws Exception {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A plan of zhangsan's, applied three days ago and passed, whose detail holds no lines.
        sServer.putRow("MS301_PromotionPlanApply", AppStartTest.row("TID", EMPTY_PLAN, "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c", "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0",
                "PersonName", "张三", "ApplyDateTime", day(-3, "yyyy-MM-dd") + " 10:00:00", "PlanStartDate", day(-21, "yyyy-MM-dd"), "PlanEndDate", day(-15, "yyyy-MM-dd"), "ApprovalStatus", "1", "IsDelete", "0"));
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity plans = openTile(main, ScheduleV2ListActivity.class);
        plans.findViewById(R.id.BtnRRight1).performClick();
        ScheduleV2AddActivity add = (ScheduleV2AddActivity) follow(plans);
        for (int i = 0; i < 30 && ((ExpandableListView) add.findViewById(R.id.exlvlistview)).getExpandableListAdapter().getGroupCount() == 0; i++) idle();
        ExpandableListView days = add.findViewById(R.id.exlvlistview);
        String nextMonday = net.fentalio.framework.utils.DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", ScheduleV2AddModel.getDefaultSelectedWeekMondayCalendar());
        for (int day = 0; day < 7; day++) {
            // the day's first store, in the drawn list (scrolled to as a user does)
            View store = CustomerJobs.drawnRow(add.getWindow(), days, days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(day, 0)));
            CompoundButton shift = (CompoundButton) ((ViewGroup) store.findViewById(R.id.layout)).getChildAt(0);
            assertTrue(shift.isShown());
            shift.performClick();
        }
        add.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && !add.isFinishing(); i++) idle();
        assertTrue(add.isFinishing());
        AppStartTest.logOut(main);

        main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        ScheduleApprovalListActivity list = (ScheduleApprovalListActivity) openTile(main, ScheduleApprovalListActivity.class);
        net.fentalio.vsfa.v003v.component.RecyclerListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && pendingRow(rows, nextMonday) < 0; i++) idle();
        // Search (the last 7 days, person 张三) lists both of zhangsan's pending plans, the seeded one and this one, without a pull-up.
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btn_quick_select_date2));
        ((android.widget.EditText) search.findViewById(R.id.edtPersonName)).setText("张三");
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        for (int i = 0; i < 30 && rows.getListAdapter().getCount() < 2; i++) idle();
        assertEquals(2, rows.getListAdapter().getCount());
        int row = pendingRow(rows, nextMonday);
        assertTrue("next week's plan is not pending", row >= 0);
        // The rows draw with the applicant and the application time; the plan's row is tapped.
        AppStartTest.layOut(list, 1920);
        assertTrue(rows.getChildAt(row).isShown());
        assertTrue(((android.widget.TextView) rows.getChildAt(row).findViewById(R.id.txvPerson)).getText().length() > 0);
        assertTrue(((android.widget.TextView) rows.getChildAt(row).findViewById(R.id.txvInfo1)).getText().length() > 0);
        rows.getChildAt(row).performClick();
        ScheduleApprovalDetailActivity detail = (ScheduleApprovalDetailActivity) follow(list);
        for (int i = 0; i < 30 && !detail.findViewById(R.id.btnPass).isShown(); i++) idle();
        for (int i = 0; i < 30 && loading(); i++) idle();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.btnPass).performClick();
        for (int i = 0; i < 30 && !(ShadowDialog.getLatestDialog() != before && isConfirm(ShadowDialog.getLatestDialog())); i++) idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && !detail.isFinishing(); i++) idle();
        assertTrue(detail.isFinishing());
        org.robolectric.Shadows.shadowOf(list).receiveResult(detail.getIntent(), android.app.Activity.RESULT_OK, null);
        for (int i = 0; i < 30 && pendingRow(rows, nextMonday) >= 0; i++) idle();
        assertEquals(-1, pendingRow(rows, nextMonday));
        // The Passed tab lists it.
        AppStartTest.layOut(list, 1920);
        android.widget.RadioButton passed = list.findViewById(R.id.btn1);
        assertEquals("Passed", passed.getText().toString());
        AppStartTest.tap(passed);
        for (int i = 0; i < 30 && pendingRow(rows, nextMonday) < 0; i++) idle();
        assertEquals("1", ((ScheduleApprovalListModel.ResponseListItem) rows.getListAdapter().getItem(pendingRow(rows, nextMonday))).ApprovalStatus);
        // The passed plan without lines opens its detail too, which stays open.
        int empty = -1;
        for (int i = 0; i < rows.getListAdapter().getCount(); i++) {
            if (EMPTY_PLAN.equals(((ScheduleApprovalListModel.ResponseListItem) rows.getListAdapter().getItem(i)).ms301Tid)) empty = i;
        }
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(rows.getChildAt(empty));
        ScheduleApprovalDetailActivity shown = (ScheduleApprovalDetailActivity) follow(list);
        for (int i = 0; i < 30 && ((android.widget.TextView) shown.findViewById(R.id.txvApprovalStatus)).length() == 0; i++) idle();
        assertTrue(((android.widget.TextView) shown.findViewById(R.id.txvApprovalStatus)).length() > 0);
        assertFalse(shown.isFinishing());
    }

    private static final String EMPTY_PLAN = "7c2e9a41-3b5d-4f86-a1e0-9d4c6b2f8e13";

    /** The row of the plan that starts on the day (pending, or on the tab shown), or -1. */
    private static int pendingRow(net.fentalio.vsfa.v003v.component.RecyclerListView rows, String start) {
        for (int i = 0; i < rows.getListAdapter().getCount(); i++) {
            if (start.equals(((ScheduleApprovalListModel.ResponseListItem) rows.getListAdapter().getItem(i)).PlanStartDate)) return i;
        }
        return -1;
    }

    /** The detail's own load shows a progress dialog; the pass button's question is a plain AlertDialog. */
    private static boolean loading() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    private static boolean isConfirm(android.app.Dialog d) {
        return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
    }
}
