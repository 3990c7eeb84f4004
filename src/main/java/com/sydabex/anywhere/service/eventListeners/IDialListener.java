/*
 * Declares dial events as pairs of a Bundle-only method for fireEvent and a PreCall method for
 * preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IDialListener extends IMainServiceListenerBase {


    /**
     * onDialPairingDone
     */
    public void onDialPairingDone(Bundle dataBundle);
    /**
     * Every PreCall here has the two-argument shape, so dispatch must use haveObjectParameter
     * false. An exception thrown inside is wrapped by invoke and logged, and the next listener is
     * still called.
     */
    public void onDialPairingDonePreCall(MainService service, Bundle dataBundle);


    /**
     * onDialOnCallMeSuccess
     **/
    public void onDialOnCallMeSuccess(Bundle dataBundle);
    public void onDialOnCallMeSuccessPreCall(MainService service, Bundle dataBundle);


    /**
     * onDialOnCallMeInProgress
     **/
    public void onDialOnCallMeInProgress(Bundle dataBundle);
    public void onDialOnCallMeInProgressPreCall(MainService service, Bundle dataBundle);


    /**
     * onDialOnCallMeCancelled
     **/
    public void onDialOnCallMeCancelled(Bundle dataBundle);
    public void onDialOnCallMeCancelledPreCall(MainService service, Bundle dataBundle);

}
