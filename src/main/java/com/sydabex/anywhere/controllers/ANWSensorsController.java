/*
 * Makes the touch screen insensitive during a call while the phone is held to the ear, using
 * accelerometer tilt together with the proximity sensor. initializeProximitySensor registers this
 * listener for both sensors. onSensorChanged keeps the latest tilt values and near flag; while the
 * current conference needs the proximity sensor, it acquires a proximity screen-off wake lock once
 * both agree and releases it when the near flag clears. Lock and unlock are reported to the main
 * service as callback events. uninitializeProximitySensor unregisters both sensors and releases
 * any lock still held, and every step needs the service instance from MainServiceController.
 */
package com.sydabex.anywhere.controllers;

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
import android.view.Display;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

/**
 * Controller used to detect the proximity sensor.
 * When acceleration values indicate the phone is close to the user ear,
 * we wait that the proximity sensor is also in the phone is close mode for locking the screen.
 */
public class ANWSensorsController implements SensorEventListener {
    private final static String TAG = ANWSensorsController.class.getSimpleName();

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mProximity;

    private PowerManager.WakeLock mWakeLock = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * Reset to true on every initialization; the wake lock is taken only while it is true.
     */
    protected boolean screenOffAuthorized = true;

    // Three axle values of the acceleration sensor
    protected float tiltMobileValueX = 0;
    protected float tiltMobileValueY = 0;
    protected float tiltMobileValueZ = 0;

    // Indicate if a near-ear object has been detected
    protected boolean earProximity = false;

    /** Singleton instance management */
    private static class LazyHolder {
        static final ANWSensorsController INSTANCE = new ANWSensorsController();
    }
    public static ANWSensorsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void initializeProximitySensor() {
        Context context = MainServiceController.getInstance().getServiceInstance();

        // Listen to phone sensors
        if (mSensorManager == null)
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // The sensor manager and accelerometer are fetched once and reused until
        // uninitializeProximitySensor clears them.
        if (mAccelerometer == null)
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        screenOffAuthorized = true;
        // The accelerometer is registered on every call, but the proximity sensor only when it is
        // fetched. That happens on the first call after construction or after uninitialization.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        if (mProximity == null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void uninitializeProximitySensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mProximity);
            mSensorManager = null;
            mAccelerometer = null;
            mProximity = null;

            // Releases any wake lock still held, so the screen is not left off after the sensors
            // stop.
            disableProximitySensor();
        }
    }

    /**
     * Triggered when a new sensor measurement is generated.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Sensors are told apart by identity against the stored instances.
            if (event.sensor == mAccelerometer) {
                tiltMobileValueX = event.values[0];
                tiltMobileValueY = event.values[1];
                tiltMobileValueZ = event.values[2];

                raiseEvent(ANWMainServiceCallback.SENSORS_ACCELEROMETER);
            }

            else if (event.sensor == mProximity) {
                // Near-ear object detected
                ANWDebug.log(TAG, "Change proximity value: " + event.values[0]);
                // Only an exact reading of 0 counts as near; any other distance clears the flag.
                earProximity = (event.values[0] == 0);
            }

            // Both sensor kinds fall through to this decision, so a change in either one can lock
            // or unlock.
            if (ANWConferenceController.getInstance().getConference() != null
                    && ANWConferenceController.getInstance().getConference().needProximitySensor()) {
                // Takes the lock only when none is held, the phone is near, and the tilt looks
                // like a phone held to the ear. With X=4 and Y=8 the first test passes; with X=-8
                // and Y=2 the second passes, since 8+2 exceeds 9. X=9, Y=1, Z=2 would also pass
                // the second test but is rejected by the last one.
                if (mWakeLock == null && earProximity && screenOffAuthorized
                        && ((Math.abs(tiltMobileValueX) > 3  && Math.abs(tiltMobileValueY) > 7)
                            || (tiltMobileValueY < 5  && Math.abs(tiltMobileValueX) + Math.abs(tiltMobileValueY) > 9))
                        && !(tiltMobileValueX > 4 && Math.abs(tiltMobileValueY) < 3 && tiltMobileValueZ > 0))
                {
                    enableProximitySensor();
                }
                else if(mWakeLock != null && !earProximity) {
                    // Release waits for the proximity reading to clear; tilt alone never releases
                    // the lock.
                    disableProximitySensor();
                }
            }
            else {
                // Without a conference that needs the sensor, any held lock is released at once.
                disableProximitySensor();

                if (event.sensor == mProximity) {
                    // After 500 ms the actual screen state is reported, so an unlock event follows
                    // only when a display is still on. The Handler posts to the looper of the
                    // thread that delivers the sensor event.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (isScreenOn(MainServiceController.getInstance().getServiceInstance()))
                                raiseEvent(ANWMainServiceCallback.SENSORS_PROXIMITY_UNLOCK_SCREEN);
                            else
                                raiseEvent(ANWMainServiceCallback.SENSORS_PROXIMITY_LOCK_SCREEN);
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private boolean isScreenOn(Context context) {
        // From API 20 onward, any display not in STATE_OFF counts as on; older versions ask
        // PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // The screen is considered on as soon as one display is not off
            boolean screenOn = false;
            for (Display display :
                     ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }

    }

    /**
     * Enable the proximity sensor and lock the screen event
     * to become insensitive to the touch.
     */
    public void enableProximitySensor() {
        Context context = MainServiceController.getInstance().getServiceInstance();

        ANWDebug.log(TAG, "Mobile is close to ear, lock screen");

        // PROXIMITY_SCREEN_OFF_WAKE_LOCK lets the system turn the screen off while the proximity
        // sensor reports near. A non-null mWakeLock also marks the locked state that
        // onSensorChanged checks.
        mWakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        // Kept so that disableProximitySensor can re-enable the keyguard and clear it.
        mKeyguardLock = ((KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock(TAG);

        raiseEvent(ANWMainServiceCallback.SENSORS_PROXIMITY_LOCK_SCREEN);
    }

    /**
     * Disable the proximity sensor and lock the screen event.
     * Screen event and view are unlocked.
     */
    public void disableProximitySensor() {
        //on desactive le verrouillage si besoin
        if (mWakeLock != null || mKeyguardLock != null) {
            // Nothing happens when neither lock is held, so repeated calls raise no extra unlock
            // events.
            ANWDebug.log(TAG, "Unlock screen");

            // The mobile is no longer near the user's ear
            raiseEvent(ANWMainServiceCallback.SENSORS_PROXIMITY_UNLOCK_SCREEN);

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

    private void raiseEvent(ANWMainServiceCallback callback) {
        // Needs a running service instance; the event is raised with no parameters.
        MainServiceController.getInstance().getServiceInstance().raiseEvent(callback);
    }
}
