/*
 * Adapts the framework's generic printer calls to the JQPrinter ESC command set for the T9 device.
 * Unlike a wrapper that only records settings, each setter here sends its setting to the printer
 * at once, so it affects all later text. Alignment is also kept in a field, because barcodes take
 * their alignment as an argument rather than from the text state. Templates drive the output by
 * calling back into these methods through print.
 */
package net.fentalio.printer.sprit.t9;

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

    public PrinterWrapper(JQPrinter printer) {
        mPrinter = printer;
    }

    @Override
    public void feedLines(int count) throws Exception {
        mPrinter.esc.feedLines(count);
    }

    @Override
    public void print(IPrintTemplate printTemplate) throws Exception {
        // init is sent before each template, ahead of any settings the template makes.
        mPrinter.esc.init();
        printTemplate.print(this);
    }

    @Override
    public void printQRCode(String url, String value) throws Exception {
        // The caption is centred under the QR code. Alignment is then set to LEFT whatever it was
        // before, so later text prints left-aligned.
        mPrinter.esc.barcode2D_CenterQRCode_Sprt(url);
        feedLines(1);
        setAlign(PrintAlign.CENTER);
        printText(value);
        setAlign(PrintAlign.LEFT);
    }

    @Override
    public void printQRCode(String leftUrl, String leftValue, String rightUrl, String rightValue) throws Exception {
        // The caption line is printed with whatever text settings are currently active.
        mPrinter.esc.barcode2D_LeftQRCode_Sprt(leftUrl);
        mPrinter.esc.barcode2D_RightQRCode_Sprt(rightUrl);
        feedLines(1);
        printText(PrintUtils.getPrintText(leftValue, rightValue));
    }

    @Override
    public void printBarcode(String data, int height) {
        JQPrinter.ALIGN align = JQPrinter.ALIGN.LEFT;
        // The field stays null until setAlign is first called, and in that case the barcode prints
        // left-aligned.
        if(mPrintAlign != null) {//如果设置了对齐
            switch (mPrintAlign) {
                case CENTER:
                    align = JQPrinter.ALIGN.CENTER;
                    break;
                case RIGHT:
                    align = JQPrinter.ALIGN.RIGHT;
                    break;
            }
        }
        mPrinter.esc.barcode.code128_auto_printOut(align, ESC.BAR_UNIT.x2, height, ESC.BAR_TEXT_POS.NONE, ESC.BAR_TEXT_SIZE.ASCII_8x16, data);
    }

    @Override
    public void printImage(Bitmap bitmap) throws Exception {
        mPrinter.esc.image.printOut(0, bitmap, 0);
    }

    @Override
    public void printText(String text) {
        mPrinter.esc.text.printOut(text);
    }

    /**
     * Holds the last alignment so printBarcode can pass it along.
     */
    private PrintAlign mPrintAlign;
    @Override
    public void setAlign(PrintAlign align) {
        mPrintAlign = align;
        // A null align is stored and then makes this switch throw a NullPointerException.
        switch (align) {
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
    public void setFontHeight(PrintFontHeight fontHeight) {
        ESC.FONT_HEIGHT height;
        switch (fontHeight)
        {
            case Small:
                height = ESC.FONT_HEIGHT.x16;
                break;
            case Normal:
                height = ESC.FONT_HEIGHT.x24;
                break;
            case Large:
                height = ESC.FONT_HEIGHT.x24;
                break;
            default:
                // Any font height not listed above is rejected rather than mapped.
                throw new RuntimeException();
        }
        mPrinter.esc.text.setFontHeight(height);
    }

    @Override
    public void setLineSpace(int count) throws Exception {
        //取整到16的倍数
        count = (count + 8) / 16 * 16;
        // The line space is rounded to the nearest multiple of 16, with halves rounding up for
        // non-negative input. For example, 7 gives 0, 8 gives 16 and 24 gives 32.
        mPrinter.esc.setCharterSize((byte) count);
    }

    @Override
    public void setTextEnlarge(PrintFontEnlarge fontEnlarge) {
        ESC.TEXT_ENLARGE enlarge;
        switch (fontEnlarge)
        {
            case Normal:
                enlarge = ESC.TEXT_ENLARGE.NORMAL;
                break;
            case WidthDouble:
                enlarge = ESC.TEXT_ENLARGE.WIDTH_DOUBLE;
                break;
            case HeighDouble:
                enlarge = ESC.TEXT_ENLARGE.HEIGHT_DOUBLE;
                break;
            case WidthAndHeightDouble:
                enlarge = ESC.TEXT_ENLARGE.HEIGHT_DOUBLE;
                break;
            default:
                enlarge = ESC.TEXT_ENLARGE.NORMAL;
                break;
        }
        mPrinter.esc.text.setFontEnlarge(enlarge);
    }

    @Override
    public void setTextBold(boolean bold) {
        mPrinter.esc.text.setBold(bold);
    }
}
