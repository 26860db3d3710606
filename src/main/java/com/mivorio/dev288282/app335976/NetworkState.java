/*
 * Answers whether the device is online, and whether it is on Wi-Fi. Each call asks the system for
 * the active network, so no answer is cached.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, read from the ConnectivityManager.
 */
@SuppressWarnings("deprecation")
public final class NetworkState {

    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        // Uses the application context, so MivorioApplication.onCreate must have run first.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, and both checks treat that as not connected.
        return manager.getActiveNetworkInfo();
    }

    /**
     * True while any network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the connected network is Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
