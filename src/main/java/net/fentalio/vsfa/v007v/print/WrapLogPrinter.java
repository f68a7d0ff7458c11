package net.fentalio.vsfa.v007v.print;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;

/**
 * Forwards every IPrinter call unchanged to a wrapped printer and records what was printed as
 * text. Only the values passed to printText and both printQRCode overloads are recorded, each
 * followed by a newline, into a StringBuilder the caller supplies. Alignment, fonts, spacing,
 * feeds, images, barcodes and whole-template prints go only to the real printer and leave no
 * trace. Each value is recorded only after the real call returns, so a call that throws is not
 * recorded.
 */
public class WrapLogPrinter  implements IPrinter {
    /**
     * Owned by the caller, who reads it after printing; this class only appends to it.
     */
    private final StringBuilder mPrintInfoStringBuilder;
    private final IPrinter mTheRealPrinter;

    public WrapLogPrinter(@NonNull StringBuilder printInfoStringBuilder, @NonNull IPrinter theRealPrinter){
        mTheRealPrinter = theRealPrinter;
        mPrintInfoStringBuilder = printInfoStringBuilder;
    }
    @Override
    public void feedLines(int lines) throws Exception {
        mTheRealPrinter.feedLines(lines);
    }

    @Override
    public void print(IPrintTemplate template) throws Exception {
        mTheRealPrinter.print(template);
    }

    @Override
    public void printBarcode(String text, int barcodeStyle) {
        mTheRealPrinter.printBarcode(text,barcodeStyle);
    }

    @Override
    public void printImage(Bitmap bitmap) throws Exception {
        mTheRealPrinter.printImage(bitmap);
    }

    @Override
    public void printQRCode(String text, String logoFilePath) throws Exception {
        mTheRealPrinter.printQRCode(text, logoFilePath);
        // The text and the logo path are recorded on separate lines; a null path appends the
        // string "null".
        mPrintInfoStringBuilder.append(text).append('\n');
        mPrintInfoStringBuilder.append(logoFilePath).append('\n');
    }

    @Override
    public void printQRCode(String text, String logoText, String logoFilePath, String bottomText) throws Exception {
        mTheRealPrinter.printQRCode(text, logoText, logoFilePath, bottomText);
        // All four arguments are recorded in call order, one per line; any null becomes the string
        // "null".
        mPrintInfoStringBuilder.append(text).append('\n');
        mPrintInfoStringBuilder.append(logoText).append('\n');
        mPrintInfoStringBuilder.append(logoFilePath).append('\n');
        mPrintInfoStringBuilder.append(bottomText).append('\n');
    }

    @Override
    public void printText(String value) throws Exception {
        mTheRealPrinter.printText(value);
        // Each printed text becomes one line of the record, after the real printer has accepted
        // it.
        mPrintInfoStringBuilder.append(value).append('\n');
    }

    @Override
    public void setAlign(PrintAlign align) throws Exception {
        mTheRealPrinter.setAlign(align);
    }

    @Override
    public void setFontHeight(PrintFontHeight height) throws Exception {
        mTheRealPrinter.setFontHeight(height);
    }

    @Override
    public void setLineSpace(int value) throws Exception {
        mTheRealPrinter.setLineSpace(value);
    }

    @Override
    public void setTextBold(boolean bold) throws Exception {
        mTheRealPrinter.setTextBold(bold);
    }

    @Override
    public void setTextEnlarge(PrintFontEnlarge enlarge) throws Exception {
        mTheRealPrinter.setTextEnlarge(enlarge);
    }
}
