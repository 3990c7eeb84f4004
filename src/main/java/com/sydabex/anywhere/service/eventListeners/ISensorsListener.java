/*
 * Declares sensor events, each split into a Bundle-only method dispatched by fireEvent and a
 * PreCall method dispatched by preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface ISensorsListener extends IMainServiceListenerBase {


    /**
     * onSensorsAccelerometer
     **/
    public void onSensorsAccelerometer(Bundle dataBundle);
    /**
     * These PreCall methods take no Object argument, so preCallback must be given
     * haveObjectParameter false for them to be found.
     */
    public void onSensorsAccelerometerPreCall(MainService service, Bundle dataBundle);


    /**
     * onSensorsProximityLockScreen
     */
    public void onSensorsProximityLockScreen(Bundle dataBundle);
    public void onSensorsProximityLockScreenPreCall(MainService service, Bundle dataBundle);


    /**
     * onSensorsProximityUnlockScreen
     */
    public void onSensorsProximityUnlockScreen(Bundle dataBundle);
    public void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle dataBundle);

}
