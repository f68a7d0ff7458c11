package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The visit's fee step in fee mode JMLYP (C461): an agreement added for a seed store (the display tag of its channel,
 * the account's block and dealer, a display item with its counts, the tag's goods, the contract picture) is saved and
 * uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeStepJmlypJobTest {
    private static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c"; // 好又多超市, channel KA

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps the first row of the display items' choice, as a user does, and confirms it. */
    private static void toggleFirstItem(Activity add) throws Exception {
        AppStartTest.tap(add.findViewById(R.id.txvFeeSelectItem));
        pump(300);
        Dialog choice = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(choice.getWindow(), 1920);
        AppStartTest.tapDrawnRow((ListView) choice.findViewById(android.R.id.list), 0);
        AppStartTest.tap(choice.findViewById(android.R.id.button2));
        pump(300);
    }

    @Test
    public void anAgreementAddedForASeedStoreIsSavedAndUploaded() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JMLYP", "Belong", "1"));
        WorkManagerActivity work = VisitJobsTest.openVisit();
        ExchangeStepJobsTest.openStep(work, FeeFragment.class);
        pump(1500);
        AppStartTest.layOut(work, 1920);
        // the page's own Add button, below the list
        ViewGroup pageRoot = (ViewGroup) OrderStepJobsTest.page(work, FeeFragment.class).findViewById(R.id.swipeRefreshLayout).getParent();
        View btnAdd = pageRoot.getChildAt(pageRoot.getChildCount() - 1);
        assertTrue(btnAdd.getId() == R.id.btnAdd && btnAdd.isShown());
        AppStartTest.tap(btnAdd);
        Activity add = FeeManagerListActivityTest.startNext(work);
        assertTrue(add instanceof FeeAddActivity);

        // the store's channel (KA) gives the display tag, the account's block its dealer; save comes after the contract
        AppStartTest.layOut(add, 1920);
        assertEquals("货架陈列", ((TextView) add.findViewById(R.id.txvFeeFlag)).getText().toString());
        assertEquals("[所属] 华东食品经销商", ((TextView) add.findViewById(R.id.txvBlock)).getText().toString());
        assertFalse(add.findViewById(R.id.BtnRRight1).isShown());
        TextView items = add.findViewById(R.id.txvFeeSelectItem);
        assertTrue(items.isShown() && items.getHint().length() > 0);
        toggleFirstItem(add);
        AppStartTest.layOut(add, 1920);
        View item = ((ViewGroup) add.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("端架陈列", ((TextView) item.findViewById(R.id.txvName)).getText().toString());
        ((EditText) item.findViewById(R.id.edtCount)).setText("2");
        ((EditText) item.findViewById(R.id.etCount)).setText("3");
        pump(300);
        // the goods' total counts only chosen items: taken off, the item leaves it; chosen again, it counts again
        TextView goods = add.findViewById(R.id.txvPaySumTotal);
        assertEquals("3(件)", goods.getText().toString());
        toggleFirstItem(add);
        assertEquals("0(件)", goods.getText().toString());
        toggleFirstItem(add);
        assertEquals("3(件)", goods.getText().toString());

        FeeStepJmlmpJobTest.saveThroughTheContract(add);

        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE CustomerID = ? AND FeeFlagKey = 'CL01'", CUSTOMER);
        for (int i = 0; i < 10 && AppStartTest.server().getUploadedRows("TS68_FeeAgreementDtl").isEmpty(); i++) FeePayStepJobsTest.runServices(1000);
        assertTrue(AppStartTest.server().getUploadedRows("MS174_FeeAgreement").stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("TID"))));
        assertTrue(AppStartTest.server().getUploadedRows("TS68_FeeAgreementDtl").stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("FeeAgreementID")) && "2".equals(r.get("Count"))));
    }
}
