/*
 * Listener contract for MainService lifecycle events: service start and stop, entering and leaving
 * foreground, and errors, each delivered with a Bundle of parameters. Each event has a PreCall
 * twin that also receives the MainService instance along with the same Bundle.
 */
package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

/**
 * This interface provide callbacks related with status of MainService service
 */
public interface IMainServiceControllerListener extends IMainServiceListenerBase {

    void onStartService(Bundle params);
    void onStopService(Bundle params);
    void onStartForeground(Bundle params);
    void onStopForeground(Bundle params);
    void onError(Bundle params);


    void onStartServicePreCall(MainService service, Bundle params);
    void onStopServicePreCall(MainService service, Bundle params);
    void onStartForegroundPreCall(MainService service, Bundle params);
    void onStopForegroundPreCall(MainService service, Bundle params);
    void onErrorPreCall(MainService service, Bundle params);
}
