/*
 * Polls once per second on a dedicated handler thread to decide whether the user is still present,
 * meaning the app is in the foreground with the screen on and unlocked, or the proximity sensor
 * has locked the screen. When the user is not present, it records when that began, raises a
 * background event, shows a warning notification in the last minute and finally disconnects the
 * conference. Start and stop arrive as service commands and share the runnable's monitor with each
 * tick, so a tick never runs halfway through a restart or stop. Proximity sensor callbacks set a
 * flag that each tick reads.
 */
package com.sydabex.vision.controllers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.ISensorsListener;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the controller for managing the application background state (user switches to another app)
 */


public class VisionBackgroundController implements IControllerUsedByMainService, ISensorsListener, LifecycleObserver {
    private static final String TAG = "VisionBackgroundController";

    /**
     * Eleven minutes, or 660000 ms, of continuous absence before the user is disconnected.
     * Subtracting NOTIFICATION_TIME gives 600000 ms, the point where the warning starts.
     */
    private static final int TIME_BEFORE_DISCONNECT = 11 * 60 * 1000;
    private static final long NOTIFICATION_TIME = 60 * 1000;
    /**
     * Delay between ticks while polling continues.
     */
    private static final long INTERVAL_TIMER = 1 * 1000;

    /**
     * Bound to mBackgroundThread's looper; null while stopped, which a tick already waiting for
     * the lock detects before doing any work.
     */
    private Handler mHandlerBackground;
    /**
     * While true, a tick treats the user as present even if the screen reads as off or locked.
     */
    private boolean mIsScreenLockedBySensor = false;
    /**
     * True from the first absent tick until a present tick or a stop; bringAppToFront acts only
     * while it is set.
     */
    private boolean mIsInBackground = false;
    private boolean mAppMovedToBackground = true;

    /**
     * Wall-clock ms when the current absence began, 0 when none; executeStartBackgroundManager
     * only schedules a new loop while it is 0.
     */
    private long mOnBackgroundTime = 0;

    /**
     * Set on each start and used for every system service lookup; null until the first start.
     */
    private MainService mServiceContext = null;
    private HandlerThread mBackgroundThread = null;
    public boolean isInBackground() { return mIsInBackground; }
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * singleton; the foreground callback is delivered there instead of on the polling thread.
     */
    private Handler mHandlerUI =new Handler();
    /**
     * Uses isInteractive on API 20 and above and isScreenOn below that; the screen counts as
     * locked while the keyguard restricts input. Both checks must pass.
     */
    private boolean isScreenOnAndUnlocked()
    {
        PowerManager powerManager = (PowerManager)mServiceContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) || (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn());
        boolean isScreenLocked = ((KeyguardManager)mServiceContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        return  isScreenOn && !isScreenLocked;
    }
    private Runnable mRunnableBackground = new Runnable() {
        // The app counts as foreground if any active package name starts with this app's package
        // name. If the lookup throws, the result is false, so the app is treated as foreground.
        private boolean applicationIsInBackground() {
            boolean isInBackground = true;
            try {
                String[] activePackages;
                activePackages = getActivePackages();

                for (String activePackage : activePackages) {

                    if (activePackage.startsWith(mServiceContext.getPackageName())) {
                        isInBackground = false;
                        break;
                    }
                }
                if (isInBackground) {
                    ANWDebug.log(TAG, "****** application is in background = " + isInBackground);

                }

            } catch (Exception ex) {
                ANWDebug.log(TAG, ex.getMessage(), ANWDebug.eSeverityType.ERROR);
                isInBackground = false;
            }
            return isInBackground;
        }

        // Above API 20 it merges the package lists of all processes at foreground importance into
        // a set to drop duplicates. Below that it returns the base activity's package of the top
        // running task. An empty result makes the caller report background.
        String[] getActivePackages() {
            final ActivityManager activityManager = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                final Set<String> activePackages = new HashSet<String>();
                final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
                for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (processInfo.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        activePackages.addAll(Arrays.asList(processInfo.pkgList));
                    }
                }
                return activePackages.toArray(new String[activePackages.size()]);
            } else {

                ActivityManager.RunningTaskInfo ar;
                ar = activityManager.getRunningTasks(1).get(0);

                return new String[]{ar.baseActivity.getPackageName()};
            }
        }

        // Synchronized on the runnable itself, the same monitor that executeStartBackgroundManager
        // and executeStopBackgroundManager lock, so ticks, starts and stops run one at a time.
        @Override
        public synchronized void run() {

            try {
                // A stop or restart may have come in before this tick got the lock.
                if (mHandlerBackground == null || mHandlerBackground.getLooper() != Looper.myLooper())
                    return;

                ANWDebug.log(TAG, "Executing run");
                boolean isExecutingOnBackground = false;
                // True when the user is present. Example: app in front, screen on and unlocked
                // gives true. Another app in front with no sensor lock gives false, and so does a
                // locked screen.
                boolean isBgAndLocked = mIsScreenLockedBySensor || (!applicationIsInBackground() && isScreenOnAndUnlocked());
                if (!isBgAndLocked) {
                    isExecutingOnBackground = true;
                    // Only the first absent tick stamps mOnBackgroundTime and raises the event.
                    // The early return below also ends polling, because nothing reposts the
                    // runnable.
                    if (!mIsInBackground) {
                        // Skip while a disconnection is in progress
                        if (VisionConnectionController.getInstance().getDisconnectingIsInProgress()) {
                            ANWDebug.log(TAG, "Disconnection in progress");
                            return;
                        }
                        mIsInBackground = true;
                        mOnBackgroundTime = getCurrentTime();
                        ANWDebug.log(TAG, "Show background notification");
                        MainServiceController.getInstance().raiseEvent(InternalMessage.BACKGROUND_MANAGER_ON_BACKGROUND, null);
                    }

                    //stop screen sharing when the screen is off or locked
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // Screen sharing is ended whenever the screen is off or locked, not only
                        // after a timeout.
                        if (ScreenSharingController.getInstance().isStarted() && !isScreenOnAndUnlocked())
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                ScreenSharingController.getInstance().stopSharing(true);

                    }

                    long timeElapsedSinceInBg = getCurrentTime() - mOnBackgroundTime;

                    // Active screen sharing on Lollipop and above keeps the tick in this branch
                    // however long the absence lasts. Otherwise, at 300 s elapsed it stays here,
                    // at 605 s it goes to the warning branch and at 661 s it disconnects.
                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && ScreenSharingController.getInstance().isStarted()) || timeElapsedSinceInBg <= TIME_BEFORE_DISCONNECT - NOTIFICATION_TIME) {
                        // Polling continues while connected, while the WebRTC connection is lost,
                        // or after a kick; in any other state this tick is the last.
                        if (VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost() || VisionConnectionController.getInstance().wasKicked()) {

                        } else {
                            ANWDebug.log(TAG, "Application is in background and disconnected");
                            isExecutingOnBackground = false;
                        }
                    } else {
                        // The warning is shown again on each tick of the final 60-second window,
                        // and the loop stops early if the user is no longer connected.
                        if (timeElapsedSinceInBg <= TIME_BEFORE_DISCONNECT) {
                            ANWDebug.log(TAG, "Application in background since " + timeElapsedSinceInBg / 1000 + " seconds, send notification");
                            VisionNotificationsController.getInstance().showNotification(mServiceContext, R.id.notification_warning_before_disconnect, mServiceContext.getString(R.string.common_notification_warning));
                            if (!(VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost() || VisionConnectionController.getInstance().wasKicked()))
                                isExecutingOnBackground = false;
                        } else {
                            // The disconnect sequence closes both notifications, shows the popup,
                            // marks the user as kicked, disconnects, stops the foreground service
                            // and ends polling. The next start then finds mOnBackgroundTime still
                            // set and posts no loop.
                            ANWDebug.log(TAG, "Application in background since " + timeElapsedSinceInBg / 1000 + " seconds, disconnect user");
                            VisionNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_conf_in_background);
                            VisionNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
                            VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);
                            VisionConnectionController.getInstance().gotKicked(true);
                            VisionConnectionController.getInstance().disconnect(false, true);
                            MainServiceController.getInstance().execute(MainServiceCommands.STOP_FOREGROUND);
                            isExecutingOnBackground = false;
                        }
                    }
                } else {
                    // Returning to presence resets the absence state, so a later absence restarts
                    // the countdown from zero. The service callback goes through mHandlerUI while
                    // the internal event is raised directly.
                    if (mIsInBackground) {
                        mIsInBackground = false;
                        mOnBackgroundTime = 0;
                        VisionNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
                        MainServiceController.getInstance().raiseEvent(InternalMessage.BACKGROUND_MANAGER_ON_FOREGROUND, null);

                        mHandlerUI.post(() -> raiseEvent(mServiceContext,VisionMainServiceCallback.BACKGROUND_MANAGER_ON_FOREGROUND));

                    }

                    // Unlike the absent branch, a kick alone does not keep the foreground loop
                    // running; only a live or lost connection does.
                    if (VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost()) {
                        isExecutingOnBackground = true;
                    } else {
                        ANWDebug.log(TAG, "Application is in foreground and disconnected");
                        isExecutingOnBackground = false;
                    }
                }
                // This line is the only place the loop reschedules itself; every other path leaves
                // it stopped until the next start.
                if (isExecutingOnBackground)
                    mHandlerBackground.postDelayed(mRunnableBackground, INTERVAL_TIMER);
                else
                    ANWDebug.log(TAG, "Executing run STOP");
            } catch (Exception ex) {
                ANWDebug.log(TAG, ex);
            }
        }
    };

    /********************************************
     *  Singleton Code
     ********************************************/
    private static class LazyHolder {
        static final VisionBackgroundController INSTANCE = new VisionBackgroundController();
    }

    /**
     * Returns the instance of this class
     */
    public static VisionBackgroundController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /********************************************
     *  LISTENERS
     ********************************************/

    @Override
    public void handleCommandFromService(
            MainService serviceContext,
            MainServiceCommands command,
            Object sender,
            int valueA,
            int valueB) {
        // Start and stop arrive through the main service as commands. Other commands are ignored.
        switch (command) {
            case START_BACKGROUND_MANAGER:
                executeStartBackgroundManager(serviceContext);
                break;
            case STOP_BACKGROUND_MANAGER:
                executeStopBackgroundManager();
                break;
            default:
                break;
        }
    }

    /*****************************************************
     *  METHODS TO BE CALLED
     ****************************************************/
    public void startBackgroundManager(boolean resetBackground) {

        // When resetBackground is true, mIsInBackground is cleared so the next absent tick raises
        // the background event again. The start command is then sent and this controller registers
        // as a service listener.
        try {
            ANWDebug.log(TAG, "startBackgroundManager called");
            if (resetBackground)
                mIsInBackground = false;
            MainServiceController.getInstance().execute(MainServiceCommands.START_BACKGROUND_MANAGER);
            MainServiceController.getInstance().addServiceListener(this);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    public void stopBackgroundManager() {
        try {
            // Sends the stop command first, then unregisters this controller as a service
            // listener.
            MainServiceController.getInstance().execute(MainServiceCommands.STOP_BACKGROUND_MANAGER);
            MainServiceController.getInstance().removeServiceListener(this);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /*****************************************************
     *  INTERNAL METHODS
     ****************************************************/

    /**
     * Start the background manager (i.e. when user switches to another application)
     *
     * @param serviceContext Represents the main service
     */
    private void executeStartBackgroundManager(MainService serviceContext) {
        ANWDebug.log(TAG, "starting background manager only if not already started");
        // If an absence is already being timed (mOnBackgroundTime not 0), the running loop and its
        // elapsed time are kept. Otherwise the thread is created and started once, pending ticks
        // are removed and a new handler posts a single tick.
        synchronized (mRunnableBackground) {
        mServiceContext = serviceContext;
        if (mOnBackgroundTime == 0) {
            if (mBackgroundThread == null)
                mBackgroundThread = new HandlerThread("mBackgroundThread");
            if (!mBackgroundThread.isAlive())
                mBackgroundThread.start();
            if (mHandlerBackground != null)
                mHandlerBackground.removeCallbacks(mRunnableBackground);
            mHandlerBackground = new Handler(mBackgroundThread.getLooper());
            mHandlerBackground.post(mRunnableBackground);
        }
        }

    }

    /**
     * Stop the background manager
     */
    private void executeStopBackgroundManager() {
        // Removing pending ticks and nulling the handler make any tick that is already waiting for
        // the lock return at once. The thread is then quit, and the reset background state lets
        // the next start post a fresh loop.
        synchronized (mRunnableBackground) {
        if (mHandlerBackground != null) {
            mHandlerBackground.removeCallbacks(mRunnableBackground);
            mHandlerBackground = null;
        }
        if (mBackgroundThread != null && mBackgroundThread.isAlive()) {
            mBackgroundThread.quit();
            mBackgroundThread = null;
        }
        mIsInBackground = false;
        mOnBackgroundTime = 0;
        }
        // Runs after the lock is released and closes the warning that may still be showing from
        // the final minute.
        VisionNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
    }

    /********************************************
     *  RAISE INTERNAL EVENT
     ********************************************/

    /**
     * Raises the given callback event on the main service
     */
    private void raiseEvent(MainService serviceContext, VisionMainServiceCallback callback) {
        serviceContext.raiseEvent(callback);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        mAppMovedToBackground = false;
        ANWDebug.log(TAG, "App is in foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        mAppMovedToBackground = true;
        ANWDebug.log(TAG, "App is in background");
    }

    @Override
    public void onSensorsAccelerometer(Bundle parameters) {

    }

    @Override
    public void onSensorsAccelerometerPreCall(
            MainService serviceContext,
            Bundle parameters) {
    }

    @Override
    public void onSensorsProximityLockScreen(Bundle parameters) {

    }

    @Override
    public void onSensorsProximityLockScreenPreCall(
            MainService serviceContext,
            Bundle parameters) {
        // Set before the proximity lock event is dispatched, so ticks from then on treat the user
        // as present.
        mIsScreenLockedBySensor = true;
    }

    @Override
    public void onSensorsProximityUnlockScreen(Bundle parameters) {

    }

    @Override
    public void onSensorsProximityUnlockScreenPreCall(
            MainService serviceContext,
            Bundle parameters) {
        // Cleared before the proximity unlock event, so ticks again depend on the foreground and
        // screen checks.
        mIsScreenLockedBySensor = false;
    }

    /**
     * Epoch milliseconds from the system clock; background time is measured by subtracting two of
     * these values.
     */
    private long getCurrentTime() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Acts only while the user is absent. It scans up to 10 running tasks and moves the first one
     * whose top activity belongs to this package to the front. If mServiceContext is null it logs
     * an error and does nothing.
     */
    public void bringAppToFront() {
        try {
            if (!isInBackground())
                return;

            if (mServiceContext == null)
                ANWDebug.log(TAG, "ServiceContext is null ! ", ANWDebug.eSeverityType.ERROR);
            else {
                ActivityManager am = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
                if (!tasks.isEmpty()) {
                    int size = tasks.size();
                    for (int i = 0; i < size; i++) {
                        ActivityManager.RunningTaskInfo task = tasks.get(i);
                        if (task.topActivity.getPackageName().equals(mServiceContext.getPackageName())) {
                            am.moveTaskToFront(task.id, 0);
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }
}
