package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.NetworkStateReceiver;

/**
 * Network management controller
 */

public class ANWNetworkController {

    private static final String TAG = ANWNetworkController.class.getSimpleName();

    private boolean mServiceListenerLoaded = false;

    /**
     * Every call makes sure the connectivity receiver is registered. The first call therefore
     * needs the main service instance to exist.
     */
    public static ANWNetworkController getInstance() {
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

    public void removeServiceListener() {
        if(mServiceListenerLoaded) {
            // Only the flag is cleared, so the next getInstance registers a new receiver.
            mServiceListenerLoaded = false;
        }
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; isConnected reports false
        // then.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo;
    }

    public boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);

        if (info != null) {
            return info.isConnected();
        }

        return false;
    }


    // SINGLETON

    private static class LazyHolder {
        static final ANWNetworkController INSTANCE = new ANWNetworkController();
    }
}
