package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Results of connecting to the server. A first connection and a reconnection are reported by
 * different callbacks. Waiting for moderator approval is its own outcome, neither success nor
 * failure. Errors and failures are also separate events. Each callback has a PreCall that runs
 * first and also receives the MainService. Bundle contents are optional.
 */
public interface IConnectionListener extends IMainServiceListenerBase {

    /**
     * <p><code>onConnectedOnSuccess</code> is called when connection to server succeeded.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectedOnSuccess(Bundle aParameters);

    /**
     * <p><code>onConnectedOnSuccessPreCall</code> is executed before {@link #onConnectedOnSuccess(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectedOnSuccessPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onReconnectedOnSuccess</code> is called when reconnection to server succeeded.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onReconnectedOnSuccess(Bundle aParameters);

    /**
     * <p><code>onReconnectedOnSuccessPreCall</code> is executed before {@link #onReconnectedOnSuccess(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onReconnectedOnSuccessPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConnectionOnWaitModerator</code> is called when connection to server needs to be confirmed by the moderator.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionOnWaitModerator(Bundle aParameters);

    /**
     * <p><code>onConnectionOnWaitModeratorPreCall</code> is executed before {@link #onConnectionOnWaitModerator(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionOnWaitModeratorPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConnectionOnError</code> is called when there is an error to connect to server.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionOnError(Bundle aParameters);

    /**
     * <p><code>onConnectionOnErrorPreCall</code> is executed before {@link #onConnectionOnError(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionOnErrorPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConnectionOnFailure</code> is called when connection to server failed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionOnFailure(Bundle aParameters);

    /**
     * <p><code>onConnectionOnFailurePreCall</code> is executed before {@link #onConnectionOnFailure(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionOnFailurePreCall(MainService aService, Bundle aParameters);

}
