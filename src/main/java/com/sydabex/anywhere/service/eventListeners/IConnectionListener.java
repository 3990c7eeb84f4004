/*
 * Declares connection-outcome events for MainServiceController listeners. Each has a Bundle-only
 * method called through fireEvent and a PreCall method called through preCallback with the
 * service.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IConnectionListener  extends IMainServiceListenerBase {


    /**
     * onReconnectedOnSuccess
     */
    public void onReconnectedOnSuccess(Bundle dataBundle);
    /**
     * Dispatch finds these methods by their exact names, so renaming any of them makes the lookup
     * throw NoSuchMethodException, which is only logged and leaves the event unhandled.
     */
    public void onReconnectedOnSuccessPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectedOnSuccess
     */
    public void onConnectedOnSuccess(Bundle dataBundle);
    public void onConnectedOnSuccessPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionOnError
     */
    public void onConnectionOnError(Bundle dataBundle);
    public void onConnectionOnErrorPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionOnFailure
     */
    public void onConnectionOnFailure(Bundle dataBundle);
    public void onConnectionOnFailurePreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionOnWaitModerator
     */
    public void onConnectionOnWaitModerator(Bundle dataBundle);
    public void onConnectionOnWaitModeratorPreCall(MainService service, Bundle dataBundle);


}
