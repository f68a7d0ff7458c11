/*
 * Sends a one-line test print through PrintHelper, using an anonymous template whose print step
 * writes a single fixed text line to the printer it is given.
 */
package net.fentalio.printer;

import android.content.Context;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;

public class TestHelper {
    public static void testPrint(Context context) {
        PrintHelper.Print(context, new BaseTemplate() {
            @Override
            public void print(IPrinter pinter)
                    throws Exception {
                pinter.printText("测试打印成功");
            }
        });
    }
}
