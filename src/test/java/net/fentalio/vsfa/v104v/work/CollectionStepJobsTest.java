package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsFragment;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The visit's begin and collection steps: the customer's arrears asked from the server, the visit's amounts owed, a discount and a cash payment typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The arrears the begin step shows carried into the visit (asked from the server once the step is selected again), waiting for the expected figure. */
    public static String carried(WorkManagerActivity work, String expected) throws Exception {
        RadioGroup steps = work.findViewById(R.id.radioGroup1);
        ((RadioButton) steps.getChildAt(1)).setChecked(true);
        pump(800);
        ((RadioButton) steps.getChildAt(0)).setChecked(true);
        pump(800);
        TextView carried = OrderStepJobsTest.page(work, BeginVisitFragment.class).findViewById(R.id.txvCustomerBalance);
        for (int i = 0; i < 50 && !expected.equals(carried.getText().toString()); i++) pump(200);
        return carried.getText().toString();
    }

    /**
     * A van sale on a visit to 好又多: 1 yoghurt at 48, 4 milk at 60 and 5 water at 24 (408), a display fee of 18.50 written off and 250
     * paid in cash leave 139.50 owed on the step; the visit is saved and its sale, bill, payment and fee are uploaded.
     */
    public static void sellWithAWriteOff(MainManagerActivity main) throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit(main);
        OrderStepJobsTest.pickAllOnStep(work, SellFragment_MPU.class, R.id.cbChoice);
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, SellFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText(new String[]{"1", "4", "5"}[i]));
        pump(500);
        View page = ExchangeStepJobsTest.openStep(work, MakeCollectionsFragment.class).getView();
        assertEquals("408.00", ((TextView) page.findViewById(R.id.tvReceivableAmount)).getText().toString());
        AppStartTest.tap(page.findViewById(R.id.btnAddCost));
        pump(500);
        Dialog fee = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(fee.getWindow(), 1920);
        AppStartTest.tap(fee.findViewById(R.id.txvYingShouType));
        pump(500);
        Dialog types = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(types.getWindow(), 1920);
        AppStartTest.tapDrawnRow(types.findViewById(android.R.id.list), 0);
        pump(500);
        assertEquals("陈列费", ((TextView) fee.findViewById(R.id.txvYingShouType)).getText().toString());
        ((EditText) fee.findViewById(R.id.edtYinShouAmount)).setText("18.50");
        AppStartTest.layOut(fee.getWindow(), 1920);
        AppStartTest.tap(fee.findViewById(R.id.btnSave));
        pump(500);
        EditText cash = page.findViewById(R.id.edtShouKuan);
        cash.requestFocus();
        cash.setText("250");
        pump(500);
        cash.clearFocus();
        pump(500);
        assertEquals("139.50", ((TextView) page.findViewById(R.id.tvSettlementAmount)).getText().toString());
        OrderStepJobsTest.finishVisit(work);
        // The device's sync service uploads the visit.
        for (int n = 0; n < 10 && VSfaConfig.hasUnUploadedDataTask(); n++) CustomerJobs.runServices(1000);
        for (String table : new String[]{"MS31_SaleNote", "TS09_SaleNoteDetail", "MS99_CustomerBill", "MS38_CustomerTradeNote", "MS223_FinanceFee"})
            assertTrue(table, !AppStartTest.server().getUploadedRows(table).isEmpty());
        // Back from today's visits to the main screen.
        AppStartTest.tap(AppStartTest.topWindow().findViewById(R.id.btnLeft));
        pump(500);
    }

    /**
     * The visit sells, delivers and takes back goods; the collection step owes their sum (sale + delivery - return),
     * takes a discount within it and a cash payment, and the visit is saved with the bill, the discount and the payment;
     * the discount's fee row reaches the stand-in with its date and data version.
     */
    @Test
    public void theVisitsAmountsAreOwedAndPaidWithADiscount() throws Exception {
        DeliveryStepJobsTest.putOrder(AppStartTest.server(), DeliveryStepJobsTest.CUSTOMER, "好又多超市", "上海市黄浦区1号");
        WorkManagerActivity work = VisitJobsTest.openVisit(DeliveryStepJobsTest.CUSTOMER);
        // The begin step shows the arrears carried into this visit (asked from the server, as the visit has a collection
        // step) once it is selected: on to the next step and back.
        // The seeded 100.00 less the display fee of 30 written off on 好又多's bill of today.
        assertEquals("70.00", carried(work, "70.00"));
        // Sold: 2 of each product on the vehicle (2 x (60 + 48 + 24) = 264); returned: 1 of each; delivered: the order of 276.
        OrderStepJobsTest.pickAllOnStep(work, SellFragment_MPU.class, R.id.cbChoice);
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, SellFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText("2"));
        pump(500);
        OrderStepJobsTest.pickAllOnStep(work, ReturnSalesFragment_MPU.class, R.id.cbNormal);
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, ReturnSalesFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText("1"));
        pump(500);
        View delivery = ExchangeStepJobsTest.openStep(work, DeliveryFragment_MPU.class).getView();
        OrderStepJobsTest.views(delivery, R.id.btnDeliveryAll).get(0).performClick();
        pump(1000);
        Fragment step = ExchangeStepJobsTest.openStep(work, MakeCollectionsFragment.class);
        View page = step.getView();
        AppStartTest.screenshot(work, 1920, "collection-step");
        // The arrears the server holds for the customer (nothing uploaded yet).
        for (int i = 0; i < 50 && !"70.00".equals(((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString()); i++) pump(200);
        assertEquals("70.00", ((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString());
        // The receivables: the sale and the delivery in one line (264 + 276), the return (60 + 48 + 24) as a negative line.
        assertEquals("[-132.00, 540.00]", DeliveryStepJobsTest.texts(page, R.id.txvMoney).toString());
        // Each receivable line is named by its type (C117).
        assertEquals("[退货, 销售]", DeliveryStepJobsTest.texts(page, R.id.txvType).toString());
        assertEquals("408.00", ((TextView) page.findViewById(R.id.tvReceivableAmount)).getText().toString());
        // A discount of 40 and 80 paid in cash (the default settlement account).
        EditText discount = page.findViewById(R.id.edtReceivablePrivilege);
        discount.requestFocus();
        discount.setText("40");
        pump(500);
        discount.clearFocus();
        assertEquals("40.00", discount.getText().toString());
        assertEquals("现金", ((TextView) page.findViewById(R.id.txvAccountName)).getText().toString());
        EditText cash = page.findViewById(R.id.edtShouKuan);
        cash.requestFocus();
        cash.setText("80");
        pump(500);
        cash.clearFocus();
        pump(500);
        assertEquals("80.00", ((TextView) page.findViewById(R.id.tvPayAmount)).getText().toString());
        OrderStepJobsTest.finishVisit(work);
        // A bill of 80 paid, the discount as a fee (07), and one cash trade note of 80, all queued for upload.
        assertEquals("80", DBHelper.getString("SELECT CAST(b.PaidMoney AS INTEGER) FROM MS99_CustomerBill b JOIN t_sync_task_record_detail d ON d.f_table_id = b.TID AND d.f_table_name = 'MS99_CustomerBill'"));
        assertEquals("07/40", DBHelper.getString("SELECT f.FeeType || '/' || CAST(f.TotalMoney AS INTEGER) FROM MS223_FinanceFee f JOIN t_sync_task_record_detail d ON d.f_table_id = f.TID AND d.f_table_name = 'MS223_FinanceFee'"));
        assertEquals("80/00", DBHelper.getString("SELECT CAST(t.TradeSum AS INTEGER) || '/' || t.ClearingAccount FROM MS38_CustomerTradeNote t JOIN t_sync_task_record_detail d ON d.f_table_id = t.TID AND d.f_table_name = 'MS38_CustomerTradeNote'"));
        // The fee row reaches the stand-in with its date and data version.
        String fee = DBHelper.getString("SELECT TID FROM MS223_FinanceFee WHERE FeeType = '07'");
        assertTrue(DeliveryStepJobsTest.uploaded(AppStartTest.server(), "MS223_FinanceFee", "TID", fee));
        Map<String, String> sent = AppStartTest.server().getUploadedRows("MS223_FinanceFee").get(0);
        assertEquals(DBHelper.getString("SELECT OptDate FROM MS223_FinanceFee WHERE FeeType = '07'") + "/1", sent.get("OptDate") + "/" + sent.get("DataVersion"));
    }
}
