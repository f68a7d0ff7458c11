// Stand-in for DownloadLibrary (cn.aigestudio.downloader): receives the progress of DLService downloads
// (register it with DLService.registerReceiver); override the events wanted.
package cn.aigestudio.downloader.bizs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class DLBroadcastReceiver extends BroadcastReceiver {
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_FILE_NAME = "fileName";
    static final String EXTRA_REAL_URL = "realUrl";
    static final String EXTRA_LENGTH = "length";
    static final String EXTRA_FILE = "file";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_MSG = "msg";
    static final int EVENT_PREPARE = 1;
    static final int EVENT_START = 2;
    static final int EVENT_PROGRESS = 3;
    static final int EVENT_STOP = 4;
    static final int EVENT_FINISH = 5;
    static final int EVENT_ERROR = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(EXTRA_EVENT, 0)) {
            case EVENT_PREPARE:
                onPrepare();
                break;
            case EVENT_START:
                onStart(intent.getStringExtra(EXTRA_FILE_NAME), intent.getStringExtra(EXTRA_REAL_URL), intent.getIntExtra(EXTRA_LENGTH, 0));
                break;
            case EVENT_PROGRESS:
                onProgress(intent.getIntExtra(EXTRA_LENGTH, 0));
                break;
            case EVENT_STOP:
                onStop(intent.getIntExtra(EXTRA_LENGTH, 0));
                break;
            case EVENT_FINISH:
                onFinish(new File(intent.getStringExtra(EXTRA_FILE)));
                break;
            case EVENT_ERROR:
                onError(intent.getIntExtra(EXTRA_CODE, -1), intent.getStringExtra(EXTRA_MSG));
                break;
            default:
                break;
        }
    }

    public void onPrepare() {
    }

    public void onStart(String fileName, String realUrl, int fileLength) {
    }

    public void onProgress(int currentLength) {
    }

    public void onStop(int currentLength) {
    }

    public void onFinish(File file) {
    }

    /**
     * code: 0 no network, 1 the file cannot be created, 101 this URL is already downloading, 138 the
     * connection failed, else the HTTP status of the reply.
     */
    public void onError(int code, String msg) {
    }
}
