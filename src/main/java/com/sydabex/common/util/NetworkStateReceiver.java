/*
 * On each broadcast that carries extras, asks NetworkController for the connection state, stores
 * it and tells every registered listener whether the network is available or not.
 */
package com.sydabex.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sydabex.common.controllers.NetworkController;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

    protected List<INetworkStateReceiverListener> listeners;
    /**
     * Null until the first handled broadcast; while it is null, listeners are not notified.
     */
    protected Boolean connected;

    public NetworkStateReceiver() {
        listeners = new ArrayList<>();
        connected = null;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkStateReceiver", "onReceive called");
        // Broadcasts without extras are ignored, leaving connected and the listeners untouched.
        if(intent == null || intent.getExtras() == null)
            return;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();

        connected = NetworkController.getInstance().checkConnection(false);
        notifyStateToAll();

    }

    private void notifyStateToAll() {
        // A listener added twice is notified twice, and removeListener drops only one occurrence.
        for(INetworkStateReceiverListener listener : listeners)
            notifyState(listener);
    }

    private void notifyState(INetworkStateReceiverListener listener) {
        // Null entries in the listener list are skipped.
        if(connected == null || listener == null)
            return;

        if(connected)
            listener.networkAvailable();
        else listener.networkUnavailable();
    }

    public void addListener(INetworkStateReceiverListener l) {
        listeners.add(l);
    }

    public void removeListener(INetworkStateReceiverListener l) {
        listeners.remove(l);
    }

    public interface INetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }
}
