/*
 * Turns each connectivity broadcast into one boolean on the application, from the broadcast's
 * no-connectivity extra and the active network's state. It holds no state of its own; each
 * broadcast overwrites the application's flag, so the last broadcast received decides.
 */
package za.co.lannelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.LogUtils;

/**
 * Receives CONNECTIVITY_ACTION and records in the application whether a network is connected.
 * Subclasses call super.onReceive first and then act on the new state.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.makeLogTag(NetworkChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast says outright when no network at all is left; otherwise the active
        // network decides.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the next line
        // treats as disconnected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Examples: with the no-connectivity extra true the result is false whatever the active
        // network says; with the extra false and no active network it is false; with the extra
        // false and a connected active network it is true.
        boolean connected = !noConnectivity && activeNetwork != null && activeNetwork.isConnected();

        Log.v(TAG, "Network connected: " + connected);
        LannelorApplication.instance().setNetworkEnabled(connected);
    }
}
