package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonActivity;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonSettingSelectBelongFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v120v.asset.AssetFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 协同拜访 (template 05) with all of the colleague's stores: one that is not the user's gets its asset step's rows from the server. */
@RunWith(RobolectricTestRunner.class)
public class AccompaniedVisitAssetTest extends TemplateJobs {
    /** zhangsan accompanies 李四 to all his stores: 惠民便利店 is not zhangsan's, and its asset step lists its freezer, sent by the server. */
    @Test
    public void aColleaguesStoreShowsItsAssets() throws Exception {
        AccompaniedVisitTest.showSettingTabs();
        login();
        // Put after zhangsan's sync: only the visit's download brings it.
        sServer.putRow("MS184_Asset", AppStartTest.row("TID", "a55e7000-0000-4000-8000-000000000002", "AssetName", "冰柜B", "AssetNumber", "ZC-0002",
                "CustomerID", "806feee1-df9a-4c54-a7ea-23154b688737", "StatusKey", "02", "IsEnabled", "1", "IsDelete", "0"));
        WorkWithPersonActivity visit = (WorkWithPersonActivity) tapTile("协同拜访");
        FragmentActivity setting = (FragmentActivity) next(visit);
        View belong = null;
        for (Fragment f : setting.getSupportFragmentManager().getFragments())
            if (f instanceof WorkWithPersonSettingSelectBelongFragment) belong = f.getView();
        AccompaniedVisitTest.pickLisi(setting, belong);
        // All his stores, not only those on a route.
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(belong.findViewById(R.id.layoutShowCheck));
        AppStartTest.tap(belong.findViewById(R.id.btnSave));
        pump(1000);
        shadowOf(visit).receiveResult(setting.getIntent(), Activity.RESULT_OK, null);
        ListView stores = visit.findViewById(R.id.listView);
        for (int i = 0; i < 50 && stores.getAdapter().getCount() == 0; i++) pump(200);
        int store = 0;
        while (!"806feee1-df9a-4c54-a7ea-23154b688737".equals(((CustomerEntity) stores.getAdapter().getItem(store)).getTID())) store++;
        AppStartTest.layOut(visit, 1920);
        AppStartTest.tapDrawnRow(stores, store);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(visit);
        ListView assets = StepJobs.showStep(work, AssetFragment.class).getView().findViewById(android.R.id.list);
        pump(1500);
        // No box over the visit; the freezer is listed.
        assertEquals(work.getWindow().getDecorView(), AppStartTest.topWindow());
        AppStartTest.layOut(work, 1920);
        assertEquals(1, assets.getAdapter().getCount());
        assertEquals("ZC-0002", ((TextView) AppStartTest.drawnRow(assets, 0).findViewById(R.id.txvAssetNumber)).getText().toString());
    }
}
