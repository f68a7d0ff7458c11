package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonActivity;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonSettingSelectBelongFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 协同拜访 (template 05): the colleague's stores, once listed, are fetched again when the list is pulled down. */
@RunWith(RobolectricTestRunner.class)
public class AccompaniedVisitPullTest extends TemplateJobs {
    @Test
    public void pullingTheStoresDownFetchesThemAgain() throws Exception {
        AccompaniedVisitTest.showSettingTabs();
        WorkWithPersonActivity visit = (WorkWithPersonActivity) openTemplate("协同拜访");
        FragmentActivity setting = (FragmentActivity) next(visit);
        View belong = null;
        for (Fragment f : setting.getSupportFragmentManager().getFragments())
            if (f instanceof WorkWithPersonSettingSelectBelongFragment) belong = f.getView();
        AccompaniedVisitTest.pickLisi(setting, belong);
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(belong.findViewById(R.id.btnSave));
        pump(1000);
        shadowOf(visit).receiveResult(setting.getIntent(), Activity.RESULT_OK, null);
        ListView stores = visit.findViewById(R.id.listView);
        for (int i = 0; i < 50 && stores.getAdapter().getCount() == 0; i++) pump(200);
        // The store is renamed on the server; a pull at the list's top fetches it anew.
        java.util.Map<String, String> store = null;
        for (java.util.Map<String, String> c : sServer.getRows("MS07_Customer"))
            if ("7d11fe7b-7d65-5790-9ba5-6f8943e90dd6".equalsIgnoreCase(c.get("TID"))) store = new java.util.LinkedHashMap<>(c);
        store.put("CustomerName", "家家乐副食店二店");
        sServer.putRow("MS07_Customer", store);
        AppStartTest.layOut(visit, 1920);
        SwipeRefreshLayout pull = visit.findViewById(R.id.swipeRefreshLayout);
        AppStartTest.pullDown(pull);
        for (int i = 0; i < 50 && pull.isRefreshing(); i++) pump(200);
        assertEquals("家家乐副食店二店", ((CustomerEntity) stores.getAdapter().getItem(0)).getCustomerName());
    }
}
