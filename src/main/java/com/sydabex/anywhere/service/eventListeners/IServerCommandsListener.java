/*
 * Declares the server command action success and failure events, each as a Bundle-only method for
 * fireEvent plus a PreCall method for preCallback that also receives the MainService.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IServerCommandsListener extends IMainServiceListenerBase {


    /**
     * onServerCommandActionOnSuccess
     */
    public void onServerCommandActionOnSuccess(Bundle dataBundle);
    public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle dataBundle);


    /**
     * onServerCommandActionOnFailed
     */
    public void onServerCommandActionOnFailed(Bundle dataBundle);
    public void onServerCommandActionOnFailedPreCall(MainService service, Bundle dataBundle);


}
