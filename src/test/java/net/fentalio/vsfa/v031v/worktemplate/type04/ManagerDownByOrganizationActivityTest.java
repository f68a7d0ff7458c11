package net.fentalio.vsfa.v031v.worktemplate.type04;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.runServices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v129v.jmlmp.SunCustomerAddActivity;
import net.fentalio.vsfa.v129v.jmlmp.SunCustomerListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Download by organization (the Sun project's add page > download): organizations under the user's are downloaded, and a downloaded one updated. */
@RunWith(RobolectricTestRunner.class)
public class ManagerDownByOrganizationActivityTest {
    private static final String ROOT = "33d6eb3d-6d2f-540b-a70d-cf259ac0bd05";
    private static final String ORG_A = "6c1f0a52-3d7e-5b19-8a40-2e9d7c5b1a21";
    private static final String LISI_SHOP = "7d11fe7b-7d65-5790-9ba5-6f8943e90dd6";

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        // Two more sales groups under 华东销售部, besides 华东一组; 李四 works in 华东二组.
        AppStartTest.server().putRow("MS03_Organization", AppStartTest.row("TID", ORG_A, "OrgName", "华东二组", "OrgNumber", "HD0102",
                "OrgType", "1", "ParentID", ROOT, "IsEnabled", "1", "IsDelete", "0"));
        AppStartTest.server().putRow("MS03_Organization", AppStartTest.row("TID", "6c1f0a52-3d7e-5b19-8a40-2e9d7c5b1a22", "OrgName", "华东三组",
                "OrgNumber", "HD0103", "OrgType", "1", "ParentID", ROOT, "IsEnabled", "1", "IsDelete", "0"));
        AppStartTest.server().putRow("RS01_Person_Org", AppStartTest.row("TID", "6c1f0a52-3d7e-5b19-8a40-2e9d7c5b1a23",
                "PersonID", "210c4aec-3e13-5c6c-8b66-43bc2c54e254", "OrgID", ORG_A, "PersonTypeKey", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static <T extends Fragment> T page(ManagerDownByOrganizationActivity down, Class<T> cls) {
        for (Fragment f : down.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private static int rowOf(ListView list, String orgName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String name = item instanceof ManagerDownOrganizationEntity ? ((ManagerDownOrganizationEntity) item).getOrgName() : String.valueOf(((ITreeNode) item).getName());
            if (orgName.equals(name)) return i;
        }
        throw new AssertionError("no row " + orgName);
    }

    /** Taps the download button on the organization's row of the organization page. */
    private static void download(ManagerDownByOrganizationActivity down, String orgName) throws Exception {
        ListView orgs = page(down, ManagerSelectOrganizationDownFragment.class).getView().findViewById(R.id.listView);
        AppStartTest.layOut(down, 1920);
        AppStartTest.tap(AppStartTest.drawnRow(orgs, rowOf(orgs, orgName)).findViewById(R.id.imgDownLoad));
    }

    private static String offlineName(String orgId, String customerId) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(orgId).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT CustomerName FROM Customers WHERE TID = ?", new String[]{customerId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aDownloadedOrgUpdatedWhileTwoOthersDownloadIsDownloadedAgain() throws Exception {
        SunCustomerListActivity list = CustomerJobs.openTile("zhangsan", SunCustomerListActivity.class);
        // The list would sort by where the salesman is: he stops its locating box (back, then Yes to its question).
        ShadowDialog.getLatestDialog().onBackPressed();
        pump(500);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        list.findViewById(R.id.btnRight).performClick();
        pump(500);
        SunCustomerAddActivity add = Robolectric.buildActivity(SunCustomerAddActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        pump(1000);
        add.findViewById(R.id.imgBtnOne).performClick();
        pump(500);
        ManagerDownByOrganizationActivity down = Robolectric.buildActivity(ManagerDownByOrganizationActivity.class,
                shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
        pump(1000);
        down.findViewById(R.id.btnOraganization).performClick();
        pump(500);

        download(down, "华东二组");
        for (int i = 0; i < 100 && !"2".equals(DBHelper.getStringByArgs("SELECT Status FROM ManagerDownOrganization WHERE TID = ?1", new String[]{ORG_A})); i++) {
            runServices(200);
        }
        runServices(500);
        assertEquals("家家乐副食店", offlineName(ORG_A, LISI_SHOP));

        // The shop is renamed on the server; the user downloads the two other groups and, while they download, updates 华东二组.
        Map<String, String> shop = null;
        for (Map<String, String> c : AppStartTest.server().getRows("MS07_Customer")) if (LISI_SHOP.equals(c.get("TID"))) shop = new LinkedHashMap<>(c);
        shop.put("CustomerName", "家家乐副食店(新)");
        AppStartTest.server().putRow("MS07_Customer", shop);
        download(down, "华东一组");
        download(down, "华东三组");
        down.findViewById(R.id.btnDown).performClick();
        pump(500);
        ListView downloaded = page(down, ManagerDownFragment.class).getView().findViewById(R.id.listView);
        AppStartTest.layOut(down, 1920);
        AppStartTest.tapDrawnRow(downloaded, rowOf(downloaded, "华东二组"));
        pump(500);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("更新", menu.getListView().getAdapter().getItem(0));
        CustomerJobs.tapDrawnRow(menu.getWindow(), menu.getListView(), 0);

        String done = down.getString(R.string.text_label_downloaded);
        for (int i = 0; i < 100; i++) {
            runServices(200);
            AppStartTest.layOut(down, 1920);
            TextView status = AppStartTest.drawnRow(downloaded, rowOf(downloaded, "华东二组")).findViewById(R.id.txvLoadStatus);
            // done once its row reads downloaded and no organization is downloading any more
            if (done.contentEquals(status.getText()) && "0".equals(DBHelper.getStringByArgs("SELECT count(0) FROM ManagerDownOrganization WHERE Status = '1'", new String[0]))) break;
        }
        assertEquals("家家乐副食店(新)", offlineName(ORG_A, LISI_SHOP));
    }
}
