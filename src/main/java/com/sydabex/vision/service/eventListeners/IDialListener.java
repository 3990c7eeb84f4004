package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Dial-related events: pairing with a dialer and the states of a call-me request, namely in
 * progress, succeeded or cancelled. The call-me callbacks all follow a submitted call request.
 * Each callback has a PreCall that runs before it and also receives the MainService. Bundle
 * entries are optional, so implementations must not rely on any key being present.
 */
public interface IDialListener extends IMainServiceListenerBase {

    /**
     * <p><code>onDialPairingDone</code> is called when pairing with a dialer has been performed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onDialPairingDone(Bundle aParameters);

    /**
     * <p><code>onDialPairingDonePreCall</code> is executed before {@link #onDialPairingDone(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onDialPairingDonePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onDialOnCallMeSuccess</code> is called when the dialer is called back following a
     * call request having been submitted.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onDialOnCallMeSuccess(Bundle aParameters);

    /**
     * <p><code>onDialOnCallMeSuccessPreCall</code> is executed before {@link #onDialOnCallMeSuccess(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onDialOnCallMeSuccessPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onDialOnCallMeInProgress</code> is called when the dialer is being called following a
     * call request having been submitted.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onDialOnCallMeInProgress(Bundle aParameters);

    /**
     * <p><code>onDialOnCallMeInProgressPreCall</code> is executed before {@link #onDialOnCallMeInProgress(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onDialOnCallMeInProgressPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onDialOnCallMeCancelled</code> is called when a request to call the dialer following a
     * call request is cancelled.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onDialOnCallMeCancelled(Bundle aParameters);

    /**
     * <p><code>onDialOnCallMeCancelledPreCall</code> is executed before {@link #onDialOnCallMeCancelled(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onDialOnCallMeCancelledPreCall(MainService aService, Bundle aParameters);


}
