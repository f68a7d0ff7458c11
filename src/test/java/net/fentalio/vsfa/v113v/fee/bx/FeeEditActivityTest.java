package net.fentalio.vsfa.v113v.fee.bx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Edit an agreement (fee list, W:FEE01, BX mode): the pending agreement's amount changed, saved as its new copy and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FeeEditActivityTest {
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
    public void thePendingAgreementsNewAmountIsSavedAndUploaded() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", FeeManagerListActivity.class);
        ListView rows = list.findViewById(R.id.listView);
        int i = "FY0002".equals(((MS174_FeeAgreementEntity) rows.getAdapter().getItem(0)).getFeeNumber()) ? 0 : 1;
        String tid = ((MS174_FeeAgreementEntity) rows.getAdapter().getItem(i)).getTID();
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(rows, i);
        Activity view = FeeManagerListActivityTest.startNext(list);

        view.findViewById(R.id.BtnRRight1).performClick();
        ListView menu = shadowOf(view.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.title_list);
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.tapDrawnRow(menu, 0);
        Activity edit = FeeManagerListActivityTest.startNext(view);
        assertTrue(edit instanceof FeeEditActivity);
        FeeAddActivityTest.pump(edit);
        EditText amount = edit.findViewById(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
        assertEquals("300", amount.getText().toString());
        amount.setText("450");
        FeeAddActivityTest.pump(edit);
        edit.findViewById(R.id.BtnRRight1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        FeeAddActivityTest.pump(edit);
        assertTrue(edit.isFinishing());

        assertEquals("1", String.valueOf(DBHelper.getScalarByArgs("SELECT IsDelete FROM MS174_FeeAgreement WHERE TID = ?", tid)));
        String newTid = String.valueOf(DBHelper.getScalarByArgs("SELECT TID FROM MS174_FeeAgreement WHERE FeeNumber = 'FY0002' AND IsDelete = '0'"));
        assertEquals("450", String.valueOf(DBHelper.getScalarByArgs("SELECT Amount FROM MS174_FeeAgreement WHERE TID = ?", newTid)));

        CustomerJobs.runServices(5000);
        List<Map<String, String>> sent = AppStartTest.server().getUploadedRows("MS174_FeeAgreement");
        assertTrue(sent.stream().anyMatch(r -> newTid.equalsIgnoreCase(r.get("TID")) && "450".equals(r.get("Amount"))));
        assertTrue(sent.stream().anyMatch(r -> tid.equalsIgnoreCase(r.get("TID")) && "1".equals(r.get("IsDelete"))));
    }
}
