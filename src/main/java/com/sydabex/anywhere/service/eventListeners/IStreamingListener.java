/*
 * Declares streaming events for MainServiceController listeners. Each is a Bundle-only method
 * invoked by fireEvent when a local broadcast arrives, and a PreCall method invoked by preCallback
 * with the MainService and the same kind of bundle.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IStreamingListener extends IMainServiceListenerBase {


    /**
     * onStreamingRequestReconnection
     */
    public void onStreamingRequestReconnection(Bundle dataBundle);
    /**
     * Both forms are found by exact name and parameter types on the listener's class. Listeners
     * that do not implement IStreamingListener are skipped, so one shared listener list serves
     * every listener interface.
     */
    public void onStreamingRequestReconnectionPreCall(MainService service, Bundle dataBundle);


    /**
     * onStreamingStart
     */
    public void onStreamingStart(Bundle dataBundle);
    public void onStreamingStartPreCall(MainService service, Bundle dataBundle);


    /**
     * onStreamingStop
     */
    public void onStreamingStop(Bundle dataBundle);
    public void onStreamingStopPreCall(MainService service, Bundle dataBundle);


    /**
     * onStreamingWaitReconnection
     */
    public void onStreamingWaitReconnection(Bundle dataBundle);
    public void onStreamingWaitReconnectionPreCall(MainService service, Bundle dataBundle);


    /**
     * onStreamingSessionIsOver
     */
    public void onStreamingSessionIsOver(Bundle dataBundle);
    public void onStreamingSessionIsOverPreCall(MainService service, Bundle dataBundle);


    /**
     * onStreamingRefresh
     */
    public void onStreamingRefresh(Bundle dataBundle);
    public void onStreamingRefreshPreCall(MainService service, Bundle dataBundle);



}
