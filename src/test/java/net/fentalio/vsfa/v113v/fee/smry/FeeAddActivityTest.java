package net.fentalio.vsfa.v113v.fee.smry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Add a fee agreement (fee list, W:FEE01, the seed company's SMRY mode): the display fee typed into its box is the agreement's amount. */
@RunWith(RobolectricTestRunner.class)
public class FeeAddActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps the view on the screen, then the row of the list dialog it opens that shows the label, and its confirm button. */
    private static void pick(Activity a, View field, String label) throws Exception {
        AppStartTest.layOut(a, 1920);
        AppStartTest.tap(AppStartTest.onScreen(field));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog d = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(d.getWindow(), 1920);
        ListView rows = d.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), label)) AppStartTest.tap(rows.getChildAt(i));
        }
        View ok = d.findViewById(android.R.id.button2);
        if (d.isShowing() && ok != null) AppStartTest.tap(ok);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean shows(View v, String label) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().startsWith(label);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** Taps the box on the screen, as a finger does before typing, and types the text. */
    public static void type(Activity a, View box, String text) throws Exception {
        AppStartTest.layOut(a, 1920);
        AppStartTest.tap(AppStartTest.onScreen(box));
        assertTrue(box.isFocused());
        ((EditText) box).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theTypedDisplayFeeIsTheAgreementsAmount() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", FeeManagerListActivity.class);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(AppStartTest.onScreen(list.findViewById(R.id.btnRight)));
        Activity pick = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(pick.findViewById(android.R.id.list), 0);
        shadowOf(list).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof FeeAddActivity);

        type(add, add.findViewById(R.id.edtAmount), "300");
        pick(add, add.findViewById(R.id.txvFeeSelectItem), "堆头");
        AppStartTest.layOut(add, 1920);
        type(add, ((ViewGroup) add.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.edtCount), "2");
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.BtnRRight1)));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(add.isFinishing());
        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE FeeNumber NOT LIKE 'FY%'");
        assertEquals(300, Double.parseDouble(DBHelper.getStringByArgs("SELECT Amount FROM MS174_FeeAgreement WHERE TID = ?1", feeId)), 0);
        assertEquals(300, Double.parseDouble(DBHelper.getStringByArgs("SELECT DisplayFee FROM TS110_FeeAgreementPromotion WHERE FeeAgreementID = ?1", feeId)), 0);
    }
}
