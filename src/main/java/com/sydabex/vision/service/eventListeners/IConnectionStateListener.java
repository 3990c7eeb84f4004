package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Connection-state transitions. Disconnection is reported twice: when the user starts leaving
 * (OnBegin) and again once leaving has completed (OnEnd). Losing the connection and its resumption
 * are separate events, as is reaching the connected state. Each callback is preceded by a PreCall
 * that also receives the MainService. Bundle entries are optional.
 */
public interface IConnectionStateListener extends IMainServiceListenerBase {

    /**
     * <p><code>onConnectionStateDisconnectedOnBegin</code> is called when user leaves the session.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionStateDisconnectedOnBegin(Bundle aParameters);

    /**
     * <p><code>onConnectionStateDisconnectedOnBeginPreCall</code> is executed before {@link #onConnectionStateDisconnectedOnBegin(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionStateDisconnectedOnBeginPreCall(MainService aService, Bundle aParameters);



    /**
     * <p><code>onConnectionStateDisconnectedOnEnd</code> is called when user has left the conference.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionStateDisconnectedOnEnd(Bundle aParameters);

    /**
     * <p><code>onConnectionStateDisconnectedOnEndPreCall</code> is executed before {@link #onConnectionStateDisconnectedOnEnd(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionStateDisconnectedOnEndPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onConnectionStateOnLostConnection</code> is called when connection to server is lost.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionStateOnLostConnection(Bundle aParameters);

    /**
     * <p><code>onConnectionStateOnLostConnectionPreCall</code> is executed before {@link #onConnectionStateOnLostConnection(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionStateOnLostConnectionPreCall(MainService aService, Bundle aParameters);


    /**
     * <p>onConnectionStateOnResumedConnection is called when connection to server has resumed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionStateOnResumedConnection(Bundle aParameters);

    /**
     * <p><code>onConnectionStateOnResumedConnectionPreCall</code> is executed before {@link #onConnectionStateOnResumedConnection(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionStateOnResumedConnectionPreCall(MainService aService, Bundle aParameters);


    /**
     * <p>onConnectionStateOnConnected is called when connected to server.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConnectionStateOnConnected(Bundle aParameters);

    /**
     * <p><code>onConnectionStateOnConnectedPreCall</code> is executed before {@link #onConnectionStateOnConnected(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConnectionStateOnConnectedPreCall(MainService aService, Bundle aParameters);

}
