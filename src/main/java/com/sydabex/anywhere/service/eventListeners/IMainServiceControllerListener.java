/*
 * Declares service lifecycle and error events for listeners registered on MainServiceController,
 * in the same pairs: a Bundle-only method for fireEvent and a PreCall method with the MainService
 * for preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IMainServiceControllerListener extends IMainServiceListenerBase {


    /**
     * onStartService
     */
    public void onStartService(Bundle dataBundle);
    public void onStartServicePreCall(MainService service, Bundle dataBundle);


    /**
     * onStartForeground
     */
    public void onStartForeground(Bundle dataBundle);
    public void onStartForegroundPreCall(MainService service, Bundle dataBundle);


    /**
     * onStopForeground
     */
    public void onStopForeground(Bundle dataBundle);
    public void onStopForegroundPreCall(MainService service, Bundle dataBundle);

    /**
     * onStopService
     */
    public void onStopService(Bundle dataBundle);
    public void onStopServicePreCall(MainService service, Bundle dataBundle);


    /**
     * onError
     */
    public void onError(Bundle dataBundle);
    /**
     * An exception thrown from onErrorPreCall is only logged by preCallback; it does not lead to
     * onError being called.
     */
    public void onErrorPreCall(MainService service, Bundle dataBundle);
}
