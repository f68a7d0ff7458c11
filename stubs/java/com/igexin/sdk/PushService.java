// Stand-in for the GeTui push SDK (com.igexin.sdk): the push connection service. There is no push cloud
// behind the stand-in, so the service only runs until it is stopped.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
