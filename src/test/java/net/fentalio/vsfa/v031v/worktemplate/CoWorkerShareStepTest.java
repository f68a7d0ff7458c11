package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v129v.jmlmp.QiHuaXingWeiLinFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The template's co-worker share step (企划行为令, step 29): a colleague from the server's staff list gets 30%, the user keeps 70%; both shares (JML220) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class CoWorkerShareStepTest extends TemplateJobs {
    @Test
    public void theSharesAreSavedWithTheVisit() throws Exception {
        Activity list = openTemplate("自选拜访");
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(list.findViewById(R.id.listView), 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        ViewPager pager = work.findViewById(R.id.viewPager1);
        QiHuaXingWeiLinFragment step = null;
        for (int i = 0; i < pager.getAdapter().getCount() && step == null; i++) {
            pager.setCurrentItem(i);
            pump(500);
            for (Fragment f : work.getSupportFragmentManager().getFragments())
                if (f instanceof QiHuaXingWeiLinFragment && f.getView() != null && pager.getCurrentItem() == i) step = (QiHuaXingWeiLinFragment) f;
        }
        step.getView().findViewById(R.id.btnAdd).performClick();
        pump(2000);
        // The staff list from the server, without the user: 李四 first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView staff = dialog.findViewById(android.R.id.list);
        for (int i = 0; i < 20 && staff.getAdapter().getCount() == 0; i++) pump(200);
        AppStartTest.layOut(dialog.getWindow(), 1920);
        assertEquals("李四", ((TextView) AppStartTest.drawnRow(staff, 0).findViewById(android.R.id.text1)).getText().toString());
        AppStartTest.tapDrawnRow(staff, 0);
        pump(500);
        net.fentalio.vsfa.v003v.component.RecyclerListView shares = step.getView().findViewById(R.id.listView);
        assertEquals(1, shares.getListAdapter().getCount());
        AppStartTest.layOut(work, 1920);
        android.view.View row = shares.getChildAt(0);
        // the share's row wraps its content, leaving room under it for the next colleague's row
        assertTrue(row.getBottom() < shares.getHeight());
        assertTrue(row.findViewById(R.id.etCount).isShown());
        // lowering a share that was set first is not counted twice against the 100% total
        ((TextView) row.findViewById(R.id.etCount)).setText("80");
        pump(1500);
        ((TextView) row.findViewById(R.id.etCount)).setText("30");
        pump(1500);
        assertEquals("70%", ((TextView) step.getView().findViewById(R.id.txvSelectedCount)).getText().toString());

        String visit = finishVisit(work);
        assertEquals("30", DBHelper.getStringByArgs("SELECT Rate FROM JML220_QiHuaWorkPersonID WHERE WorkRecordID = ? AND PersonID = ?", visit, "210c4aec-3e13-5c6c-8b66-43bc2c54e254"));
        String mine = DBHelper.getStringByArgs("SELECT TID FROM JML220_QiHuaWorkPersonID WHERE WorkRecordID = ? AND PersonID = ? AND Rate = '70'", visit, "02b79dcd-904a-529f-acb5-3dadc8403bb0");
        assertTrue(uploadedRow("JML220_QiHuaWorkPersonID", mine));
    }
}
