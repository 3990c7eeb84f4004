/*
 * Lists the events the service can report, each tied to a listener interface and a method name
 * that MainServiceController looks up by reflection. For a broadcast event, the controller calls
 * the named method with the Bundle on each registered listener that implements the interface. The
 * pre-call variant appends "PreCall" to the name and passes the service and bundle, plus an object
 * when the constant's flag is set.
 */
package com.sydabex.common.service;

import com.sydabex.common.service.eventListeners.IConnectionListener;
import com.sydabex.common.service.eventListeners.IConnectionStateListener;
import com.sydabex.common.service.eventListeners.IMainServiceControllerListener;
import com.sydabex.common.service.eventListeners.IPopupListener;
import com.sydabex.common.service.eventListeners.ISensorsListener;

public enum MainServiceCallback {

    ERROR                         (IMainServiceControllerListener.class, "onError"),
    RECONNECTION_ON_SUCCESS       (IConnectionListener.class, "onReconnectedOnSuccess"),
    CONNECTION_ON_SUCCESS         (IConnectionListener.class, "onConnectedOnSuccess"),
    CONNECTION_ON_WAIT_MODERATOR  (IConnectionListener.class, "onConnectionOnWaitModerator"),
    CONNECTION_ON_FAILURE         (IConnectionListener.class, "onConnectionOnFailure"),
    CONNECTION_ON_ERROR           (IConnectionListener.class, "onConnectionOnError"),
    CONNECTION_STATE_ON_CONNECTED   (IConnectionStateListener.class, "onConnectionStateOnConnected"),
    CONNECTION_STATE_ON_LOST_CONNECTION   (IConnectionStateListener.class, "onConnectionStateOnLostConnection"),
    CONNECTION_STATE_ON_RESUMED_CONNECTION   (IConnectionStateListener.class, "onConnectionStateOnResumedConnection"),
    CONNECTION_STATE_DISCONNECTED_ON_BEGIN        (IConnectionStateListener.class, "onConnectionStateDisconnectedOnBegin"),
    CONNECTION_STATE_DISCONNECTED_ON_END        (IConnectionStateListener.class, "onConnectionStateDisconnectedOnEnd"),
    /**
     * Entries with a null interface reach no listener, because dispatch skips a null type, so
     * their method names are never looked up.
     */
    WEBMETHOD_CALLED_ON_SUCCESS   (null, "onWebMethodCalledOnSuccess"),
    WEBMETHOD_CALLED_ON_FAILED    (null, "onWebMethodCalledOnFailed"),
    NETWORK_AVAILABLE             (null, ""),
    NETWORK_UNAVAILABLE	          (null, ""),
    NETWORK_BANDWIDTH_STATS       (null, ""),
    NETWORK_LOW_BANDWIDTH_DETECTED	      (null, ""),
    SENSORS_ACCELEROMETER	            (ISensorsListener.class,	"onSensorsAccelerometer"),
    SENSORS_PROXIMITY_LOCK_SCREEN       (ISensorsListener.class,	"onSensorsProximityLockScreen"),
    SENSORS_PROXIMITY_UNLOCK_SCREEN     (ISensorsListener.class,	"onSensorsProximityUnlockScreen"),
    POPUP_DISPLAY_GLOBAL_MESSAGE       (IPopupListener.class,	"onPopupDisplayGlobalMessage"),
    POPUP_CLOSE_GLOBAL_MESSAGE         (IPopupListener.class,	"onPopupCloseGlobalMessage"),
    POPUP_CALLBACK_GLOBAL_POPUP        (IPopupListener.class,	"onPopupCallbackGlobalPopup");



    /**
     * Null for events that no listener interface receives.
     */
    private Class<? extends IMainServiceListenerBase> mInterfaceType;
    private String mMethod;
    /**
     * Chooses the pre-call signature: with it set, listeners need name(MainService, Bundle,
     * Object); otherwise name(MainService, Bundle). No listed constant uses the three-argument
     * constructor, so it is false for all of them.
     */
    private boolean mHaveObjectParameter = false;

    private MainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method) {

        mInterfaceType = interfaceType;
        mMethod = method;
        mHaveObjectParameter = false;
    }

    private MainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method, boolean haveObjectParameter) {

        mInterfaceType = interfaceType;
        mMethod = method;
        mHaveObjectParameter = haveObjectParameter;
    }

    /**
     * ERROR gives "onErrorPreCall"; an empty name gives just "PreCall".
     */
    public String getPreCallMethod() {
        return mMethod + "PreCall";
    }

    public String getMethod() { return mMethod; }

    public boolean haveObjectParameter() { return mHaveObjectParameter; }

    public Class<? extends IMainServiceListenerBase> getmInterfaceType() {
        return mInterfaceType;
    }
}
