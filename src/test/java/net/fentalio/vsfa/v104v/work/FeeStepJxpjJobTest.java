package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.jxpj.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jxpj.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jxpj.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The visit's fee step in fee mode JXPJ (C461): an agreement added from it for the visited seed store, whose F19 and
 * contactor the add requires (else it shows only its closing box): its tag, dealer, a fee item with its place and count,
 * the goods, the customer's phone typed, a photo taken through the photo panel; the server finds it clear of the
 * customer's agreements of the same item, and it is saved with its photo, listed, and opened from its row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeStepJxpjJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JXPJ", "Belong", "1"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void anAgreementTheServerClearsIsSavedAndOpensFromItsRow() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = FeeStepLhJobTest.showStep(work, FeeFragment.class);
        AppStartTest.tap(AppStartTest.onScreen(page.findViewById(R.id.btnAdd))); // the page's Add
        Activity add = FeeManagerListActivityTest.startNext(work);
        assertTrue(add instanceof FeeAddActivity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the form opens with no closing box (H1072) over it

        FeeStepLhJobTest.pick(add, add.findViewById(R.id.txvFeeFlag), 0);
        FeeStepLhJobTest.pick(add, add.findViewById(R.id.txvDealerName), 0);
        FeeStepLhJobTest.pick(add, add.findViewById(R.id.txvFeeSelectItem), 1);
        View item = ((ViewGroup) add.findViewById(android.R.id.list)).getChildAt(0);
        FeeStepLhJobTest.pick(add, item.findViewById(R.id.layout_fee_item_location_desc), 0);
        AppStartTest.tap(AppStartTest.onScreen(item.findViewById(R.id.edtCount)));
        ((EditText) item.findViewById(R.id.edtCount)).setText("2");
        FeeStepLhJobTest.pick(add, add.findViewById(R.id.txvSelectDuiXianProduct), 0);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.edtCustomerTel)));
        ((EditText) add.findViewById(R.id.edtCustomerTel)).setText("13800000001");
        shadowOf(add.getApplication()).grantPermissions("android.permission.CAMERA");
        AttendanceJobs.takePhotoThroughThePanel(add, add.findViewById(R.id.photo_taker).findViewById(R.id.gridView1));

        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.BtnRRight1)));
        // the server's answer (real time) comes before the question whether to save
        for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog || !ShadowDialog.getLatestDialog().isShowing()); i++) pump(200);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pump(500);
        assertTrue(add.isFinishing());
        Activity shown = FeeManagerListActivityTest.startNext(add);
        assertTrue(shown instanceof FeeViewActivity); // the saved agreement is shown
        shown.onBackPressed(); // back to the visit
        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE CustomerID = ?1 AND FeeNumber NOT LIKE 'FY%'", "2aa1117d-50d3-5001-92e2-a9c6358caf2c");
        assertEquals(1, FeePayStepJobsTest.count("SELECT COUNT(*) FROM TS71_FeeAgreementPic WHERE FeeAgreementID = ?", feeId));

        // back on the step, the new agreement's row opens its view
        shadowOf(work).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        Activity view = FeeStepLhJobTest.openRow(work, page, feeId);
        assertTrue(view instanceof FeeViewActivity);
        assertEquals(feeId, view.getIntent().getStringExtra("MS_FEE_ID"));
    }
}
