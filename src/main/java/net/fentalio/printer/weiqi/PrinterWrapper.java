/*
 * Turns template calls into Pos commands for the Bluetooth printer. The style setters only store
 * alignment, font height, enlargement, bold and spacing in fields. Nothing reaches the printer
 * until printText passes those fields to the private printText, which sets line height and
 * alignment, writes the text and feeds one line. QR codes reset the printer and print their
 * caption with fixed centred normal styling, leaving the stored style untouched. print hands
 * control to the template, which calls back into these methods.
 */
package net.fentalio.printer.weiqi;

import android.graphics.Bitmap;

import com.lvrenyang.io.BTPrintingEx;
import com.lvrenyang.io.Pos;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;

class PrinterWrapper extends BasePrinter {
    private static final String TAG = "PrinterWrapper";

    private final Pos mPrinter;
    private final BTPrintingEx mBt;
    private static final int DEFAULT_PAPER_WIDTH_MM = 72;
    private static final int DefaultLineSpace = -2;
    private PrintAlign mPrintAlign = PrintAlign.LEFT;
    private PrintFontHeight mPrintFontHeight = PrintFontHeight.Normal;
    private int mLineSpace = 0;
    private boolean mTextBold = false;
    private PrintFontEnlarge mPrintFontEnlarge = PrintFontEnlarge.Normal;

    public PrinterWrapper(Pos printer, BTPrintingEx bt) {
        mPrinter = printer;
        mBt = bt;
    }

    @Override
    public void feedLines(int lineCount) {
        // One POS_FeedLine is issued per requested line, so a count of zero or less feeds nothing.
        for (int i = 0; i < lineCount; i++) {
            mPrinter.POS_FeedLine();
        }
    }

    @Override
    public void print(final IPrintTemplate template) throws Exception {
        template.print(this);
    }

    @Override
    public void printBarcode(String barcode, int maxWidth) {
        mPrinter.POS_S_SetBarcode(barcode, 0, 0x49, 2, maxWidth, 0, 0);
    }

    @Override
    public void printImage(Bitmap bitmap) {
        int maxPrintWidthPx = 576;// 打印宽度
        // The width is capped at 576. For example, an 800-px bitmap is passed with width 576, and
        // a 400-px one with its own 400.
        mPrinter.POS_PrintPicture(bitmap, Math.min(maxPrintWidthPx, bitmap.getWidth()), 1 ,0);
    }

    @Override
    public void printQRCode(String leftQRCodeContent, String leftQRCodeText) {
        feedLines(1);
        // The reset before and after the code keeps the QR command apart from current alignment
        // and text settings. The caption is then printed centred in normal style through the
        // private printText.
        mPrinter.POS_Reset();
        mPrinter.POS_S_Align(1);
        mPrinter.POS_S_SetQRcode(leftQRCodeContent, 16, 16, 4);
        mPrinter.POS_Reset();
        feedLines(1);
        printText(mPrinter, leftQRCodeText, PrintFontHeight.Normal, PrintFontEnlarge.Normal,
                false, PrintAlign.CENTER, 0);
    }

    @Override
    public void printQRCode(String leftQRCodeContent, String leftQRCodeText, String rightQRCodeContent, String rightQRCodeText) throws Exception {
        // The two codes are printed one after the other, each with its own feeds and caption, not
        // side by side.
        printQRCode(leftQRCodeContent, leftQRCodeText);
        printQRCode(rightQRCodeContent, rightQRCodeText);
    }

    private void printText(Pos pos, String text, PrintFontHeight fontHeight,
                           PrintFontEnlarge fontWidth,
                           boolean textBold,
                           PrintAlign align,
                           int lineSpace) {
        // Line height is 32 plus the spacing. For example, a spacing of 8 gives 40, and the
        // default 0 gives 32.
        pos.POS_SetLineHeight(32 + lineSpace);
        int font = 0;
        // Only Normal and Small are mapped, so any other height keeps font 0, the same as Normal.
        switch (fontHeight) {
            case Normal:
                font = 0;
                break;

            case Small:
                font = 1;
                break;
        }

        int cw = 0, ch = 0;
        // Enlargement becomes a width flag and a height flag. For example, WidthAndHeightDouble
        // gives cw 1 and ch 1, and HeighDouble gives cw 0 and ch 1.
        switch (fontWidth) {
            case Normal:
                cw = 0;
                ch = 0;
                break;

            case WidthDouble:
                cw = 1;
                ch = 0;
                break;
            case HeighDouble:
                cw = 0;
                ch = 1;
                break;
            case WidthAndHeightDouble:
                cw = 1;
                ch = 1;
                break;

        }

        //加粗
        int textBoldValue = 0;
        if (textBold) {
            textBoldValue = 8;
        }
        //设置对齐
        switch (align) {
            case LEFT:
                pos.POS_S_Align(0);
                break;

            case CENTER:
                pos.POS_S_Align(1);
                break;
            case RIGHT:
                pos.POS_S_Align(2);
                break;
        }
        // Alignment is set just before the text so it applies to this line. Each call ends with
        // its own feed, so text from separate calls never shares a line.
        pos.POS_S_TextOut(text, 0, cw, ch, font, textBoldValue);
        feedLines(1);
    }

    @Override
    public void printText(String text) {
        // This reads the stored fields, so a setter call affects only text printed after it.
        printText(mPrinter, text, mPrintFontHeight, mPrintFontEnlarge, mTextBold, mPrintAlign, mLineSpace);
    }

    @Override
    public void setAlign(PrintAlign align) throws Exception {
        mPrintAlign = align;
    }

    @Override
    public void setFontHeight(PrintFontHeight height) throws Exception {
        mPrintFontHeight = height;
    }

    @Override
    public void setLineSpace(int lineHeight) throws Exception {
        mLineSpace = lineHeight;
    }

    @Override
    public void setTextBold(boolean isBold) throws Exception {
        mTextBold = isBold;
    }

    @Override
    public void setTextEnlarge(PrintFontEnlarge enlargeFlag) throws Exception {
        mPrintFontEnlarge = enlargeFlag;
    }
}
