/*
 * Runs a print job for one Bluetooth printer address as a background task. doInBackground opens
 * the connection, wakes the printer and checks its state with getPrinterState, then renders every
 * template through PrinterWrapper and polls completion with checkPrintResult. Each stage publishes
 * a progress message first, and each failure shows a toast and ends the job. The connection is
 * closed in a finally block, so it is released on early returns and on exceptions alike.
 */
package net.fentalio.printer.iprt.m32;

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

public class PrintAsyncTask extends BasePrintAsyncTask{
    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    /**
     * Polls the printer up to 10 times after printing. A failed status read sleeps 1000 and
     * retries, a still-printing state sleeps 500, and an open cover or an empty paper roll stop at
     * once with false. If all 10 polls end without an idle state, the error toast is shown and
     * false is returned.
     */
    private boolean checkPrintResult(JQPrinter printerHelper) {
        for (int i = 0; i < 10; i++) {
            // The counter is 1-based for display, so the first poll shows "1/10".
            publishProgress( (i + 1) + "/10" + mContext.getString(R.string.label_text_isPrinting));
            if(!printerHelper.getPrinterState4Iprt(5000)){
                Utils.sleepThreadQuietly(1000);
                continue;
            }
            JQPrinterInfo printerData = printerHelper.printerInfo;
            if (printerData.isCoverOpen) {
                ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                return false;
            }
            if (printerData.isNoPaper) {
                ToastEx.show(R.string.label_info_PrinterPaperOut);
                return false;
            }
            if (!printerData.isPrinting) {
                ToastEx.show(R.string.label_info_PrintFinished);
                return true;
            }else {
                Utils.sleepThreadQuietly(500);
            }
        }
        ToastEx.show(R.string.label_info_PrintError);
        return false;
    }

    @Override
    protected Void doInBackground(BaseTemplate... templates) {
        // An empty template array would fail on templates[0] below, so it is rejected before any
        // connection is opened.
        if (templates == null || templates.length == 0) {
            ToastEx.showLong(R.string.label_info_ThereIsNoNeedToPrintContent);
            return null;
        }

        JQPrinter printerHelper = new JQPrinter(BluetoothAdapter.getDefaultAdapter(), mPrinterAddress);

        try {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            // Only the first template's paper type chooses the printer type: 58 selects VMP02, and
            // any other value selects ULT113x.
            if (!printerHelper.open(templates[0].getPaperType() == 58 ? JQPrinter.PRINTER_TYPE.VMP02 : JQPrinter.PRINTER_TYPE.ULT113x)) {
                ToastEx.show(R.string.label_info_ConnectPrinterFail);
                return null;
            }
            publishProgress(mContext.getString(R.string.label_info_IsWarkUpPrinter));
            if(!printerHelper.wakeUp()){
                ToastEx.show(R.string.label_info_WarkUpPrinterFail);
                return null;
            }
            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            // Nothing is sent unless the pre-print check passes; the job then ends without
            // printing, but the connection is still closed.
            if (getPrinterState(printerHelper)) {
                publishProgress(mContext.getString(R.string.label_IsPrinting));
                PrinterWrapper printerWrapper = new PrinterWrapper(printerHelper);
                for (BaseTemplate template : templates){
                    printerWrapper.print(template);
                }
                // Two lines are fed after the last template, and only then is completion polled.
                printerHelper.esc.feedLines(2);
                checkPrintResult(printerHelper);
            }
        } catch (Exception e) {
            LogEx.e("PrintAsyncTask","Unknown Exception",e,getClass());
            ToastEx.showLong("打印出现未知异常:"+e.getMessage());
        }finally {
            printerHelper.close();
        }
        return null;
    }

    /**
     * Checks the printer before printing: the port must be open, a status read must succeed within
     * the 3000 timeout, and the cover and paper flags must both be clear.
     */
    private boolean getPrinterState(JQPrinter printerHelper) {
        if(printerHelper.getPortState() != Port.PORT_STATE.PORT_OPEND){
            ToastEx.showLong(R.string.label_info_BluetoothError);
            return false;
        }

        if (!printerHelper.getPrinterState4Iprt(3000)){
            ToastEx.showLong(R.string.label_info_GetPrinterStatusFail);
            return false;
        }

        JQPrinterInfo printerData = printerHelper.printerInfo;
        if (printerData.isCoverOpen) {
            ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
            return false;
        }
        if (printerData.isNoPaper) {
            ToastEx.show(R.string.label_info_PrinterPaperOut);
            return false;
        }
        return true;
    }
}
