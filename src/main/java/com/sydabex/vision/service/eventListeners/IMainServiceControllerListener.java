package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Service lifecycle events: start and stop of the service, start and stop of foreground operation,
 * and service errors. Foreground start and stop are separate from service start and stop. Each
 * callback has a PreCall that runs first and also receives the MainService. Bundle entries are
 * optional.
 */
public interface IMainServiceControllerListener extends IMainServiceListenerBase {

    /**
     * <p><code>onStartService</code> is called when the service is started.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onStartService(Bundle aParameters);

    /**
     * <p><code>onStartServicePreCall</code> is executed before {@link #onStartService(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onStartServicePreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStopService</code> is called when the service is stopped.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onStopService(Bundle aParameters);

    /**
     * <p><code>onStopServicePreCall</code> is executed before {@link #onStopService(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onStopServicePreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStartForeground</code> is called when service is started on foreground.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onStartForeground(Bundle aParameters);

    /**
     * <p><code>onStartForegroundPreCall</code> is executed before {@link #onStartForeground(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onStartForegroundPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onStopForeground</code> is called when service is stopped on foreground.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onStopForeground(Bundle aParameters);

    /**
     * <p><code>onStopForegroundPreCall</code> is executed before {@link #onStopForeground(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onStopForegroundPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onError</code> is called when the service has an error.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onError(Bundle aParameters);

    /**
     * <p><code>onErrorPreCall</code> is executed before {@link #onError(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onErrorPreCall(MainService aService, Bundle aParameters);

}
