/*
 * Reports whether the given Context currently has a network connection, by asking NetworkUtils.
 */
package c.mpayments.android.network;

import android.content.Context;

import mpayments.android.util.NetworkUtils;

/**
 * Tells whether the device is online, which decides between the online and the offline purchase.
 */
public class ConnectivityChecker {

    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        // Checks again on every call; the result is not cached.
        return NetworkUtils.isNetworkConnected(context);
    }
}
