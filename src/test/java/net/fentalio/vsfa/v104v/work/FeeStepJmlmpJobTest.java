package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static net.fentalio.vsfa.v104v.work.FeePayStepJobsTest.count;
import static net.fentalio.vsfa.v104v.work.FeePayStepJobsTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeContractActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The visit's fee step in fee mode JMLMP (C461): its fragment and state manager open, and an agreement added from it
 * (the account's block and dealer, a display tag of the customer's channel, a display item with its count, the
 * tag's goods, the contract picture) is saved with its block row and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeStepJmlmpJobTest {
    private static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c"; // 好又多超市, channel KA
    private static final String BLOCK = "3e1a9c20-5b7d-5f10-9a2b-6c7d8e9f0a01";

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps row i of the list dialog on top, then its confirm button in a multi-choice one. */
    private static void choose(int i) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(android.R.id.list);
        AppStartTest.layOut(d.getWindow(), 1920);
        AppStartTest.tapDrawnRow(rows, i);
        View ok = d.findViewById(android.R.id.button2);
        if (d.isShowing() && ok != null) AppStartTest.tap(ok);
        pump(300);
    }

    @Test
    public void anAgreementAddedOnTheFeeStepIsSavedAndUploaded() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JMLMP", "Belong", "1"));

        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, FeeFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == FeeFragment.class) page = f.getView();
        // the page's own Add button, below the list (each drawn row holds a btnAdd of its own)
        AppStartTest.layOut(work, 1920);
        android.view.ViewGroup pageRoot = (android.view.ViewGroup) page.findViewById(R.id.swipeRefreshLayout).getParent();
        View btnAdd = pageRoot.getChildAt(pageRoot.getChildCount() - 1);
        assertTrue(btnAdd.getId() == R.id.btnAdd && btnAdd.isShown());
        AppStartTest.tap(btnAdd);
        Activity add = FeeManagerListActivityTest.startNext(work);
        assertTrue(add instanceof FeeAddActivity);
        assertEquals("华东一区", ((android.widget.TextView) add.findViewById(R.id.txvBlock)).getText().toString());

        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.txvFeeFlag));
        choose(0);
        // the tag's good (3 each) is listed; deleted, it leaves the total, and chosen again it counts again
        AppStartTest.layOut(add, 1920);
        View good = ((android.view.ViewGroup) add.findViewById(R.id.lsvDuiXian)).getChildAt(0);
        ((EditText) good.findViewById(R.id.edtCount)).setText("2");
        pump(300);
        android.widget.TextView total = add.findViewById(R.id.txvTotalAmount);
        assertEquals("6.00", total.getText().toString());
        AppStartTest.tap(good.findViewById(R.id.imgDelete));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pump(300);
        assertEquals("0.00", total.getText().toString());
        AppStartTest.tap(add.findViewById(R.id.txvSelectDuiXianProduct));
        choose(0);
        assertEquals("6.00", total.getText().toString());
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.txvFeeSelectItem));
        choose(0);
        pump(500);
        AppStartTest.layOut(add, 1920);
        ((EditText) add.findViewById(android.R.id.list).findViewById(R.id.edtCount)).setText("2");
        ((EditText) add.findViewById(R.id.edtPhone)).setText("13800000001");
        pump(300);
        assertEquals("10.00", ((android.widget.TextView) add.findViewById(R.id.edtSmallCount)).getText().toString());

        saveThroughTheContract(add);

        // the visit goes on and is saved through the step's state manager (FeeWorkManager)
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        OrderStepJobsTest.finishVisit(work);
        for (int i = 0; i < 30 && count("SELECT COUNT(*) FROM MS23_Visit WHERE CustomerID = ?", CUSTOMER) == 0; i++) pump(200);
        assertEquals(1, count("SELECT COUNT(*) FROM MS23_Visit WHERE CustomerID = ?", CUSTOMER));

        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE CustomerID = ? AND FeeFlagKey = 'CL01'", CUSTOMER);
        assertEquals(1, count("SELECT COUNT(*) FROM RS140_FeeBlock WHERE FeeAgreementID = ? AND BlockID = ?", feeId, BLOCK));
        assertEquals(1, count("SELECT COUNT(*) FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = ? AND Count = '2'", feeId));
        for (int i = 0; i < 10 && AppStartTest.server().getUploadedRows("RS140_FeeBlock").isEmpty(); i++) runServices(1000);
        List<Map<String, String>> sent = AppStartTest.server().getUploadedRows("MS174_FeeAgreement");
        assertTrue(sent.stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("TID")) && "CL01".equals(r.get("FeeFlagKey"))));
        assertTrue(AppStartTest.server().getUploadedRows("RS140_FeeBlock").stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("FeeAgreementID"))));
    }

    /** The add screen's Next Step to the contract picture, its save and the add screen's own confirm, as a user taps them. */
    static void saveThroughTheContract(Activity add) throws Exception {
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.btnNextStep));
        Activity contract = FeeManagerListActivityTest.startNext(add);
        assertTrue(contract instanceof FeeContractActivity);
        AppStartTest.layOut(contract, 1920);
        AppStartTest.tap(contract.findViewById(R.id.btnNextStep));
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()); i++) pump(200);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pump(300);
        assertTrue(contract.isFinishing());
        // Robolectric: the contract screen's finish dropped the app-wide finish receiver for every screen
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        shadowOf(add).receiveResult(contract.getIntent(), shadowOf(contract).getResultCode(), shadowOf(contract).getResultIntent());
        pump(500);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pump(500);
        assertTrue(add.isFinishing());
    }
}
