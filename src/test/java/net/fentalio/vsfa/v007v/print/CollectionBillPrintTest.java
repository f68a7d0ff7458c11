package net.fentalio.vsfa.v007v.print;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import net.fentalio.framework.printer.PrintDeviceModelFactory;
import net.fentalio.printer.BtConfig;
import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.printer.jq.RuntimeTrojanProvider;
import net.fentalio.printer.test.TestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CollectionBillPrintTest {
    private static final Charset GBK = Charset.forName("GBK");
    private FakeBtPrinter mPrinter;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(RuntimeTrojanProvider.class);
        VSfaPrintRecord.init(RuntimeEnvironment.getApplication());
        mPrinter = new FakeBtPrinter("JQ-80");
        BtConfig config = new BtConfig();
        config.setAddress(FakeBtPrinter.ADDRESS);
        config.setName("JQ-80");
        config.setModel(PrintDeviceModelFactory.getModelByKey("JQ_ULT1131B"));
    }

    private static MakeCollectionsPrintTemplate bill() {
        MakeCollectionsPrintTemplate bill = new MakeCollectionsPrintTemplate();
        bill.setInvoiceNumber("SK-0001");
        bill.setCustomerName("示例超市");
        MakeCollectionsPrintTemplate.Payment cash = new MakeCollectionsPrintTemplate.Payment();
        cash.payment = "现金";
        cash.amount = "12.50";
        bill.setPayList(Collections.singletonList(cash));
        return bill;
    }

    @Test
    public void collectionBillReachesThePrinterAndIsRecorded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MakeCollectionsPrintTemplate.startPrintAll(activity, CollectionBillPrintTest::bill);

        assertTrue(mPrinter.received("SK-0001", GBK));
        assertTrue(mPrinter.received("现金", GBK));
        assertEquals("SK-0001", VSfaPrintRecord.getAllMakeCollectionsPrintRecord().get(0).getInvoiceNumber());
    }

    @Test
    public void recordedCollectionBillIsReprintedFromTheRecordList() throws Exception {
        VSfaPrintRecord.addMakeCollectionsPrintRecord(bill());
        PrintRecordListActivity activity = Robolectric.buildActivity(PrintRecordListActivity.class,
                new Intent().putExtra(PrintTypeListActivity.TYPE_KEY, PrintTypeListActivity.收款_KEY)).setup().get();

        ListView records = activity.findViewById(net.fentalio.vsfa.R.id.lv);
        shadowOf(records).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(mPrinter.received("SK-0001", GBK));
    }
}
