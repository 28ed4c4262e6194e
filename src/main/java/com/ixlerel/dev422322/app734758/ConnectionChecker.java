package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network may be used now.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
