package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v113v.fee.jmlyp_old.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jmlyp_old.FeeAgreementFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The visit's fee step in fee mode JMLYP_OLD (C461): the agreement ticked on it (a photo taken through the photo panel,
 * then a fee item) is saved with the visit, its item and photo, and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FeeStepJmlypOldJobTest {
    private static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c"; // 好又多超市

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JMLYP_OLD", "Belong", "1"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theTickedAgreementIsUploadedWithTheVisit() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, FeeAgreementFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        View page = OrderStepJobsTest.page(work, FeeAgreementFragment.class);
        AppStartTest.layOut(work, 1920);
        ViewGroup pageRoot = (ViewGroup) page.findViewById(R.id.swipeRefreshLayout).getParent();
        shadowOf(work.getApplication()).grantPermissions("android.permission.CAMERA");
        AppStartTest.tap(AppStartTest.onScreen(pageRoot.getChildAt(pageRoot.getChildCount() - 1))); // the page's Add: the photo first
        Activity panel = AttendanceJobs.follow(work);
        Activity camera = AttendanceJobs.follow(panel);
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        shadowOf(panel).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        pump(500);
        shadowOf(work).receiveResult(panel.getIntent(), shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        // then the fee item ticked
        Dialog items = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(items.getWindow(), 1920);
        AppStartTest.tapDrawnRow(items.findViewById(android.R.id.list), 0);
        AppStartTest.tap(items.findViewById(android.R.id.button2));
        pump(500);
        // the ticked agreement's row opens its view
        AppStartTest.layOut(work, 1920);
        View row = AppStartTest.drawnRow(page.findViewById(android.R.id.list), 0);
        AppStartTest.tap(AppStartTest.onScreen(row.findViewById(R.id.layout_Detail)));
        Activity view = AttendanceJobs.follow(work);
        assertTrue(view instanceof FeeAddActivity);
        view.finish();
        pump(300);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);

        OrderStepJobsTest.finishVisit(work);
        for (int i = 0; i < 30 && FeePayStepJobsTest.count("SELECT COUNT(*) FROM MS23_Visit WHERE CustomerID = ?", CUSTOMER) == 0; i++) pump(200);
        String feeId = DBHelper.getStringByArgs("SELECT TID FROM MS174_FeeAgreement WHERE CustomerID = ?1 AND FeeStatus = '01' AND FeeNumber NOT LIKE 'FY%'", CUSTOMER);
        assertEquals(1, FeePayStepJobsTest.count("SELECT COUNT(*) FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = ?", feeId));
        assertEquals(1, FeePayStepJobsTest.count("SELECT COUNT(*) FROM TS71_FeeAgreementPic WHERE FeeAgreementID = ?", feeId));
        for (int i = 0; i < 10 && AppStartTest.server().getUploadedRows("TS71_FeeAgreementPic").isEmpty(); i++) FeePayStepJobsTest.runServices(1000);
        assertTrue(AppStartTest.server().getUploadedRows("MS174_FeeAgreement").stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("TID"))));
        assertTrue(AppStartTest.server().getUploadedRows("TS71_FeeAgreementPic").stream().anyMatch(r -> feeId.equalsIgnoreCase(r.get("FeeAgreementID"))));
    }
}
