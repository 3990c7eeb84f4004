/*
 * Declares invitation events for MainServiceController listeners, each as a Bundle-only method
 * reached through fireEvent and a PreCall method, taking the MainService and the bundle, reached
 * through preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IInvitationListener extends IMainServiceListenerBase {


    /**
     * onInvitationLinkReady
     */
    public void onInvitationLinkReady(Bundle dataBundle);
    public void onInvitationLinkReadyPreCall(MainService service, Bundle dataBundle);


    /**
     * onInvitationMailReady
     *
     **/
    public void onInvitationMailReady(Bundle dataBundle);
    public void onInvitationMailReadyPreCall(MainService service, Bundle dataBundle);
}
