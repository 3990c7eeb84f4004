package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Raised when the application is low on memory. The PreCall runs first and also receives the
 * MainService.
 */
public interface IMemoryListener extends IMainServiceListenerBase {

    /**
     * <p><code>onOutOfMemory</code> is called when the application is low on memory.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onOutOfMemory(Bundle aParameters);

    /**
     * <p><code>onOutOfMemoryPreCall</code> is executed before {@link #onOutOfMemory(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onOutOfMemoryPreCall(MainService aService, Bundle aParameters);

}
