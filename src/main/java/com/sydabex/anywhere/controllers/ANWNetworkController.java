/*
 * Gives access to the connection state and registers a connectivity broadcast receiver on the
 * running main service the first time it is fetched. Because registration happens inside
 * getInstance, the service instance must exist before any caller asks for this controller.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.util.NetworkStateReceiver;

/**
 * Network management controller
 */

public class ANWNetworkController {

    private static final String TAG = ANWNetworkController.class.getSimpleName();

    /**
     * Set once the receiver is registered, so repeated getInstance calls do not register it again.
     */
    private boolean mServiceListenerLoaded = false;

    public static ANWNetworkController getInstance() {
        // The check runs on every fetch; only the first one, or the first after
        // removeServiceListener, registers.
        ANWNetworkController controller = ANWNetworkController.LazyHolder.INSTANCE;
        controller.checkServiceListener();

        return controller;
    }

    private void checkServiceListener() {
        if(!mServiceListenerLoaded) {
            NetworkStateReceiver receiver = new NetworkStateReceiver();
            MainServiceController.getInstance().getServiceInstance().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            mServiceListenerLoaded = true;
        }
    }

    /**
     * Only clears the flag, so the next getInstance call registers a new receiver.
     */
    public void removeServiceListener() {
        if(mServiceListenerLoaded) {
            mServiceListenerLoaded = false;
        }
    }

    public boolean isConnected(Context context) {
        return NetworkController.getInstance().isConnected(context);
    }


    // SINGLETON

    private static class LazyHolder {
        static final ANWNetworkController INSTANCE = new ANWNetworkController();
    }
}
