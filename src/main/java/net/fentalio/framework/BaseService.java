/*
 * Base for services that listens for the app-wide finish broadcast for as long as the service
 * exists, and that refuses binding.
 */
package net.fentalio.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.CallSuper;

public abstract class BaseService extends Service {
    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy. Subclasses must call super in both, as
        // @CallSuper requires.
        BaseApplication.registerFinishWholeAppBroadcastReceiver(this);
    }

    @Override
    @CallSuper
    public void onDestroy() {
        BaseApplication.unregisterFinishWholeAppBroadcastReceiver(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
