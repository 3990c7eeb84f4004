package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Outcome of a request sent to the server: processed or not processed. These are two separate
 * callbacks. Each has a PreCall that runs first and also receives the MainService. Bundle entries
 * are optional.
 */
public interface IServerCommandsListener extends IMainServiceListenerBase {

    /**
     * <p><code>onServerCommandActionOnSuccess</code> is called when request was processed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onServerCommandActionOnSuccess(Bundle aParameters);

    /**
     * <p><code>onServerCommandActionOnSuccessPreCall</code> is executed before {@link #onServerCommandActionOnSuccess(Bundle)}.</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onServerCommandActionOnSuccessPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onServerCommandActionOnFailed</code> is called when request was not processed.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onServerCommandActionOnFailed(Bundle aParameters);

    /**
     * <p><code>onServerCommandActionOnFailedPreCall</code> is executed before {@link #onServerCommandActionOnFailed(Bundle)} .</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onServerCommandActionOnFailedPreCall(MainService aService, Bundle aParameters);

}
