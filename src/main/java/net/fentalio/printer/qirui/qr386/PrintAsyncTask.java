/*
 * Runs a print job on a QR-386A printer in an async task's background thread. It connects by
 * address, requires an OK status string, prints every template through a PrinterWrapper, feeds one
 * line, then polls the status until printing ends. Progress text goes out through publishProgress
 * and results through toasts, and any exception is logged and shown with its message. closeSilent
 * in the finally block disconnects whether the job succeeded, stopped early or threw, and it
 * swallows errors from the disconnect itself.
 */
package net.fentalio.printer.qirui.qr386;

import android.content.Context;

import com.qr.printer.Printer;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BasePrintAsyncTask;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.qirui.R;

public class PrintAsyncTask extends BasePrintAsyncTask {

    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    @Override
    protected Void doInBackground(BaseTemplate... args) {
        if ((args == null) || (args.length == 0)) {
            // A null or empty list is reported through progress text, and no printer is created.
            this.publishProgress(mContext.getString(R.string.label_info_ThereIsNoNeedToPrintContent));
            return null;
        }

        // Left null until constructed, so closeSilent can tell whether there is anything to close
        // if the constructor throws.
        Printer printer = null;
        try {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            printer = new Printer();
            // The first argument names the printer model for the library. Success is read
            // afterwards from isConnected, not from a return value.
            printer.connect("QR-386A", mPrinterAddress);
            if(!printer.isConnected()) {
                this.publishProgress(mContext.getString(R.string.label_info_ConnectPrinterFail));
                return null;
            }

            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            if (!getPrinterState(printer)) {
                return null;
            }

            publishProgress(mContext.getString(R.string.label_IsPrinting));
            PrinterWrapper printerWrapper = new PrinterWrapper(printer);

            for (BaseTemplate template : args) {
                printerWrapper.print(template);
            }
            // One blank line after the last template, before the result is polled.
            printerWrapper.feedLines(1);
            checkPrintResult(printer);
        } catch (Exception ex) {
            LogEx.e("Unknown Exception", ex);
            ToastEx.showLong(mContext.getString(R.string.label_info_UnknownAnomaly) + ex.getMessage());
        }finally {
            closeSilent(printer);
        }
        return null;
    }

    /**
     * Publishes a closing message, then disconnects only a non-null printer that is still
     * connected. An exception while disconnecting is logged as a warning and does not leave
     * doInBackground.
     */
    private void closeSilent(Printer printer) {
        if(printer == null)
        {
            return;
        }
        try {
            publishProgress(mContext.getString(R.string.label_info_IsClosingConnect));
            if(printer.isConnected()) {
                printer.disconnect();
            }
        }catch (Exception ex) {
            LogEx.w("PrintAsyncTask Connection Close Exception:" , ex);
        }
    }

    /**
     * Polls the status string up to 10 times, sleeping 1000 ms before each read, so a printer
     * still busy after about 10 seconds gets the timeout toast. Only "Printing" keeps the loop
     * going; every other state, OK included, ends it with a toast.
     */
    private void checkPrintResult(Printer printer) {
        // Poll the printer status up to 10 times while it is still printing
        for (int index = 0; index < 10; index++) {
            publishProgress(String.valueOf(1 + index) + "/10" + mContext.getString(R.string.label_text_isPrinting));
            Utils.sleepThreadQuietly(1000);
            // Trimmed before matching, so surrounding whitespace in the reply does not send a
            // known status to the default case.
            String state = printer.printerStatus().trim();
            switch (state) {
                case "CoverOpened":
                case "CoverOpened ":
                    ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                    return;
                case "NoPaper":
                    ToastEx.show(R.string.label_info_PrinterPaperOut);
                    return;
                case "BatteryLow":
                    ToastEx.show(R.string.label_info_batterylow);
                    return;
                case "OK":
                    ToastEx.show(R.string.label_info_PrintFinished);
                    return;
                case "Printer is disconnect":
                    ToastEx.show(R.string.label_info_printer_is_disconnect);
                    return;
                case "Print Write Error":
                    ToastEx.show(R.string.label_info_print_write_error);
                    return;
                case "Print Read Error":
                    ToastEx.show(R.string.label_info_print_read_error);
                    return;
                case "Printing":
                    // This continue moves to the next poll of the for loop; it is not a
                    // fall-through into the next case.
                    continue;
                // An unknown status is logged and shown with its raw text, and polling stops.
                default:
                    LogEx.w("打印机出现未知的状态1",state);
                    ToastEx.show(mContext.getString(R.string.label_info_unknown_printer_status) + state);
                    return;
            }
        }
        ToastEx.show(mContext.getString(R.string.label_info_check_print_status_timeout));
    }

    /**
     * Pre-print check: only an OK status lets printing start. A printer that is already printing
     * is rejected like any error, and each case shows its own toast. Unknown strings are logged
     * and shown verbatim.
     */
    private boolean getPrinterState(Printer printer) {
        String state = printer.printerStatus().trim();
        switch (state) {
            case "OK":
                return true;
            case "CoverOpened":
            case "CoverOpened ":
                ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                return false;
            case "NoPaper":
                ToastEx.show(R.string.label_info_PrinterPaperOut);
                return false;
            case "BatteryLow":
                ToastEx.show(R.string.label_info_batterylow);
                return false;
            case "Printing":
                ToastEx.show(R.string.label_info_printing);
                return false;
            case "Printer is disconnect":
                ToastEx.show(R.string.label_info_printer_is_disconnect);
                return false;
            case "Print Write Error":
                ToastEx.show(R.string.label_info_print_write_error);
                return false;
            case "Print Read Error":
                ToastEx.show(R.string.label_info_print_read_error);
                return false;
            default:
                LogEx.w("打印机出现未知的状态2",state);
                ToastEx.show(mContext.getString(R.string.label_info_unknown_printer_status) + state);
                return false;
        }
    }
}
