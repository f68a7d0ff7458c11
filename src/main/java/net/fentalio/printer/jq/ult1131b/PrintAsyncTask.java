/*
 * Runs a print job on a JQ ULT113x printer over Bluetooth in an async task's background thread. It
 * opens the port, wakes the printer, checks its status, sends each template through a
 * PrinterWrapper, feeds two lines, then polls until printing stops. A failed step shows a toast
 * and returns early, and the finally block closes the printer whichever step fails. The checkState
 * field, set through setCheckState, decides whether a failed status query stops the job; when it
 * is false the code goes on and reads whatever printerInfo holds.
 */
package net.fentalio.printer.jq.ult1131b;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.jq.printer.JQPrinter;
import com.jq.printer.JQPrinterInfo;
import com.jq.printer.Port;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BasePrintAsyncTask;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.jq.R;

public class PrintAsyncTask extends BasePrintAsyncTask {

    /**
     * When true, a failed status query counts as a failure. When false it is ignored, and the
     * flags held in printerInfo are checked instead.
     */
    boolean checkState = true;

    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    @Override
    protected Void doInBackground(BaseTemplate... args) {
        // A null or empty template list ends the task before any printer object is created, so
        // there is nothing to close.
        if((args==null)||(args.length ==0)) {
            ToastEx.showLong(R.string.label_info_ThereIsNoNeedToPrintContent);
            return null;
        }

        // Created before the try so that the finally block can close it whichever later step
        // fails.
        JQPrinter printer = new JQPrinter(BluetoothAdapter.getDefaultAdapter(), mPrinterAddress);
        try
        {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            if (!printer.open(JQPrinter.PRINTER_TYPE.ULT113x)) {
                ToastEx.show(R.string.label_info_ConnectPrinterFail);
                return null;
            }

            publishProgress(mContext.getString(R.string.label_info_IsWarkUpPrinter));
            if(!printer.wakeUp()){
                ToastEx.show(R.string.label_info_WarkUpPrinterFail);
                return null;
            }

            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            if(!getPrinterState(printer)){
                return null;
            }

            publishProgress(mContext.getString(R.string.label_IsPrinting));
            PrinterWrapper printerWrapper = new PrinterWrapper(printer);

            // Templates go out in order on one connection. An exception from any of them skips the
            // remaining templates and the result check, and lands in the catch block.
            for(BaseTemplate template : args){
                printerWrapper.print(template);
            }
            printer.esc.feedLines(2);
           // The boolean result is discarded; the outcome reaches the user only through the toasts
           // inside checkPrintResult.
           checkPrintResult(printer);
        }
        catch(Exception ex){
            LogEx.e(PrintAsyncTask.class.getSimpleName(), "Unknown Exception", ex, this.getClass());
            ToastEx.showLong("打印出现未知异常:" + ex.getMessage());
        }finally {
            printer.close();
        }

        return null;
    }

    /**
     * Polls up to 10 times and returns true once printerInfo says printing has stopped; an open
     * cover or missing paper returns false at once. When checkState is true, a failed query waits
     * 1000 ms and retries, and a still-busy printer waits 500 ms. Ten busy reads therefore take at
     * least 5 seconds before the PrintError toast.
     */
    private boolean checkPrintResult(JQPrinter printer){
        // Poll the printer state up to 10 times until printing is done
        for(int index=0;index<10;index++) {
            publishProgress(String.valueOf(1+index)+"/10"+mContext.getString(R.string.label_text_isPrinting));
            if(!printer.getPrinterState(5000) && checkState) {
                Utils.sleepThreadQuietly(1000);
                continue;
            }
            if(printer.printerInfo.isCoverOpen) {
                ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                return false;
            }
            if(printer.printerInfo.isNoPaper){
                ToastEx.show(R.string.label_info_PrinterPaperOut);
                return false;
            }
            if(!printer.printerInfo.isPrinting){
                ToastEx.show(R.string.label_info_PrintFinished);
                return true;
            }
            Utils.sleepThreadQuietly(500);
        }
        ToastEx.show(R.string.label_info_PrintError);
        return false;
    }

    /**
     * Pre-print check: the Bluetooth port must be open, and the printer must answer with its cover
     * closed and paper loaded. Returns false after a toast for the first problem found. With
     * checkState false, a failed query is passed over and the printerInfo flags already held are
     * checked.
     */
    private boolean getPrinterState(JQPrinter printer){
             if(printer.getPortState() != Port.PORT_STATE.PORT_OPEND){
                ToastEx.showLong(R.string.label_info_BluetoothError);
                return false;
            }
            if(!printer.getPrinterState(3000) && checkState){
                ToastEx.showLong(R.string.label_info_GetPrinterStatusFail);
                return false;
            }
            if(printer.printerInfo.isCoverOpen) {
                ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                return false;
            }
            if(printer.printerInfo.isNoPaper){
                ToastEx.show(R.string.label_info_PrinterPaperOut);
                return false;
            }
        return true;
    }

    /**
     * Call before execute so that both status checks in doInBackground see the value.
     */
    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }
}
