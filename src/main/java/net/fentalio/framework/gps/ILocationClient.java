/*
 * Declares the operations shared by BaiDuLocationClient and its two nested clients, so callers
 * work the same way whichever client the always-on mode selects.
 */
package net.fentalio.framework.gps;

import android.app.Notification;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClientOption;

interface ILocationClient {
    void disableLocInForeground(boolean abortNotification);

    void enableLocInForeground(int notificationId, Notification notification);

    void registerLocationListener(BDAbstractLocationListener listener);

    void setLocOption(LocationClientOption option);

    void start();

    void stop();

    void unRegisterLocationListener(BDAbstractLocationListener listener);
}
