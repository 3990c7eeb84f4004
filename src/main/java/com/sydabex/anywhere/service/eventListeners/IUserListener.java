/*
 * Declares user update and property-change events, each as a Bundle-only method called through
 * fireEvent and a PreCall method called through preCallback with the MainService.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IUserListener extends IMainServiceListenerBase {


    /**
     * onUserUpdated
     **/
    public void onUserUpdated(Bundle dataBundle);
    public void onUserUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onUserPropertyChange
     **/
    public void onUserPropertyChange(Bundle dataBundle);
    public void onUserPropertyChangePreCall(MainService service, Bundle dataBundle);

}
