// Stand-in for DownloadLibrary (cn.aigestudio.downloader): where the caller shows download progress.
package cn.aigestudio.downloader.bizs;

public enum DLProgressUIMode {
    ProgressDialogAndNotification,
    ProgressDialog,
    Notification
}
