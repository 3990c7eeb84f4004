/*
 * Watches the accelerometer and proximity sensor and, during a conference that asks for it, turns
 * the screen off while the phone is held to the ear. initializeProximitySensor registers this
 * object for both sensors. Each reading updates the stored tilt or proximity state before
 * onSensorChanged decides whether to take or release the proximity wake lock.
 * enableProximitySensor and disableProximitySensor own the wake lock and keyguard lock and report
 * lock or unlock events to the main service. When no conference needs the sensor, proximity
 * changes instead report the actual screen state half a second later.
 */
package com.sydabex.vision.controllers;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionSensorsController implements SensorEventListener {
	/**
	 * Reset to true on each initialization; the screen is turned off only while this is true.
	 */
	protected boolean screenOffAuthorized = true;
	protected float tiltMobileValueX = 0f;
	protected float tiltMobileValueY = 0f;
	protected float tiltMobileValueZ = 0f;
	/**
	 * True only when the proximity sensor reads exactly 0; any nonzero reading counts as away from
	 * the ear.
	 */
	protected boolean earProximity = false;
	
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mProximity;
	private static final String TAG = VisionSensorsController.class.getSimpleName();

	public static VisionSensorsController getInstance() { return LazyHolder.INSTANCE; }
	private static class LazyHolder { static final VisionSensorsController INSTANCE = new VisionSensorsController(); }
	
	/**
	 * Needs the main service instance to exist, because its Context supplies the SensorManager.
	 * The accelerometer is registered again on every call, but the proximity sensor only while its
	 * field is null, which uninitializeProximitySensor resets.
	 */
	void initializeProximitySensor()
	{
		Log.d(TAG, "XXX initializeProximitySensor called");
		Context c = MainServiceController.getInstance().getServiceInstance();
		if (mSensorManager == null)
		{
			mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mAccelerometer == null)
		{
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		screenOffAuthorized = true;
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		if (mProximity == null)
		{
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
		}
		Log.d(TAG, "XXX initializeProximitySensor ended");
	}

	/**
	 * Acts only after initialization. Clearing the fields makes the next initialize fetch and
	 * register both sensors again, and any held lock is released.
	 */
	void uninitializeProximitySensor()
	{
		if (mSensorManager != null)
		{		
			mSensorManager.unregisterListener(this, mAccelerometer);
			mSensorManager.unregisterListener(this, mProximity);
			mSensorManager = null;
			mAccelerometer = null;
			mProximity = null;
			disableProximitySensor();
		}
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	
		try
		{
			// Events are matched by reference against the stored sensor objects; readings from
			// other sensors only update nothing and fall through to the lock decision.
			if (event.sensor == mAccelerometer) {
				tiltMobileValueX = event.values[0];
				tiltMobileValueY = event.values[1];
				tiltMobileValueZ = event.values[2];
				
				raiseEvent(VisionMainServiceCallback.SENSORS_ACCELEROMETER);	
			}
			else if (event.sensor == mProximity)
			{
				ANWDebug.log(TAG, "Change proximity value: " + event.values[0]);
				
				earProximity = (event.values[0] == 0);
			}
			
			if (VisionConferenceController.getInstance().getConference() != null
				&& VisionConferenceController.getInstance().getConference().needProximitySensor()) {
				// Lock the screen only when the device is near the ear and tilted like a phone held for a call
				if (mWakeLock == null
					&& earProximity
					&& screenOffAuthorized
					&& ((Math.abs(tiltMobileValueX) > 3 && Math.abs(tiltMobileValueY) > 7)
						|| (tiltMobileValueY < 5 && Math.abs(tiltMobileValueX) + Math.abs(tiltMobileValueY) > 9)
					   )
					&& !(tiltMobileValueX > 4 && Math.abs(tiltMobileValueY) < 3 && tiltMobileValueZ > 0)
				) {					
					enableProximitySensor();
				}
				else if (mWakeLock != null && !earProximity)
				{						
					disableProximitySensor();
				}
			}
			else {
				// Outside a conference that needs the sensor, any held lock is released on every
				// event.
				disableProximitySensor();
				
				if (event.sensor == mProximity)
				{
					// new Handler() binds to the calling thread's Looper. After 500 ms the current
					// screen state decides the event: on raises unlock, off raises lock.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (isScreenOn(MainServiceController.getInstance().getServiceInstance()))
							{
								raiseEvent(VisionMainServiceCallback.SENSORS_PROXIMITY_UNLOCK_SCREEN);	
							}
							else
							{
								raiseEvent(VisionMainServiceCallback.SENSORS_PROXIMITY_LOCK_SCREEN);	
							}
						}
					}, 500);
				}
			}
		}
		catch (Exception e)
		{
			// Only the exception message is logged, and the event is otherwise dropped.
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}
	
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean isScreenOn(Context context) {
    // From API 20 the screen counts as on if any display is in a state other than STATE_OFF; older
    // versions ask PowerManager.isScreenOn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) { 
               screenOn = true;
            }
        }
        return screenOn;
    } else {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
  }
	
	public void enableProximitySensor() {
		Context c = MainServiceController.getInstance().getServiceInstance();
		ANWDebug.log(TAG, "Mobile is close to ear, lock screen");
	
        PowerManager powerMng = (PowerManager)
        		c.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // While this lock is held, the system turns the screen off when the proximity sensor
        // reports near and back on when far. acquire has no timeout, so the lock is held until
        // disableProximitySensor releases it.
        mWakeLock = powerMng.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        
	    KeyguardManager km = (KeyguardManager)
	    		c.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    // Only created here; disableProximitySensor calls reenableKeyguard on it before dropping
	    // it.
	    mKeyguardLock = km.newKeyguardLock(TAG);
	    
	    raiseEvent(VisionMainServiceCallback.SENSORS_PROXIMITY_LOCK_SCREEN);		
	}
	
	/**
	 * Does nothing when neither lock is held, so calling it on every event raises no repeated
	 * unlock events.
	 */
	public void disableProximitySensor() {
		if (mWakeLock != null || mKeyguardLock != null)
		{
			ANWDebug.log(TAG, "Unlock screen");
			
			raiseEvent(VisionMainServiceCallback.SENSORS_PROXIMITY_UNLOCK_SCREEN);
			
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
				mKeyguardLock = null;
			}
		}
	}

	/**
	 * Uses the service instance current at call time, which must be non-null.
	 */
	private void raiseEvent(VisionMainServiceCallback mainServiceCallback) {
		MainService s = MainServiceController.getInstance().getServiceInstance();
		s.raiseEvent(mainServiceCallback);
	}
}
