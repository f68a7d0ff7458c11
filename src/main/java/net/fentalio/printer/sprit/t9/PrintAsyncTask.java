/*
 * Runs a whole print job for the T9 Bluetooth printer on a background task. The job opens a
 * JQPrinter for the given address and wakes it, checks its state, then prints each template
 * through PrinterWrapper and feeds two lines. It then polls until the printer reports it has
 * finished or hit a problem. Each step publishes a progress message, and each failure shows a
 * toast and ends the job. The checkState flag decides whether a failed status query stops the job
 * or is ignored.
 */
package net.fentalio.printer.sprit.t9;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.jq.printer.JQPrinter;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BasePrintAsyncTask;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.jq.R;

public class PrintAsyncTask extends BasePrintAsyncTask {
    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    @Override
    protected Void doInBackground(BaseTemplate... printTemplates) {
        // An empty or null template list ends the job before any connection is created, so there
        // is nothing to close.
        if (printTemplates == null || printTemplates.length == 0) {
            ToastEx.showLong(R.string.label_info_ThereIsNoNeedToPrintContent);
            return null;
        }
        // Created outside the try so the finally block can close it on every path, including the
        // early returns.
        JQPrinter mJQPrinter = new JQPrinter(BluetoothAdapter.getDefaultAdapter(),mPrinterAddress);
        try {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            // The order is open, then wake up, then check state; printing starts only when all
            // three succeed.
            if(!mJQPrinter.open(JQPrinter.PRINTER_TYPE.ULT113x)) {
                ToastEx.show(R.string.label_info_ConnectPrinterFail);
                return null;
            }
            publishProgress(mContext.getString(R.string.label_info_IsWarkUpPrinter));
            if(!mJQPrinter.wakeUp()) {
                ToastEx.show(R.string.label_info_WarkUpPrinterFail);
                return null;
            }
            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            // Every template shares one wrapper. A template that throws stops the loop, and the
            // catch below reports the error.
            if(getPrinterState(mJQPrinter)) {
                publishProgress(mContext.getString(R.string.label_IsPrinting));
                PrinterWrapper printerWrapper = new PrinterWrapper(mJQPrinter);
                for(BaseTemplate template : printTemplates) {
                    printerWrapper.print(template);
                }
                mJQPrinter.esc.feedLines(2);
                // Polls for completion before the finally block closes the connection.
                checkPrintResult(mJQPrinter);
            }
        } catch (Exception e) {
            LogEx.e("PrintAsyncTask", "Unknown Exception", e, getClass());
            // Any exception from the steps above is logged and shown with its message, and the
            // connection is still closed by the finally block.
            ToastEx.showLong("打印出现未知异常:" + e.getMessage());
        }
        finally {
            mJQPrinter.close();
        }
        return null;
    }

    /**
     * Package-visible and true by default. When false, a failed status query is tolerated, but the
     * cover and paper flags are still checked.
     */
    boolean checkState = true;
    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    private boolean getPrinterState(JQPrinter mJQPrinter){
        if(mJQPrinter.getPortState() == com.jq.printer.Port.PORT_STATE.PORT_OPEND)//如果蓝牙连接有问题，就弹出错误提示框，否则继续执行
        {

        }
        else  // 蓝牙连接失败
        {
            ToastEx.showLong(R.string.label_info_BluetoothError);
            return false;
        }

        // The status query always runs first, because || short-circuits only after it. When
        // checkState is false its result is ignored and printerInfo keeps whatever it last held.
        if( mJQPrinter.getPrinterState(3000) || !checkState ) //获取打印机状态，3s 是获取超时时间
        {

        }
        else  // 获取打印机状态失败
        {
            ToastEx.showLong(R.string.label_info_GetPrinterStatusFail);
            return false;
        }

        if( mJQPrinter.printerInfo.isCoverOpen )//机器上盖打开了
        {
            ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
            return false;
        }

        if( mJQPrinter.printerInfo.isNoPaper )//机器缺纸
        {
            ToastEx.show(R.string.label_info_PrinterPaperOut);
            return false;
        }
        return true;
    }

    /**
     * Polls the printer up to ten times. It returns true only when the printer reports it is no
     * longer printing, and false when the cover is open, the paper is out, or the retries run out.
     */
    private boolean checkPrintResult(JQPrinter mJQPrinter) {
        int maxRetryCount = 10;
        int retryCount = 0;
        boolean isPrintFinish = false;
        // The count is incremented in the test, so progress reads 1/10 to 10/10. After ten full
        // passes it ends at 11.
        while (retryCount++ < maxRetryCount) {
            publishProgress(retryCount + "/" + maxRetryCount + mContext.getString(R.string.label_text_isPrinting));
            if (
                    (mJQPrinter.getPrinterState(5000) || !checkState)      //如果打印任和指令传输完成, 查询JQPrinterInfo中 是否打印完成
            )
            {
                if(mJQPrinter.printerInfo.isCoverOpen)//机器上盖打开了
                {
                    isPrintFinish = false;
                    ToastEx.show(R.string.label_info_PaperCoverIsNotOpen);
                    break;
                }

                if(mJQPrinter.printerInfo.isNoPaper)//机器缺纸
                {
                    isPrintFinish = false;
                    ToastEx.show(R.string.label_info_PrinterPaperOut);

                    break;
                }

                if(!mJQPrinter.printerInfo.isPrinting)//打印机没在打印中
                {
                    isPrintFinish = true;
                    ToastEx.show(R.string.label_info_PrintFinished);
                    break;
                }

                Utils.sleepThreadQuietly(500);
            }
            else // 打印时应答超时(可能是因为机器异常造成的)
            {
                Utils.sleepThreadQuietly(1000);
            }
        }
        // Only a loop that ran out of passes leaves retryCount at 11. A break on the tenth pass
        // leaves it at 10, so no error toast is shown for that case.
        if(retryCount > maxRetryCount) {
            isPrintFinish = false;
            ToastEx.show(R.string.label_info_PrintError);
        }
        return isPrintFinish;
    }
}
