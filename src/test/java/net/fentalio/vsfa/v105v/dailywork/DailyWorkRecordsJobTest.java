package net.fentalio.vsfa.v105v.dailywork;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyReviewFragment;
import net.fentalio.vsfa.v105v.dailywork.review.DailyWorkDetailActivity;
import net.fentalio.vsfa.v105v.dailywork.review.DailyWorkListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Daily work records (R: GZ02): the user's collected daily work, filtered by keyword and by date, one opened with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class DailyWorkRecordsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static DailyWorkListActivity openRecords() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnReview).performClick();
        pump(1000);
        AppStartTest.layOut(main, 1920);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyReviewFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
                if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == DailyWorkListActivity.class) {
                    grid.setSelection(i);
                    AppStartTest.layOut(main, 1920);
                    AppStartTest.tapDrawnRow(grid, i);
                    pump(1000);
                    Intent next = shadowOf(main).getNextStartedActivity();
                    assertEquals(DailyWorkListActivity.class.getName(), next.getComponent().getClassName());
                    return Robolectric.buildActivity(DailyWorkListActivity.class, next).setup().get();
                }
        }
        throw new AssertionError("no review tile for DailyWorkListActivity");
    }

    /** The customers of the drawn rows, on a phone's screen. */
    static String customers(ListView list) throws Exception {
        AppStartTest.layOut((Activity) list.getContext(), 1920);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(i == 0 ? "" : ",").append(((TextView) AppStartTest.drawnRow(list, i).findViewById(R.id.txvCustomerName)).getText());
        return s.toString();
    }

    /**
     * The two seeded records (today at 好又多超市, five days ago at 联华便利店) are listed newest first; a keyword
     * keeps the one whose customer matches, the "today" range keeps today's; that one opens with its item group as tab.
     */
    @Test
    public void recordsAreFilteredByKeywordAndDateAndOpen() throws Exception {
        DailyWorkListActivity records = openRecords();
        ListView list = records.findViewById(R.id.lv_review_dailywork);
        assertEquals("好又多超市,联华便利店", customers(list));

        ((EditText) records.findViewById(R.id.ed_shopname_searched)).setText("联华");
        pump(500);
        assertEquals("联华便利店", customers(list));
        ((EditText) records.findViewById(R.id.ed_shopname_searched)).setText("");
        pump(500);

        records.findViewById(R.id.tv_time_searched).performClick();
        pump(500);
        ListView ranges = (ListView) shadowOf(records.getApplication()).getLatestPopupWindow().getContentView();
        View popup = ranges.getRootView();
        popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        popup.layout(0, 0, 1080, popup.getMeasuredHeight());
        AppStartTest.tapDrawnRow(ranges, 1); // today
        pump(500);
        assertEquals("好又多超市", customers(list));

        AppStartTest.layOut(records, 1920);
        AppStartTest.tapDrawnRow(list, 0);
        pump(500);
        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(DailyWorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        DailyWorkDetailActivity work = Robolectric.buildActivity(DailyWorkDetailActivity.class, detail).setup().get();
        pump(1000);
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        assertEquals(1, tabs.getChildCount());
        assertEquals("陈列", ((RadioButton) tabs.getChildAt(0)).getText().toString());
    }
}
