package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Global popup and message events: a message to display, a displayed message being closed, and the
 * user's answer to an open global popup. Each callback has a PreCall that runs first and also
 * receives the MainService. Bundle entries are optional.
 */
public interface IPopupListener extends IMainServiceListenerBase {


    /**
     * <p><code>onPopupDisplayGlobalMessage</code> is called to display a global message.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onPopupDisplayGlobalMessage(Bundle aParameters);

    /**
     * <p><code>onPopupDisplayGlobalMessagePreCall</code> is executed before {@link #onPopupDisplayGlobalMessage(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onPopupDisplayGlobalMessagePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onPopupCloseGlobalMessage</code> is called when a displayed global message is closed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onPopupCloseGlobalMessage(Bundle aParameters);

    /**
     * <p><code>onPopupCloseGlobalMessagePreCall</code> is executed before {@link #onPopupCloseGlobalMessage(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onPopupCloseGlobalMessagePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onPopupCallbackGlobalPopup</code> is called when the user answered an open global popup.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onPopupCallbackGlobalPopup(Bundle aParameters);

    /**
     * <p><code>onPopupCallbackGlobalPopupPreCall</code> is executed before {@link #onPopupCallbackGlobalPopup(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onPopupCallbackGlobalPopupPreCall(MainService aService, Bundle aParameters);


}
