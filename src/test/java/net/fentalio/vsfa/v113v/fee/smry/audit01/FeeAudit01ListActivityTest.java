package net.fentalio.vsfa.v113v.fee.smry.audit01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Fee audit (W:FEE_Audit01, lisi) of the seed company (fee mode SMRY): an agreement zhangsan adds from his fee list (W:FEE01) reaches lisi's pending tab, opens and is passed on the server. */
@RunWith(RobolectricTestRunner.class)
public class FeeAudit01ListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    @Test
    public void anAgreementAddedFromTheFeeListIsPassed() throws Exception {
        // zhangsan adds an agreement: a customer, the display fee and a fee item (堆头, which the customer's agreements lack) with its count.
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity fees = FeeManagerListActivityTest.openWorkTile(main, FeeManagerListActivity.class);
        fees.findViewById(R.id.btnRight).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(fees);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(pick.findViewById(android.R.id.list), 0);
        shadowOf(fees).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Activity add = FeeManagerListActivityTest.startNext(fees);
        assertTrue(add instanceof net.fentalio.vsfa.v113v.fee.smry.FeeAddActivity);
        ((TextView) add.findViewById(R.id.edtAmount)).setText("200");
        add.findViewById(R.id.txvFeeSelectItem).performClick();
        Dialog items = ShadowDialog.getLatestDialog();
        ListView rows = items.findViewById(android.R.id.list);
        AppStartTest.layOut(items.getWindow(), 1920);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (text(AppStartTest.drawnRow(rows, i)).contains("堆头")) AppStartTest.tapDrawnRow(rows, i);
        // the multi-choice list's confirm reads as one
        TextView confirm = items.findViewById(android.R.id.button2);
        assertEquals("Confirm", confirm.getText().toString());
        AppStartTest.tap(confirm);
        AppStartTest.layOut(add, 1920);
        ((EditText) add.findViewById(R.id.edtCount)).setText("2");
        add.findViewById(R.id.BtnRRight1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(add.isFinishing());
        // the saved agreement opens in its view
        assertTrue(FeeManagerListActivityTest.startNext(add) instanceof net.fentalio.vsfa.v113v.fee.smry.FeeViewActivity);
        String number = DBHelper.getStringByArgs("SELECT FeeNumber FROM MS174_FeeAgreement WHERE Amount = '200' AND FeeStatus = '01'");
        assertTrue(AttendanceJobs.uploaded("MS174_FeeAgreement", DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE FeeNumber = ?1", number)));

        // lisi: the added agreement waits with the seeded one, opens with its display fee, and is passed.
        AppStartTest.logOut(main);
        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", FeeAudit01ListActivity.class);
        RecyclerListView pending = list.findViewById(android.R.id.list);
        assertEquals(2, pending.getListAdapter().getCount());
        int row = number.equals(((FeeAudit01ListModel.ResponseListItem) pending.getListAdapter().getItem(0)).FeeNumber) ? 0 : 1;
        assertEquals(number, ((FeeAudit01ListModel.ResponseListItem) pending.getListAdapter().getItem(row)).FeeNumber);

        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(pending.getChildAt(row));
        Activity view = FeeManagerListActivityTest.startNext(list);
        // The agreement has no remark: only the remark row hides, the audit screen and its buttons show.
        AppStartTest.layOut(view, 1920);
        assertTrue(view.findViewById(R.id.btnNoPass).isShown());
        assertTrue(view.findViewById(R.id.btnPass).isShown());
        assertTrue(view instanceof FeeAudit01ViewActivity);
        AppStartTest.layOut(view, 1920);
        assertTrue(view.findViewById(R.id.btnPass).isShown());
        view.findViewById(R.id.btnPass).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(view.isFinishing());

        Activity again = Robolectric.buildActivity(FeeAudit01ListActivity.class, list.getIntent()).setup().get();
        pump();
        assertEquals(1, ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getCount());
        again.findViewById(R.id.btn1).performClick();
        pump();
        FeeAudit01ListModel.ResponseListItem item = (FeeAudit01ListModel.ResponseListItem) ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter().getItem(0);
        assertEquals(number, item.FeeNumber);
        assertEquals("03", item.FeeStatusKey);
    }

    static String text(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void pump() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
