/*
 * Base for receipt templates: print() runs a fixed sequence of line spacing, an optional reprint
 * marker, the subclass's printEx and the footer. Unless image mode is on and its log is disabled,
 * output passes through a WrapLogPrinter that shares this template's text buffer, and that text is
 * saved via VSfaPrintRecord under getPrintId. Helpers draw the title, separator lines trimmed to
 * getMaxCountOfPrintableChars, a signature area and server-configured QR codes, each restoring
 * left alignment or normal font after changing them. printNow sends the template either to image
 * sharing or to the printer, depending on the image-mode flag.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.Date;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VSfaBasePrintTemplate extends BaseTemplate {
    /**
     * Handed to WrapLogPrinter in print(); getPrintInfo reads it back as the text stored in the
     * print log.
     */
    private final StringBuilder mPrintInfoStringBuilder = new StringBuilder();
    private String mInvoiceNumber;
    private String mOptPersonName;
    private String mMakerPersonName;
    private String BillDateTime;
    private String mOptDateTime;
    private boolean mPrint2ImageMode;
    /**
     * Off by default, so image-mode prints skip both the wrapper and the log unless a caller
     * enables this.
     */
    private boolean mEnableSavePrint2ImageLog = false;

    public String getBillDateTime() {
        return BillDateTime;
    }

    public void setBillDateTime(String billDateTime) {
        BillDateTime = billDateTime;
    }

    public String getInvoiceNumber() {
        return mInvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        mInvoiceNumber = invoiceNumber;
    }

    public String getMakerPersonName() {
        return mMakerPersonName;
    }

    public void setMakerPersonName(String makerPersonName) {
        mMakerPersonName = makerPersonName;
    }

    public String getOptDateTime() {
        return mOptDateTime;
    }

    /**
     * Stores the date already formatted as "yyyy-MM-dd HH:mm:ss", so the getter returns text
     * rather than a Date.
     */
    public void setOptDateTime(Date date) {
        mOptDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss", date);
    }

    public String getOptPersonName() {
        return mOptPersonName;
    }

    public void setOptPersonName(String optPersonName) {
        mOptPersonName = optPersonName;
    }

    private String getPrintInfo(){
        return mPrintInfoStringBuilder.toString();
    }

    public boolean isPrint2ImageMode() {
        return mPrint2ImageMode;
    }

    public void setPrint2ImageMode(boolean print2ImageMode) {
        mPrint2ImageMode = print2ImageMode;
    }

    public abstract void printEx(IPrinter printer) throws Exception;

    protected abstract String getPrintId();

    @Override
    public void print(IPrinter printer) throws Exception {
        boolean savePrintLog = true;
        // The flag pair picks the path: image mode with logging disabled prints straight to the
        // given printer and saves nothing; every other case wraps the printer.
        if(isPrint2ImageMode() && !mEnableSavePrint2ImageLog) {//如果为打印为图片模式，那么不保存打印日志
            savePrintLog = false;
        }else{
            printer = new WrapLogPrinter(mPrintInfoStringBuilder, printer);
        }
        printer.setLineSpace(5);
        // The reprint marker is printed before printEx, so it appears at the top of the receipt.
        printRePrintInfo(printer);
        printEx(printer);
        printFootInfo(printer);

        // Saved only after the whole receipt has been printed, so printRePrintInfo above read the
        // count as it stood before this print was logged.
        if(savePrintLog) {
            VSfaPrintRecord.savePrintLog("", getPrintId(), getPrintInfo(), isPrint2ImageMode());
        }
    }

    public void printRePrintInfo(IPrinter printer) throws Exception {
        // The flag "多次打印时显示重印次数" (show reprint count on repeated prints) comes from the main
        // server, with a default that depends on the two build flags.
        boolean showRePrintCount = CM01_LesseeCM.getBoolOnlyFromMainServer("多次打印时显示重印次数", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
        if(!showRePrintCount) {
            return;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getPrintId())){
            return;
        }
        // A blank print ID returns above, so no lookup is made; a count of zero prints nothing,
        // and 2 prints "重印2" through padLeftAndRight.
        int printCount = VSfaPrintRecord.getPrintCount(getPrintId());
        if(printCount > 0) {
            printer.printText(padLeftAndRight("", "重印" + printCount));
        }
    }

    /**
     * 打印title，并且换行，每次设置都需要恢复默认设置
     */
    public void printHeadInfo(IPrinter printer, String documentTypeName) throws Exception {
        printer.setAlign(PrintAlign.CENTER);
        printer.setFontHeight(PrintFontHeight.Small);
        printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
        printer.printText(CM01_LesseeCM.getReceipTitle() + documentTypeName);
        printer.setAlign(PrintAlign.LEFT);
        printer.setFontHeight(PrintFontHeight.Normal);
        printer.setTextEnlarge(PrintFontEnlarge.Normal);

        //单据信息开始语
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getReceiptStartInfo())) {
            printer.setAlign(PrintAlign.CENTER);
            printer.printText(CM01_LesseeCM.getReceiptStartInfo());
            printer.setAlign(PrintAlign.LEFT);
        }
    }

    /**
     * 按服务器配置的二维码设置打印一个或两个二维码
     */
    public void printQRCodeFromServer(IPrinter printer) {
        // Any parsing or printing error, such as a missing "url" key or a non-string value, is
        // caught and logged, so a bad QR setting never stops the rest of the receipt.
        try {
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getPrintQRCodeSetting())) {
                JSONArray settings = new JSONArray(CM01_LesseeCM.getPrintQRCodeSetting());
                JSONObject first = (JSONObject) settings.get(0);
                String firstUrl = (String) first.get("url");
                String firstInfo = (String) first.get("info");
                // A blank first url or info cancels QR printing entirely, even if a second entry
                // exists.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(firstUrl) || TextUtils.isEmptyOrOnlyWhiteSpace(firstInfo)) {
                    return;
                }
                // The second code is used only when a second entry exists and both of its fields
                // are non-blank; otherwise a single code is printed.
                JSONObject second = settings.length() > 1 ? (JSONObject) settings.get(1) : null;
                String secondUrl = second == null ? "" : (String) second.get("url");
                String secondInfo = second == null ? "" : (String) second.get("info");
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(secondUrl) && !TextUtils.isEmptyOrOnlyWhiteSpace(secondInfo)) {
                    printer.printQRCode(firstUrl, firstInfo, secondUrl, secondInfo);
                }else {
                    printer.printQRCode(firstUrl, firstInfo);
                }
            }
        } catch (Exception e) {
            LogEx.e("打印二维码", e);
        }
    }

    /**
     * 打印单子尾部信息
     */
    public void printFootInfo(IPrinter printer) throws Exception{
        // One blank line always separates the body from the optional closing text.
        printer.feedLines(1);

        //单据信息结束语
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getReceiptEndInfo())) {
            printer.setAlign(PrintAlign.CENTER);
            printer.printText(CM01_LesseeCM.getReceiptEndInfo());
        }
    }

    public void printBoldLine(IPrinter printer) throws Exception {
        printBoldLine(printer, null);
    }
    public void printBoldLine(@Nullable IPrinter printer, @Nullable PrintTable printTable) throws Exception {
        // The 48-character literal is cut to the printer width, so it serves widths up to 48
        // characters; the same text can go to the printer, to a PrintTable, or to both.
        String line = "================================================";
        if(printer != null) {
            printer.printText(line.substring(0, getMaxCountOfPrintableChars()));
        }
        if(printTable != null) {
            printTable.addPlainTextRow(line.substring(0, getMaxCountOfPrintableChars()));
        }
    }

    public void printLine(IPrinter printer) throws Exception {
        printLine(printer, null);
    }
    public void printLine(IPrinter printer, PrintTable printTable) throws Exception {
        String line = "------------------------------------------------";
        if(printer != null) {
            printer.printText(line.substring(0, getMaxCountOfPrintableChars()));
        }
        if(printTable != null) {
            printTable.addPlainTextRow(line.substring(0, getMaxCountOfPrintableChars()));
        }
    }

    public void printHeaderLine(IPrinter printer, @NonNull String text) throws Exception {
        printHeaderLine(printer, text, null);
    }
    /**
     * ------------------文字------------------
     */
    public void printHeaderLine(@Nullable IPrinter printer, @NonNull String text, @Nullable PrintTable table) throws Exception {
        String line = "------------------------------------------------";
        // Example with a width of 32 and a 4-character text whose getPrintCount is also 4:
        // lineCount is (32 − 4) / 2 = 14, the buffer becomes 14 dashes, the text and 28 dashes,
        // and the cut at 32 leaves 14 dashes, the text and 14 dashes.
        int printCount = getPrintCount(text);
        int iMax = getMaxCountOfPrintableChars();
        int lineCount = (iMax - printCount) / 2;
        StringBuilder strBuff = new StringBuilder(text);
        String lineFill = line.substring(0, lineCount);
        strBuff.insert(0, lineFill);
        // The fill is appended twice so enough dashes remain when the remainder is odd; for
        // example, width 32 and text width 5 give 13 dashes before the text and 14 after.
        strBuff.append(lineFill);
        strBuff.append(lineFill);
        if(printer != null) {
            // The cut is shortened by getPrintCount minus text.length(), so text counted wider
            // than its length still ends at the printer width.
            printer.printText(strBuff.substring(0, iMax - (printCount - text.length())));
        }
        if(table != null) {
            table.addPlainTextRow(strBuff.substring(0, iMax - (printCount - text.length())));
        }
    }

    protected void printReceivedArea(IPrinter printer) throws Exception {
        printBoldLine(printer);//线
        // In big-size mode the signature label is centered in double-size font, and alignment and
        // font are reset afterwards so later lines print normally.
        if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ReceivedAreaBigSizeMode")) {
            printer.setAlign(PrintAlign.CENTER);
            printer.setFontHeight(PrintFontHeight.Small);
            printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);

            printReceivedArea_PrintSpaceLines(printer);

            printer.setAlign(PrintAlign.LEFT);
            printer.setFontHeight(PrintFontHeight.Normal);
            printer.setTextEnlarge(PrintFontEnlarge.Normal);
        }else {
            printReceivedArea_PrintSpaceLines(printer);
        }
        printLine(printer);//线
    }

    private void printReceivedArea_PrintSpaceLines(IPrinter printer) throws Exception {
        // Label and blank lines go out in one printText call; the line count comes from
        // "ReceivedAreaSpaceLines", which defaults to 2 newlines after the label.
        StringBuilder str = new StringBuilder();
        str.append("签收人：");
        //--空行--
        for (int i = 0; i < CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("ReceivedAreaSpaceLines", 2); i++) {
            str.append("\n");
        }
        printer.printText(str.toString());
    }

    /**
     * Runs the block in small-height, double width-and-height text, then resets to normal font.
     */
    public void printWithLarger(IPrinter printer, RunnableEx runnable) throws Exception {
        printer.setFontHeight(PrintFontHeight.Small);
        printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
        runnable.run();
        printer.setFontHeight(PrintFontHeight.Normal);
        printer.setTextEnlarge(PrintFontEnlarge.Normal);
    }

    public static interface RunnableEx{
        public void run() throws Exception;
    }

    @UiThread
    public void printNow(Context context) {
        // The mode flag read here decides between rendering to an image for sharing and sending to
        // a printer through PrintHelper.
        if (isPrint2ImageMode()) {
            Print2ImageHelper.print2ImageAndShare(context, this);
        } else {
            PrintHelper.Print(context, this);
        }
    }

    @UiThread
    public void printNowAfterShowSelectPrintOrShareDialog(Context context) {
        // The dialog receives printNow as its continuation, so whatever image-mode value is set
        // when that callback runs decides the output path.
        Print2ImageHelper.showSelectPrintOrShareDialog(context, this, () -> printNow(context));
    }

    public void setEnableSavePrint2ImageLog(boolean enableSavePrint2ImageLog) {
        mEnableSavePrint2ImageLog = enableSavePrint2ImageLog;
    }

}
