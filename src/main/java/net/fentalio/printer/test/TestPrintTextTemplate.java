/*
 * A print template that prints a single fixed Chinese confirmation line through printText.
 */
package net.fentalio.printer.test;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;

public class TestPrintTextTemplate extends BaseTemplate {
    @Override
    public void print(IPrinter printer) throws Exception {
        printer.printText("测试打印成功");
    }
}
