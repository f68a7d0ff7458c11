package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /**
     * The visit sells, delivers and takes back goods; the collection step owes their sum (sale + delivery - return),
     * takes a discount within it and a cash payment, and the visit is saved with the bill, the discount and the payment;
     * the discount's fee row reaches the stand-in with its date and data version.
     */
    @Test
    public void theVisitsAmountsAreOwedAndPaidWithADiscount() throws Exception {
        DeliveryStepJobsTest.putOrder(AppStartTest.server());
        WorkManagerActivity work = VisitJobsTest.openVisit();
        // The begin step shows the arrears carried into this visit (asked from the server, as the visit has a collection
        // step) once it is selected: on to the next step and back.
        RadioGroup steps = work.findViewById(R.id.radioGroup1);
        ((RadioButton) steps.getChildAt(1)).setChecked(true);
        pump(800);
        ((RadioButton) steps.getChildAt(0)).setChecked(true);
        pump(800);
        TextView carried = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == BeginVisitFragment.class) carried = f.getView().findViewById(R.id.txvCustomerBalance);
        for (int i = 0; i < 50 && !"100.00".equals(carried.getText().toString()); i++) pump(200);
        assertEquals("100.00", carried.getText().toString());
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
        // The arrears the server holds for the customer (seeded 100.00, nothing uploaded yet).
        for (int i = 0; i < 50 && !"100.00".equals(((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString()); i++) pump(200);
        assertEquals("100.00", ((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString());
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
