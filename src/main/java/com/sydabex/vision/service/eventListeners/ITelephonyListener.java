package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Raised when the telephony state changes. The PreCall runs first and also receives the
 * MainService. Bundle entries are optional.
 */
public interface ITelephonyListener extends IMainServiceListenerBase {

    /**
     * <p><code>onTelephonyStateChange</code> is called when telephony state changes.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onTelephonyStateChange(Bundle aParameters);

    /**
     * <p><code>onTelephonyStateChangePreCall</code> is executed before {@link #onTelephonyStateChange(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onTelephonyStateChangePreCall(MainService aService, Bundle aParameters);

}
