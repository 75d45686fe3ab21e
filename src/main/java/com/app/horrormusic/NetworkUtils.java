package com.app.horrormusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, through the application context that AudioCacheService hands over.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    static boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
