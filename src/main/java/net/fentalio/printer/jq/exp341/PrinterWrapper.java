/*
 * Adapts JQPrinter to the BasePrinter calls that templates make. print resets the ESC state and
 * then lets the template call back into the text, alignment, font, barcode, image and QR methods,
 * each mapped onto a JQPrinter ESC call. mPrintAlign remembers the last alignment, because
 * barcodes take alignment as an argument instead of reading it from the text settings. QR codes
 * are sent as string commands through sendCommand, followed by esc.init, which resets the printer
 * before the caption is printed.
 */
package net.fentalio.printer.jq.exp341;

import android.graphics.Bitmap;

import com.jq.printer.JQPrinter;
import com.jq.printer.esc.ESC;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintUtils;

class PrinterWrapper extends BasePrinter {
    private final JQPrinter mPrinter;
    /**
     * Holds the last value passed to setAlign. It stays null until the first call, and
     * printBarcode treats null as LEFT.
     */
    private PrintAlign mPrintAlign;

    public PrinterWrapper(final JQPrinter jqPrinter) {
        mPrinter = jqPrinter;
    }

    @Override
    public void print(IPrintTemplate template) throws Exception {
        // Resetting before each template stops settings left by the previous template from
        // carrying over.
        mPrinter.esc.init();
        template.print(this);
    }

    @Override
    public void feedLines(int n) throws Exception {
        mPrinter.esc.feedLines(n);
    }

    @Override
    public void printBarcode(String value, int height) {
        // LEFT is the default and covers both a null alignment and LEFT itself.
        JQPrinter.ALIGN align = JQPrinter.ALIGN.LEFT;
        if (mPrintAlign != null) {
            switch (mPrintAlign) {
                case CENTER:
                    //noinspection ConstantConditions
                    align = JQPrinter.ALIGN.CENTER;
                    break;
                case RIGHT:
                    //noinspection ConstantConditions
                    align = JQPrinter.ALIGN.RIGHT;
                    break;
            }
        }
        // Prints Code 128 with bar unit x2 and no readable text under the bars.
        mPrinter.esc.barcode.code128_auto_printOut(align, ESC.BAR_UNIT.x2, height, ESC.BAR_TEXT_POS.NONE, ESC.BAR_TEXT_SIZE.ASCII_8x16, value);
    }

    @Override
    public void printImage(Bitmap bitmapImage) throws Exception {
        mPrinter.esc.image.printOut(0, bitmapImage, 0);
    }

    @Override
    public void printQRCode(String qrCode, String text) throws Exception {
        // Feeds one line before the QR command block.
        feedLines(1);

        // The command strings are sent in order, and the block ends with FORM and PRINT.
        mPrinter.sendCommand("! 0 200 200 100 1");
        mPrinter.sendCommand("B QR 240 0 M 2 U 3");
        mPrinter.sendCommand("MA," + qrCode);
        mPrinter.sendCommand("ENDQR");
        mPrinter.sendCommand("FORM");
        mPrinter.sendCommand("PRINT");
        // After the block, init resets the ESC state, the caption is printed centred, and
        // alignment is set back to LEFT, which also updates mPrintAlign.
        mPrinter.esc.init();
        setAlign(PrintAlign.CENTER);
        printText(text);
        setAlign(PrintAlign.LEFT);
    }

    @Override
    public void printQRCode(String qrCode1, String qrCode1Text,
                            String qrCode2, String qrCode2Text) throws Exception {
        feedLines(1);

        mPrinter.sendCommand("! 0 200 200 100 1");
        // The two B QR lines differ from each other only in their first number, 100 and 380; the
        // single-code form uses 240.
        mPrinter.sendCommand("B QR 100 0 M 2 U 3");
        mPrinter.sendCommand("MA," + qrCode1);
        mPrinter.sendCommand("ENDQR");
        mPrinter.sendCommand("B QR 380 0 M 2 U 3");
        mPrinter.sendCommand("MA," + qrCode2);
        mPrinter.sendCommand("ENDQR");
        mPrinter.sendCommand("FORM");
        mPrinter.sendCommand("PRINT");
        mPrinter.esc.init();
        // Both captions are joined by PrintUtils.getPrintText and printed as one string. Unlike
        // the single-code form, setAlign is not called here, so mPrintAlign keeps its last value.
        printText(PrintUtils.getPrintText(qrCode1Text, qrCode2Text));
    }

    @Override
    public void setFontHeight(PrintFontHeight printFontHeight) {
        ESC.FONT_HEIGHT font_height;
        // Small maps to x16, while Normal and Large both map to x24. Any other value throws
        // RuntimeException, and a null value throws NullPointerException from the switch.
        switch (printFontHeight) {
            case Small:
                font_height = ESC.FONT_HEIGHT.x16;
                break;
            case Normal:
                font_height = ESC.FONT_HEIGHT.x24;
                break;
            case Large:
                font_height = ESC.FONT_HEIGHT.x24;
                break;
            default:
                throw new RuntimeException();
        }
        mPrinter.esc.text.setFontHeight(font_height);
    }

    @Override
    public void setLineSpace(int value) throws Exception {
        // Adds 8 to the requested value, so 4 sends 12. The byte cast wraps totals above 127; for
        // example, 120 gives 128, which is sent as -128.
        mPrinter.esc.setLineSpace((byte) (8 + value));
    }

    @Override
    public void setAlign(PrintAlign printAlign) {
        // The field is stored before the switch; a null argument is stored and then makes the
        // switch throw NullPointerException.
        mPrintAlign = printAlign;
        switch (printAlign) {
            case LEFT:
                //noinspection ConstantConditions
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.LEFT);
                break;
            case CENTER:
                //noinspection ConstantConditions
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.CENTER);
                break;
            case RIGHT:
                //noinspection ConstantConditions
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.RIGHT);
                break;
        }
    }

    @Override
    public void setTextBold(boolean bold) {
        mPrinter.esc.text.setBold(bold);
    }

    @Override
    public void setTextEnlarge(PrintFontEnlarge printFontEnlarge) {
        ESC.TEXT_ENLARGE text_enlarge;
        // Unlike setFontHeight, unmatched values fall back to NORMAL here instead of throwing.
        switch (printFontEnlarge) {
            case Normal:
                text_enlarge = ESC.TEXT_ENLARGE.NORMAL;
                break;
            case WidthDouble:
                text_enlarge = ESC.TEXT_ENLARGE.WIDTH_DOUBLE;
                break;
            case HeighDouble:
                text_enlarge = ESC.TEXT_ENLARGE.HEIGHT_DOUBLE;
                break;
            case WidthAndHeightDouble:
                text_enlarge = ESC.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
                break;
            default:
                text_enlarge = ESC.TEXT_ENLARGE.NORMAL;
                break;
        }
        mPrinter.esc.text.setFontEnlarge(text_enlarge);
    }

    @Override
    public void printText(String v) {
        // The text is passed to the library unchanged, using whatever font, bold and alignment
        // settings are current.
        mPrinter.esc.text.printOut(v);
    }
}
