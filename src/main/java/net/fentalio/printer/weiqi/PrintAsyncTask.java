/*
 * Prints a batch of templates over Bluetooth as a background task. It opens a BTPrintingEx link to
 * mPrinterAddress, wraps it in a Pos command object, reads one status byte, and prints only when
 * that byte is zero. Progress steps go to the base task's progress dialog, while failures go to
 * toast and log instead of being thrown. The link is kept in mBt so that closeSilent, called from
 * the finally block on every path past the empty-input check, can close it.
 */
package net.fentalio.printer.weiqi;

import android.content.Context;

import com.lvrenyang.io.BTPrintingEx;
import com.lvrenyang.io.Pos;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BasePrintAsyncTask;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.ToastEx;

/**
 * 异常不直接抛出，而是显示在toast上
 */
public class PrintAsyncTask extends BasePrintAsyncTask {
    private BTPrintingEx mBt;

    public PrintAsyncTask(Context context, String printerAddress) {
        super(context, printerAddress);
    }

    /**
     * Closes mBt only if one was created, logging any close error instead of rethrowing it from
     * the finally block.
     */
    private void closeSilent() {
        if (mBt == null) return;
        try {
            publishProgress(mContext.getString(R.string.label_info_IsClosingConnect));
            mBt.Close();
        } catch (Exception e) {
            LogEx.w("PrintAsyncTask Connection Close Exception:", e);
        }
    }

    @Override
    protected Void doInBackground(BaseTemplate... templates) {
        if (templates == null || templates.length == 0) {
            publishProgress(mContext.getString(R.string.label_info_ThereIsNoNeedToPrintContent));
            return null;
        }
        try {
            publishProgress(mContext.getString(R.string.label_info_isConnectPrinter));
            mBt = new BTPrintingEx();
            // A failed open ends the task here, and the finally block still calls closeSilent on
            // the link.
            if (!mBt.Open(mPrinterAddress, mContext)) {
                ToastEx.show(mContext.getString(R.string.label_info_ConnectPrinterFail));
                return null;
            }

            Pos pos = new Pos();
            pos.Set(mBt);

            publishProgress(mContext.getString(R.string.label_info_IsGettingPrinterStatu));
            byte[] status = new byte[1];
            // The status is read into a single-element array. When the query fails, the byte is
            // logged as it stands and nothing is printed.
            if (!pos.POS_QueryStatus(status, 3000, 2)) {
                LogEx.w("获取打印机状态失败", status[0]);
                ToastEx.makeTextAndShowShort(mContext.getString(R.string.label_info_GetPrinterStatusFail));
                return null;
            }

            // Masking with 0xFF compares the byte as 0 to 255. Only 0x00 prints, 0x0C is reported
            // as paper out, and every other value falls to default.
            switch (status[0] & 0xFF) {
                case 0x00: {
                    publishProgress(mContext.getString(R.string.label_IsPrinting));

                    // One wrapper serves all templates, so style set by one template carries into
                    // the next, and one extra line is fed after the last template.
                    PrinterWrapper printerWrapper = new PrinterWrapper(pos, mBt);
                    for (BaseTemplate template : templates) {
                        printerWrapper.print(template);
                    }
                    printerWrapper.feedLines(1);//多输出一行

                    break;
                }
                case 0x0C: {
                    LogEx.w("缺纸");
                    ToastEx.makeTextAndShowShort(R.string.label_info_PrinterPaperOut);
                    break;
                }
                default: {
                    // The toast shows the signed byte, while the log also records the masked
                    // value. For example, a status byte of 0x90 appears as -112 in the toast and
                    // as -112 and 144 in the log.
                    ToastEx.makeTextAndShowLong(mContext.getString(R.string.label_info_unknown_printer_status)+(int)status[0]);
                    LogEx.w("未知状态", status[0], status[0]&0xFF);
                }
            }
        } catch (Exception e) {
            LogEx.e("Unknown Exception", e);
            ToastEx.showLong(mContext.getString(R.string.label_info_UnknownAnomaly) + e.getMessage());
        } finally {
            closeSilent();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(CharSequence... values) {
        mProgressDialog.setMessage(values[0]);
    }

}
