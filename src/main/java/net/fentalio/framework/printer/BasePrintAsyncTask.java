package net.fentalio.framework.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import net.fentalio.framework.utils.LocalBroadcastUtils;

/**
 * 打印任务基类：后台连接打印机并打印，进度(publishProgress的文字)显示在等待框中，结束后关闭等待框。
 * 等待框显示和关闭时发本地广播 ACTION_PRINT_DIALOG_SHOWING / ACTION_PRINT_DIALOG_DISMISS(批量打印据此逐张推进)
 */
public abstract class BasePrintAsyncTask extends AsyncTask<BaseTemplate, CharSequence, Void> {
    protected final Context mContext;
    /**
     * 打印机蓝牙MAC地址
     */
    protected final String mPrinterAddress;
    protected ProgressDialog mProgressDialog;

    public BasePrintAsyncTask(Context context, String printerAddress) {
        mContext = context;
        mPrinterAddress = printerAddress;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("");
        mProgressDialog.setOnShowListener(d -> LocalBroadcastUtils.sendBroadcast(new Intent("ACTION_PRINT_DIALOG_SHOWING")));
        mProgressDialog.setOnDismissListener(d -> LocalBroadcastUtils.sendBroadcast(new Intent("ACTION_PRINT_DIALOG_DISMISS")));
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(CharSequence... values) {
        mProgressDialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
