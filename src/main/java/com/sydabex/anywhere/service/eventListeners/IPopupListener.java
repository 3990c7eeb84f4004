/*
 * Declares global popup events for MainServiceController listeners, each as a Bundle-only method
 * and a PreCall method that takes the MainService.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IPopupListener extends IMainServiceListenerBase {


    /**
     * onPopupDisplayGlobalMessage
     */
    public void onPopupDisplayGlobalMessage(Bundle dataBundle);
    /**
     * The Bundle-only methods receive the broadcast's full extras, which still hold the
     * ANWMainServiceCallback value used to route them.
     */
    public void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle dataBundle);


    /**
     * onPopupCloseGlobalMessage
     */
    public void onPopupCloseGlobalMessage(Bundle dataBundle);
    public void onPopupCloseGlobalMessagePreCall(MainService service, Bundle dataBundle);


    /**
     * onPopupCallbackGlobalPopup
     */
    public void onPopupCallbackGlobalPopup(Bundle dataBundle);
    public void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle dataBundle);
}
