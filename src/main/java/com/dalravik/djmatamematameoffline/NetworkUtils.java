/*
 * Connectivity check through the ConnectivityManager of MainApplication's stored context, so
 * MainApplication.onCreate must have run first; with no active network it gives false.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the active network is connected.
     */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
