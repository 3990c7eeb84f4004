package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IVisionServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * WebRTC events: ICE gathering complete, connected, disconnected, reconnected, resources disposed,
 * video state changed, and two distinct failures. onWebRtcConnectionFailed covers the initial
 * connection process, while onWebRtcReconnectionFailed covers a failed reconnection;
 * implementations should not treat them as the same event. Disposal of resources is reported
 * separately from disconnection. This listener extends IVisionServiceListenerBase. Every callback
 * has a PreCall that runs before it and also receives the MainService. All data arrives in a
 * Bundle whose entries are optional, so implementations must handle missing keys.
 */
public interface IWebRtcListener extends IVisionServiceListenerBase {

    /**
     * <p><code>onWebRtcIceGatheringComplete</code> is called when WebRTC ICE gathering is complete.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcIceGatheringComplete(Bundle aParameters);

    /**
     * <p><code>onWebRtcIceGatheringCompletePreCall</code> is executed before {@link #onWebRtcIceGatheringComplete(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcIceGatheringCompletePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onWebRtcConnected</code> is called when WebRTC connection succeeded.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcConnected(Bundle aParameters);

    /**
     * <p><code>onWebRtcConnectedPreCall</code> is executed before {@link #onWebRtcConnected(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcConnectedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onWebRtcDisconnected</code> is called when WebRTC connection is closed.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcDisconnected(Bundle aParameters);

    /**
     * <p><code>onWebRtcDisconnectedPreCall</code> is executed before {@link #onWebRtcDisconnected(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcDisconnectedPreCall(MainService aService, Bundle aParameters);



    /**
     * <p><code>onWebRtcReconnected</code> is called when WebRTC reconnection succeeded.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcReconnected(Bundle aParameters);

    /**
     *
     *  <p><code>onWebRtcReconnectedPreCall</code> is executed before {@link #onWebRtcReconnected(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcReconnectedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onWebRtcDisposed</code> is called when WebRTC resources are disposed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcDisposed(Bundle aParameters);

    /**
     * <p><code>onWebRtcDisposedPreCall</code> is executed before {@link #onWebRtcDisposed(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcDisposedPreCall(MainService aService, Bundle aParameters);

     /**
     * <p><code>onWebRtcReconnectionFailed</code> is called when WebRTC reconnection failed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcReconnectionFailed(Bundle aParameters);

    /**
     * <p><code>onWebRtcReconnectionFailedPreCall</code> is executed before {@link #onWebRtcReconnectionFailed(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcReconnectionFailedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onWebRtcConnectionFailed</code> is called when WebRTC initial connection process failed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcConnectionFailed(Bundle aParameters);

    /**
     * <p><code>onWebRtcConnectionFailedPreCall</code> is executed before {@link #onWebRtcConnectionFailed(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcConnectionFailedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onWebRtcVideoStateChanged</code> is called when WebRTC video state has changed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onWebRtcVideoStateChanged(Bundle aParameters);

    /**
     * <p><code>onWebRtcVideoStateChangedPreCall</code> is executed before {@link #onWebRtcVideoStateChanged(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onWebRtcVideoStateChangedPreCall(MainService aService, Bundle aParameters);

}
