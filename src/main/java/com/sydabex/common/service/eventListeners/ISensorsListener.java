/*
 * Listener contract for sensor events: proximity screen lock, proximity screen unlock and
 * accelerometer updates, each delivered as a Bundle. Every event also has a PreCall variant that
 * receives the MainService together with the Bundle.
 */
package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

public interface ISensorsListener extends IMainServiceListenerBase
{

	public abstract void onSensorsProximityLockScreen(Bundle data);

	public abstract void onSensorsProximityUnlockScreen(Bundle data);

	public abstract void onSensorsAccelerometer(Bundle data);

	public abstract void onSensorsProximityLockScreenPreCall(MainService service, Bundle data);

	public abstract void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle data);

	public abstract void onSensorsAccelerometerPreCall(MainService service, Bundle data);
}
