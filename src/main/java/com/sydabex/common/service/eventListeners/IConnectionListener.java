package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

/**
 * Interface provides callbacks for control Main Service connections
 */
public interface IConnectionListener extends IMainServiceListenerBase {

    /**
     * Calls when connection was succeed
     * @param params
     */
    void onConnectedOnSuccess(Bundle params);

    /**
     * Calls when client is waiting for moderator and controller receive this status
     * @param params
     */
    void onConnectionOnWaitModerator(Bundle params);

    /**
     * Calls when connection error occured
     * @param params
     */
    void onConnectionOnError(Bundle params);

    /**
     * Calls Reconnection as successful when connection was lost.
     * @param params
     */
    void onReconnectedOnSuccess(Bundle params);

    /**
     * Calls when connectio is failed after an error
     * @param params
     */
    void onConnectionOnFailure(Bundle params);

    /**
     * Calls before onConnectedOnSuccess
     * @param service
     * @param params
     */
    void onConnectedOnSuccessPreCall(MainService service, Bundle params);

    /**
     * Calls before onConnectionOnWaitModerator
     * @param service
     * @param params
     */
    void onConnectionOnWaitModeratorPreCall(MainService service, Bundle params);

    /**
     * Calls before onConnectionOnError
     * @param service
     * @param params
     */
    void onConnectionOnErrorPreCall(MainService service, Bundle params);

    /**
     * Calls before onReconnectedOnSuccess
     * @param service
     * @param params
     */
    void onReconnectedOnSuccessPreCall(MainService service, Bundle params);

    /**
     * Calls before onConnectionOnFailure
     * @param service
     * @param params
     */
    void onConnectionOnFailurePreCall(MainService service, Bundle params);
}
