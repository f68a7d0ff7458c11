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
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.lh.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.lh.FeeFragment;
import net.fentalio.vsfa.v113v.fee.lh.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The visit's fee step in fee mode LH (C461): an agreement added from it (a fee item with its tag, place, count and
 * cash amount, a photo taken through the photo panel) is saved with its photo and the months shown, listed, and opened
 * from its row. FeeStepLhV25JobTest runs it in mode LHv25, whose add needs the store's nature type (a seed store's, not
 * direct: 01), with the agreement switched to day mode (按天), which saves the days shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeStepLhJobTest {
    /** The fee mode's step and its add and view screens. */
    static Class<?> step, addScreen, viewScreen;
    /** Whether the agreement is switched to day mode before it is filled. */
    static boolean byDays;

    @BeforeClass
    public static void startServer() throws Exception {
        byDays = false;
        startServer("LH", FeeFragment.class, FeeAddActivity.class, FeeViewActivity.class);
    }

    static void startServer(String mode, Class<?> step, Class<?> add, Class<?> view) throws Exception {
        FeeStepLhJobTest.step = step;
        addScreen = add;
        viewScreen = view;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", mode, "Belong", "1"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps the view (on the screen laid out at a phone's size), then row i of the list dialog it opens and its confirm button. */
    static void pick(Activity a, View field, int i) throws Exception {
        AppStartTest.layOut(a, 1920);
        AppStartTest.tap(AppStartTest.onScreen(field));
        pump(300);
        Dialog d = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(d.getWindow(), 1920);
        AppStartTest.tapDrawnRow(d.findViewById(android.R.id.list), i);
        View ok = d.findViewById(android.R.id.button2);
        if (d.isShowing() && ok != null) AppStartTest.tap(ok);
        pump(300);
    }

    /** Taps the visit's tabs up to the step's, as a user does, and lays the screen out at a phone's size: the step's page. */
    static View showStep(WorkManagerActivity work, Class<?> step) throws Exception {
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, step);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        AppStartTest.layOut(work, 1920);
        return OrderStepJobsTest.page(work, step);
    }

    /** Taps the details of the agreement's drawn row on the step's page: the screen it opens. */
    static Activity openRow(WorkManagerActivity work, View page, String feeId) throws Exception {
        pump(500);
        AppStartTest.layOut(work, 1920);
        ListView agreements = page.findViewById(android.R.id.list);
        View row = null;
        for (int i = 0; i < agreements.getChildCount(); i++) {
            if (feeId.equals(((MS174_FeeAgreementEntity) agreements.getItemAtPosition(agreements.getFirstVisiblePosition() + i)).getTID())) row = agreements.getChildAt(i);
        }
        AppStartTest.tap(AppStartTest.onScreen(row.findViewById(R.id.layout_Detail)));
        return AttendanceJobs.follow(work);
    }

    @Test
    public void anAgreementWithAPhotoIsSavedAndOpensFromItsRow() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = showStep(work, step);
        AppStartTest.tap(AppStartTest.onScreen(page.findViewById(R.id.btnAdd))); // the page's Add
        Activity add = FeeManagerListActivityTest.startNext(work);
        assertEquals(addScreen, add.getClass());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the form opens with no closing box (H1072) over it
        // The form opens in month mode: its months shown, its days not; 按天 swaps them.
        AppStartTest.layOut(add, 1920);
        assertTrue(add.findViewById(R.id.txvFeeStartDate).isShown());
        assertFalse(add.findViewById(R.id.txvStartDateTime).isShown());
        if (byDays) AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.rdbDay)));
        AppStartTest.layOut(add, 1920);
        assertEquals(byDays, add.findViewById(R.id.txvStartDateTime).isShown() && add.findViewById(R.id.txvEndDateTime).isShown());
        assertEquals(!byDays, add.findViewById(R.id.txvFeeStartDate).isShown() && add.findViewById(R.id.txvFeeEndDate).isShown());
        String start = ((TextView) add.findViewById(byDays ? R.id.txvStartDateTime : R.id.txvFeeStartDate)).getText().toString();
        String end = ((TextView) add.findViewById(byDays ? R.id.txvEndDateTime : R.id.txvFeeEndDate)).getText().toString();

        pick(add, add.findViewById(R.id.txvFeeSelectItem), 0);
        View item = ((ViewGroup) add.findViewById(android.R.id.list)).getChildAt(0);
        pick(add, item.findViewById(R.id.layout_fee_item_tag), 0);
        pick(add, item.findViewById(R.id.layout_fee_item_location_desc), 0);
        AppStartTest.tap(AppStartTest.onScreen(item.findViewById(R.id.edtCount)));
        ((EditText) item.findViewById(R.id.edtCount)).setText("2");
        View amount = item.findViewById(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
        AppStartTest.tap(AppStartTest.onScreen(amount));
        ((EditText) amount).setText("150");
        pick(add, add.findViewById(R.id.txvFeePayCount), 0);
        AppStartTest.layOut(add, 1920);
        AppStartTest.screenshot(add, 1920, "fee-add-lh");
        shadowOf(add.getApplication()).grantPermissions("android.permission.CAMERA");
        AttendanceJobs.takePhotoThroughThePanel(add, add.findViewById(R.id.photo_taker).findViewById(R.id.gridView1));

        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.BtnRRight1)));
        pump(300);
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pump(500);
        assertTrue(add.isFinishing());
        Activity shown = FeeManagerListActivityTest.startNext(add);
        assertEquals(viewScreen, shown.getClass()); // the saved agreement is shown
        shown.onBackPressed(); // back to the visit
        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE CustomerID = ?1 AND Amount = '150'", "2aa1117d-50d3-5001-92e2-a9c6358caf2c");
        assertEquals(1, FeePayStepJobsTest.count("SELECT COUNT(*) FROM TS71_FeeAgreementPic WHERE FeeAgreementID = ?", feeId));
        // Saved from the first day shown to the last (a month's first and last day in month mode).
        assertEquals(byDays ? start : start + "-01", DBHelper.getStringByArgs("SELECT substr(StartDate, 1, 10) FROM MS174_FeeAgreement WHERE TID = ?1", feeId));
        assertEquals(byDays ? end : java.time.YearMonth.parse(end).atEndOfMonth().toString(), DBHelper.getStringByArgs("SELECT substr(EndDate, 1, 10) FROM MS174_FeeAgreement WHERE TID = ?1", feeId));

        // back on the step, the new agreement's row opens its view
        shadowOf(work).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        Activity view = openRow(work, page, feeId);
        assertEquals(viewScreen, view.getClass());
        assertEquals(feeId, view.getIntent().getStringExtra("MS_FEE_ID"));
    }
}
