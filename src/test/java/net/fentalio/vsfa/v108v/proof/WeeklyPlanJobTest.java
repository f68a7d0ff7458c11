package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Weekly plan (W:GZJZ01 > 工作计划): next week's seven days, each with morning and afternoon work, are saved as MS136 rows and uploaded; the review names a day's picked work type. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyPlanJobTest extends AttendanceJobs {
    /** Day i's row as a phone's screen draws it, the list scrolled to it as a user scrolls. */
    static View day(Activity screen, RecyclerView days, int i) {
        ((LinearLayoutManager) days.getLayoutManager()).scrollToPositionWithOffset(i, 0);
        // laid out at once: AppStartTest.layOut idles the looper, whose window pass at the emulator's default size drops the scroll
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return days.getLayoutManager().findViewByPosition(i);
    }

    @Test
    public void aFullWeekPlanIsSavedAndUploaded() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        Activity menu = openWorkTile("zhangsan", WorkProofMenuActivity.class);
        GridView tiles = menu.findViewById(R.id.gridView);
        AppStartTest.layOut(menu, 1920);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((MenuItem) tiles.getAdapter().getItem(i)).ClassType == WorkPlanActivity.class) AppStartTest.tapDrawnRow(tiles, i);
        WorkPlanActivity plan = (WorkPlanActivity) follow(menu);
        RecyclerView days = plan.findViewById(R.id.listView);
        assertEquals(7, days.getAdapter().getItemCount());
        for (int i = 0; i < 7; i++) {
            ((TextView) AppStartTest.onScreen(day(plan, days, i).findViewById(R.id.edtAMContent))).setText("next week visits");
            ((TextView) AppStartTest.onScreen(day(plan, days, i).findViewById(R.id.edtPMContent))).setText("next week meeting");
        }
        // Monday morning's work type: the box offers the company's work types, the first is tapped.
        AutoCompleteTextView type = (AutoCompleteTextView) AppStartTest.onScreen(day(plan, days, 0).findViewById(R.id.txvTypeAM));
        AppStartTest.tap(type); // the first touch focuses the box
        AppStartTest.tap(type);
        assertTrue("no work types offered", type.isPopupShowing());
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView types = ((ListPopupWindow) popup.get(type)).getListView();
        View shown = types.getRootView();
        shown.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
        assertEquals("门店拜访", ((TextView) AppStartTest.drawnRow(types, 0)).getText().toString());
        AppStartTest.tapDrawnRow(types, 0);
        assertEquals("门店拜访", type.getText().toString());
        plan.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(plan.isFinishing());
        assertEquals("7", DBHelper.getString("SELECT COUNT(*) FROM MS136_WorkRecordScore WHERE AMPlanContent = 'next week visits' AND PMPlanContent = 'next week meeting'"));
        assertTrue(uploaded("MS136_WorkRecordScore", DBHelper.getString("SELECT TID FROM MS136_WorkRecordScore ORDER BY PlanDate DESC")));

        // The review (工作点评), moved on to next week, shows Monday morning's type by its name.
        AppStartTest.layOut(menu, 1920);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((MenuItem) tiles.getAdapter().getItem(i)).ClassType == WorkReviewActivity.class) AppStartTest.tapDrawnRow(tiles, i);
        WorkReviewActivity review = (WorkReviewActivity) follow(menu);
        AppStartTest.layOut(review, 1920);
        AppStartTest.tap(review.findViewById(R.id.nextWeek));
        RecyclerView reviewed = review.findViewById(R.id.listView);
        assertEquals("门店拜访", ((TextView) AppStartTest.onScreen(day(review, reviewed, 0).findViewById(R.id.txvTypeAM))).getText().toString());
    }
}
