/*
 * Translates template calls into CPCL text sent through ZebraPrinter. Each setter sends its
 * command at once, and print resets line-print mode and every style before handing control to the
 * template. printText pads text for alignment by column count and rewrites space runs around font
 * commands. It relies on mLastFontHeight, mLastPrintFontHeight, mLastPrintFontEnlarge and
 * mPrintAlign, which the setters keep current. QR codes go out as a separate label, after which
 * line-print setup is sent again.
 */
package net.fentalio.printer.zebra;

import android.graphics.Bitmap;

import com.zebra.sdk.printer.ZebraPrinter;

import java.util.regex.Pattern;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintUtils;

class PrinterWrapper extends BasePrinter {
    private final ZebraPrinter mPrinter;
    private PrintAlign mPrintAlign = PrintAlign.LEFT;
    /**
     * Holds the full font command last sent by setFontHeight so getFuckText can restore the font
     * after a run of spaces. The initial value matches what setFontHeight(Normal) produces.
     */
    private String mLastFontHeight = "! U1 SETLP GBUNSG24.CPF 0 24";
    private PrintFontHeight mLastPrintFontHeight = PrintFontHeight.Normal;
    private PrintFontEnlarge mLastPrintFontEnlarge = PrintFontEnlarge.Normal;
    private int mLineSpace = 0;

    public PrinterWrapper(ZebraPrinter printer) {
        mPrinter = printer;
    }

    @Override
    public void feedLines(int lineCount) throws Exception {
        for (int i = 0; i < lineCount; i++) {
            // Each requested line sends one empty command through the printer's own sendCommand,
            // not through the UTF-8 helper below.
            mPrinter.sendCommand("");
        }
    }

    @Override
    public void print(final IPrintTemplate template) throws Exception {
        // Resetting mode and every style first means a template never inherits settings from the
        // one before it. setTextEnlarge(Normal) already sends a zero spacing before
        // setLineSpace(0) sends it again.
        initLinePrintMode();
        setAlign(PrintAlign.LEFT);
        setFontHeight(PrintFontHeight.Normal);
        setTextBold(false);
        setTextEnlarge(PrintFontEnlarge.Normal);
        setLineSpace(0);
        template.print(this);
    }

    @Override
    public void printBarcode(String barcode, int maxWidth) {

    }

    @Override
    public void printImage(Bitmap bitmap) throws Exception {
    }

    @Override
    public void printQRCode(final String qrCodeContent, final String qrCodeText) throws Exception {
        // The QR is drawn in a separate CPCL label session ended by FORM and PRINT. Line-print
        // setup is then sent again before the centred caption, and alignment is forced back to
        // LEFT whatever it was before.
        sendCommand("! 0 200 200 100 1");
        sendCommand("B QR 240 0 M 2 U 3");
        sendCommand("MA,%s", qrCodeContent);
        sendCommand("ENDQR");
        sendCommand("FORM");
        sendCommand("PRINT");
        initLinePrintMode();
        setAlign(PrintAlign.CENTER);
        printText(qrCodeText);
        setAlign(PrintAlign.LEFT);
    }

    @Override
    public void printQRCode(String leftQRCodeContent, String leftQRCodeText, String rightQRCodeContent, String rightQRCodeText) throws Exception {
        // Both codes share one label at x positions 100 and 380. Their captions are joined into
        // one line by PrintUtils.getPrintText and printed with the current alignment.
        sendCommand("! 0 200 200 100 1");
        sendCommand("B QR 100 0 M 2 U 3");
        sendCommand("MA,%s", leftQRCodeContent);
        sendCommand("ENDQR");
        sendCommand("B QR 380 0 M 2 U 3");
        sendCommand("MA,%s", rightQRCodeContent);
        sendCommand("ENDQR");
        sendCommand("FORM");
        sendCommand("PRINT");
        initLinePrintMode();
        printText(PrintUtils.getPrintText(leftQRCodeText, rightQRCodeText));
    }

    @Override
    public void printText(String content) throws Exception {
        // A Small font with double width and height allows 36 columns, and every other combination
        // allows 48.
        int columnCount;
        if (mLastPrintFontHeight == PrintFontHeight.Small &&
                mLastPrintFontEnlarge == PrintFontEnlarge.WidthAndHeightDouble) {
            columnCount = 36;
        } else {
            columnCount = 48;
        }
        int printWidth = PrintUtils.getPrintCount(content);
        // Padding applies only when the measured width is below the column count. For CENTER with
        // width 10 and 48 columns, the target passed to padLeft is 10 + 19 = 29, while RIGHT
        // passes 48. LEFT, and text at or over the limit, stay unchanged.
        if (printWidth < columnCount) {
            switch (mPrintAlign) {
                case LEFT:
                    break;
                case CENTER:
                    content = PrintUtils.padLeft(content, printWidth + (columnCount - printWidth) / 2);
                    break;
                case RIGHT:
                    content = PrintUtils.padLeft(content, columnCount);
                    break;
            }
        }
        // In the 36-column case the text is sent as is; otherwise runs of spaces are rewritten by
        // getFuckText first.
        if (mLastPrintFontHeight == PrintFontHeight.Small &&
                mLastPrintFontEnlarge == PrintFontEnlarge.WidthAndHeightDouble) {
            sendCommand(content);
        } else {
            sendCommand(getFuckText(content));
        }
    }

    // 连续空格改用7号字体输出，之后恢复当前字体
    private final String getFuckText(String content) {
        // Each U+3000 ideographic space becomes two ASCII spaces, then every run of spaces is
        // wrapped: the SETLP 7 line before it, the matched spaces via $0, and mLastFontHeight
        // after. For example, "A  B" becomes A, the font-7 line, two spaces, the current font
        // line, then B.
        return Pattern.compile(" +").matcher(content.replace("\u3000", "  ")).replaceAll("! U1 SETLP 7 0 24\r\n$0" + mLastFontHeight + "\r\n");
    }

    private void sendCommand(String data, Object... args) throws Exception {
        // String.format runs only when arguments are given, so a % in plain text such as printText
        // content is sent literally. Every command goes out as UTF-8, matching the encoding set in
        // initLinePrintMode.
        if (args.length > 0) {
            //noinspection RedundantStringFormatCall
            mPrinter.sendCommand(String.format(data, args), "UTF-8");
        } else {
            mPrinter.sendCommand(data, "UTF-8");
        }
    }

    @Override
    public void setAlign(final PrintAlign align) throws Exception {
        // The mode is stored for printText padding as well as sent to the printer.
        mPrintAlign = align;
        switch (align) {
            case LEFT:
                sendCommand("! U1 LEFT");
                break;
            case CENTER:
                sendCommand("! U1 CENTER");
                break;
            case RIGHT:
                sendCommand("! U1 RIGHT");
                break;
        }
    }

    @Override
    public void setFontHeight(PrintFontHeight height) throws Exception {
        String fontSize;
        String fontType;
        // Large uses the same font and size as Normal. Any other value throws RuntimeException
        // before any state changes.
        switch (height) {
            case Small:
                fontType = "GBUNSG16.CPF";
                fontSize = "16";
                break;
            case Normal:
                fontType = "GBUNSG24.CPF";
                fontSize = "24";
                break;
            case Large:
                fontType = "GBUNSG24.CPF";
                fontSize = "24";
                break;
            default:
                throw new RuntimeException();
        }
        mLastPrintFontHeight = height;
        // For example, Small stores and sends "! U1 SETLP GBUNSG16.CPF 0 16".
        mLastFontHeight = String.format("! U1 SETLP %s %s %s", fontType, "0", fontSize);
        sendCommand(mLastFontHeight);
    }

    @Override
    public void setLineSpace(int lineHeight) throws Exception {
        mLineSpace = lineHeight;
        // The value sent is 8 more than the stored spacing, so 0 sends 8 and 24 sends 32.
        sendCommand("! U1 SETLF %s", 8 + lineHeight);
    }

    @Override
    public void setTextBold(boolean isBold) throws Exception {
        // Bold is sent as 2 or 0 and is not stored. print sends 0 again before each template.
        sendCommand("! U1 SETBOLD %s", isBold ? 2 : 0);
    }

    @Override
    public void setTextEnlarge(final PrintFontEnlarge enlargeFlag) throws Exception {
        // heightDoubled reflects the previous enlargement, because mLastPrintFontEnlarge is only
        // updated at the end of this method.
        final boolean heightDoubled = mLastPrintFontEnlarge == PrintFontEnlarge.HeighDouble ||
                mLastPrintFontEnlarge == PrintFontEnlarge.WidthAndHeightDouble;
        switch (enlargeFlag) {
            case Normal:
                // Normal and WidthDouble set the spacing to 0, overriding any value from an
                // earlier setLineSpace call.
                setLineSpace(0);
                sendCommand("! U1 SETMAG 1 1");
                break;
            case WidthDouble:
                setLineSpace(0);
                sendCommand("! U1 SETMAG 2 1");
                break;
            case HeighDouble:
                // This adds 24 to the stored spacing once. Calling HeighDouble twice in a row keeps
                // it at 24, and Normal or WidthDouble resets it to 0.
                setLineSpace(heightDoubled ? mLineSpace : mLineSpace + 24);
                sendCommand("! U1 SETMAG 1 2");
                break;
            case WidthAndHeightDouble:
                setLineSpace(heightDoubled ? mLineSpace : mLineSpace + 24);
                sendCommand("! U1 SETMAG 2 2");
                break;
        }
        mLastPrintFontEnlarge = enlargeFlag;
    }

    private void initLinePrintMode() throws Exception {
        // These four setup commands are sent at the start of each template and again after each QR
        // label.
        sendCommand("! U1 JOURNAL");
        sendCommand("! U1 SPEED 1");
        sendCommand("! U1 ENCODING UTF-8");
        sendCommand("! U1 PAGE-WIDTH 600");
    }
}
