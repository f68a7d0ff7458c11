/*
 * Starts a full data sync from a screen and shows a progress dialog that cannot be cancelled and
 * stays open until the sync service reports a result. It checks the network first. It then
 * registers two receivers: a local-broadcast receiver for the "dialogProgress" action, which is
 * handed the dialog, and a context receiver for the "SyncInit" result. The result receiver
 * dismisses the dialog, and the dismiss listener unregisters both receivers, so their lifetime is
 * tied to the dialog. Both are registered before the service is started, so no broadcast is
 * missed.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class SyncHelper {

    public static void startDataSyncAndShowWaitingProgrssDialog(@NonNull final Context mContext, @Nullable final Runnable1<Boolean> onFinish) {
        //开始同步前，判断当前是否有网
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            // Without a network the method returns here: no dialog, no receivers, no service
            // start, and onFinish is never called.
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        //同步开始 --- 显示进度框
        final ProgressDialog mSyncProgressDialog = new ProgressDialog(mContext);
        mSyncProgressDialog.setMessage("数据同步中");
        mSyncProgressDialog.setIndeterminate(true);
        mSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable because dismissing the dialog unregisters both receivers, and the result
        // would then go unseen.
        mSyncProgressDialog.setCancelable(false);
        mSyncProgressDialog.show();

        final BroadcastReceiver mSyncProgressDialogCast = new SyncProgressDialogBroadCast(mSyncProgressDialog);
        LocalBroadcastUtils.registerReceiver(mSyncProgressDialogCast, new IntentFilter(SyncLogicAsyncService.FILTERACTIONdILOG));
        //异步接受结果
        final BroadcastReceiver mSyncInitBroadCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismissing fires the listener below, which unregisters this receiver, so each
                // dialog handles at most one result.
                mSyncProgressDialog.dismiss();
                // A missing extra reads as false, so only an explicit true shows the success
                // toast.
                if (intent.getBooleanExtra("是否全部同步完毕", false))
                    ToastEx.show("数据同步成功.");
                if (onFinish != null) {
                    onFinish.run(intent.getBooleanExtra("是否全部同步完毕", false));
                }

            }
        };
        // The exported flag exists only from API 33; RECEIVER_NOT_EXPORTED stops broadcasts from
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mSyncInitBroadCast, new IntentFilter("SyncInit"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mSyncInitBroadCast, new IntentFilter("SyncInit"));
        }
        mSyncProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //取消广播
                LocalBroadcastUtils.unregisterReceiver(mSyncProgressDialogCast);
                mContext.unregisterReceiver(mSyncInitBroadCast);
            }
        });

        // isLoginStart is false so the service answers on "SyncInit", the action registered above.
        SyncLogicAsyncService.startSyncLogicAsyncService(mContext, false, true);
    }

}
