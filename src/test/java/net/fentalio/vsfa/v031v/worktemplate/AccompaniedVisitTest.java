package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonActivity;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonSettingSelectBelongFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 协同拜访 (template 05): a colleague picked in the settings, the server sends their stores, one is visited through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class AccompaniedVisitTest extends TemplateJobs {
    /**
     * Lays out a popup window at a phone's width and the height it shows at and draws its frames, as the device does (the
     * tree's scroll to a new column ends as frames draw; until then its scroll view takes a touch as a drag).
     */
    static void layOut(android.widget.PopupWindow popup) throws InterruptedException {
        View root = popup.getContentView().getRootView();
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(popup.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, popup.getHeight());
            root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, popup.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            pump(500);
        }
    }

    /** The company's EnableWorkWithPersonOnlyShowScanQrMode at 0: the co-visit settings show their tabs (scan, person) rather than the scan page alone. */
    static void showSettingTabs() {
        sServer.putRow("CM01_LesseeCM", AppStartTest.row("TID", "6f1c2a4e-8b3d-4e5f-9a7c-1d2e3f4a5b6c", "LesseeCMKey", "EnableWorkWithPersonOnlyShowScanQrMode", "LesseeCMValue", "0", "Belong", "1", "IsDelete", "0"));
    }

    /**
     * Opens the settings' person page by its tab and its person tree, which starts at the user's organization, taps it, then
     * 李四 in the column of its people (the colleagues, the user left out), which it returns.
     */
    static ListView pickLisi(Activity setting, View belong) throws InterruptedException {
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(setting.findViewById(R.id.btn1));
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(belong.findViewById(R.id.spnBelonPerson));
        pump(1500);
        android.widget.PopupWindow tree = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup columns = tree.getContentView().findViewById(R.id.container);
        layOut(tree);
        AppStartTest.tapDrawnRow((ListView) columns.getChildAt(0), 0);
        pump(1000);
        layOut(tree);
        ListView people = (ListView) columns.getChildAt(1);
        int lisi = 0;
        while (!"李四".equals(((TextView) AppStartTest.drawnRow(people, lisi).findViewById(R.id.txvName)).getText().toString())) lisi++;
        AppStartTest.tapDrawnRow(people, lisi);
        pump(1000);
        return people;
    }

    @Test
    public void aColleaguesStoreIsVisitedAndTheWorkRecordUploaded() throws Exception {
        showSettingTabs();
        // Nobody chosen yet: the screen opens its settings at once.
        WorkWithPersonActivity visit = (WorkWithPersonActivity) openTemplate("协同拜访");
        FragmentActivity setting = (FragmentActivity) next(visit);
        View belong = null;
        for (Fragment f : setting.getSupportFragmentManager().getFragments())
            if (f instanceof WorkWithPersonSettingSelectBelongFragment) belong = f.getView();
        ListView people = pickLisi(setting, belong);
        // The colleagues' column opens beside the organization's.
        ViewGroup columns = (ViewGroup) people.getParent();
        assertEquals(columns.getChildAt(0).getRight(), people.getLeft());
        assertEquals(2, people.getAdapter().getCount());
        assertEquals("李四", ((TextView) belong.findViewById(R.id.spnBelonPerson)).getText().toString());
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(belong.findViewById(R.id.btnSave));
        pump(1000);
        assertTrue(setting.isFinishing());
        shadowOf(visit).receiveResult(setting.getIntent(), Activity.RESULT_OK, null);
        ListView stores = visit.findViewById(R.id.listView);
        for (int i = 0; i < 50 && stores.getAdapter().getCount() == 0; i++) pump(200);
        // 李四 serves one store on a route: 家家乐副食店.
        assertEquals(1, stores.getAdapter().getCount());
        assertEquals("7d11fe7b-7d65-5790-9ba5-6f8943e90dd6", ((CustomerEntity) stores.getAdapter().getItem(0)).getTID());
        AppStartTest.layOut(visit, 1920);
        AppStartTest.tapDrawnRow(stores, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(visit));
        assertEquals("1735b67b-b74d-545f-9638-566a07849b9e", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
        assertEquals("7d11fe7b-7d65-5790-9ba5-6f8943e90dd6", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
