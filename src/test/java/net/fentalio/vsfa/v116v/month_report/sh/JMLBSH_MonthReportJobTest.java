package net.fentalio.vsfa.v116v.month_report.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/**
 * Monthly payout audit (R:JMLBYDSH, the payer lisi): the month lists the coin statements lisi pays; one is not paid
 * with a reason, the other gets a payment proof (a picture from the gallery and a remark) that is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLBSH_MonthReportJobTest {
    static final String LISI = "210c4aec-3e13-5c6c-8b66-43bc2c54e254";

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void putStatement(String tid, String person, String name, LocalDate day, String total) throws Exception {
        Map<String, String> row = new java.util.LinkedHashMap<>();
        row.put("TID", tid);
        row.put("PersonID", person);
        row.put("PersonName", name);
        row.put("PayPersonID", LISI);
        row.put("PaymentType", "02");
        row.put("YearCode", String.valueOf(day.getYear()));
        row.put("MonthCode", String.format("%d%02d", day.getYear(), day.getMonthValue()));
        row.put("MonthName", String.format("%d年%d月", day.getYear(), day.getMonthValue()));
        row.put("TotalCoin", total);
        row.put("PayStatusKey", "01");
        row.put("ProofStatus", "1");
        row.put("ConfirmStatus", "1");
        row.put("IsDelete", "0");
        AppStartTest.server().putRow("MS285_PaymentMonthly", row);
    }

    private static void tapShown(android.view.View button) {
        assertTrue(button.isShown());
        button.performClick();
    }

    private static String storeValue(String tid, String column) throws Exception {
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("MS285_PaymentMonthly")) if (tid.equals(r.get("TID"))) return r.get(column);
        return null;
    }

    @Test
    public void oneIsNotPaidAndTheOtherGetsAnUploadedProof() throws Exception {
        LocalDate day = LocalDate.now(ZoneId.of("GMT+8"));
        String zhang = "c0de0116-0002-5a1b-9c2d-3e4f5a6b7c01";
        String wang = "c0de0116-0002-5a1b-9c2d-3e4f5a6b7c02";
        putStatement(zhang, "02b79dcd-904a-529f-acb5-3dadc8403bb0", "张三", day, "30");
        putStatement(wang, "a4b2bac3-6344-5523-b9c5-d3c006d1e0b2", "王五", day, "20");

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        // The review tile (R:JMLBYDSH) is mapped only in the FangXiao server builds (MyReviewFragment.getMenuItem4FangXiao,
        // BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao); this build has no tile, so the screen is started after the login.
        Activity list = org.robolectric.Robolectric.buildActivity(JMLBSH_MonthReportListActivity.class).setup().get();
        CustomerJobs.pump(500);
        ListView months = list.findViewById(android.R.id.list);
        assertEquals(1, months.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("￥50.00", ((TextView) AppStartTest.drawnRow(months, 0).findViewById(R.id.txvAmount)).getText().toString());

        AppStartTest.tapDrawnRow(months, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof JMLBSH_MonthReportDetailActivity);
        assertEquals("50.00", ((TextView) detail.findViewById(R.id.txvAmountNoProof)).getText().toString());
        ListView people = detail.findViewById(android.R.id.list);
        assertEquals(2, people.getAdapter().getCount());

        // 王五: not paid, with the reason.
        AppStartTest.layOut(detail, 1920);
        int w = "王五".contentEquals(((TextView) AppStartTest.drawnRow(people, 0).findViewById(R.id.txvPerson)).getText()) ? 0 : 1;
        tapShown(AppStartTest.drawnRow(people, w).findViewById(android.R.id.button1));
        CustomerJobs.pump(500);
        Dialog noPay = ShadowDialog.getLatestDialog();
        ((EditText) noPay.findViewById(R.id.edtRemark)).setText("账户信息有误");
        noPay.findViewById(android.R.id.button2).performClick();
        CustomerJobs.pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(1500);
        assertEquals("03", storeValue(wang, "PayStatusKey"));
        assertEquals("账户信息有误", storeValue(wang, "RefuseRemark"));
        assertEquals("20.00", ((TextView) detail.findViewById(R.id.txvAmountNoPay)).getText().toString());
        assertEquals("30.00", ((TextView) detail.findViewById(R.id.txvAmountNoProof)).getText().toString());

        // 张三: a payment proof with a picture from the gallery.
        AppStartTest.layOut(detail, 1920);
        tapShown(AppStartTest.drawnRow(people, 1 - w).findViewById(android.R.id.button2));
        Activity proof = FeeManagerListActivityTest.startNext(detail);
        assertTrue(proof instanceof JMLBSH_MonthReportProofActivity);
        GridView grid = proof.findViewById(R.id.gridView1);
        AppStartTest.layOut(proof, 1920);
        AppStartTest.tapDrawnRow(grid, 0);
        CustomerJobs.pump(300);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(options.getWindow(), 1920);
        AppStartTest.tapDrawnRow(options.findViewById(android.R.id.list), 1);
        CustomerJobs.pump(300);
        if (options.isShowing() && options.getButton(DialogInterface.BUTTON_POSITIVE) != null) options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(300);
        ShadowActivity.IntentForResult gallery = shadowOf(proof).getNextStartedActivityForResult();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "proof.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(proof).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CustomerJobs.pump(500);
        ((EditText) proof.findViewById(R.id.edtRemark)).setText("已转账");
        proof.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.runServices(3000);
        assertTrue(proof.isFinishing());
        assertEquals("2", storeValue(zhang, "ProofStatus"));
        BackendServer server = AppStartTest.server();
        List<Map<String, String>> proofs = server.getUploadedRows("MS286_PaymentMonthlyProof");
        assertTrue(!proofs.isEmpty());
        assertEquals(zhang, proofs.get(0).get("MS285ID"));
        assertEquals("已转账", proofs.get(0).get("ProofRemark"));
        List<Map<String, String>> pics = server.getUploadedRows("TS120_PaymentProofPic");
        assertTrue(!pics.isEmpty());
        assertEquals(proofs.get(0).get("TID"), pics.get(0).get("MS286ID"));
    }
}
