/*
 * Broadcast receiver that tells a Listener when the device switches between connected and
 * disconnected. The constructor seeds lastState from the current active network and, unless told
 * otherwise, registers itself for connectivity broadcasts on the given Context. Each broadcast
 * re-reads the active network and calls the listener only when the connected state differs from
 * lastState. register and unregister take the Context to attach to, so a receiver built with
 * register false can be attached later.
 */
package com.velrovia.teamup.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * Receives Connectivity Change intents.
 */
public class NetworkConnectivityChangeReceiver extends BroadcastReceiver {

    private boolean lastState;

    private Listener listener;

    public NetworkConnectivityChangeReceiver(@NonNull Context context, @NonNull Listener listener) {
        this(context, listener, true);
    }

    /**
     * Seeding lastState here means the first broadcast reports a change only if connectivity
     * really differs from the state at construction.
     */
    public NetworkConnectivityChangeReceiver(@NonNull Context context, @NonNull Listener listener, boolean register) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        lastState = determineConnected(activeNetworkInfo);
        this.listener = listener;
        if (register) {
            register(context);
        }
    }

    public void register(@NonNull Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(@NonNull Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave lastState unchanged. The broadcast names
        // the network that changed, so the state is read from the active network instead.
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            boolean connected = determineConnected(networkInfo);
            // For example, starting disconnected, a broadcast while wifi is connected sets
            // lastState to true and calls the listener with true; a repeat broadcast while still
            // connected does nothing.
            if (lastState != connected) {
                lastState = connected;
                listener.onConnectivityChange(connected);
            }
        }
    }

    private boolean determineConnected(NetworkInfo networkInfo) {
        // No active network, including when no ConnectivityManager is available, counts as
        // disconnected, as does a network that exists but is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public interface Listener {
        void onConnectivityChange(boolean connected);
    }
}
