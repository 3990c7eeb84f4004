/*
 * Tells whether the device has a connected network by asking ConnectivityManager for the active
 * network; checkConnection does this with the context of the service that MainServiceController
 * holds and can also pass the result on as an event.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceCallback;
import com.sydabex.common.service.MainServiceController;

/**
 * Network state of the device, read through the common main service's context.
 */
public class NetworkController {

    /**
     * The holder class is initialized only on the first getInstance call, so the single instance
     * is created then, once.
     */
    private static class LazyHolder {
        static final NetworkController INSTANCE = new NetworkController();
    }

    public static NetworkController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo;
    }

    public boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);

        // No active network gives a null info, which counts as not connected.
        if (info != null) {
            return info.isConnected();
        }

        return false;
    }

    /**
     * With raiseEvent, the result also goes to the service's listeners as NETWORK_AVAILABLE or
     * NETWORK_UNAVAILABLE.
     */
    public boolean checkConnection(boolean raiseEvent) {
        // The service must already exist, since its context is what looks up the connectivity
        // service.
        MainService service = MainServiceController.getInstance().getServiceInstance();
        boolean connected = isConnected(service);

        if (raiseEvent) {
            service.raiseEvent(connected ? MainServiceCallback.NETWORK_AVAILABLE : MainServiceCallback.NETWORK_UNAVAILABLE, null);
        }
        return connected;
    }
}
