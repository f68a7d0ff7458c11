package net.fentalio.vsfa.v115v.jmlrxsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Daily coin report (W:JMLRXSB, zhangsan, an org manager): picks the sub-org, adds a product of its rule, saves and finds the put pending. */
@RunWith(RobolectricTestRunner.class)
public class JMLRXSB_ListActivityTest {
    private static final String MILK = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";
    private static final String TODAYS_PUT = "3e5f7a90-1b2c-5d3e-8f4a-5b6c7d8e9f01"; // tables_fee.json

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void aDailyPutIsSavedForThePickedOrg() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLRXSB_ListActivity.class);
        ListAdapter before = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        Set<String> old = new HashSet<>();
        for (int i = 0; i < before.getCount(); i++) old.add(((MS214_SalePutEntity) before.getItem(i)).getTID());

        list.findViewById(R.id.BtnRRight1).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof JMLRXSB_AddOrEditActivity);
        // an org manager first picks one of the orgs under his own
        Activity orgPick = FeeManagerListActivityTest.startNext(add);
        assertTrue(orgPick instanceof JMLRXSB_SelectOrgActivity);
        ListView orgs = orgPick.findViewById(android.R.id.list);
        assertEquals(1, orgs.getAdapter().getCount());
        AppStartTest.layOut(orgPick, 1920);
        AppStartTest.tapDrawnRow(orgs, 0);
        shadowOf(add).receiveResult(orgPick.getIntent(), shadowOf(orgPick).getResultCode(), shadowOf(orgPick).getResultIntent());
        pump();
        assertEquals("华东一组", ((TextView) add.findViewById(R.id.txvSelectOrg)).getText().toString());

        add.findViewById(R.id.btnAddProduct).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(add);
        assertTrue(pick instanceof OrderSelectProductActivity);
        ListView products = pick.findViewById(R.id.lv_product);
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (MILK.equals(((OrderProductEntity) products.getAdapter().getItem(i)).getProductID())) {
                products.setSelection(i);
                AppStartTest.layOut(pick, 1920);
                View select = AppStartTest.drawnRow(products, i).findViewById(R.id.ll_product_select);
                AppStartTest.tap(AppStartTest.onScreen(select));
            }
        }
        pick.findViewById(R.id.btnSave).performClick();
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        pump();

        // 3 at the rule's price 60 and rate 2
        ListView lines = add.findViewById(R.id.new_lv_order_list);
        assertEquals(1, lines.getAdapter().getCount());
        AppStartTest.layOut(add, 1920);
        EditText count = AppStartTest.drawnRow(lines, 0).findViewById(R.id.edt_Small_count);
        assertTrue(count.isShown());
        count.setText("3");
        assertEquals("180.00", ((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString());
        assertEquals("6.00", ((TextView) add.findViewById(R.id.txvFenChengAmount)).getText().toString());
        // As in OrderStepJobsTest: the org and product pickers' finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        add.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(add.isFinishing());

        Activity again = Robolectric.buildActivity(JMLRXSB_ListActivity.class, list.getIntent()).setup().get();
        pump();
        ListAdapter after = ((ListView) again.findViewById(android.R.id.list)).getAdapter();
        MS214_SalePutEntity put = null;
        for (int i = 0; i < after.getCount(); i++) {
            if (!old.contains(((MS214_SalePutEntity) after.getItem(i)).getTID())) put = (MS214_SalePutEntity) after.getItem(i);
        }
        assertNotNull(put);
        // The daily reports are drawn at a phone's size.
        AppStartTest.layOut(again, 1920);
        assertTrue(((ListView) again.findViewById(android.R.id.list)).getChildAt(0).isShown());
        assertEquals("01", put.getStatusKey());
        assertEquals("33d6eb3d-6d2f-540b-a70d-cf259ac0bd15", put.getOrgID());
        Map<String, String> counts = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(put.getTID());
        assertEquals(1, counts.size());
        assertEquals(3, Double.parseDouble(counts.get(MILK)), 0.001);

        // today's pending put of the seeds (6 milk at 60, rate 2): its row shows when it was put, its detail the totals
        ListView puts = again.findViewById(android.R.id.list);
        for (int i = 0; i < puts.getCount(); i++) {
            if (TODAYS_PUT.equals(((MS214_SalePutEntity) puts.getItemAtPosition(i)).getTID())) {
                assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).format(java.time.format.DateTimeFormatter.ofPattern("yyyy年MM月dd日")) + " 08:30:00",
                        ((TextView) AppStartTest.drawnRow(puts, i).findViewById(R.id.txvTitle)).getText().toString());
                AppStartTest.tapDrawnRow(puts, i);
            }
        }
        Activity detail = FeeManagerListActivityTest.startNext(again);
        assertTrue(detail instanceof JMLRXSB_ListItemDetailActivity);
        assertEquals("360.00", ((TextView) detail.findViewById(R.id.txvTotalAmount)).getText().toString());
        assertEquals("12.00", ((TextView) detail.findViewById(R.id.txvFenChengAmount)).getText().toString());
    }

    /** The org picker's search typed with capital letters (KA华东) finds the org named with them (KA华东一组). */
    @Test
    public void theOrgIsFoundByACapitalLetterSearch() throws Exception {
        net.fentalio.vsfa.v104v.work.VisitJobsTest.login(AppStartTest.server());
        net.fentalio.framework.db.DBHelper.execSQLByArgs("UPDATE MS03_Organization SET OrgName = 'KA华东一组' WHERE TID = ?1", new Object[]{"33d6eb3d-6d2f-540b-a70d-cf259ac0bd15"});
        Activity orgPick = Robolectric.buildActivity(JMLRXSB_SelectOrgActivity.class).setup().get();
        ((EditText) orgPick.findViewById(R.id.edSearch)).setText("KA华东");
        pump();
        assertEquals(1, ((ListView) orgPick.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
