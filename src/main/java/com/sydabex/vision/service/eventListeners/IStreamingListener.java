package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IVisionServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Streaming lifecycle. Start, refresh with the current conditions, and stop after a disconnection.
 * After a disconnection the stream may instead close to wait for reconnection, or ask to
 * reconnect. Session end while the connection is still ongoing is reported separately. This
 * listener extends IVisionServiceListenerBase. Each callback has a PreCall that runs first and
 * also receives the MainService. Bundle entries are optional.
 */
public interface IStreamingListener extends IVisionServiceListenerBase {
    /**
     * <p><code>onStreamingStart</code> is fired when the streaming is started.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingStart(Bundle aParameters);

    /**
     * <p><code>onStreamingStartPreCall</code> is executed before {@link #onStreamingStart(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingStartPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStreamingWaitReconnection</code> is fired when the streaming is closed after being disconnected and waits for reconnection</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingWaitReconnection(Bundle aParameters);

    /**
     * <p><code>onStreamingWaitReconnectionPreCall</code> is executed before {@link #onStreamingWaitReconnection(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingWaitReconnectionPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onStreamingRequestReconnection</code> is fired when the streaming needs to reconnect.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingRequestReconnection(Bundle aParameters);

    /**
     * <p><code>onStreamingRequestReconnectionPreCall</code> is executed before {@link #onStreamingRequestReconnection(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingRequestReconnectionPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStreamingRefresh</code> is fired during the streaming to notify new conditions currently set.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingRefresh(Bundle aParameters);

    /**
     * <p><code>onStreamingRefreshPreCall</code> is executed before {@link #onStreamingRefresh(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingRefreshPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStreamingStop</code> is fired when the streaming is closed after being disconnected.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingStop(Bundle aParameters);

    /**
     * <p><code>onStreamingStopPreCall</code> is executed before {@link #onStreamingStop(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingStopPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onStreamingSessionIsOver</code> is fired when the user session closed while the connection is ongoing.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStreamingSessionIsOver(Bundle aParameters);

    /**
     * <p><code>onStreamingSessionIsOverPreCall</code> is executed before {@link #onStreamingSessionIsOver(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onStreamingSessionIsOverPreCall(MainService aService, Bundle aParameters);


}
