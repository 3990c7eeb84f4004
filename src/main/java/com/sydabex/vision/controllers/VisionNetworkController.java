/*
 * Answers connectivity questions for the vision service and turns system connectivity broadcasts
 * into internal NETWORK_AVAILABLE and NETWORK_UNAVAILABLE messages. getInstance hands out one
 * lazily built instance and, on each call, tries to register it as a NetworkStateReceiver listener
 * on the running MainService. A flag keeps that to a single registration, and calls made before
 * the service exists simply try again on a later call. Connection state comes from the common
 * NetworkController, while Wi-Fi use and the mobile generation are read from the active
 * NetworkInfo.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.util.NetworkStateReceiver;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

/**
 * Network state for the vision side, read through the common NetworkController. Once the vision
 * service runs, each change of connectivity goes on the EventBus as NETWORK_AVAILABLE or
 * NETWORK_UNAVAILABLE. A null context stands for the vision service.
 */
public class VisionNetworkController implements NetworkStateReceiver.INetworkStateReceiverListener {

    private static final String TAG = VisionNetworkController.class.getSimpleName();

    /**
     * Set once the receiver is registered with the service and never reset here, so one instance
     * registers at most one receiver.
     */
    private boolean mServiceListenerLoaded = false;

    public static VisionNetworkController getInstance() {
        // The holder class is initialized on the first call, so the JVM builds the instance lazily
        // and only once; the listener check still runs on every call.
        VisionNetworkController controller = LazyHolder.INSTANCE;
        controller.checkServiceListener();
        return controller;
    }

    private synchronized void checkServiceListener() {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // Registering needs the service as the Context; while getServiceInstance returns null
        // nothing happens and the flag stays false, so a later getInstance retries. synchronized
        // stops two threads from both registering.
        if (!mServiceListenerLoaded && service != null) {
            NetworkStateReceiver receiver = new NetworkStateReceiver();
            receiver.addListener(this);
            // Only CONNECTIVITY_ACTION broadcasts reach the receiver, which reports through this
            // class's listener methods.
            service.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mServiceListenerLoaded = true;
        }
    }

    private static Context orService(Context context) {
        return context != null ? context : MainServiceController.getInstance().getServiceInstance();
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) orService(context).getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; both callers here check for null before reading it.
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected(Context context) {
        return NetworkController.getInstance().isConnected(orService(context));
    }

    /**
     * With raiseEvent, the result also goes to the service's listeners as NETWORK_AVAILABLE or
     * NETWORK_UNAVAILABLE.
     */
    public boolean checkConnection(boolean raiseEvent) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // The service itself is the context here, so this asks the same question as
        // isConnected(null).
        boolean connected = isConnected(service);
        if (raiseEvent) {
            service.raiseEvent(connected ? VisionMainServiceCallback.NETWORK_AVAILABLE : VisionMainServiceCallback.NETWORK_UNAVAILABLE);
        }
        return connected;
    }

    public boolean isUsingWIFI(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The generation of the mobile network in use: "2G", "3G", "4G" or "5G"; "Unknown" otherwise.
     */
    public String getNetworkClass(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No active network, a network not yet connected, or Wi-Fi all give "Unknown" before the
        // subtype is read; a connected mobile network with subtype LTE, for example, returns "4G".
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "Unknown";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Any subtype not listed above, including ones newer than these constants, falls here.
            default:
                return "Unknown";
        }
    }

    @Override
    public void networkAvailable() {
        // Posted with no data to the internal message bus, whereas checkConnection raises its
        // event on the service instead.
        MainServiceController.getInstance().raiseEvent(InternalMessage.NETWORK_AVAILABLE, null);
    }

    @Override
    public void networkUnavailable() {
        MainServiceController.getInstance().raiseEvent(InternalMessage.NETWORK_UNAVAILABLE, null);
    }

    /**
     * Holder idiom: INSTANCE is created when this nested class is first touched, which only
     * getInstance does.
     */
    private static class LazyHolder {
        static final VisionNetworkController INSTANCE = new VisionNetworkController();
    }
}
