/*
 * A print template that calls the four-argument printQRCode overload with two pairs, each a link
 * string followed by a caption string.
 */
package net.fentalio.printer.test;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;

public class TestPrintQRCode2Template extends BaseTemplate {
    @Override
    public void print(IPrinter printer) throws Exception {
        printer.printQRCode("http://account.example/r/first","扫描以上二维码","http://account.example/r/second","关注示例公司");
    }
}
