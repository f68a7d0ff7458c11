/*
 * Lets a download URL be fetched either by handing it to a browser activity or by starting
 * DLService and listening to its broadcasts. showDownloadMothodSelectionDialog copies the URL to
 * the clipboard and lets the user pick a path. The built-in path runs through
 * startDownloadApkAndIntall, which registers an install receiver before calling start, so the
 * finish broadcast can launch the package installer. start can also open a progress dialog whose
 * own receiver tracks progress in KB. The browser path prefers system-flagged apps and asks the
 * user when the choice is ambiguous.
 */
package net.fentalio.framework.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import cn.aigestudio.downloader.R;
import cn.aigestudio.downloader.bizs.DLBroadcastReceiver;
import cn.aigestudio.downloader.bizs.DLProgressUIMode;
import cn.aigestudio.downloader.bizs.DLService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.UriUtils;

public class DownloadUtils {
    /**
     * Resolves the default handler first, then lists all candidates. With exactly one candidate
     * the implicit intent is sent. With several, only system-flagged apps are considered, and the
     * user picks when the choice is unclear. All Toasts here assume the caller runs on a thread
     * with a Looper.
     */
    public static void openByBrowser(final Context context, final String myDownloadURL) {
        try {
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(myDownloadURL));

            //获取本机的浏览器列表
            final PackageManager pm = context.getPackageManager();
            // A null result means no activity can take the URL, so returning here avoids an
            // ActivityNotFoundException later. The non-null result is kept to compare against a
            // single system browser further down.
            ResolveInfo myDefaultAppResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (myDefaultAppResolveInfo == null) {
                Toast.makeText(context, "找不到可用的浏览器APP", Toast.LENGTH_LONG).show();
                return;
            }

            LogEx.d("defaultAppResolveInfo=", myDefaultAppResolveInfo);

            // The candidate count decides the branch: exactly one goes straight to the default
            // path, and two or more go through the system-app filter.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfos.isEmpty()) {
                Toast.makeText(context, "找不到浏览器APP", Toast.LENGTH_LONG).show();
                return;
            }
            LogEx.d("resolveInfos=", resolveInfos);

            if (resolveInfos.size() == 1) {
                openByDefaultApp(context, intent);
            } else {
                List<ResolveInfo> mSystemBrowsers = new ArrayList<>();
                for (ResolveInfo item : resolveInfos) {
                    // A non-zero FLAG_SYSTEM bit marks an app installed as part of the system
                    // image. User-installed browsers are dropped from this list.
                    if ((item.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {//是系统内置APP
                        mSystemBrowsers.add(item);
                    }
                }

                LogEx.d("mSystemBrowserComponentName=", mSystemBrowsers);
                // Several candidates but none system-flagged: the implicit intent is sent and the
                // platform resolves it as usual.
                if (mSystemBrowsers.isEmpty()) {//没有系统内置浏览器，则使用[默认]浏览器
                    openByDefaultApp(context, intent);
                } else {
                    // Two or more system browsers: the user picks from a list labelled with each
                    // app's loadLabel text. A null result starts nothing.
                    if (mSystemBrowsers.size() > 1) {
                        MessageUtils.showSelectDialog(context, "请选择浏览器", mSystemBrowsers,
                                ResolveInfo -> ResolveInfo.loadLabel(pm),
                                future -> {
                                    LogEx.d("用户选择了", "多个系统浏览器=", future);
                                    if (future != null) {
                                        // An explicit component is built from the chosen
                                        // activity's package and class name, so the platform
                                        // chooser is bypassed.
                                        openBySystemBrowserApp(context, intent, new ComponentName(future.activityInfo.packageName, future.activityInfo.name));
                                    }
                                }
                        );
                    } else {
                        // Exactly one system browser: it is compared with the default handler
                        // resolved earlier.
                        final ResolveInfo mSystemBrowser = mSystemBrowsers.get(0);
                        final ComponentName mSystemBrowserComponentName = new ComponentName(mSystemBrowser.activityInfo.packageName, mSystemBrowser.activityInfo.name);
                        // Both package and activity class must match. The same package with a
                        // different activity still leads to the question dialog.
                        if (myDefaultAppResolveInfo.activityInfo.packageName.equals(mSystemBrowserComponentName.getPackageName()) &&
                                myDefaultAppResolveInfo.activityInfo.name.equals(mSystemBrowserComponentName.getClassName())) {//如果默认浏览器是系统内置的，则使用默认打开
                            openByDefaultApp(context, intent);
                        } else {//如果默认浏览器不是系统内置的，则询问使用哪个
                            // Not cancelable, so the user must press one of the two buttons.
                            // Negative opens the single system browser explicitly; positive sends
                            // the implicit intent.
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)//禁止Back键等返回
                                    .setTitle("选择下载方式")
                                    .setNegativeButton("系统[内置]浏览器", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogEx.d("用户选择了", "系统[内置]浏览器=", "mSystemBrowserComponentName");
                                            openBySystemBrowserApp(context, intent, mSystemBrowserComponentName);
                                        }
                                    }).setPositiveButton("系统[默认]浏览器", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogEx.d("用户选择了", "[默认]浏览器=");
                                    openByDefaultApp(context, intent);
                                }
                            }).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches any failure during resolution or dialog building, logs it with the URL and
            // shows the exception message to the user.
            AndroidUtilLogEx.Log.e("准备使用浏览器打开指定网址时", myDownloadURL + "\n出现未知的异常", e);
            Toast.makeText(context, "打开失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The success Toast appears only if startActivity did not throw. ActivityNotFoundException
     * gets its own message; any other exception is logged and its message shown.
     */
    private static void openByDefaultApp(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            Toast.makeText(context, "使用 [默认]浏览器 打开中", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "找不到浏览器APP", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtilLogEx.Log.e("使用系统默认浏览器", "startActivity Exception", e);
            Toast.makeText(context, String.format("使用系统默认浏览器:%s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setComponent changes the intent passed in, turning the shared implicit intent into an
     * explicit one. Any later use of the same Intent object would also target this component.
     */
    private static void openBySystemBrowserApp(Context context, Intent intent, ComponentName componentName) {
        try {
            intent.setComponent(componentName);
            context.startActivity(intent);
            Toast.makeText(context, "使用 系统[内置]浏览器 打开中", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "找不到浏览器APP", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AndroidUtilLogEx.Log.e("使用系统内置浏览器", "startActivity Exception", e);
            Toast.makeText(context, String.format("使用系统内置浏览器异常:%s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manual-download tip is set only after the clipboard write succeeds. If getting the
     * service or setting the clip throws, the tip stays empty and the message lists only the two
     * buttons.
     */
    public static void showDownloadMothodSelectionDialog(final Context context, final String downloadURL) {
        String manualDownloadTip = "";
        try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, downloadURL));
            manualDownloadTip = "【3.手动下载】:新版本的“下载网址”已被放入“剪贴板”，可手动打开“任意浏览器”长按【粘贴】后下载。";
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtilLogEx.Log.w("ClipboardManager", "setPrimaryClip" + e.getMessage());
        }
        // Not cancelable: negative starts the built-in downloader and install flow, positive goes
        // through openByBrowser with the same URL.
        new AlertDialog.Builder(context)
                .setCancelable(false)//禁止Back键等返回
                .setTitle("下载方式")
                .setMessage("【1.内置下载器】:如出现无法正常下载,请重启应用后更换别的下载方式.\n\n【2.浏览器下载】:如浏览器也无法正常下载,可尝试下载“别的浏览器”应用后再试试.\n\n"
                        + manualDownloadTip
                )
                .setNegativeButton("1.内置下载器", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownloadApkAndIntall(context, downloadURL);
                    }
                }).setPositiveButton("2.浏览器下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openByBrowser(context, downloadURL);
            }
        }).show();
    }

    /**
     * The dialog is shown indeterminate before the service starts and switches to determinate once
     * onStart reports the file length. It cannot be dismissed by the user; only the receiver below
     * closes it.
     */
    private static void showDownloadProgressDialog(Context context, String url, String dirPath) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);//禁止Back键等返回
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(R.string.label_Download);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // Finish, stop and error each unregister this receiver and dismiss the dialog. The one
        // exception is error code 101, which returns early, so the dialog stays up and the
        // receiver stays registered.
        DLService.registerReceiver(context, new DLBroadcastReceiver() {
            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                if (101 == code) return;
                DLService.unregisterReceiver(context, this);
                progressDialog.dismiss();
            }

            @Override
            public void onFinish(File file) {
                super.onFinish(file);
                DLService.unregisterReceiver(context, this);
                progressDialog.dismiss();
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            @Override
            public void onProgress(int currentLength) {
                super.onProgress(currentLength);
                // Progress and max are both divided by 1024 with integer truncation, so they share
                // one scale. For example, 1049000 / 1024 = 1024.41, which is shown as 1024.
                progressDialog.setProgress(currentLength / 1024);
            }

            @Override
            public void onStart(String fileName, String realUrl, int fileLength) {
                super.onStart(fileName, realUrl, fileLength);
                // Leaves indeterminate mode now that a length is known. The number format puts
                // progress and max, both in KB, into the two placeholders.
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressNumberFormat("%1$s KB/%2$s KB");
                // A file shorter than 1024 gives a max of 0.
                progressDialog.setMax(fileLength / 1024);
                progressDialog.setProgress(0);
            }

            @Override
            public void onStop(int currentLength) {
                super.onStop(currentLength);
                DLService.unregisterReceiver(context, this);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 开始下载
     *
     * @param context   上下文
     * @param url       资源路径
     * @param uiMode    UI显示模式
     * @return 总是返回false
     */
    public static boolean start(Context context, String url, DLProgressUIMode uiMode){
        // Uses a "Download" folder under the app's external cache directory and delegates to the
        // four-argument overload.
        return start(context, url, new File(context.getExternalCacheDir(), "Download").getAbsolutePath(), uiMode);
    }

    /**
     * 开始下载
     *
     * @param context   上下文
     * @param url       资源路径
     * @param dirPath   文件夹路径
     * @param uiMode    UI显示模式
     * @return 总是返回false
     */
    public static boolean start(Context context, String url, String dirPath, DLProgressUIMode uiMode) {
        // The URL, target directory and optional notification flag travel to DLService as intent
        // extras under these exact keys.
        Intent intent = new Intent(context, DLService.class);
        intent.putExtra("url", url);
        intent.putExtra("dirPath", dirPath);

        // The progress receiver is registered before startService, so it is already listening when
        // the service begins. A null uiMode throws NullPointerException at this switch.
        switch (uiMode) {
            case ProgressDialogAndNotification:
                intent.putExtra("是否启用Notification进度显示", true);
                showDownloadProgressDialog(context, url, dirPath);
                break;
            case ProgressDialog:
                showDownloadProgressDialog(context, url, dirPath);
                break;
            case Notification:{
                intent.putExtra("是否启用Notification进度显示", true);
                break;
            }
            default:
                break;
        }
        context.startService(intent);
        // Returns false in every case; the result carries no success information.
        return false;
    }

    /**
     * Registers the install receiver, then starts the download in ProgressDialog mode. Two
     * receivers are therefore active at once: this one and the progress-dialog one.
     */
    public static void startDownloadApkAndIntall(final Context context, String downloadURL) {
        DLService.registerReceiver(context, new DLBroadcastReceiver() {
            // Returns true only if startActivity did not throw. On either caught exception it
            // shows the error and then a hint about installing manually, and returns false.
            private boolean installApk(Context context, File file) {
                try {
                    Uri fileUriFromInstallExtras = UriUtils.fromFile(context, file);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    installIntent.setDataAndType(fileUriFromInstallExtras, "application/vnd.android.package-archive");
                    // Must run after setDataAndType, because grantPermission queries the
                    // activities that match this exact intent.
                    UriUtils.grantPermission(context, installIntent, fileUriFromInstallExtras);
                    context.startActivity(installIntent);
                    Toast.makeText(context, "开始安装APP中", Toast.LENGTH_SHORT).show();
                    return true;
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "系统不支持自动安装APP.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtilLogEx.Log.e("自动点击安装出现未知异常", "Exception", e);
                    Toast.makeText(context, "自动点击安装出现未知异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                Toast.makeText(context, "可进入 外置存储卡(SDCard) 里的 下载(Download) 目录 手动安装新版本APP!", Toast.LENGTH_LONG).show();
                return false;
            }

            @Override
            public void onError(int code, String msg) {
                // Unregisters on every code, including 101, unlike the progress receiver. Codes
                // 138, 1 and 0 map to fixed string resources, 101 only shows a Toast, and any
                // other code is shown as code and message, e.g. 500 with "x" becomes "500:x".
                super.onError(code, msg);
                DLService.unregisterReceiver(context, this);
                switch (code) {
                    case 138:
                        showErrorMessageBox(context, context.getString(R.string.label_DownloadException), context.getString(R.string.label_ConnectionErrorEstablished), false);
                        break;
                    case 1:
                        showErrorMessageBox(context, context.getString(R.string.label_DownloadException), context.getString(R.string.label_FailedCreateFile), false);
                        break;
                    case 0:
                        showErrorMessageBox(context, context.getString(R.string.label_DownloadException), context.getString(R.string.label_NetworkUnreasonable), false);
                        break;
                    case 101:
                        Toast.makeText(context, context.getString(R.string.label_Downloading), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        showErrorMessageBox(context, context.getString(R.string.label_DownloadException), code + ":" + msg, false);
                        break;
                }
            }

            @Override
            public void onFinish(File file) {
                super.onFinish(file);
                // Unregistering before installing means a later broadcast to this receiver cannot
                // start a second install.
                DLService.unregisterReceiver(context, this);
                Toast.makeText(context, R.string.label_DownloadSuccessStartInstallation, Toast.LENGTH_SHORT).show();
                installApk(context, file);
            }

            @Override
            public void onStop(int currentLength) {
                super.onStop(currentLength);
                DLService.unregisterReceiver(context, this);
            }

            // When needCloseOwner is true the owner is cast to Activity and finished on OK. Every
            // call in this receiver passes false, so the cast never runs here.
            public void showErrorMessageBox(final Context owner, String title, String message, final boolean needCloseOwner) {
                AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)//禁止Back键等返回
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (needCloseOwner) {
                                    ((Activity) owner).finish();
                                }
                            }
                        });
                builder.create().show();
            }
        });
        // Uses the default cache directory and ProgressDialog mode, so no notification extra is
        // sent.
        start(context, downloadURL, DLProgressUIMode.ProgressDialog);
    }
}
