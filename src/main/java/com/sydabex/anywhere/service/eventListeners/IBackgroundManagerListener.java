/*
 * Declares the background-manager events dispatched by MainServiceController. Each is a
 * Bundle-only method for broadcast delivery through fireEvent, with a matching PreCall method that
 * receives the service and the bundle through preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IBackgroundManagerListener extends IMainServiceListenerBase {


    /**
     * onBackgroundManagerStarted
     */
    public void onBackgroundManagerStarted(Bundle dataBundle);
    /**
     * Every PreCall here takes only the service and the bundle, so these callbacks must be
     * dispatched with haveObjectParameter false.
     */
    public void onBackgroundManagerStartedPreCall(MainService service, Bundle dataBundle);


    /**
     * onBackgroundManagerStopped
     */
    public void onBackgroundManagerStopped(Bundle dataBundle);
    public void onBackgroundManagerStoppedPreCall(MainService service, Bundle dataBundle);


    /**
     * onBackgroundManagerOnForeground
     */
    public void onBackgroundManagerOnForeground(Bundle dataBundle);
    public void onBackgroundManagerOnForegroundPreCall(MainService service, Bundle dataBundle);


    /**
     * onBackgroundManagerOnBackground
     */
    public void onBackgroundManagerOnBackground(Bundle dataBundle);
    public void onBackgroundManagerOnBackgroundPreCall(MainService service, Bundle dataBundle);


}
