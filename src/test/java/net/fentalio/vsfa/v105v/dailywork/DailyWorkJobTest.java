package net.fentalio.vsfa.v105v.dailywork;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Daily work (W:GZ01): a downloaded category opens its work with a tab per object group; collecting is chosen, an item typed and the work saved. */
@RunWith(RobolectricTestRunner.class)
public class DailyWorkJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aCollectedDailyWorkIsSaved() throws Exception {
        Activity menu = FeeManagerListActivityTest.openWorkTile("zhangsan", MenuListActivity.class);
        AppStartTest.layOut(menu, 1920);
        GridView grid = menu.findViewById(R.id.gridView1);
        AppStartTest.tapDrawnRow(grid, 0);
        WorkManagerActivity work = (WorkManagerActivity) FeeManagerListActivityTest.startNext(menu);
        // One tab per object group of the category, named after it.
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        assertEquals(1, tabs.getChildCount());
        assertEquals("陈列", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("门店巡查", ((TextView) work.findViewById(R.id.txvTitle)).getText().toString());

        // The group is optional (mode 02): "collect" is chosen, which lists the items of its one object.
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f instanceof CprFragment) page = f.getView();
        AppStartTest.layOut(work, 1920);
        AppStartTest.tap(AppStartTest.onScreen(page.findViewById(R.id.canCollect)));
        pump(500);
        AppStartTest.layOut(work, 1920);
        ExpandableListView list = page.findViewById(R.id.listView);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txvTitle);
            if (title != null && "排面数".equals(title.getText().toString())) row = list.getChildAt(i);
        }
        EditText shelves = row.findViewById(R.id.editText1);
        shelves.requestFocus();
        shelves.setText("9");
        pump(300);
        shelves.clearFocus();
        pump(300);
        work.findViewById(R.id.btnRight).performClick();
        pump(3000);
        // The group's collect and its item's value are saved and queued for upload.
        assertEquals("9", DBHelper.getString("SELECT d.ItemValue FROM MS60_DailyWorkCollect m JOIN TS16_DailyWorkCollectDetail d ON d.DailyWorkCollectID = m.TID JOIN t_sync_task_record_detail u ON u.f_table_id = m.TID AND u.f_table_name = 'MS60_DailyWorkCollect' WHERE m.RS33ID = 'f6a7b8c9-d0e1-5f2a-9b3c-5d6e7f8a9b57' AND d.DailyWorkItemID = '8e1f2a3b-4c5d-5e6f-8a9b-0c1d2e3f4a51'"));
        // Back on the list, which is rebuilt when the work returns, the category keeps its icon.
        int icon = ((MenuItem) grid.getAdapter().getItem(0)).ImageResId;
        shadowOf(menu).receiveResult(work.getIntent(), shadowOf(work).getResultCode(), null);
        pump(500);
        assertEquals(icon, ((MenuItem) grid.getAdapter().getItem(0)).ImageResId);
    }
}
