package net.fentalio.printer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.PrintDeviceModelFactory;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** 设置 > 蓝牙打印 > 测试打印: the test page reaches the printer through every model the app registers at start. */
@RunWith(RobolectricTestRunner.class)
public class BtConfigTestPageTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void testPagePrintsOnEveryRegisteredModel() throws Exception {
        CollectionBillPrintTest.pairedPrinter();
        BtConfigActivity activity = (BtConfigActivity) CollectionBillPrintTest.openFromSettings(net.fentalio.vsfa.R.id.layout_setting_bluetooth_print);
        Spinner models = activity.findViewById(R.id.spinner_model);
        assertEquals(8, models.getAdapter().getCount());
        assertEquals(PrintDeviceModelFactory.getAllModels(), ((PrintDeviceModelAdapter) models.getAdapter()).getItems());

        for (int i = 0; i < models.getAdapter().getCount(); i++) {
            BasePrintDeviceModel model = (BasePrintDeviceModel) models.getAdapter().getItem(i);
            // One connection per print: a new socket for this model's page.
            FakeBtPrinter printer = new FakeBtPrinter("JQ-80");
            models.setSelection(i);
            shadowOf(getMainLooper()).idle();
            assertEquals(model, new BtConfig().getModel());

            activity.findViewById(net.fentalio.framework.R.id.btnRight).performClick();

            Charset charset = model.getDeviceKey().startsWith("Zebra") ? StandardCharsets.UTF_8 : Charset.forName("GBK");
            assertTrue(model.getDeviceKey(), printer.received("测试打印成功", charset));
        }
    }
}
