package net.fentalio.vsfa.v113v.fee.bx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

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

/** Delete an agreement (fee list, W:FEE01): a pending agreement is marked deleted and the change queued for upload. */
@RunWith(RobolectricTestRunner.class)
public class FeeViewActivityTest {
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
    public void aPendingAgreementIsDeletedAndQueued() throws Exception {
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
        AppStartTest.tapDrawnRow(menu, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.isFinishing());
        assertEquals("1", DBHelper.getScalarByArgs("SELECT IsDelete FROM MS174_FeeAgreement WHERE TID = ?", tid));
        assertEquals("1", DBHelper.getScalarByArgs("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'MS174_FeeAgreement'"));
    }
}
