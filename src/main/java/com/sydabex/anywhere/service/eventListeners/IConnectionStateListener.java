/*
 * Declares connection-state events. A listener receives them only if it implements this interface
 * and was added with addServiceListener, in Bundle-only form through fireEvent and in PreCall form
 * through preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IConnectionStateListener extends IMainServiceListenerBase {


    /**
     * onConnectionStateOnConnected
     *
     **/
    public void onConnectionStateOnConnected(Bundle dataBundle);
    /**
     * The PreCall form gets the MainService directly and runs on whatever thread calls
     * preCallback, while onConnectionStateOnConnected runs when the local broadcast is received.
     */
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionStateOnLostConnection
     */
    public void onConnectionStateOnLostConnection(Bundle dataBundle);
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionStateOnResumedConnection
     */
    public void onConnectionStateOnResumedConnection(Bundle dataBundle);
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionStateDisconnectedOnBegin
     *
     **/
    public void onConnectionStateDisconnectedOnBegin(Bundle dataBundle);
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle dataBundle);


    /**
     * onConnectionStateDisconnectedOnEnd
     */
    public void onConnectionStateDisconnectedOnEnd(Bundle dataBundle);
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle dataBundle);

}
