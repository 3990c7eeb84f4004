/*
 * Declares the telephony state event as a Bundle-only method for fireEvent and a PreCall method,
 * also given the MainService, for preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface ITelephonyListener extends IMainServiceListenerBase {


    /**
     * onTelephonyStateChange
     */
    public void onTelephonyStateChange(Bundle dataBundle);
    public void onTelephonyStateChangePreCall(MainService service, Bundle dataBundle);


}
