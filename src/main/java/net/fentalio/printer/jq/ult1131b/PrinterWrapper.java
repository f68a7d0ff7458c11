/*
 * Adapts the framework's printer interface to the JQ ESC command set. A template calls the
 * wrapper's text, barcode, QR code, image and layout methods, and each call becomes a command on
 * the JQ printer. print sends the ESC init command before handing the wrapper to the template. The
 * last alignment chosen is kept in a field, so barcodes, whose alignment is passed as an argument,
 * follow it.
 */
package net.fentalio.printer.jq.ult1131b;

import android.graphics.Bitmap;

import com.jq.printer.JQPrinter;
import com.jq.printer.esc.ESC;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintUtils;

class PrinterWrapper extends BasePrinter
{
    private final JQPrinter mPrinter;
    /**
     * Last alignment given to setAlign, null until a template sets one. print does not clear it,
     * so a barcode in a later template follows the alignment left by an earlier one.
     */
    private PrintAlign mPrintAlign;

    public PrinterWrapper(JQPrinter printer)
    {
        mPrinter = printer;
    }

    @Override
    public void print(IPrintTemplate template) throws Exception
    {
        mPrinter.esc.init();
        template.print(this);
    }

    @Override
    public void setAlign(PrintAlign align)
    {
        mPrintAlign = align;
        switch (align)
        {
            case LEFT:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.LEFT);
                break;
            case CENTER:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.CENTER);
                break;
            case RIGHT:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.RIGHT);
                break;
        }
    }

    @Override
    public void setLineSpace(int value) throws Exception
    {
        // The framework value is offset by 8 before the byte cast: 4 becomes line spacing 12. Sums
        // above 127 turn negative in the cast, so 120 gives -128.
        mPrinter.esc.setLineSpace((byte) (value + 8));
    }

    @Override
    public void setFontHeight(PrintFontHeight fontHeight)
    {
        // Large has no bigger JQ height in this mapping, so it gets x24 like Normal, while Small
        // gets x16.
        ESC.FONT_HEIGHT jqPrinterFontHeight = ESC.FONT_HEIGHT.x24;
        switch (fontHeight)
        {
            case Small:
                jqPrinterFontHeight = ESC.FONT_HEIGHT.x16;
                break;
            case Normal:
                jqPrinterFontHeight = ESC.FONT_HEIGHT.x24;
                break;
            case Large:
                jqPrinterFontHeight = ESC.FONT_HEIGHT.x24;
                break;
            default:
                //never throw
                throw new RuntimeException();
        }
        mPrinter.esc.text.setFontHeight(jqPrinterFontHeight);
    }

    @Override
    public void setTextEnlarge(PrintFontEnlarge enlarge)
    {
        // An enlarge value with no case below keeps the NORMAL default.
        ESC.TEXT_ENLARGE jqPrinterEnlarge = ESC.TEXT_ENLARGE.NORMAL;
        switch (enlarge) {
            case Normal:
                jqPrinterEnlarge = ESC.TEXT_ENLARGE.NORMAL;
                break;
            case WidthDouble:
                jqPrinterEnlarge = ESC.TEXT_ENLARGE.WIDTH_DOUBLE;
                break;
            case HeighDouble:
                jqPrinterEnlarge = ESC.TEXT_ENLARGE.HEIGHT_DOUBLE;
                break;
            case WidthAndHeightDouble:
                jqPrinterEnlarge = ESC.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
                break;
        }
        mPrinter.esc.text.setFontEnlarge(jqPrinterEnlarge);
    }

    @Override
    public void setTextBold(boolean isBold) {
        mPrinter.esc.text.setBold(isBold);
    }

    @Override
    public void printText(String text)
    {
        mPrinter.esc.text.printOut(text);
    }

    @Override
    public void printBarcode(String content, int heightInPixel)
    {
        // Left alignment is used when no alignment has been set yet.
        JQPrinter.ALIGN alignment = JQPrinter.ALIGN.LEFT;
        if(mPrintAlign != null)
        {
            switch (mPrintAlign)
            {
                case LEFT: alignment = JQPrinter.ALIGN.LEFT; break;
                case CENTER: alignment = JQPrinter.ALIGN.CENTER; break;
                case RIGHT: alignment = JQPrinter.ALIGN.RIGHT; break;
            }
        }
        // Code 128 with automatic encoding, module width x2 and the caller's height, with no
        // readable text printed with the bars.
        mPrinter.esc.barcode.code128_auto_printOut(alignment,
                ESC.BAR_UNIT.x2,
                heightInPixel,
                ESC.BAR_TEXT_POS.NONE,
                ESC.BAR_TEXT_SIZE.ASCII_8x16, content);
    }

    @Override
    public void printQRCode(String content, String footMessage)
            throws Exception
    {
        // The library call centres the QR code itself. The caption is then centred, and alignment
        // is reset to left for whatever the template prints next.
        mPrinter.esc.barcode2D_CenterQRCode(content);
        feedLines(1);
        setAlign(PrintAlign.CENTER);
        printText(footMessage);
        setAlign(PrintAlign.LEFT);
    }

    @Override
    public void printImage(Bitmap bitmap) throws Exception
    {
        mPrinter.esc.image.printOut(0, bitmap, 0);
    }

    @Override
    public void feedLines(int lines) throws Exception {
        mPrinter.esc.feedLines(lines);
    }

    @Override
    public void printQRCode(String contentOnLeft, String footMessageOnLeft, String contentOnRight, String footMessageOnRight) throws Exception
    {
        // One QR code is placed on the left and one on the right. After one line feed,
        // PrintUtils.getPrintText combines both captions into the text printed below them.
        mPrinter.esc.barcode2D_LeftQRCode(contentOnLeft);
        mPrinter.esc.barcode2D_RightQRCode(contentOnRight);
        feedLines(1);
        printText(PrintUtils.getPrintText(footMessageOnLeft, footMessageOnRight));
    }
}
