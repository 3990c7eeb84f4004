package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

/**
 * Interface provide callbacks which run when mainService receive calls related with connection
 * from server.
 *
 */
public interface IConnectionStateListener extends IMainServiceListenerBase {

    /**
     * Calls when connection is lost
     * @param mainServiceBundle
     */
    void onConnectionStateOnLostConnection(Bundle mainServiceBundle);

    /**
     * Calls when previous resumed connection was successful
     * @param mainServiceBundle
     */
    void onConnectionStateOnResumedConnection(Bundle mainServiceBundle);

    /**
     * Calls when connection was estabilished with success
     * @param mainServiceBundle
     */
    void onConnectionStateOnConnected(Bundle mainServiceBundle);

    /**
     * Calls begin of breaking connection in UI
     * @param mainServiceBundle
     */
    void onConnectionStateDisconnectedOnBegin(Bundle mainServiceBundle);

    /**
     * Calls finishing breaking Connection of UI
     * @param mainServiceBundle
     */
    void onConnectionStateDisconnectedOnEnd(Bundle mainServiceBundle);

    /**
     * Calls before onConnectionStateOnLostConnection
     * @param mainService
     * @param mainServiceBundle
     */
    void onConnectionStateOnLostConnectionPreCall(MainService mainService, Bundle mainServiceBundle);

    /**
     * Calls before onConnectionStateOnResumedConnection
     * @param mainService
     * @param mainServiceBundle
     */
    void onConnectionStateOnResumedConnectionPreCall(MainService mainService, Bundle mainServiceBundle);

    /**
     * Calls before onConnectionStateOnConnected
     * @param mainService
     * @param mainServiceBundle
     */
    void onConnectionStateOnConnectedPreCall(MainService mainService, Bundle mainServiceBundle);

    /**
     * Calls before onConnectionStateDisconnectedOnBegin
     * @param mainService
     * @param mainServiceBundle
     */
    void onConnectionStateDisconnectedOnBeginPreCall(MainService mainService, Bundle mainServiceBundle);

    /**
     * Calls before onConnectionStateDisconnectedOnEnd
     * @param mainService
     * @param mainServiceBundle
     */
    void onConnectionStateDisconnectedOnEndPreCall(MainService mainService, Bundle mainServiceBundle);
}
