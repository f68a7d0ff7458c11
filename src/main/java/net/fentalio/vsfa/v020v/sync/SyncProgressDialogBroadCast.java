/*
 * Shows sync progress on a ProgressDialog given at construction, fed by broadcasts. onReceive only
 * saves the latest title, current value and maximum in fields. The first broadcast, and the first
 * one after the loop has stopped, posts a message to the handler. The handler then redraws the
 * dialog once a second until the dialog stops showing.
 */
package net.fentalio.vsfa.v020v.sync;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import net.fentalio.framework.utils.TextUtils;

/**
 * 同步进度框事件广播接收器
 */
public class SyncProgressDialogBroadCast extends BroadcastReceiver {
    /**
     * Starts at 1, so the first refresh adds two dots, then three, then one, and the cycle
     * repeats.
     */
    private int handlerCount = 1;
    private int progress = 0;
    private int MaxProgress = 0;
    private boolean haveReceiver = false;
    private int countProcess = 0;
    private String title;

    public static final String EXTRA_KEY_STR_PROGRESS_TITLE = "进度dilog标题";
    public static final String EXTRA_KEY_INT_PROGRESS_CURRENT = "进度dilog进度值";
    public static final String EXTRA_KEY_INT_PROGRESS_TOTAL = "进度dilog进度最大值";

    private final ProgressDialog mSyncProgressDialog;
    public SyncProgressDialogBroadCast(ProgressDialog progressDialog) {
        mSyncProgressDialog = progressDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        countProcess++;
        title = intent.getStringExtra(EXTRA_KEY_STR_PROGRESS_TITLE);
        if(TextUtils.isEmpty(title)){
            title = "处理中";
        }
        progress = intent.getIntExtra(EXTRA_KEY_INT_PROGRESS_CURRENT,-1);
        if(progress == -1){
            // With no current value in the intent, the number of broadcasts received so far is
            // used instead. For example, the third such broadcast shows progress 3.
            progress = countProcess;
        }
        int maxProgress = intent.getIntExtra(EXTRA_KEY_INT_PROGRESS_TOTAL,-1);
        if(maxProgress != -1) {
            MaxProgress = maxProgress;
        }
        // haveReceiver stays true while the handler loop keeps rescheduling itself, so later
        // broadcasts only update fields and never start a second loop.
        if(!haveReceiver){
            handler.sendEmptyMessage(0);
        }
        haveReceiver = true;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the dialog is hidden the loop ends and haveReceiver is cleared, so the next
            // broadcast starts it again.
            if(!mSyncProgressDialog.isShowing()) {
                haveReceiver = false;
                return;
            }
            //这里可以进行UI操作，如提示更新等
            switch (handlerCount % 3) {
                case 0:
                    mSyncProgressDialog.setMessage(title+"·");
                    break;
                case 1:
                    mSyncProgressDialog.setMessage(title+"··");
                    break;
                case 2:
                    mSyncProgressDialog.setMessage(title+"···");
                    break;
            }
            mSyncProgressDialog.setIndeterminate(false);
            // A maximum of 0 means no total has arrived yet, so the dialog keeps its own maximum.
            if(MaxProgress!=0){
                mSyncProgressDialog.setMax(MaxProgress);
            }
            handlerCount++;
            mSyncProgressDialog.setProgress(progress);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    };
}
