package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IVisionServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Sensor events. The proximity sensor locks the screen when it detects a close object and unlocks
 * it when the object is gone. Accelerometer events are reported separately. This listener extends
 * IVisionServiceListenerBase. Each callback has a PreCall that runs first and also receives the
 * MainService.
 */
public interface ISensorsListener extends IVisionServiceListenerBase {

    /**
     * <p><code>onSensorsProximityLockScreen</code> is called when the proximity sensor detects a close object: the screen is locked.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onSensorsProximityLockScreen(Bundle aParameters);

    /**
     * <p><code>onSensorsProximityLockScreenPreCall</code> is executed before {@link #onSensorsProximityLockScreen(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onSensorsProximityLockScreenPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onSensorsProximityUnlockScreen</code> is called when the proximity sensor no longer detects a close object: the screen is unlocked.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onSensorsProximityUnlockScreen(Bundle aParameters);

    /**
     * <p><code>onSensorsProximityUnlockScreenPreCall</code> is executed before {@link #onSensorsProximityUnlockScreen(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onSensorsProximityUnlockScreenPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onSensorsAccelerometer</code> is called on accelerometer events.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onSensorsAccelerometer(Bundle aParameters);

    /**
     * <p><code>onSensorsAccelerometerPreCall</code> is executed before {@link #onSensorsAccelerometer(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  an object used if any.
     */
    void onSensorsAccelerometerPreCall(MainService aService, Bundle aParameters);

}
