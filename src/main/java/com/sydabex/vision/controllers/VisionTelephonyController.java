/*
 * Reports whether the device can place calls, whether its SIM is ready and whether a call is
 * ringing or in progress, and forwards each call-state change to the main service as a
 * TELEPHONY_STATE_CHANGE event. One shared instance holds one PhoneStateListener, which
 * initializeTelephonyManager creates lazily and registers with the TelephonyManager of the running
 * MainService. uninitializeTelephonyManager unregisters it by listening for nothing. isActive,
 * initializeTelephonyManager and uninitializeTelephonyManager need MainServiceController to
 * already hold a service instance, while callAvailable and isSimReady take their Context from the
 * caller.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionTelephonyController {

    private static final String TAG = VisionTelephonyController.class.getSimpleName();

    /**
     * Kept for the object's life once created, so the same reference that was registered can later
     * be passed with LISTEN_NONE to unregister it.
     */
    private PhoneStateListener mPhoneStateListener;

    /**
     * LazyHolder builds INSTANCE on first access, and JVM class initialization guarantees it is
     * built once even under concurrent calls.
     */
    public static VisionTelephonyController getInstance() {
        return VisionTelephonyController.LazyHolder.INSTANCE;
    }

    public boolean callAvailable(Context context) {
        TelephonyManager telMgr =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means there is no voice radio, so every other phone type counts as able
        // to make calls.
        return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public boolean isSimReady(Context context) {
        TelephonyManager telMgr =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_READY gives true; absent, PIN- or PUK-locked and unknown states all give
        // false.
        return telMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isActive() {
        MainService mainService = MainServiceController.getInstance().getServiceInstance();
        TelephonyManager telMgr = (TelephonyManager) mainService.getSystemService(Context.TELEPHONY_SERVICE);

        int state = telMgr.getCallState();
        // A ringing incoming call counts as active just like one in progress, so only
        // CALL_STATE_IDLE returns false.
        return state == TelephonyManager.CALL_STATE_RINGING
                || state == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public void initializeTelephonyManager() {
        // Repeated calls reuse the existing listener, so re-initializing registers the same object
        // again rather than adding a second one.
        if(mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    try {
                        // The switch only logs; the state is forwarded unchanged below, even when
                        // it falls into the default branch.
                        switch(state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                ANWDebug.log(TAG, "Call stopped: " + incomingNumber);
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                ANWDebug.log(TAG, "Call is in progress: " + incomingNumber);
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                ANWDebug.log(TAG, "Mobile ringing: " + incomingNumber);
                                break;
                            default:
                                ANWDebug.log(TAG, "Unknown phone state: " + state + ", " + incomingNumber, ANWDebug.eSeverityType.WARN);
                                break;
                        }

                        // The service is looked up at each callback rather than captured when the
                        // listener is built.
                        MainService mainService = MainServiceController.getInstance().getServiceInstance();
                        raiseEvent(mainService, VisionMainServiceCallback.TELEPHONY_STATE_CHANGE, state);
                    } catch (Exception ex) {
                        // Errors from logging or raising the event are logged here and never leave
                        // the telephony callback.
                        ANWDebug.log(TAG, ex);
                    }
                }
            };
        }

        MainService mainService = MainServiceController.getInstance().getServiceInstance();
        TelephonyManager telMgr = (TelephonyManager) mainService.getSystemService(Context.TELEPHONY_SERVICE);
        telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void uninitializeTelephonyManager() {
        // Nothing is unregistered if initialize never ran; the listener is kept, so a later
        // initialize re-registers the same object.
        if(mPhoneStateListener != null) {
            MainService mainService = MainServiceController.getInstance().getServiceInstance();
            TelephonyManager telMgr = (TelephonyManager) mainService.getSystemService(Context.TELEPHONY_SERVICE);
            telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void raiseEvent(MainService mainService, VisionMainServiceCallback callback, int value) {
        Bundle bundle = new Bundle();
        // The int is boxed to an Integer and stored under the key "value", where receivers read
        // the raw call state back.
        bundle.putSerializable("value", value);

        mainService.raiseEvent(callback, bundle);
    }

    private static class LazyHolder {
        static final VisionTelephonyController INSTANCE = new VisionTelephonyController();
    }
}
