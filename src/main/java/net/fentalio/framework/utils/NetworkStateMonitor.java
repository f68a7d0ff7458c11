/*
 * Logs connectivity changes for networks that have internet capability, using one
 * ConnectivityManager callback kept in a static field. startMonitoring creates and registers the
 * callback. stopMonitoring unregisters it and clears the field, and does nothing if none is held.
 * For each available network, a new thread reads its capabilities, logs a shortened description
 * and starts a public IP lookup; lost networks are only logged.
 */
package net.fentalio.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import net.fentalio.framework.exception.LogEx;

public class NetworkStateMonitor {
    private static final String TAG = "NetworkStateMonitor";
    /**
     * Holds the callback registered by the latest startMonitoring call. stopMonitoring unregisters
     * this instance and clears the field.
     */
    private static ConnectivityManager.NetworkCallback sNetworkCallback = null;

    public static void startMonitoring(Context context) {
        // NetworkCallback and registerNetworkCallback need API 21, so on older devices both
        // methods do nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            //noinspection UnnecessaryReturnStatement
            return;
        }else{
            sNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull final Network network) {
                    super.onAvailable(network);
                    // Capabilities are read and logged on a new thread for each onAvailable event.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if(networkCapabilities != null){
                                // The toString text is shortened by removing common capability
                                // tokens before it is logged.
                                String simpleString = networkCapabilities.toString();
                                //去掉一些常见的描述词，从而缩减输出的内容
                                String betterString = simpleString.replaceAll("(NOT_METERED&)|(NOT_RESTRICTED&)|(TRUSTED&)|(NOT_VPN&)|(VALIDATED&)|(NOT_ROAMING&)|(FOREGROUND&)|(NOT_CONGESTED&)|(NOT_SUSPENDED)|(AdministratorUids: \\[\\] )|(RequestorUid: -1 )|(RequestorPackageName: null)", "");
                                LogEx.d(TAG, "Network Available", network, betterString);
                                // Starts a public IP lookup only when capabilities could be read.
                                NetUtils.tryGetPublicIpInfoAsync();
                            }else{
                                // getNetworkCapabilities returns null for a network the system no
                                // longer knows, so this branch logs the network without details.
                                LogEx.w(TAG, "Network Available", network, null);
                            }
                        }
                    }).start();
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    LogEx.d(TAG, "Network Lost", network);
                }
            };
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    sNetworkCallback
            );
        }
    }

    public static void stopMonitoring(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (sNetworkCallback == null) {
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            //noinspection UnnecessaryReturnStatement
            return;
        }else{
            // Clearing the field makes a second stop call a no-op and lets startMonitoring
            // register again.
            connectivityManager.unregisterNetworkCallback(sNetworkCallback);
            sNetworkCallback = null;
        }
    }
}
