package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's begin and collection steps: the customer's arrears asked from the server, a cash payment typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void aCashPaymentOnTheArrearsIsSavedAndQueued() throws Exception {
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
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, MakeCollectionsFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == MakeCollectionsFragment.class) page = f.getView();
        // The arrears the server holds for the customer (seeded 100.00, nothing uploaded yet).
        for (int i = 0; i < 50 && !"100.00".equals(((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString()); i++) pump(200);
        assertEquals("100.00", ((TextView) page.findViewById(R.id.tvCustomerBalance)).getText().toString());
        // The default settlement account is cash; 80 paid into it.
        assertEquals("现金", ((TextView) page.findViewById(R.id.txvAccountName)).getText().toString());
        EditText cash = page.findViewById(R.id.edtShouKuan);
        cash.requestFocus();
        cash.setText("80");
        pump(500);
        cash.clearFocus();
        pump(500);
        assertEquals("80.00", ((TextView) page.findViewById(R.id.tvPayAmount)).getText().toString());
        OrderStepJobsTest.finishVisit(work);
        // A bill of 80 paid, and one cash trade note of 80, both queued for upload.
        assertEquals("80", DBHelper.getString("SELECT CAST(b.PaidMoney AS INTEGER) FROM MS99_CustomerBill b JOIN t_sync_task_record_detail d ON d.f_table_id = b.TID AND d.f_table_name = 'MS99_CustomerBill'"));
        assertEquals("80/00", DBHelper.getString("SELECT CAST(t.TradeSum AS INTEGER) || '/' || t.ClearingAccount FROM MS38_CustomerTradeNote t JOIN t_sync_task_record_detail d ON d.f_table_id = t.TID AND d.f_table_name = 'MS38_CustomerTradeNote'"));
    }
}
