package net.fentalio.vsfa.v113v.fee.bx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a fee agreement (fee list, W:FEE01, BX mode): a customer, a cash item with count and amount, saved and queued. */
@RunWith(RobolectricTestRunner.class)
public class FeeAddActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        // This company keeps its fee agreements in the BX mode (C461; the seed company's is SMRY).
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "BX", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void anAgreementIsSavedAndQueuedOnlyWithItsAmount() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", FeeManagerListActivity.class);
        java.util.List<MS174_FeeAgreementEntity> before = new MS174_FeeAgreementEntity.DAO(list).getALLList();
        list.findViewById(R.id.btnRight).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(pick.findViewById(android.R.id.list), 0);
        shadowOf(list).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Activity add = FeeManagerListActivityTest.startNext(list);
        add.findViewById(R.id.txvFeePayType).performClick();
        choose(1);
        assertEquals("现金", ((TextView) add.findViewById(R.id.txvFeePayType)).getText().toString());
        add.findViewById(R.id.txvFeePayCount).performClick();
        choose(0);
        add.findViewById(R.id.txvFeeSelectItem).performClick();
        choose(0);
        pump(add);
        ((EditText) add.findViewById(R.id.edtCount)).setText("3");

        // no amount yet: the code's message, nothing saved
        add.findViewById(R.id.BtnRRight1).performClick();
        pump(add);
        assertEquals(String.format(add.getString(R.string.p1004), "陈列费"), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(before.size(), new MS174_FeeAgreementEntity.DAO(add).getALLList().size());

        ((EditText) add.findViewById(R.id.layout_duixian_cash).findViewById(R.id.edtCount)).setText("500");
        pump(add);
        add.findViewById(R.id.BtnRRight1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump(add);
        assertTrue(add.isFinishing());
        MS174_FeeAgreementEntity fee = null;
        for (MS174_FeeAgreementEntity f : new MS174_FeeAgreementEntity.DAO(add).getALLList()) {
            if (before.stream().noneMatch(b -> b.getTID().equals(f.getTID()))) fee = f;
        }
        assertEquals("01", fee.getFeeStatus());
        assertEquals("500", fee.getAmount());
        assertEquals("1", count("SELECT COUNT(*) FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = ? AND Amount = '500' AND Count = '3'", fee.getTID()));
        assertEquals("1", count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'MS174_FeeAgreement' AND f_task_id = ?", fee.getTID()));
    }

    /** Taps row i of the list dialog on top, then its confirm button in a multi-choice one. */
    public static void choose(int i) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(android.R.id.list);
        AppStartTest.layOut(d.getWindow(), 1920);
        AppStartTest.tapDrawnRow(rows, i);
        View ok = d.findViewById(android.R.id.button2);
        if (d.isShowing() && ok != null) ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pump(Activity a) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static String count(String sql, String arg) {
        return String.valueOf(DBHelper.getScalarByArgs(sql, arg));
    }
}
