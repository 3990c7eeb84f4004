package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Background-manager events. Start and stop bound the management period. The background and
 * foreground callbacks report the application moving between those states. Each callback is paired
 * with a PreCall that runs before it and also receives the MainService. Bundle entries are
 * optional, so implementations should not assume a given key is present.
 */
public interface IBackgroundManagerListener extends IMainServiceListenerBase {

    /**
     * <p><code>onBackgroundManagerStarted</code> is called when background management started.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onBackgroundManagerStarted(Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerStartedPreCall</code> is executed before {@link #onBackgroundManagerStarted(android.os.Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onBackgroundManagerStartedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerStopped</code> is called when background management stopped.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onBackgroundManagerStopped(Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerStoppedPreCall</code> is executed before {@link #onBackgroundManagerStopped(android.os.Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onBackgroundManagerStoppedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerOnBackground</code> is called when the application goes to background.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onBackgroundManagerOnBackground(Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerOnBackgroundPreCall</code> is executed before {@link #onBackgroundManagerOnBackground(android.os.Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onBackgroundManagerOnBackgroundPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerOnForeground</code> is called when the application comes back to foreground.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onBackgroundManagerOnForeground(Bundle aParameters);

    /**
     * <p><code>onBackgroundManagerOnForegroundPreCall</code> is executed before {@link #onBackgroundManagerOnForeground(android.os.Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onBackgroundManagerOnForegroundPreCall(MainService aService, Bundle aParameters);
}
