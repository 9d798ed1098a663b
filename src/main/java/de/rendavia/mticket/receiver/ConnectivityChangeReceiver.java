/*
 * Starts LogService whenever a received broadcast finds an active, connected network.
 */
package de.rendavia.mticket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.rendavia.mticket.services.log.LogService;

/**
 * Once the device is connected again, uploads the reports that waited for the network.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network starts nothing. While connected,
        // every such broadcast starts the service, not only the change to connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            LogService.start(context);
        }
    }
}
