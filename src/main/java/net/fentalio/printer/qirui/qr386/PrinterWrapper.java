/*
 * Adapts the framework's generic printer calls to a command-string printer connection for the
 * qr386 device. Every operation is sent through portSendCmd as a block that opens with a "! 0 200
 * 200 h 1" header, where h is the block height in dots, and ends with PRINT. The setters only
 * record alignment, font, bold and line-space choices in fields. Those fields are read later by
 * printText(String), printBarcode and printImage when they build their blocks. The static
 * printText turns a set of text options into a block height and a font pair, and the QR-code
 * methods reuse it with fixed caption settings.
 */
package net.fentalio.printer.qirui.qr386;

import android.graphics.Bitmap;

import com.qr.printer.Printer;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintUtils;

class PrinterWrapper extends BasePrinter {
    /**
     * Connection that receives every command string; its lifetime is owned by whoever constructs
     * this wrapper.
     */
    private final com.qr.printer.Printer mPrinter;

    public PrinterWrapper(com.qr.printer.Printer printer) {
        mPrinter = printer;
    }

    @Override
    public void feedLines(int count) throws Exception {
        // Each pass sends an empty block with a zero-height header followed by PRINT. A count of
        // zero or less sends nothing.
        for(int i=0;i < count;i++) {
            mPrinter.portSendCmd(String.format("! 0 200 200 %s 1", 0));
            mPrinter.portSendCmd("PRINT");
        }
    }

    @Override
    public void print(IPrintTemplate printTemplate) throws Exception {
        // The template drives the output by calling back into this wrapper's print and setter
        // methods, so the recorded state fields apply to whatever it prints.
        printTemplate.print(this);
    }

    @Override
    public void printQRCode(String url, String value) throws Exception {
        // One line is fed before the QR block so the code starts clear of earlier output.
        feedLines(1);
        mPrinter.portSendCmd("! 0 200 200 100 1");
        mPrinter.portSendCmd("B QR 240 0 M 2 U 3");
        mPrinter.portSendCmd("MA," + url);
        mPrinter.portSendCmd("ENDQR");
        mPrinter.portSendCmd("PRINT");
        // The caption passes fixed Normal, non-bold, centred settings to the static printText, so
        // the recorded state fields do not affect it.
        printText(mPrinter, value, PrintFontHeight.Normal, PrintFontEnlarge.Normal, false, PrintAlign.CENTER, 0);
    }

    @Override
    public void printQRCode(String leftUrl, String leftValue, String rightUrl, String rightValue) throws Exception {
        feedLines(1);
        mPrinter.portSendCmd("! 0 200 200 100 1");
        //左右两个二维码，分别从x坐标100和380开始
        mPrinter.portSendCmd("B QR 100 0 M 2 U 3");
        mPrinter.portSendCmd("MA," + leftUrl);
        mPrinter.portSendCmd("ENDQR");
        mPrinter.portSendCmd("B QR 380 0 M 2 U 3");
        mPrinter.portSendCmd("MA," + rightUrl);
        mPrinter.portSendCmd("ENDQR");
        mPrinter.portSendCmd("PRINT");
        // The two captions are combined into one line by PrintUtils and printed left-aligned with
        // fixed Normal settings.
        printText(mPrinter, PrintUtils.getPrintText(leftValue, rightValue),
                PrintFontHeight.Normal,
                PrintFontEnlarge.Normal,
                false,
                PrintAlign.LEFT, 0);
    }

    @Override
    public void printBarcode(String data, int height) {
        // This default covers PrintAlign.LEFT, which the switch does not list.
        String align = "LEFT";
        switch (mPrintAlign) {
            case CENTER:
                align = "CENTER";
                break;
            case RIGHT:
                align = "RIGHT";
                break;
        }
        // The block header height equals the requested bar height, so the block is exactly as tall
        // as the bars.
        mPrinter.portSendCmd(String.format("! 0 200 200 %d 1", height));
        mPrinter.portSendCmd(align);
        mPrinter.portSendCmd("BT 0 0 0");
        mPrinter.portSendCmd(String.format("B 128 1 2 %d 0 0 %s", height, data));
        mPrinter.portSendCmd("BT OFF");
        mPrinter.portSendCmd("PRINT");
    }

    @Override
    public void printImage(Bitmap bitmap) throws Exception {
        mPrinter.portSendCmd(String.format("! 0 200 200 %d 1", bitmap.getHeight()));
        // The image is only ever scaled down to the 576-dot width, never up. For example, a
        // 1152-wide, 300-high bitmap gives a rate of 0.5 and is scaled to 576 by
        // ceil(300*0.5)=150.
        float rate = 576F / bitmap.getWidth();
        if(rate < 1) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 576, (int) Math.ceil(bitmap.getHeight() * rate), true);
            mPrinter.drawGraphic2(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), newBitmap);
        }
        else {
            // Images that fit are positioned by the recorded alignment. For a 400-wide bitmap,
            // CENTER gives ceil(288-200)=88 and RIGHT gives 576-400=176, while LEFT keeps 0.
            int offsetX = 0;
            switch (mPrintAlign) {
                case CENTER:
                    offsetX = (int) Math.ceil(576 / 2F - bitmap.getWidth() / 2F);
                    break;
                case RIGHT:
                    offsetX = 576 - bitmap.getWidth();
                    break;
            }
            mPrinter.drawGraphic2(offsetX, 0, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        }
        mPrinter.portSendCmd("PRINT");
    }

    @Override
    public void printText(String text) {
        printText(mPrinter, text, mPrintFontHeight, mPrintFontEnlarge, mTextBold, mPrintAlign, mLineSpace);
    }

    /**
     * Applied to every text block's height, before the caller's line space is added.
     */
    private static final int DefaultLineSpace = -2;
    /**
     * Builds one text block whose header height is derived from the font options. Static, so the
     * QR captions can pass fixed settings instead of the recorded fields.
     */
    private static void printText(com.qr.printer.Printer printer, String text, PrintFontHeight fontHeights, PrintFontEnlarge fontEnlarge, boolean textBold, PrintAlign align, int lineSpace) {
        int fontId;
        int width;
        // Each font height chooses a base height in dots and a font id. The default branch sends
        // any unlisted value to the Normal pair of 24 and 1.
        switch (fontHeights) {
            case Normal:
            default:
                width = 24;
                fontId = 1;
                break;
            case Small:
                width = 16;
                fontId = 0;
                break;
            case Large:
                width = 32;
                fontId = 2;
                break;
        }
        int font = 0;
        switch (fontEnlarge)
        {
            case Normal:
            default:
                font = 0;
                break;
            case WidthDouble:
                width = (int) (width * 1.2D);
                font = 1;
                break;
            case HeighDouble:
                width = (int) (width * 2D);
                font = 2;
                break;
            case WidthAndHeightDouble:
                width = (int) (width * 2D);
                font = 3;
                break;
        }
        // Worked example: Normal is 24 dots, WidthDouble makes it (int)28.8=28, and bold makes it
        // (int)33.6=33. Adding -2 and a line space of 0 gives a header height of 31.
        if(textBold)
            width = (int) (width * 1.2D);
        width += DefaultLineSpace + lineSpace;
        printer.portSendCmd(String.format("! 0 200 200 %s 1", width));
        printer.portSendCmd(String.format("PAGE-WIDTH %s", 576));
        printer.portSendCmd(String.format("SETBOLD %s", textBold ? 1 : 0));
        switch (align) {
            case LEFT:
                printer.portSendCmd("LEFT");
                break;
            case CENTER:
                printer.portSendCmd("CENTER");
                break;
            case RIGHT:
                printer.portSendCmd("RIGHT");
                break;
        }
        printer.portSendCmd(String.format("TEXT %s %s 0 0 %s", fontId, font, text));
        printer.portSendCmd("PRINT");
    }

    /**
     * The recorded state fields below start at LEFT, Normal, Normal, 0 and not bold. Each setter
     * only stores its value, and nothing is sent to the printer until a print method runs.
     */
    private PrintAlign mPrintAlign = PrintAlign.LEFT;
    @Override
    public void setAlign(PrintAlign align) throws Exception {
        mPrintAlign = align;
    }

    private PrintFontHeight mPrintFontHeight = PrintFontHeight.Normal;
    @Override
    public void setFontHeight(PrintFontHeight printFontHeight) throws Exception {
        mPrintFontHeight = printFontHeight;
    }

    private PrintFontEnlarge mPrintFontEnlarge = PrintFontEnlarge.Normal;
    @Override
    public void setTextEnlarge(PrintFontEnlarge fontEnlarge) throws Exception {
        mPrintFontEnlarge = fontEnlarge;
    }

    private int mLineSpace = 0;
    @Override
    public void setLineSpace(int count) throws Exception {
        mLineSpace = count;
    }

    private boolean mTextBold = false;
    @Override
    public void setTextBold(boolean bold) throws Exception {
        mTextBold = bold;
    }
}
