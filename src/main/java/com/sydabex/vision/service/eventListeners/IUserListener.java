package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * User events. onUserUpdated reports that one or more properties of the user changed.
 * onUserPropertyChange reports property changes made on the server side. Each has a PreCall that
 * runs first and also receives the MainService.
 */
public interface IUserListener extends IMainServiceListenerBase {

    /**
     * <p><code>onUserUpdated</code> is called when the user has one or more properties changed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onUserUpdated(Bundle aParameters);

    /**
     * <p><code>onUserUpdatedPreCall</code> is executed before {@link #onUserUpdated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onUserUpdatedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onUserPropertyChange</code> is called when user properties change on server side.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onUserPropertyChange(Bundle aParameters);

    /**
     * <p><code>onUserPropertyChangePreCall</code> is executed before {@link #onUserPropertyChange(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onUserPropertyChangePreCall(MainService aService, Bundle aParameters);

}
