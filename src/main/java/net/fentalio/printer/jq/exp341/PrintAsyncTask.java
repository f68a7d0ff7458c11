/*
 * Runs one print job over Bluetooth on the background thread of the async task. It opens a
 * JQPrinter at the stored address, wakes it, and checks that the cover is closed and paper is
 * present. It then passes each template to a single PrinterWrapper, which turns it into printer
 * commands, feeds two lines and polls until printing stops. Each stage posts a progress message
 * through publishProgress, and a failed stage shows a toast and ends the job. Once the printer
 * object exists, the finally block closes it on every path, including early returns and
 * exceptions.
 */
package net.fentalio.printer.jq.exp341;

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
    public PrintAsyncTask(Context context, String address) {
        super(context, address);
    }

    @Override
    protected Void doInBackground(BaseTemplate... templates) {
        // A null or empty template array shows a toast and returns before any printer object is
        // created, so there is nothing to close.
        if (templates == null || templates.length == 0) {
            ToastEx.showLong("没有需要打印的内容");
            return null;
        }
        JQPrinter jqPrinter = new JQPrinter(BluetoothAdapter.getDefaultAdapter(), mPrinterAddress);
        try {
            //region 打开打印机连接
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            // The connection is opened as PRINTER_TYPE.ULT113x; false means it could not be
            // opened.
            if (!jqPrinter.open(JQPrinter.PRINTER_TYPE.ULT113x)) {
                ToastEx.show(R.string.label_info_ConnectPrinterFail);
                return null;
            }
            //endregion

            //region 唤醒打印机
            publishProgress(mContext.getString(R.string.label_info_IsWarkUpPrinter));
            if (!jqPrinter.wakeUp()) {
                ToastEx.show(R.string.label_info_WarkUpPrinterFail);
                return null;
            }
            //endregion

            //region 获取打印机状态，判断合盖、缺纸等
            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            // getPrinterState shows its own toast for each failure, so this caller only needs to
            // stop.
            if (!getPrinterState(jqPrinter)) {
                return null;
            }
            //endregion

            //region 逐个模板，转换为ESC指令进行打印
            publishProgress(mContext.getString(R.string.label_IsPrinting));
            // One wrapper serves all templates, and its print call resets the ESC state before
            // each one.
            PrinterWrapper printer = new PrinterWrapper(jqPrinter);
            for (BaseTemplate template : templates) {
                printer.print(template);
            }
            //endregion


            //region 退纸并检查打印结果
            jqPrinter.esc.feedLines(2);
            // Waits until the printer reports it is no longer printing, or gives up after ten
            // polls, and shows a toast for the outcome.
            checkPrintResult(jqPrinter);
            // endregion
        } catch (Exception e) {
            // Any exception from the library or a template is logged and shown with its message,
            // and the finally block still closes the connection.
            LogEx.e("PrintAsyncTask", "Unknown Exception", e, getClass());
            ToastEx.showLong("打印出现未知异常:" + e.getMessage());
        } finally {
            jqPrinter.close();
        }
        return null;
    }

    /**
     * Polls the printer state up to ten times. A failed query sleeps 1000 ms before the next pass,
     * while a successful query that still shows printing sleeps 500 ms.
     */
    private boolean checkPrintResult(JQPrinter jqPrinter) {
        for (int i = 0; i < 10; i++) {
            // The pass number becomes a prefix, so the third pass posts "3/10" followed by the
            // printing label.
            publishProgress((i + 1) + "/10" + mContext.getString(R.string.label_text_isPrinting));
            if (!jqPrinter.getPrinterState(5000)) {
                Utils.sleepThreadQuietly(1000);
                continue;
            }
            JQPrinterInfo printerInfo = jqPrinter.printerInfo;
            // Cover and paper are checked before isPrinting, so a fault seen mid-print ends the
            // loop with false.
            if (printerInfo.isCoverOpen) {
                ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                return false;
            }
            if (printerInfo.isNoPaper) {
                ToastEx.show(R.string.label_info_PrinterPaperOut);
                return false;
            }
            if (!printerInfo.isPrinting) {
                ToastEx.show(R.string.label_info_PrintFinished);
                return true;
            }
            Utils.sleepThreadQuietly(500);
        }
        // This point is reached only after ten passes without seeing isPrinting turn false.
        ToastEx.show(R.string.label_info_PrintError);
        return false;
    }

    /**
     * Pre-print check in four steps, each showing its own toast on failure: the port must be open,
     * a state query with argument 3000 must succeed, the cover must be closed and paper must be
     * present.
     */
    private boolean getPrinterState(JQPrinter jqPrinter) {
        if (jqPrinter.getPortState() != Port.PORT_STATE.PORT_OPEND) {
            ToastEx.showLong(R.string.label_info_BluetoothError);
            return false;
        }
        if (!jqPrinter.getPrinterState(3000)) {
            ToastEx.showLong(R.string.label_info_GetPrinterStatusFail);
            return false;
        }
        JQPrinterInfo printerInfo = jqPrinter.printerInfo;
        if (printerInfo.isCoverOpen) {
            ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
            return false;
        }
        if (printerInfo.isNoPaper) {
            ToastEx.show(R.string.label_info_PrinterPaperOut);
            return false;
        }
        return true;
    }
}
