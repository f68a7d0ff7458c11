package net.fentalio.vsfa.v007v.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import net.fentalio.framework.printer.PrintDeviceModelFactory;
import net.fentalio.printer.BtConfig;
import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.printer.jq.RuntimeTrojanProvider;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Collections;

/** 收款单打印到蓝牙打印机,并记入打印记录。 */
@RunWith(RobolectricTestRunner.class)
public class CollectionBillPrintTest {
    public static final Charset GBK = Charset.forName("GBK");

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        // Two QR codes under the bill: a short caption left, a long one right.
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "2c7d9e41-5b3a-4f08-8e6c-1a9b0d2f3e57", "LesseeCMKey", "C328",
                "LesseeCMValue", "[{\"url\":\"http://a/1\",\"info\":\"扫码关注\"},{\"url\":\"http://a/2\",\"info\":\"扫码下载订货APP，随时随地订货!\"}]", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A bonded JQ printer saved as the default one, as the printer settings leave it. */
    public static FakeBtPrinter pairedPrinter() throws Exception {
        FakeBtPrinter printer = new FakeBtPrinter("JQ-80");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The system starts the manifest's providers with the app; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(RuntimeTrojanProvider.class);
        BtConfig config = new BtConfig();
        config.setAddress(FakeBtPrinter.ADDRESS);
        config.setName("JQ-80");
        config.setModel(PrintDeviceModelFactory.getModelByKey("JQ_ULT1131B"));
        return printer;
    }

    /** From the launcher to the More tab's settings, then a tap on a settings row; returns the screen it opens. */
    public static Activity openFromSettings(int rowId) throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        ((RadioButton) main.findViewById(R.id.rbtnMore)).performClick();
        CustomerJobs.pump(500);
        main.findViewById(R.id.ibtnSetting).performClick();
        Activity settings = next(main);
        settings.findViewById(rowId).performClick();
        CustomerJobs.pump(500);
        return next(settings);
    }

    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static MakeCollectionsPrintTemplate bill() {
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
        FakeBtPrinter printer = pairedPrinter();
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        MakeCollectionsPrintTemplate.startPrintAll(main, CollectionBillPrintTest::bill);
        CustomerJobs.pump(1000);

        assertTrue(printer.received("SK-0001", GBK));
        assertTrue(printer.received("现金", GBK));
        assertEquals("SK-0001", VSfaPrintRecord.getAllMakeCollectionsPrintRecord().get(0).getInvoiceNumber());
        // The captions (8 and 30 units) share one 48-unit line: the left one centred in what the right one leaves.
        assertTrue(printer.received("        扫码关注  扫码下载订货APP，随时随地订货!", GBK));
    }
}
