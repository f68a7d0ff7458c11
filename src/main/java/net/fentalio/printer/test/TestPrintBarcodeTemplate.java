/*
 * Prints a barcode test page. It first resets bold, font height and enlargement to normal. Then it
 * prints three caption-and-barcode pairs: left-aligned at height 36, centered at 60 and
 * right-aligned at 84.
 */
package net.fentalio.printer.test;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;

/**
 * 条码打印测试模板 ---依次以左/中/右对齐打印不同高度的条码。
 */

public class TestPrintBarcodeTemplate extends BaseTemplate{
    @Override
    public void print(IPrinter printer) throws Exception {
        PrintAlign printAlign = PrintAlign.LEFT;
        printer.setAlign(printAlign);
        printer.setTextBold(false);
        printer.setFontHeight(PrintFontHeight.Normal);
        printer.setTextEnlarge(PrintFontEnlarge.Normal);

        printer.setAlign(printAlign);
        printer.printText("居左打印:高36");
        printer.printBarcode("69225777009751" ,36);

        // Alignment is changed before each caption, and the barcode that follows uses the same
        // alignment.
        printer.setAlign(PrintAlign.CENTER);
        printer.printText("居中打印:高60");
        printer.printBarcode("1234567890123" ,60);

        printer.setAlign(PrintAlign.RIGHT);
        printer.printText("居右打印:高84");
        printer.printBarcode("1234567890123" ,84);
    }
}
