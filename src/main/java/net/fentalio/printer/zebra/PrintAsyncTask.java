/*
 * Prints a batch of templates on a Zebra printer over Bluetooth as a background task. It opens a
 * BluetoothConnection, builds a ZebraPrinter from it, and prints only when getPrinterState reports
 * CPCL, a closed head and paper present. Progress steps go to the base task's dialog. Failures are
 * logged and shown by toast or progress message, never thrown. The connection is a local variable
 * handed to closeSilent from the finally block.
 */
package net.fentalio.printer.zebra;

import android.content.Context;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BasePrintAsyncTask;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.ToastEx;

public class PrintAsyncTask extends BasePrintAsyncTask {
    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    /**
     * A null connection means the connection object was never created, so there is nothing to
     * close. Close errors are only logged.
     */
    private void closeSilent(BluetoothConnection connection) {
        if (connection == null) return;
        try {
            publishProgress(mContext.getString(R.string.label_info_IsClosingConnect));
            connection.close();
        } catch (ConnectionException e) {
            LogEx.w("PrintAsyncTask Connection Close Exception:", e);
        }
    }

    @Override
    protected Void doInBackground(BaseTemplate... templates) {
        if (templates == null || templates.length == 0) {
            publishProgress(mContext.getString(R.string.label_info_ThereIsNoNeedToPrintContent));
            return null;
        }

        BluetoothConnection connection = null;
        try {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            connection = new BluetoothConnection(mPrinterAddress);
            connection.open();
            // A connection that opens without error but reports not connected ends the task with a
            // progress message rather than a toast.
            if (!connection.isConnected()) {
                publishProgress(mContext.getString(R.string.label_info_ConnectPrinterFail));
                return null;
            }
            // The printer is built from the language it reports. getPrinterState still checks that
            // language before anything is sent.
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);

            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));

            if (getPrinterState(printer)) {

                publishProgress(mContext.getString(R.string.label_IsPrinting));

                // One wrapper prints every template, and its print method resets line mode and
                // styles before each one.
                PrinterWrapper printerWrapper = new PrinterWrapper(printer);
                for (BaseTemplate template : templates) {
                    printerWrapper.print(template);
                }
            }
        } catch (ZebraPrinterLanguageUnknownException ex) {
            LogEx.e("Unknown Printer Language", ex);
            ToastEx.showLong(R.string.label_info_UnknownPrintTypeError);
        } catch (ConnectionException ex) {
            LogEx.w("Connection Exception", ex);
            ToastEx.showLong(R.string.label_info_ConnectPrinterFail);
        } catch (Exception e) {
            LogEx.e("Unknown Exception", e);
            ToastEx.showLong(mContext.getString(R.string.label_info_UnknownAnomaly) + e.getMessage());
        } finally {
            closeSilent(connection);
        }

        return null;
    }

    /**
     * Returns true only for a CPCL printer whose head is closed and which has paper, and each
     * failed check shows its own toast. The head is checked first, so a printer with the head open
     * and no paper reports only the head.
     */
    private boolean getPrinterState(ZebraPrinter printer) throws ConnectionException {
        PrinterLanguage language = printer.getPrinterControlLanguage();
        if (language != PrinterLanguage.CPCL) {
            ToastEx.showLong(mContext.getString(R.string.labe_info_UnsupportPrinterType) + language.name());
            return false;
        }
        PrinterStatus printerStatus = printer.getCurrentStatus();
        if (printerStatus.isHeadOpen) {//盖子没有盖住了
            ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
            return false;
        } else if (printerStatus.isPaperOut) {
            ToastEx.show(R.string.label_info_PrinterPaperOut);
            return false;
        }
        return true;
    }
}
