/*
 * Shows and closes app-wide popups by routing each request through the main service. Callers use
 * displayGlobalPopup or closeGlobalPopup, which send a service command carrying the message type
 * as its integer value. When the command arrives in handleCommandFromService, that value from
 * param1 is mapped back to a MessageType. It is then raised as a callback event whose Bundle holds
 * the type and an optional string parameter.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;

import java.util.Timer;

/**
 * Popup controller used to manage the popup display.
 */
public class ANWPopupController implements IControllerUsedByMainService {
    private final static String TAG = ANWPopupController.class.getSimpleName();

    /**
     * Each popup kind carries a fixed integer so it can travel as a plain int in service commands
     * and event bundles.
     */
    public enum MessageType {
        NULL(0),
        MESSAGETYPE_GOT_DISCONNECTED(1),
        MESSAGETYPE_KICK_USER_CONFIRMATION(2),
        MESSAGETYPE_CONNECTION_LOST(3),
        MESSAGETYPE_HARD_PRIVACY_MODE(4),
        MESSAGETYPE_WAIT_LOW_CONSUMPTION(5),
        MESSAGETYPE_PERMISSIONS_NEEDED_FOR_VISION(6),
        MESSAGETYPE_PERMISSIONS_NEEDED_FOR_ANYWHERE(7);

        private final int mValue;

        private MessageType(int value)
        {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear scan over the constants; an unknown value such as 42 maps to NULL instead of
         * throwing.
         */
        public static MessageType getMessageTypeFromValue(int x) {
            for (MessageType e : values()) {
                if (e.getValue() == x)
                    return e;
            }
            return NULL;
        }
    }


    private Timer mWaitLowConsumptionTimer = null;
    /**
     * Cleared in closeGlobalPopup when the connection-lost popup is closed.
     */
    private Timer mLostConnectionTimer = null;

    /** Singleton instance management */
    private static class LazyHolder {
        static final ANWPopupController INSTANCE = new ANWPopupController();
    }
    public static ANWPopupController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Handle commands raised by the MainService
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object param, int param1, int param2) {
        // Commands other than the two popup ones are ignored.
        switch(command) {
            case POPUP_DISPLAY_GLOBAL_POPUP:
                executeDisplayGlobalPopup(service, MessageType.getMessageTypeFromValue(param1), param);
                break;
            case POPUP_CLOSE_GLOBAL_POPUP:
                executeCloseGlobalPopup(service, MessageType.getMessageTypeFromValue(param1), param);
                break;
        }
    }

    public void displayGlobalPopup(MessageType messageType) {
        displayGlobalPopup(messageType, null);
    }

    public void displayGlobalPopup(MessageType messageType, Object param) {
        MainServiceController.getInstance().execute(MainServiceCommands.POPUP_DISPLAY_GLOBAL_POPUP, param, messageType.getValue());
    }

    /**
     * The parameter is cast to String, so callers must pass a String or null; any other type
     * throws ClassCastException here.
     */
    private void executeDisplayGlobalPopup(MainService service, MessageType messageType, Object param) {
        raiseEvent(service, ANWMainServiceCallback.POPUP_DISPLAY_GLOBAL_MESSAGE, messageType.getValue(), (String)param);
    }

    public void closeGlobalPopup(MessageType messageType) {
        closeGlobalPopup(messageType, null);
    }

    private void closeGlobalPopup(MessageType messageType, Object param) {
        // Notify the user interface
        MainServiceController.getInstance().execute(MainServiceCommands.POPUP_CLOSE_GLOBAL_POPUP, param, messageType.getValue());

        // Reset the lost connection timer
        if (messageType == MessageType.MESSAGETYPE_CONNECTION_LOST) {
            Log.v(TAG, "LostConnectionTimer set timer to null");
            mLostConnectionTimer = null;
        }
    }

    private void executeCloseGlobalPopup(MainService service, MessageType messageType, Object param) {
        raiseEvent(service, ANWMainServiceCallback.POPUP_CLOSE_GLOBAL_MESSAGE, messageType.getValue(), (String)param);
    }

    private void raiseEvent(MainService service, ANWMainServiceCallback callback, int messageType, String param) {
        Bundle params = new Bundle();
        // The event carries the type under messageType and the text under parameter, which may be
        // null.
        params.putInt("messageType", messageType);
        params.putString("parameter", param);

        service.raiseEvent(callback, params);
    }
}
