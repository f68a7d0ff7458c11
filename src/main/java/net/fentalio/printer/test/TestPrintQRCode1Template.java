/*
 * A print template that prints one QR code with a caption, using the two-argument printQRCode.
 */
package net.fentalio.printer.test;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;

public class TestPrintQRCode1Template extends BaseTemplate {
    @Override
    public void print(IPrinter printer) throws Exception {
        printer.printQRCode("http://account.example/r/first","扫描以上二维码 关注示例公司");
    }
}
