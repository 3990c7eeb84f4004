package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Application-sharing events. Each callback has a PreCall counterpart that runs first and also
 * receives the MainService. Only the PreCall methods for view updates and new frames get the extra
 * source or frame object; the matching callbacks receive the Bundle alone. A cursor-only update is
 * reported separately from a new frame, so a cursor change does not by itself mean a new frame
 * arrived.
 */
public interface IAppShareListener extends IMainServiceListenerBase {

    /**
     * <p><code>onAppShareStarted</code> is called after application sharing was started.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAppShareStarted(Bundle aParameters);

    /**
     * <p><code>onAppShareStartedPreCall</code> is executed before {@link #onAppShareStarted(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onAppShareStartedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onAppShareStopped</code> is called after application sharing was stopped.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAppShareStopped(Bundle aParameters);

    /**
     * <p><code>onAppShareStoppedPreCall</code> is executed before {@link #onAppShareStopped(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onAppShareStoppedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onAppShareUpdateView</code> is called when the view of the shared application must be updated.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */

    void onAppShareUpdateView(Bundle aParameters);

    /**
     * <p><code>onAppShareUpdateViewPreCall</code> is executed before {@link #onAppShareUpdateView(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     * @param aSource      the source of the update.
     */
    void onAppShareUpdateViewPreCall(MainService aService, Bundle aParameters, Object aSource);

    /**
     * <p><code>onAppShareUpdateCursorOnly</code> is called when there is only a cursor update (no frame update).</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */

    void onAppShareUpdateCursorOnly(Bundle aParameters);

    /**
     * <p><code>onAppShareUpdateCursorOnlyPreCall</code> is executed before {@link #onAppShareUpdateCursorOnly(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */

    void onAppShareUpdateCursorOnlyPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onAppShareNewCursorPosition</code> is called when there is a new cursor position.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */

    void onAppShareNewCursorPosition(Bundle aParameters);

    /**
     * <p><code>onAppShareNewCursorPositionPreCall</code> is executed before {@link #onAppShareNewCursorPosition(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */

    void onAppShareNewCursorPositionPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onAppShareNewFrame</code> is called when there is an update in the shared application.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */

    void onAppShareNewFrame(Bundle aParameters);

    /**
     * <p><code>onAppShareNewFramePreCall</code> is executed before {@link #onAppShareNewFrame(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     * @param aFrame  the application's frame
     */

    void onAppShareNewFramePreCall(MainService aService, Bundle aParameters, Object aFrame);

}
