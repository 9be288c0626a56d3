package com.torritix.myrealvideo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Watches the device's connectivity and logs when the default network comes and goes.
 * Utils.isConnected() answers the current state.
 */
public enum ConnectionCheck {

    INSTANCE;

    private ConnectivityManager.NetworkCallback callback = null;

    public static ConnectionCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Starts watching; a second call keeps the first registration.
     */
    public void enable(Context context) {
        if (callback != null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Utils.info("Network available");
            }

            @Override
            public void onLost(Network network) {
                Utils.info("Network lost");
            }
        };
        cm.registerDefaultNetworkCallback(callback);
    }

// ------------------------------------------> END
}
